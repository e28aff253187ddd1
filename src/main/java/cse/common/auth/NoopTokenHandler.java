/*
 * Active only when cse.server.authmode is none; it takes the tokenHandler bean name and hands
 * every request straight to the next route handler without checking any credentials.
 */
package cse.common.auth;

import io.vertx.ext.web.RoutingContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("tokenHandler")
@ConditionalOnExpression("'${cse.server.authmode}' == 'none'")
public class NoopTokenHandler extends TokenHandler {

    /**
     * 处理请求，添加启动参数 cse.server.authmode=none 时生效
     *
     * @param context
     */
    @Override
    public void handle(RoutingContext context) {
        context.next();
    }
}
