package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * audit.mode=cts with token auth: audited writes become traces that reach the stand-in's CTS, failed batches again.
 */
class AuditTest {
    private static final Pattern BATCH = Pattern.compile("<<< POST /v1.0/([^/]+)/system/trace .*\\n    (\\[.*)");

    private static List<JsonArray> batches(StandIn standIn) throws Exception {
        List<JsonArray> batches = new ArrayList<>();
        Matcher matcher = BATCH.matcher(standIn.log());
        while (matcher.find()) {
            batches.add(new JsonArray(matcher.group(2)));
        }
        return batches;
    }

    @Test
    void auditedWritesReachCtsAndAFailedBatchIsSentAgain(@TempDir Path dir) throws Exception {
        JsonObject config = new JsonObject().put("cts_failures", 1).put("users", new JsonArray()
                .add(new JsonObject().put("name", "alice").put("password", "a").put("domain", "tenant")
                        .put("project", "cn-north-1").put("roles", new JsonArray().add("te_admin"))));
        try (StandIn standIn = StandIn.start(dir, config);
            ServerRunner server = ServerRunner.start("cse.server.authmode=token", "iam.host=127.0.0.1",
                "iam.port=" + standIn.port, "iam.cert.path=" + dir.resolve("certificate"), "audit.mode=cts",
                "audit.host=127.0.0.1", "audit.port=" + standIn.port, "audit.cts.endpoint=https://console.local",
                "audit.cts.interval=500")) {
            String token = standIn.token("alice", "a", "cn-north-1");
            String[] headers = {"X-Auth-Token", token, "Content-Type", "application/json"};
            String path = "/v3/p1/configuration/items";
            assertEquals(200, server.send("PUT", path, "{\"dimensionsInfo\":\"svc@app#1.0\",\"items\":{\"k\":\"v\"}}",
                    headers).statusCode());
            assertEquals(400, server.send("PUT", path, "{\"dimensionsInfo\":\"svc@app#1.0\",\"items\":{\"a b\":\"v\"}}",
                    headers).statusCode());
            assertEquals(200, server.send("GET", path + "?dimensionsInfo=svc", null, headers).statusCode());

            List<JsonArray> batches = new ArrayList<>();
            for (int i = 0; i < 40 && batches.size() < 2; i++) {
                ServerRunner.sleep(250);
                batches = batches(standIn);
            }
            // the stand-in answered the first batch 500: the same traces came again next interval
            assertEquals(2, batches.size(), standIn.log());
            assertEquals(batches.get(0), batches.get(1));
            JsonArray traces = batches.get(1);
            assertEquals(2, traces.size(), "GETs are not audited");
            JsonObject done = traces.getJsonObject(0);
            JsonObject refused = traces.getJsonObject(1);
            assertEquals("alice", new JsonObject(done.getString("user")).getString("name"));
            assertEquals("127.0.0.1", done.getString("source_ip"));
            assertEquals("config", done.getString("resource_type"));
            assertEquals("svc@app#1.0", done.getString("resource_name"));
            assertEquals("ModifyConfig", done.getString("trace_name"));
            assertEquals("normal", done.getString("trace_rating"));
            assertEquals(200, done.getInteger("code"));
            assertEquals("warning", refused.getString("trace_rating"));
            assertEquals(400, refused.getInteger("code"));
            assertTrue(standIn.log().contains("/v1.0/cn-north-1-id/system/trace"));
        }
    }
}
