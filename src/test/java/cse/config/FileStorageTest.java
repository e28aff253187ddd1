package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * storage.mode=file: FileCache saves the items to local_cc.dat in the working directory (every 30 s and at a stop)
 * and loads them at start.
 */
class FileStorageTest {
    @Test
    void itemsSurviveARestart() throws Exception {
        // A fresh dimension per run, since local_cc.dat in the working directory outlives runs and
        // tests.
        String dimension = "keep" + UUID.randomUUID().toString().substring(0, 8) + "@app";
        Path file = Paths.get("local_cc.dat");
        // Leaving this block stops the server, which writes the file.
        try (ServerRunner server = ServerRunner.start("storage.mode=file")) {
            server.send("POST", "/configuration/v2/items", new JsonObject().put("dimensionsInfo", dimension)
                    .put("items", new JsonObject().put("kept", "yes")).encode(), "Content-Type", "application/json");
        }
        // saved at the stop, before the 30 s save comes
        assertTrue(new String(Files.readAllBytes(file)).contains(dimension));
        // A new server reads the item back from the file loaded at its start.
        try (ServerRunner server = ServerRunner.start("storage.mode=file")) {
            JsonObject items = new JsonObject(server.send("GET", "/configuration/v2/items?dimensionsInfo=" + dimension,
                    null).body());
            assertEquals("yes", items.getJsonObject(dimension).getString("kept"));
        }
    }
}
