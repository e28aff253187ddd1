package cse.common.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cse.common.audit.cts.AuditTemplate;
import cse.common.audit.cts.definition.AuditRecord;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditTemplateTest {
    private static RoutingContext context(HttpMethod method, int status, Map<String, Object> data) {
        RoutingContext context = mock(RoutingContext.class);
        HttpServerRequest request = mock(HttpServerRequest.class);
        HttpServerResponse response = mock(HttpServerResponse.class);
        when(context.request()).thenReturn(request);
        when(context.response()).thenReturn(response);
        when(context.data()).thenReturn(data);
        when(request.method()).thenReturn(method);
        when(response.getStatusCode()).thenReturn(status);
        return context;
    }

    @Test
    void recordIsFilledFromTheRequestItsResultAndTheRouterParameters() {
        AuditTemplate template = new AuditTemplate("config", "{dimension}", "{dimension}", "{resourceUrl}",
                new String[][] {{"PUT", "Modify"}, {"POST", "Create"}});
        Map<String, Object> data = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("resourceType", "config");
        params.put("dimension", "svc@app#1.0");
        params.put("resourceUrl", "/services/app/svc/config");
        data.put(AuditTemplate.AUDIT_OBJECT, params);
        RoutingContext put = context(HttpMethod.PUT, 200, data);
        assertEquals("config", AuditTemplate.resourceType(put));

        AuditRecord record = template.apply(put);
        assertEquals("config", record.getResourceType());
        assertEquals("svc@app#1.0", record.getResourceName());
        assertEquals("svc@app#1.0", record.getResourceId());
        assertEquals("ModifyConfig", record.getTraceName());
        assertEquals("normal", record.getTraceRating());
        assertEquals("/services/app/svc/config", record.getResourceUrl());

        // an operation without a name keeps the method; a refused request is rated warning
        AuditRecord refused = template.apply(context(HttpMethod.DELETE, 400, new HashMap<>()));
        assertEquals("DELETEConfig", refused.getTraceName());
        assertEquals("warning", refused.getTraceRating());
    }
}
