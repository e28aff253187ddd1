/*
 * Base class for request token handlers, with defaults that let every request through: tokenValid
 * succeeds at once, and getServiceToken returns a pair holding the default token header value and
 * no parsed Token. getInternalTokenPair serves the internal token pair from TokenPool. When none
 * is cached, it loads credentials, exchanges them with IAM and caches the new pair so later calls
 * skip IAM.
 */
package cse.common.auth;

import cse.common.auth.iam.IAMClient;
import cse.common.auth.valid.ValidResult;
import cse.common.http.BaseTokenHandler;
import cse.common.https.CseHeader;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class TokenHandler implements BaseTokenHandler {

    @Autowired private IAMClient iamClient;
    @Autowired private CredentialsLoader credentialsLoader;

    /**
     * 根据请求中的信息，校验token有效性
     *
     * @param headers 请求头
     * @param method 请求方法
     * @param path 请求路径
     * @param remoteAddr 客户端地址
     * @param call 回调函数
     */
    public Future<ValidResult> tokenValid(
            MultiMap headers,
            HttpMethod method,
            String path,
            String remoteAddr,
            Consumer<Token> call) {
        // The callback is never invoked here, so callers relying on it to receive a Token get
        // nothing from this default.
        return Future.succeededFuture(ValidResult.success());
    }

    /**
     * 根据请求中的信息，获取token对
     *
     * @param headers 请求头
     */
    public Future<TokenPair> getServiceToken(MultiMap headers, String remoteAddr) {
        return Future.succeededFuture(new TokenPair(CseHeader.TOKEN.defaultVal(), null));
    }

    public Future<TokenPair> getInternalTokenPair() {
        TokenPair internalTokenPair = TokenPool.getInternalTokenPair();
        if (internalTokenPair != null) {
            return Future.succeededFuture(internalTokenPair);
        }

        return credentialsLoader
                .getCred()
                .compose(
                        credentials -> {
                            // Credential values are character arrays; a type whose first character
                            // is '0' selects the AK/SK exchange, and any other first character
                            // selects user name and password.
                            if (credentials.get("type")[0] == '0') {
                                return iamClient
                                        .getTokenPairByAKSK(
                                                credentials.get("ak"), credentials.get("sk"))
                                        .map(
                                                itk -> {
                                                    // Caching before returning means the next call is
                                                    // answered by the TokenPool lookup above.
                                                    TokenPool.putInternalToken(itk);
                                                    return itk;
                                                });
                            }
                            return iamClient
                                    .getTokenPairByPwd(
                                            credentials.get("user"), credentials.get("pwd"))
                                    .map(
                                            itk -> {
                                                TokenPool.putInternalToken(itk);
                                                return itk;
                                            });
                        });
    }
}
