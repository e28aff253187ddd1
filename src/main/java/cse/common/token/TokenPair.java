/*
 * Holds one cached token: the raw token string, its parsed Token, a map of PDP verdicts and an
 * enterprise project list. None of it is synchronized. The verdict map starts empty and has no
 * setter, and epsList stays null until set.
 */
package cse.common.token;

import cse.common.identity.EnterpriseProjectList;

import java.util.HashMap;
import java.util.Map;

/**
 * Token Pair Object Used in Cache.
 */
public class TokenPair {


    //String XAuthToken
    private String tokenStr;

    //Token Object
    private Token token;

    //Map data
    private Map<String, Map<String, PDPMultiAuth.VerdictEnum>> pdpMultiAuthMap = new HashMap<>();

    //enterprise project list
    private EnterpriseProjectList epsList;

    public TokenPair(String tokenStr, Token token) {
        this.tokenStr = tokenStr;
        this.token = token;
    }

    public String getTokenStr() {
        return tokenStr;
    }

    public void setTokenStr(String tokenStr) {
        this.tokenStr = tokenStr;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    /**
     * Returns the live map rather than a copy, so callers fill the verdicts through this getter
     * and they stay in the pair.
     */
    public Map<String, Map<String, PDPMultiAuth.VerdictEnum>> getPdpMultiAuthMap() {
        return pdpMultiAuthMap;
    }

    public EnterpriseProjectList getEpsList() {
        return epsList;
    }

    public void setEpsList(EnterpriseProjectList epsList) {
        this.epsList = epsList;
    }
}
