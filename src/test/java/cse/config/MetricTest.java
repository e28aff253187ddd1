package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * MetricInterceptor, MetricCollector and its exporters, TraceRepoter and the system health item, in one program.
 */
class MetricTest {
    private static final Path LOGS = Paths.get("logs");

    private static String read(String file) throws IOException {
        Path path = LOGS.resolve(file);
        return Files.exists(path) ? new String(Files.readAllBytes(path)) : "";
    }

    private static boolean exported(String metric) {
        try {
            return read("hispace.cc." + metric + ".log").contains("\"metric\":\"" + metric + "\"");
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void requestsAreCountedExportedTracedAndJudgedByHealth() throws Exception {
        if (Files.isDirectory(LOGS)) {
            try (Stream<Path> files = Files.list(LOGS)) {
                files.filter(f -> f.getFileName().toString().startsWith("hispace.cc.")).forEach(f -> f.toFile().delete());
            }
        }
        int port = ServerRunner.freePort();
        try (ServerRunner server = ServerRunner.start("cse.server.metric.interval=1",
                "cse.server.tracing.sample_rate=1.0", "paas.deployType=publicCloud", "cse.server.host=127.0.0.2",
                "cse.server.port=" + port, "cse.server.health.system.cpu_load=0",
                "cse.server.health.system.latency_limit=0")) {
            ServerRunner.waitForPort("127.0.0.1", port);
            String healthz = "http://127.0.0.1:" + port + "/healthz";
            assertEquals(200, ServerRunner.sendTo(healthz, "GET", null).statusCode());
            String[] metrics = {"http_request_total", "http_failure_total", "http_request_durations_seconds",
                "http_tps", "http_successRate", "jvm_threads_current"};
            long deadline = System.currentTimeMillis() + 15000;
            while (Stream.of(metrics).anyMatch(m -> !exported(m)) && System.currentTimeMillis() < deadline) {
                server.send("GET", "/health", null);
                server.send("GET", "/no/such/path", null);
                ServerRunner.sleep(200);
            }
            for (String metric : metrics) {
                assertTrue(exported(metric), metric);
            }
            String log = read("config-center.log");
            assertTrue(log.contains("TraceRepoter") && log.contains("\"http.path\",\"value\":\"/no/such/path\""));
            // the collector has seen latencies now: with no allowance for load and latency the system item fails
            assertEquals(500, ServerRunner.sendTo(healthz, "GET", null).statusCode());
            assertEquals(200, ServerRunner.sendTo(healthz + "?mode=liveness", "GET", null).statusCode());
        }
    }
}
