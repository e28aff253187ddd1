/*
 * Declares the IAM operations: getting tokens by user and password (optionally in a named domain)
 * or by access and secret key (optionally scoped to a project), looking up a secret key by access
 * key, and giving the IAM base address. Each default getToken method maps the matching TokenPair
 * future to the token string only.
 */
package cse.common.auth;

import cse.common.token.TokenPair;

import io.vertx.core.Future;

public interface IAMClient {
    String iamAddress();

    Future<TokenPair> getTokenPairByPwd(char[] user, char[] pwd);

    default Future<String> getTokenByPwd(char[] user, char[] pwd) {
        return getTokenPairByPwd(user, pwd).map(TokenPair::getTokenStr);
    }

    Future<TokenPair> getTokenPairByPwd(char[] user, char[] pwd, String domain);

    default Future<String> getTokenByPwd(char[] user, char[] pwd, String domain) {
        return getTokenPairByPwd(user, pwd, domain).map(TokenPair::getTokenStr);
    }

    Future<String> getSecretKey(String adminToken, String accessKey);

    Future<TokenPair> getTokenPairByAKSK(char[] ak, char[] sk);

    Future<TokenPair> getTokenPairByAKSKProject(String ak, String sk, String project);

    default Future<String> getTokenByAKSKProject(String ak, String sk, String project) {
        return getTokenPairByAKSKProject(ak, sk, project).map(TokenPair::getTokenStr);
    }

    default Future<String> getTokenByAKSK(char[] ak, char[] sk) {
        return getTokenPairByAKSK(ak, sk).map(TokenPair::getTokenStr);
    }
}
