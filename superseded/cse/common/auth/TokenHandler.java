/*
 * Base for the token handlers: subclasses validate a request's token and resolve service tokens,
 * while this class adapts a Vert.x routing context into the validation call and obtains the
 * internal token pair. The internal pair comes from TokenPool when present. Otherwise credentials
 * are loaded and exchanged with IAM, and the result is stored back in TokenPool for later calls.
 */
package cse.common.auth;

import cse.common.auth.valid.ValidResult;
import cse.common.http.BaseTokenHandler;
import cse.common.https.HttpUtil;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * token验证和获取service token的基类
 */
@Component
public abstract class TokenHandler implements BaseTokenHandler {

    @Autowired
    private IAMClient iamClient;

    @Autowired
    private CredentialsLoader credentialsLoader;

    public abstract Future<ValidResult> tokenValid(MultiMap headers, HttpMethod method, String path, String remoteAddr, Consumer<Token> call);

    /**
     * 从请求中取出参数后调用tokenValid(5param)
     */
    public Future<ValidResult> tokenValid(RoutingContext context) {
        HttpServerRequest request = context.request();
        String remoteAddr = HttpUtil.getRemoteAddr(request);

        // The callback runs only if the subclass invokes it; here it stores the Token under
        // X_AUTH_TOKEN and adds the client address as a request header for later handlers.
        return tokenValid(request.headers(),
                request.method(),
                context.normalisedPath(),
                remoteAddr,
                token -> {
                    // 保存token到上下文
                    context.put("X_AUTH_TOKEN", token);
                    // 记录客户端真实地址
                    request.headers().add("x-real-client-addr", remoteAddr);
                });
    }

    public abstract Future<TokenPair> getServiceToken(MultiMap headers, String remoteAddr);

    public Future<TokenPair> getInternalTokenPair() {
        TokenPair internalTokenPair = TokenPool.getInternalTokenPair();
        if (internalTokenPair != null) {
            return Future.succeededFuture(internalTokenPair);
        }
        return credentialsLoader.getCred().compose(credentials -> {
            // 凭证类型为0时使用ak-sk，否则使用用户名-密码
            if (credentials.get("type")[0] == '0') {
                return iamClient.getTokenPairByAKSK(credentials.get("ak"), credentials.get("sk"))
                        .map(itk -> {
                            TokenPool.putInternalToken(itk);
                            return itk;
                        });
            }
            return iamClient.getTokenPairByPwd(credentials.get("user"), credentials.get("pwd"))
                    .map(itk -> {
                        TokenPool.putInternalToken(itk);
                        return itk;
                    });
        });
    }
}
