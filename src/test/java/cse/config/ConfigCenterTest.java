/*
 * Checks the config center's REST endpoints and its websocket watch against one server with
 * default settings: file storage and no authentication. The file store persists between tests, so
 * each test makes its own service name with svc(). call and post build JSON requests, items reads
 * and parses a dimension, write creates a given number of items for a domain header, and
 * assertError checks both the status and the "SVCSTG.CSE." + status + code error code. Some tests
 * use the /configuration/v2 paths and others /v3/p1/configuration.
 */
package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cse.common.encrypt.SysCipherUtils;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The config center's REST and watch jobs, storage.mode=file, authmode none.
 */
class ConfigCenterTest {
    private static final String V2 = "/configuration/v2";

    private static final String V3 = "/v3/p1/configuration";

    static ServerRunner server;

    @BeforeAll
    static void start() {
        server = ServerRunner.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** a service name of its own for each test: the file store outlives a test */
    private static String svc() {
        // Returns "s" followed by the first 8 characters of a random UUID.
        return "s" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static HttpResponse<String> call(String method, String path, JsonObject body) {
        return server.send(method, path, body == null ? null : body.encode(), "Content-Type", "application/json");
    }

    private static JsonObject items(String dimension, String... query) {
        HttpResponse<String> response = server.send("GET",
                V2 + "/items?dimensionsInfo=" + dimension.replace("#", "%23") + String.join("", query), null);
        assertEquals(200, response.statusCode(), response.body());
        return new JsonObject(response.body());
    }

    private static JsonObject post(String dimension, JsonObject items) {
        return new JsonObject().put("dimensionsInfo", dimension).put("items", items);
    }

    /**
     * Writes count items named key0 to key{count-1} to one dimension. The x-domain-name header
     * chooses which domain's quota is charged.
     */
    private static HttpResponse<String> write(String domain, String dimension, int count) {
        JsonObject many = new JsonObject();
        for (int i = 0; i < count; i++) {
            many.put("key" + i, "v");
        }
        return server.send("POST", V2 + "/items", post(dimension, many).encode(), "Content-Type", "application/json",
                "x-domain-name", domain);
    }

    private static void assertError(HttpResponse<String> response, int status, String code) {
        assertEquals(status, response.statusCode(), response.body());
        // For example, status 400 with code "602" expects SVCSTG.CSE.400602.
        assertEquals("SVCSTG.CSE." + status + code, new JsonObject(response.body()).getString("error_code"));
    }

    @Test
    void itemsAreWrittenReadUnfoldedFilteredVersionedUpdatedAndDeleted() {
        String svc = svc();
        assertEquals(200, call("POST", V2 + "/items", post(svc + "@app", new JsonObject().put("shared", "s")))
                .statusCode());
        // Writes through v3 into a more specific dimension of the same service that was just
        // written through v2.
        assertEquals(200, call("POST", V3 + "/items",
                post(svc + "@app#1.0", new JsonObject().put("k1", "v1").put("k2", "v2"))).statusCode());

        // the specific dimension unfolds into the more general ones
        JsonObject all = items(svc + "@app#1.0");
        assertEquals(new JsonObject().put("shared", "s"), all.getJsonObject(svc + "@app"));
        assertEquals(new JsonObject().put("k1", "v1").put("k2", "v2"), all.getJsonObject(svc + "@app#1.0"));
        assertFalse(items(svc + "@app").containsKey(svc + "@app#1.0"));
        assertEquals(new JsonObject().put("k2", "v2"),
                items(svc + "@app#1.0", "&keyFilter=k2").getJsonObject(svc + "@app#1.0"));

        // revision=none answers with the current version. Sending that version back gives 304
        // while nothing has changed, and after the PUT and the DELETE the same version gives 200.
        String path = V2 + "/items?dimensionsInfo=" + svc + "@app%231.0&revision=";
        String revision = new JsonObject(server.send("GET", path + "none", null).body())
                .getJsonObject("revision").getString("version");
        assertEquals(304, server.send("GET", path + revision, null).statusCode());

        assertEquals(200, call("PUT", V2 + "/items", post(svc + "@app#1.0", new JsonObject().put("k1", "v1b")))
                .statusCode());
        assertEquals(200, call("DELETE", V2 + "/items", new JsonObject().put("dimensionsInfo", svc + "@app#1.0")
                .put("keys", new JsonArray().add("k2"))).statusCode());
        assertEquals(new JsonObject().put("k1", "v1b"), items(svc + "@app#1.0").getJsonObject(svc + "@app#1.0"));
        assertEquals(200, server.send("GET", path + revision, null).statusCode());
    }

    @Test
    void invalidKeysDimensionsAndQuotaAreRefusedWithTheirCodes() {
        String svc = svc();
        assertError(call("POST", V2 + "/items", post(svc + "@app#1.0", new JsonObject().put("bad key!", "v"))),
                400, "602");
        // The version written before the app, svc#1.0@app, is refused with 607.
        assertError(call("POST", V2 + "/items", post(svc + "#1.0@app", new JsonObject().put("k", "v"))),
                400, "607");
        // the quota (1000 items) counts the domain's own items, not those of a domain whose name begins with it
        assertEquals(200, write("q" + svc, svc + "@a", 600).statusCode());
        assertEquals(200, write("q" + svc + "2", svc + "@a", 500).statusCode());
        assertEquals(200, write("q" + svc, svc + "@b", 400).statusCode());
        assertError(write("q" + svc, svc + "@c", 1), 400, "603");
        assertError(server.send("GET", V2 + "/items?dimensionsInfo=" + svc + "%23x@y", null), 400, "607");
    }

    @Test
    void incompleteBodiesAndMalformedKeyFiltersAreRefusedWithTheirCodes() {
        String dimension = svc() + "@app#1.0";
        // "k(" is a malformed key filter. It is refused with 602 both with and without a revision.
        String query = "?dimensionsInfo=" + dimension.replace("#", "%23") + "&keyFilter=k(";
        assertError(server.send("GET", V2 + "/items" + query, null), 400, "602");
        assertError(server.send("GET", V2 + "/items" + query + "&revision=1", null), 400, "602");
        // items_meta takes "app" rather than dimensionsInfo, so the same malformed filter gives
        // 601 there.
        assertError(server.send("GET", V2 + "/items_meta" + query.replace("dimensionsInfo", "app"), null), 400, "601");
        // Missing items gives 602, missing dimensionsInfo gives 607 on POST and 608 on DELETE, and
        // a PUT of items_meta without items_meta gives 601.
        assertError(call("POST", V2 + "/items", new JsonObject().put("dimensionsInfo", dimension)), 400, "602");
        assertError(call("POST", V2 + "/items", new JsonObject().put("items", new JsonObject().put("k", "v"))),
                400, "607");
        assertError(call("DELETE", V2 + "/items", new JsonObject().put("keys", new JsonArray().add("k"))),
                400, "608");
        assertError(call("PUT", V2 + "/items_meta", new JsonObject().put("app", dimension)), 400, "601");
    }

    @Test
    void governanceWritesItemsAndForPlatformTheMesherDimension() {
        String svc = svc();
        // serviceType PLATFORM also writes to the mesher dimension, where the key becomes
        // cse.loadbalance.<svc>:2.0:gapp.<svc>.retryEnabled.
        JsonObject body = new JsonObject().put("dimensionsInfo", svc + "@gapp#2.0")
                .put("modify", new JsonObject().put("cse.loadbalance." + svc + ".retryEnabled", "true"))
                .put("delete", new JsonArray()).put("serviceType", "PLATFORM");
        HttpResponse<String> response = call("PUT", V2 + "/items/loadbalance", body);
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("true", new JsonObject(response.body()).getJsonObject(svc + "@gapp#2.0")
                .getString("cse.loadbalance." + svc + ".retryEnabled"));
        assertEquals("true", items("mesher@gapp#2.0").getJsonObject("mesher@gapp#2.0")
                .getString("cse.loadbalance." + svc + ":2.0:gapp." + svc + ".retryEnabled"));
        // the shared rule for cse.loadbalance.*.retryEnabled is boolean
        body.put("modify", new JsonObject().put("cse.loadbalance." + svc + ".retryEnabled", "maybe"));
        assertError(call("PUT", V3 + "/items/loadbalance", body), 400, "606");
    }

    @Test
    void encryptAnswersACipherPairAndMetaRulesGuardItems() {
        // The answer's sk is the secret encrypted with the common key; a request without sk is
        // refused with 602.
        JsonObject pair = new JsonObject(server.send("GET", V3 + "/encrypt?ak=myak&sk=mysk", null).body());
        assertEquals("mysk", new String(SysCipherUtils.decryptByCommonKey(pair.getString("sk").toCharArray())));
        assertError(server.send("GET", V2 + "/encrypt?ak=myak", null), 400, "602");

        String dimension = svc() + "@app#1.0";
        // limit must be an int from 1 to 10. secret is a string of length 20 that is stored
        // encrypted.
        JsonObject metas = new JsonObject()
                .put("limit", new JsonObject().put("type", "int").put("min", 1).put("max", 10))
                .put("secret", new JsonObject().put("type", "string").put("length", 20).put("isEncrypt", true));
        assertEquals(200, call("PUT", V2 + "/items_meta",
                new JsonObject().put("app", dimension).put("items_meta", metas)).statusCode());
        JsonObject stored = new JsonObject(server.send("GET", V3 + "/items_meta?app=" + dimension.replace("#", "%23"),
                null).body());
        assertEquals(metas, stored.getJsonObject(dimension));
        assertTrue(stored.containsKey("shared:metaconfig"));

        // A value of 42 is over limit's max of 10, so it is refused with 602.
        assertError(call("POST", V2 + "/items", post(dimension, new JsonObject().put("limit", "42"))), 400, "602");
        assertEquals(200, call("POST", V2 + "/items", post(dimension,
                new JsonObject().put("limit", "5").put("secret", "pw1"))).statusCode());
        // The stored value is "{cipher}", 8 characters long, followed by the common-key cipher
        // text.
        String secret = items(dimension).getJsonObject(dimension).getString("secret");
        assertTrue(secret.startsWith("{cipher}"), secret);
        assertEquals("pw1", new String(SysCipherUtils.decryptByCommonKey(secret.substring(8).toCharArray())));

        // Once limit's meta rule is deleted, the same 42 is accepted.
        assertEquals(200, call("DELETE", V2 + "/items_meta",
                new JsonObject().put("app", dimension).put("keys", new JsonArray().add("limit"))).statusCode());
        assertEquals(200, call("POST", V2 + "/items", post(dimension, new JsonObject().put("limit", "42")))
                .statusCode());
    }

    @Test
    void membersListThisInstanceAndCleanupRemovesAProjectsItems() {
        JsonArray instances = new JsonObject(server.send("GET", V3 + "/members", null).body())
                .getJsonArray("instances");
        assertTrue(instances.encode().contains("rest://127.0.0.1:" + server.port), instances.encode());

        String dimension = svc() + "@app";
        // The x-project-id header and the /v3/tidy path both name project "tidy", whose items
        // cleanup is expected to remove.
        String[] tidy = {"Content-Type", "application/json", "x-project-id", "tidy"};
        server.send("POST", "/v3/tidy/configuration/items", post(dimension, new JsonObject().put("k", "v")).encode(),
                tidy);
        assertEquals("v", new JsonObject(server.send("GET", "/v3/tidy/configuration/items?dimensionsInfo="
                + dimension, null, tidy).body()).getJsonObject(dimension).getString("k"));
        HttpResponse<String> cleanup = server.send("DELETE", "/v3/tidy/configuration/cleanup",
                new JsonObject().put("projectId", "tidy").encode(), tidy);
        assertEquals(200, cleanup.statusCode(), cleanup.body());
        assertFalse(new JsonObject(server.send("GET", "/v3/tidy/configuration/items?dimensionsInfo=" + dimension,
                null, tidy).body()).containsKey(dimension));
    }

    @Test
    void websocketPushesChangesOfTheWatchedDimension() throws Exception {
        String dimension = svc() + "@app#1.0";
        Vertx vertx = Vertx.vertx();
        try {
            HttpClient client = vertx.createHttpClient();
            CompletableFuture<Void> open = new CompletableFuture<>();
            CompletableFuture<JsonObject> frame = new CompletableFuture<>();
            // The websocket uses server.freshPort, not server.port. Its text handler completes
            // frame with the first message it receives.
            client.websocket(server.freshPort, "127.0.0.1",
                    "/configuration/v2/refresh/items?dimensionsInfo=" + dimension.replace("#", "%23"), ws -> {
                        ws.textMessageHandler(text -> frame.complete(new JsonObject(text)));
                        open.complete(null);
                    }, open::completeExceptionally);
            open.get(10, TimeUnit.SECONDS);
            // the watch on the store starts a second after the program
            for (int i = 0; i < 20 && !frame.isDone(); i++) {
                call("POST", V2 + "/items", post(dimension, new JsonObject().put("w", "1")));
                ServerRunner.sleep(500);
            }
            JsonObject change = frame.get(1, TimeUnit.SECONDS);
            assertEquals(dimension, change.getString("key"));
            // The frame's "value" is the dimension's items as a JSON string.
            assertEquals(new JsonObject().put("w", "1"), new JsonObject(change.getString("value")));
            assertTrue(change.containsKey("action") && change.containsKey("index"));
        } finally {
            // The Vertx instance is closed whether or not the assertions pass, which also closes
            // its client and websocket.
            vertx.close();
        }
    }
}
