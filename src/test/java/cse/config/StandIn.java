package cse.config;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs stubs/standin.py on a free loopback port with the given configuration.
 */
public final class StandIn implements AutoCloseable {
    public final int port;

    public final Path output;

    private final Process process;

    private StandIn(int port, Path output, Process process) {
        this.port = port;
        this.output = output;
        this.process = process;
    }

    public static StandIn start(Path dir, JsonObject config) throws IOException {
        int port = ServerRunner.freePort();
        Path file = dir.resolve("standin.json");
        Files.write(file, config.encodePrettily().getBytes());
        Path output = dir.resolve("standin.log");
        Process process = new ProcessBuilder("python3", "stubs/standin.py", "--port", String.valueOf(port),
                "--config", file.toString()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // Without this wait, the first request could reach the port before the script has bound it
        // and be refused.
        ServerRunner.waitForPort("127.0.0.1", port);
        return new StandIn(port, output, process);
    }

    /** Settings that point a client of the program (iam, pdp-endpoint, …) at this stand-in. */
    public String[] client(String prefix) {
        return new String[] {prefix + ".host=127.0.0.1", prefix + ".port=" + port};
    }

    /** The stand-in's certificate (it serves https with it and signs the tokens with it), written beside its log. */
    public Path ca() throws IOException {
        // Files.write returns the path it wrote, so the caller gets the .pem file's location to
        // pass on as a setting.
        return Files.write(output.resolveSibling("standin-ca.pem"), ServerRunner.sendTo("http://127.0.0.1:" + port
                + "/v3/OS-SIMPLE-CERT/ca", "GET", null).body().getBytes());
    }

    public String token(String user, String password, String project) {
        // A null project gives an unscoped request; project "p" appends
        // ,"scope":{"project":{"name":"p"}}. The user, password and project values are spliced in
        // without escaping, so they must not contain quotes or backslashes.
        String scope = project == null ? "" : ",\"scope\":{\"project\":{\"name\":\"" + project + "\"}}";
        HttpResponse<String> response = ServerRunner.sendTo("http://127.0.0.1:" + port + "/v3/auth/tokens", "POST",
                "{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":{\"name\":\"" + user
                        + "\",\"password\":\"" + password + "\"}}}" + scope + "}}");
        // The token comes from the X-Subject-Token header, not the body; if the header is absent,
        // this throws IllegalStateException instead of returning null.
        return response.headers().firstValue("X-Subject-Token").orElseThrow(IllegalStateException::new);
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(output));
    }

    @Override
    public void close() {
        // destroy only asks the process to end and does not wait for it to exit.
        process.destroy();
    }
}
