/*
 * Holds a group of route policies read by XStream from a "policies" element and turns them into
 * ordered regex matchers. makeUp must run first: it resolves the target class and fills two
 * insertion-ordered maps keyed by "METHOD:::route", one holding each policy and one its compiled
 * pattern. match then walks those maps in declaration order and returns the first hit. join only
 * appends to the policy list and leaves the maps built by makeUp unchanged.
 */
package cse.common.auth.policy.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import cse.common.auth.policy.DefaultPolicyHandlerImpl;
import cse.common.http.error.ErrorHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

@XStreamAlias("policies")
public class Policies implements Comparable<Object> {

    /**
     * Escapes the regex operators ( ) $ + . but leaves '*' alone, because a trailing star is
     * turned into ".*" afterwards.
     */
    private static final Pattern RE_OPERATORS_NO_STAR = Pattern.compile("([\\(\\)\\$\\+\\.])");

    @XStreamAsAttribute
    private String targetClass;
    @XStreamOmitField
    private Class<?> targetClazz;
    @XStreamImplicit(itemFieldName = "policy")
    private List<PolicyMeta> subPolicies;

    /**
     * Both maps share the same "METHOD:::route" keys, e.g. "GET:::/v1/:id".
     */
    private Map<String, PolicyMeta> subPoliciesMap;
    private Map<String, Pattern> patternsMap;

    /**
     * The first key whose method equals the request method, ignoring case, and whose pattern
     * matches the whole path wins. With no hit, a new PolicyMeta built from the method and path is
     * returned.
     */
    public PolicyMeta match(String method, String path) {
        for (String key : patternsMap.keySet()) {
            // Spring's split cuts at the first ":::" only, so split[0] is the method and split[1]
            // the route.
            String[] split = StringUtils.split(key, ":::");
            if (split.length < 2) {
                continue;
            }
            if (!method.equalsIgnoreCase(split[0])) {
                continue;
            }
            if (patternsMap.get(key).matcher(path).matches()) {
                return subPoliciesMap.get(key);
            }
        }
        return new PolicyMeta(method, path);
    }

    /**
     * Returns the keys declared more than once. A later duplicate replaces the earlier policy and
     * pattern, but LinkedHashMap keeps the key at its first position, so match order is unchanged.
     * Class.forName failures propagate to the caller.
     */
    public List<String> makeUp() throws Exception {
        targetClazz = StringUtils.isEmpty(targetClass) ? DefaultPolicyHandlerImpl.class :
                Class.forName(targetClass);

        // 按声明顺序匹配：先声明的路由优先
        subPoliciesMap = new LinkedHashMap<>();
        patternsMap = new LinkedHashMap<>();
        List<String> redundantPolicies = new ArrayList<>();
        if (Objects.nonNull(subPolicies)) {
            subPolicies.forEach(e -> {
                String key = String.format("%s:::%s", e.getMethod(), e.getRoute());
                if (subPoliciesMap.containsKey(key)) {
                    redundantPolicies.add(key);
                }
                subPoliciesMap.put(key, e);
                // A route that is empty or does not start with '/' falls back to "/.*", which
                // matches any path starting with '/'.
                patternsMap.put(key, checkPath(e.getRoute()) ? createPatternRegex(e.getRoute()) : Pattern.compile("/.*"));
            });
        } else {
            // A group with no policies gets an empty list, so join and getSubPolicies see a list.
            subPolicies = new ArrayList<>();
        }

        return redundantPolicies;
    }

    /**
     * Needs makeUp to have run on both groups, since it compares the resolved classes. Returns
     * false and merges nothing when they differ.
     */
    public boolean join(Policies other) {
        if (!getTargetClazz().equals(other.getTargetClazz())) {
            ErrorHandler.LOGGER.error("Policies class {} joining with different class {} is not allowed", getTargetClazz(), other.getTargetClazz());
            return false;
        }

        int originSize = getSubPolicies().size();
        int otherSize = other.getSubPolicies().size();
        // The other group's policies go after this group's. In a later makeUp, any same-key entry
        // from them replaces the earlier policy.
        getSubPolicies().addAll(other.getSubPolicies());
        if (originSize + otherSize > getSubPolicies().size()) {
            ErrorHandler.LOGGER.warn("{} policy definition(s) (is)are override when Policy class {} joins with {}", getSubPolicies().size() - (originSize + otherSize), getTargetClazz(), other.getTargetClazz());
        }

        return true;
    }

    private boolean checkPath(String path) {
        return !StringUtils.isEmpty(path) && path.charAt(0) == '/';
    }

    /**
     * Example: "/v1/:id/items*" becomes "/v1/:id/items.*" and then "/v1/(?<p0>[^/]+)/items.*",
     * which matches "/v1/42/items/7". Only a final '*' is rewritten; any other '*' stays a regex
     * quantifier.
     */
    private Pattern createPatternRegex(String path) {
        // The replacement writes a backslash before the captured operator, so "." becomes "\.".
        path = RE_OPERATORS_NO_STAR.matcher(path).replaceAll("\\\\$1");
        if (path.charAt(path.length() - 1) == '*') {
            path = path.substring(0, path.length() - 1) + ".*";
        }

        // A parameter must start with a letter. Each one becomes a group named p0, p1 and so on,
        // in order of appearance, and the original parameter name is dropped.
        Matcher m = Pattern.compile(":([A-Za-z][A-Za-z0-9_]*)").matcher(path);
        StringBuffer sb = new StringBuffer();
        int index = 0;
        while (m.find()) {
            String param = "p" + index;
            m.appendReplacement(sb, "(?<" + param + ">[^/]+)");
            index++;
        }
        m.appendTail(sb);
        path = sb.toString();
        return Pattern.compile(path);
    }

    public Class<?> getTargetClazz() {
        return targetClazz;
    }

    public List<PolicyMeta> getSubPolicies() {
        return subPolicies;
    }

    /**
     * Every instance compares equal to any object.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
