/*
 * Defers auditing of each non-GET request until its response body has been written, then asks
 * AuditManager to record a trace. GET requests continue untouched.
 */
package cse.common.audit.cts;

import cse.common.audit.AuditlogHandler;

import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("CTSAuditlogHandler")
@ConditionalOnExpression("'${audit.mode}' == 'cts' && '${cse.server.authmode}' != 'none'")
public class CTSAuditlogHandler implements AuditlogHandler {

    @Autowired
    private AuditManager auditManager;

    @Override
    public void handle(RoutingContext context) {
        HttpMethod method = context.request().method();
        if (HttpMethod.GET.equals(method)) {
            context.next();
            return;
        }

        // Waiting for the body end means the response status code is final when the trace reads
        // it.
        context.addBodyEndHandler(ignored -> auditManager.recordTrace(context));

        context.next();
    }
}
