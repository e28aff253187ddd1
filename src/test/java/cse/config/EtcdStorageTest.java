package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * storage.mode=etcd against a real etcd: items, members and the websocket watch, and the EtcdChecker verdicts.
 */
class EtcdStorageTest {
    private static final String JSON = "application/json";

    private static ServerRunner start(String endpoint, String... more) {
        // The storage mode and endpoint always come first, with any extra properties after them,
        // e.g. 3 extras give 5 entries.
        String[] props = new String[more.length + 2];
        props[0] = "storage.mode=etcd";
        props[1] = "etcd.entrypoints=" + endpoint;
        System.arraycopy(more, 0, props, 2, more.length);
        return ServerRunner.start(props);
    }

    @Test
    void itemsLiveInEtcdAcrossRestartsAndWatchersGetTheirChanges(@TempDir Path dir) throws Exception {
        try (EtcdServer own = EtcdServer.unlessShared(dir)) {
            // A null result means ETCD_ENDPOINTS is set, so the shared etcd is used.
            checkItemsAndWatch(own == null ? System.getenv("ETCD_ENDPOINTS") : own.endpoint);
        }
    }

    private void checkItemsAndWatch(String endpoint) throws Exception {
        // A fresh dimension per run, since a shared etcd keeps the keys of earlier runs.
        String dimension = "e" + UUID.randomUUID().toString().substring(0, 8) + "@app#1.0";
        String query = "/configuration/v2/items?dimensionsInfo=" + dimension.replace("#", "%23");
        try (ServerRunner server = start(endpoint)) {
            server.send("POST", "/configuration/v2/items", new JsonObject().put("dimensionsInfo", dimension)
                    .put("items", new JsonObject().put("k", "v")).encode(), "Content-Type", JSON);
            // the heartbeat writes this instance under a leased key
            String members = "";
            // Polls up to 20 × 250 ms = 5 s for the heartbeat to register this instance.
            for (int i = 0; i < 20 && !members.contains("rest://127.0.0.1:" + server.port); i++) {
                ServerRunner.sleep(250);
                members = server.send("GET", "/v3/p1/configuration/members", null).body();
            }
            assertTrue(members.contains("rest://127.0.0.1:" + server.port), members);

            Vertx vertx = Vertx.vertx();
            try {
                CompletableFuture<JsonObject> frame = new CompletableFuture<>();
                CompletableFuture<Void> open = new CompletableFuture<>();
                vertx.createHttpClient().websocket(server.freshPort, "127.0.0.1",
                        "/configuration/v2/refresh/items?dimensionsInfo=" + dimension.replace("#", "%23"), ws -> {
                            ws.textMessageHandler(text -> frame.complete(new JsonObject(text)));
                            open.complete(null);
                        }, open::completeExceptionally);
                open.get(10, TimeUnit.SECONDS);
                for (int i = 0; i < 20 && !frame.isDone(); i++) {
                    server.send("PUT", "/configuration/v2/items", new JsonObject().put("dimensionsInfo", dimension)
                            .put("items", new JsonObject().put("w", String.valueOf(i))).encode(), "Content-Type", JSON);
                    ServerRunner.sleep(500);
                }
                JsonObject change = frame.get(1, TimeUnit.SECONDS);
                assertEquals(dimension, change.getString("key"));
                // "k" came from the earlier POST, so a frame carries the dimension's whole item
                // set, not just the changed key.
                assertEquals("v", new JsonObject(change.getString("value")).getString("k"));
            } finally {
                vertx.close();
            }
        }
        // A new server on the same endpoint still reads "k": the items live in etcd, not in the
        // process.
        try (ServerRunner server = start(endpoint)) {
            assertEquals("v", new JsonObject(server.send("GET", query, null).body()).getJsonObject(dimension)
                    .getString("k"));
        }
    }

    @Test
    void healthFailsWhileEtcdIsDownButLivenessPasses(@TempDir Path dir) throws Exception {
        int port = ServerRunner.freePort();
        String healthz = "http://127.0.0.1:" + port + "/healthz";
        // etcd is opened first, so try-with-resources closes it after the server.
        try (EtcdServer etcd = EtcdServer.start(dir);
            ServerRunner server = start(etcd.endpoint, "paas.deployType=publicCloud", "cse.server.host=127.0.0.2",
                "cse.server.port=" + port, "alarm.mode=consumer")) {
            ServerRunner.waitForPort("127.0.0.1", port);
            assertEquals(200, ServerRunner.sendTo(healthz, "GET", null).statusCode());
            // etcd is stopped while the server keeps running.
            etcd.close();
            assertEquals(500, ServerRunner.sendTo(healthz, "GET", null).statusCode());
            // The liveness mode does not depend on etcd.
            assertEquals(200, ServerRunner.sendTo(healthz + "?mode=liveness", "GET", null).statusCode());
            // The log is read relative to the working directory.
            String log = new String(Files.readAllBytes(Paths.get("logs", "config-center.log")));
            assertTrue(log.contains("{\"id\":\"38003\",\"name\":\"ETCD连接失败##ETCD connection failure\","
                + "\"op_type\":\"firing\""), "alarm 38003 raised");
        }
    }
}
