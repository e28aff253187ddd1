/*
 * Token handler for the none authentication mode: every request passes straight through,
 * validation succeeds with a null result, and the service token is the TOKEN header's default
 * value with no parsed Token.
 */
package cse.common.auth;

import cse.common.auth.valid.ValidResult;
import cse.common.https.CseHeader;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import java.util.function.Consumer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * 不做校验的token验证实现
 */
@Component("tokenHandler")
@ConditionalOnExpression("'${cse.server.authmode}' == 'none'")
public class NoopTokenHandler extends TokenHandler {
    @Override
    public void handle(RoutingContext context) {
        context.next();
    }

    @Override
    public Future<ValidResult> tokenValid(MultiMap headers, HttpMethod method, String path, String remoteAddr,
            Consumer<Token> call) {
        // The callback is never invoked, so no token is stored in the routing context.
        return Future.succeededFuture();
    }

    @Override
    public Future<TokenPair> getServiceToken(MultiMap headers, String remoteAddr) {
        return Future.succeededFuture(new TokenPair(CseHeader.TOKEN.defaultVal(), null));
    }
}
