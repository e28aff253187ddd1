package cse.common.token;

import java.util.HashMap;
import java.util.Map;

public class TokenPair {

    private String tokenStr;

    private Token token;

    private Map<String, PDPMultiAuth> pdpMultiAuthMap = new HashMap<>();

    public TokenPair(String tokenStr, Token token) {
        this.tokenStr = tokenStr;
        this.token = token;
    }

    /**
     * Get tokenStr.
     *
     * @return tokenStr
     */
    public String getTokenStr() {
        return tokenStr;
    }

    /**
     * Set tokenStr.
     *
     * @param tokenStr tokenStr
     */
    public void setTokenStr(String tokenStr) {
        this.tokenStr = tokenStr;
    }

    /**
     * Get token.
     *
     * @return token
     */
    public Token getToken() {
        return token;
    }

    /**
     * Set token.
     *
     * @param token token
     */
    public void setToken(Token token) {
        this.token = token;
    }

    /**
     * Get pdpMultiAuthMap.
     *
     * @return pdpMultiAuthMap
     */
    public Map<String, PDPMultiAuth> getPdpMultiAuthMap() {
        return pdpMultiAuthMap;
    }
}
