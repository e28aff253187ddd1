/*
 * Picks a real-name check by region and tests whether a token carries the op_unverified role
 * label. Regions starting with ap- or cn- select the matching rule, while empty or unmatched
 * regions fall back to the first registered rule. Choices for non-empty regions are cached per
 * region string.
 */
package cse.common.auth;

import cse.common.token.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public abstract class RealNameVerify {

    private static final String REALNAME_LABEL = "op_unverified";

    /**
     * Order matters here: the first entry is both the fallback and the first rule tried when
     * matching.
     */
    private static List<RealNameVerify> auths = new ArrayList<>();

    private static Map<String, RealNameVerify> caches;

    static {
        auths.add(new Internation());
        auths.add(new ChinaMainland());
        caches = new HashMap<>();
    }

    public static RealNameVerify getVerify(String region) {
        if (StringUtils.isEmpty(region)) {
            return auths.get(0);
        }
        // For example, eu-west matches neither prefix, so the ap- rule is cached and returned for
        // it.
        return caches.computeIfAbsent(region, k -> {
            for (RealNameVerify auth : auths) {
                if (auth.accept(region)) {
                    return auth;
                }
            }
            return auths.get(0);
        });
    }

    abstract boolean accept(String region);

    public abstract boolean checkToken(Token token);

    static class Internation extends RealNameVerify {

        @Override
        public boolean checkToken(Token token) {
            List<Token.IdAndNamePair> roles = token.getToken().getRoles();
            String domainType = token.getToken().getUser().getDomain().getDomainType();
            // Only tokens whose user domain has no domain type are checked for the label; any
            // non-empty domain type yields false.
            if (StringUtils.isEmpty(domainType)) {
                return roles.stream().anyMatch(p -> p.getName().equals(REALNAME_LABEL));
            }
            return false;
        }

        @Override
        public boolean accept(String region) {
            return region != null && region.startsWith("ap-");
        }
    }

    static class ChinaMainland extends RealNameVerify {

        @Override
        public boolean checkToken(Token token) {
            List<Token.IdAndNamePair> roles = token.getToken().getRoles();
            return roles.stream().anyMatch(p -> p.getName().equals(REALNAME_LABEL));
        }

        @Override
        public boolean accept(String region) {
            return region != null && region.startsWith("cn-");
        }
    }
}
