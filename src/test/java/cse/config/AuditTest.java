/*
 * Checks audit.mode=cts under token authentication. A StandIn acts as IAM and as the CTS receiver,
 * and its log is parsed back into the trace batches it received. The first test writes, reads and
 * deletes items, both valid and refused. The StandIn answers the first batch with a failure, and
 * the test checks that the later batches carry every trace once more, with the expected fields.
 * The second test makes every batch fail, sets alarm.mode=consumer, and keeps writing until alarm
 * 2043 shows up in the server's log file.
 */
package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
    /**
     * Group 1 is the path segment before /system/trace, and group 2 is the JSON array on the next,
     * indented log line.
     */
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
        // cts_failures 1 makes the StandIn refuse one batch. The single user alice has role
        // te_admin in project cn-north-1, so the token below is for cn-north-1.
        JsonObject config = new JsonObject().put("cts_failures", 1).put("users", new JsonArray()
                .add(new JsonObject().put("name", "alice").put("password", "a").put("domain", "tenant")
                        .put("project", "cn-north-1").put("roles", new JsonArray().add("te_admin"))));
        // IAM and the audit target both use the StandIn's port. With audit.cts.interval=500,
        // traces go out in batches about half a second apart.
        try (StandIn standIn = StandIn.start(dir, config);
            ServerRunner server = ServerRunner.start("cse.server.authmode=token", "iam.host=127.0.0.1",
                "iam.port=" + standIn.port, "iam.cert.path=" + dir.resolve("certificate"),
                "paas.ssl.path=" + standIn.ca(), "audit.mode=cts",
                "audit.host=127.0.0.1", "audit.port=" + standIn.port, "audit.cts.endpoint=https://console.local",
                "audit.cts.interval=500")) {
            String token = standIn.token("alice", "a", "cn-north-1");
            String[] headers = {"X-Auth-Token", token, "Content-Type", "application/json"};
            String path = "/v3/p1/configuration/items";
            assertEquals(200, server.send("PUT", path, "{\"dimensionsInfo\":\"svc@app#1.0\",\"items\":{\"k\":\"v\"}}",
                    headers).statusCode());
            // A key containing a space is refused with 400, but the request still counts as an
            // audited write.
            assertEquals(400, server.send("PUT", path, "{\"dimensionsInfo\":\"svc@app#1.0\",\"items\":{\"a b\":\"v\"}}",
                    headers).statusCode());
            assertEquals(200, server.send("GET", path + "?dimensionsInfo=svc", null, headers).statusCode());
            assertEquals(200, server.send("DELETE", path, "{\"dimensionsInfo\":\"svc@app#1.0\",\"keys\":[\"k\"]}",
                    headers).statusCode());
            // A DELETE without dimensionsInfo is refused with 400; the comment further down
            // expects it to be audited as well.
            assertEquals(400, server.send("DELETE", path, "{\"keys\":[\"k\"]}", headers).statusCode());

            // the stand-in answers the first batch 500, the later ones 200: what failed comes again
            List<JsonObject> sent = new ArrayList<>();
            List<JsonArray> batches = new ArrayList<>();
            // Polls up to 40 times at 250 ms. Each round rebuilds sent from scratch out of every
            // batch except the first, which is the failed one, and stops once four traces are
            // there.
            for (int i = 0; i < 40 && sent.size() < 4; i++) {
                ServerRunner.sleep(250);
                batches = batches(standIn);
                sent.clear();
                batches.stream().skip(1).forEach(b -> b.forEach(t -> sent.add((JsonObject) t)));
            }
            // The four traces are the accepted and refused PUT and the accepted and refused
            // DELETE. The GET adds none.
            assertEquals(4, sent.size(), "GETs are not audited: " + sent);
            // Each trace of the failed first batch must equal some trace in a later batch;
            // JsonObject compares by content.
            batches.get(0).forEach(failed -> assertTrue(sent.contains(failed), "the failed batch is sent again"));
            JsonObject done = sent.stream().filter(t -> t.getInteger("code") == 200).findFirst().get();
            JsonObject refused = sent.stream().filter(t -> t.getInteger("code") == 400).findFirst().get();
            // The "user" field is a JSON object encoded as a string, so it is parsed before its
            // name is read.
            assertEquals("alice", new JsonObject(done.getString("user")).getString("name"));
            assertEquals("127.0.0.1", done.getString("source_ip"));
            assertEquals("config", done.getString("resource_type"));
            assertEquals("svc@app#1.0", done.getString("resource_name"));
            assertEquals("ModifyConfig", done.getString("trace_name"));
            assertEquals("normal", done.getString("trace_rating"));
            assertEquals("warning", refused.getString("trace_rating"));
            assertTrue(sent.stream().anyMatch(t -> "DeleteConfig".equals(t.getString("trace_name"))), sent.toString());
            // the delete without dimensionsInfo is audited too
            assertTrue(sent.stream().anyMatch(t -> "DeleteConfig".equals(t.getString("trace_name"))
                    && t.getInteger("code") == 400), sent.toString());
            // The trace path uses "cn-north-1-id" as its project segment, not the project name
            // cn-north-1.
            assertTrue(standIn.log().contains("/v1.0/cn-north-1-id/system/trace"));
        }
    }

    @Test
    void repeatedCtsFailuresRaiseAlarm2043(@TempDir Path dir) throws Exception {
        // With cts_failures 1000, every batch in this test is refused.
        JsonObject config = new JsonObject().put("cts_failures", 1000).put("users", new JsonArray()
                .add(new JsonObject().put("name", "bob").put("password", "b").put("domain", "tenant")
                        .put("project", "p").put("roles", new JsonArray().add("te_admin"))));
        // alarm.mode=consumer sends alarms to logs/config-center.log, which is where the loop
        // looks for 2043.
        try (StandIn standIn = StandIn.start(dir, config);
            ServerRunner server = ServerRunner.start("cse.server.authmode=token", "iam.host=127.0.0.1",
                "iam.port=" + standIn.port, "iam.cert.path=" + dir.resolve("certificate"),
                "paas.ssl.path=" + standIn.ca(), "audit.mode=cts",
                "audit.host=127.0.0.1", "audit.port=" + standIn.port, "audit.cts.endpoint=https://console.local",
                "audit.cts.interval=200", "alarm.mode=consumer")) {
            String[] headers = {"X-Auth-Token", standIn.token("bob", "b", "p"), "Content-Type", "application/json"};
            Path log = Paths.get("logs", "config-center.log");
            // Up to 60 PUTs, 200 ms apart. Each one writes a different value i for key k, and the
            // loop stops as soon as the log holds alarm 2043.
            for (int i = 0; i < 60 && !new String(Files.readAllBytes(log)).contains("{\"id\":\"2043\","); i++) {
                server.send("PUT", "/v3/p/configuration/items", "{\"dimensionsInfo\":\"svc@app\",\"items\":{\"k\":\""
                        + i + "\"}}", headers);
                ServerRunner.sleep(200);
            }
            assertTrue(new String(Files.readAllBytes(log)).contains("{\"id\":\"2043\","), "alarm 2043 raised");
        }
    }
}
