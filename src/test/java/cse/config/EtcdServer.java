package cse.config;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A real etcd (Debian's etcd-server) on free loopback ports with a data dir of its own.
 */
public final class EtcdServer implements AutoCloseable {
    public final String endpoint;

    private final Process process;

    private EtcdServer(String endpoint, Process process) {
        this.endpoint = endpoint;
        this.process = process;
    }

    public static EtcdServer start(Path dir) throws IOException {
        // The client and peer ports are both picked before etcd starts, as it needs both on its
        // command line.
        int client = ServerRunner.freePort();
        int peer = ServerRunner.freePort();
        String endpoint = "http://127.0.0.1:" + client;
        String peerUrl = "http://127.0.0.1:" + peer;
        // This is a one-member cluster: --initial-cluster must name this same member and its peer
        // URL.
        ProcessBuilder builder = new ProcessBuilder("etcd", "--name", "test", "--data-dir", dir.resolve("data").toString(),
                "--listen-client-urls", endpoint, "--advertise-client-urls", endpoint, "--listen-peer-urls", peerUrl,
                "--initial-advertise-peer-urls", peerUrl, "--initial-cluster", "test=" + peerUrl)
                .redirectErrorStream(true).redirectOutput(dir.resolve("etcd.log").toFile());
        // Debian's etcd refuses to start on arm64 unless told the architecture is meant
        builder.environment().put("ETCD_UNSUPPORTED_ARCH", System.getProperty("os.arch").replace("aarch64", "arm64"));
        Process process = builder.start();
        // Returns only once the client port accepts connections.
        ServerRunner.waitForPort("127.0.0.1", client);
        return new EtcdServer(endpoint, process);
    }

    /** null when .ci/run started an etcd (ETCD_ENDPOINTS), else one of the test's own */
    public static EtcdServer unlessShared(Path dir) throws IOException {
        String shared = System.getenv("ETCD_ENDPOINTS");
        return shared == null || shared.isEmpty() ? start(dir) : null;
    }

    @Override
    public void close() {
        // waitFor lets the process fully exit before close() returns. An interruption is
        // re-flagged instead of swallowed.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
