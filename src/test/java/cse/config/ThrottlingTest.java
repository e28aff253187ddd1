package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ThrottlingInterceptor with token auth: a tenant past cse.server.throttling.total gets 429, another still passes.
 */
class ThrottlingTest {
    @Test
    void tenantOverItsRateGets429WhileAnotherPasses(@TempDir Path dir) throws Exception {
        JsonObject config = new JsonObject().put("users", new JsonArray()
                .add(new JsonObject().put("name", "alice").put("password", "a").put("domain", "tenant-a")
                        .put("project", "p").put("roles", new JsonArray().add("te_admin")))
                .add(new JsonObject().put("name", "bob").put("password", "b").put("domain", "tenant-b")
                        .put("project", "p").put("roles", new JsonArray().add("te_admin"))));
        try (StandIn standIn = StandIn.start(dir, config);
            ServerRunner server = ServerRunner.start("cse.server.authmode=token", "iam.host=127.0.0.1",
                "iam.port=" + standIn.port, "iam.cert.path=" + dir.resolve("certificate"),
                "paas.ssl.path=" + standIn.ca(), "cse.server.throttling.enable=true", "cse.server.throttling.total=2")) {
            String alice = standIn.token("alice", "a", "p");
            String bob = standIn.token("bob", "b", "p");
            // A 404 means the token was accepted and the request reached routing; /items is simply
            // not a route.
            assertEquals(404, server.send("GET", "/items", null, "X-Auth-Token", alice).statusCode());
            // Waits 1.1 s so the burst starts more than a second after the first request.
            ServerRunner.sleep(1100);
            int refused = 0;
            for (int i = 0; i < 10; i++) {
                refused += server.send("GET", "/items", null, "X-Auth-Token", alice).statusCode() == 429 ? 1 : 0;
            }
            // With a total of 2, most of the ten rapid requests should be refused; requiring only
            // 5 leaves slack for timing.
            assertTrue(refused >= 5, "refused " + refused);
            // bob belongs to tenant-b, so alice's refusals must not count against him.
            assertEquals(404, server.send("GET", "/items", null, "X-Auth-Token", bob).statusCode());
        }
    }
}
