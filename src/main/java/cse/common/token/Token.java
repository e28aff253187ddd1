/*
 * Models a parsed IAM token document. createToken turns its JSON text into a Token whose body
 * holds the expiry string, the user with its domain, the project and the role list. Only tokenKey
 * has a setter, so it is the one field set after parsing. Every level ignores unknown properties,
 * so extra fields do not break parsing.
 */
package cse.common.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/**
 * IAM v3 token：{"token":{"expires_at","user","project","roles"}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Token {
    /**
     * One static mapper serves every call; it is never reconfigured here, so sharing it across
     * threads is fine.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @JsonProperty("token")
    private TokenBody token;

    private String tokenKey;

    /**
     * 由 token 的 JSON 明文构造
     *
     * @param json token 明文
     * @return token
     */
    public static Token createToken(String json) {
        try {
            // Malformed JSON surfaces as IllegalArgumentException with the parse error kept as
            // cause.
            return MAPPER.readValue(json, Token.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("token body is not valid json", e);
        }
    }

    public TokenBody getToken() {
        return token;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TokenBody {
        /**
         * Kept as an unparsed string; any comparison or parsing of the expiry happens elsewhere.
         */
        @JsonProperty("expires_at")
        private String expiresAt;

        private User user;

        private IdAndNamePair project;

        private List<IdAndNamePair> roles;

        public String getExpiresAt() {
            return expiresAt;
        }

        public User getUser() {
            return user;
        }

        public IdAndNamePair getProject() {
            return project;
        }

        public List<IdAndNamePair> getRoles() {
            return roles;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IdAndNamePair {
        private String id;

        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * User and Domain inherit id and name, so user, domain, project and roles all expose both.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User extends IdAndNamePair {
        private Domain domain;

        public Domain getDomain() {
            return domain;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Domain extends IdAndNamePair {
        @JsonProperty("xdomain_type")
        private String domainType;

        public String getDomainType() {
            return domainType;
        }
    }
}
