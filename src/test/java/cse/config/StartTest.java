package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsAndAnswersHealthVersionAndErrors() throws Exception {
        try (ServerRunner server = ServerRunner.start()) {
            HttpResponse<String> health = server.send("GET", "/health", null);
            assertEquals(200, health.statusCode());
            assertEquals("UP", new JsonObject(health.body()).getString("status"));
            // "p1" fills the project segment of the path; the version answer is the bare text
            // "v3", not JSON.
            assertEquals("v3", server.send("GET", "/v3/p1/configuration/version", null).body());
            assertEquals("UP", new JsonObject(server.send("GET", "/v3/p1/configuration/health", null).body())
                    .getString("status"));

            HttpResponse<String> unknown = server.send("GET", "/no/such/path", null);
            assertEquals(404, unknown.statusCode());
            assertEquals("SVCSTG.CSE.404404", new JsonObject(unknown.body()).getString("error_code"));

            // The body is 2 * 1024 * 1024 + 1 = 2,097,153 bytes, one byte over 2 MiB. Only the
            // prefix of the error code is fixed here.
            HttpResponse<String> tooLarge = server.send("POST", "/health", "a".repeat(2 * 1024 * 1024 + 1));
            assertEquals(413, tooLarge.statusCode());
            assertTrue(new JsonObject(tooLarge.body()).getString("error_code").startsWith("SVCSTG.CSE.413"));
        }
        // This check runs after the try block, so the server has closed. The path is relative to
        // the working directory, and the log must be owner read-write only.
        assertEquals("rw-------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(Paths.get("logs", "config-center.log"))));
    }

    @Test
    void healthVerticleAnswersHealthzOnLoopbackWhenNotLocal() {
        // The port is picked before start so the test knows where to probe /healthz.
        int port = ServerRunner.freePort();
        try (ServerRunner server = ServerRunner.start("paas.deployType=publicCloud", "cse.server.host=127.0.0.2",
                "cse.server.port=" + port)) {
            ServerRunner.waitForPort("127.0.0.1", port);
            HttpResponse<String> healthz = ServerRunner.sendTo("http://127.0.0.1:" + port + "/healthz", "GET", null);
            assertEquals(200, healthz.statusCode());
            assertEquals("UP", new JsonObject(healthz.body()).getString("status"));
            // The main listener still answers through the runner's own address alongside the
            // loopback health endpoint.
            assertEquals(200, server.send("GET", "/health", null).statusCode());
        }
    }
}
