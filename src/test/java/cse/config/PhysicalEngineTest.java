package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * paas.deployType=physical-engine: tenant data moved to the default tenant, PhysicalEngineValidator, the AOM upload
 * with a token from the IAM proxy, the internal token from the credentials files, certificates from the folder.
 */
class PhysicalEngineTest {
    private static JsonObject user(String name, String domain, String project, String role) {
        return new JsonObject().put("name", name).put("password", name).put("domain", domain).put("project", project)
                .put("roles", new JsonArray().add(role));
    }

    private static String sha(String sk, String ak) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Hex.encodeHexString(mac.doFinal(ak.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void engineTenantIsServedFromTheDefaultTenantAndMetricsReachAom(@TempDir Path dir) throws Exception {
        JsonObject config = new JsonObject()
                .put("users", new JsonArray().add(user("engine", "owner1", "proj1", "te_admin"))
                        .add(user("other", "owner2", "proj1", "te_admin")).add(user("res", "res", "rp", "op_service")))
                .put("access_keys", new JsonArray()
                        .add(new JsonObject().put("ak", "RAK").put("sk", "RSK").put("user", "res"))
                        .add(new JsonObject().put("ak", "EAK").put("sk", "ESK").put("user", "engine")));
        try (StandIn standIn = StandIn.start(dir, config); EtcdServer etcd = EtcdServer.start(dir)) {
            String[] owner = {"Content-Type", "application/json", "x-domain-name", "owner1", "x-project-name", "proj1"};
            try (ServerRunner before = ServerRunner.start("storage.mode=etcd", "etcd.entrypoints=" + etcd.endpoint)) {
                before.send("POST", "/configuration/v2/items", "{\"dimensionsInfo\":\"svc@app\",\"items\":{\"old\":\"v\"}}",
                        owner);
                before.send("PUT", "/configuration/v2/items_meta", "{\"app\":\"svc@app\",\"items_meta\":"
                        + "{\"old\":{\"type\":\"string\",\"length\":5}}}", owner);
            }

            // the engine reads IAM's certificates from its folder and its AK/SK from the credentials files
            Path certs = Files.createDirectories(dir.resolve("cert"));
            String ca = ServerRunner.sendTo("http://127.0.0.1:" + standIn.port + "/v3/OS-SIMPLE-CERT/ca", "GET", null)
                    .body();
            Files.write(certs.resolve("ca.pem"), ca.getBytes());
            Files.write(certs.resolve("signing_cert.pem"), ca.getBytes());
            Path credentials = Files.createDirectories(dir.resolve("cred"));
            Files.write(credentials.resolve("ak"), "EAK".getBytes());
            Files.write(credentials.resolve("sk"), "ESK".getBytes());
            String resourceToken = Base64.getEncoder().encodeToString(new JsonObject().put("ak", "RAK")
                    .put("shask", sha("RSK", "RAK")).put("project", "rp").encode().getBytes());
            List<String> props = new ArrayList<>(List.of("paas.deployType=physical-engine",
                    "cse.server.host=127.0.0.2", "storage.mode=etcd", "etcd.entrypoints=" + etcd.endpoint,
                    "cse.server.authmode=token", "iam.cert.path=" + certs, "iam.forceReloadCert=false",
                    "paas.credentials_path=" + credentials, "paas.resourceTenantToken=" + resourceToken,
                    "cse.server.metric.interval=1", "alarm.mode=oc", "alarm.period=200", "alarm.auth_user=none",
                    "alarm.auth_cred=none", "ENGINE_OWNER=owner1", "ENGINE_PROJECT=proj1", "ENGINE_NAME=eng1",
                    "ENGINE_ID=e-1", "RESOURCE_PROJECT_ID=rp-id"));
            for (String client : new String[] {"iam", "iam-proxy", "aom", "alarm"}) {
                props.addAll(List.of(standIn.client(client)));
            }
            try (ServerRunner engine = ServerRunner.start(props.toArray(new String[0]))) {
                String[] token = {"X-Auth-Token", standIn.token("engine", "engine", null)};
                JsonObject items = new JsonObject(engine.send("GET",
                        "/v3/proj1/configuration/items?dimensionsInfo=svc@app", null, token).body());
                assertEquals("v", items.getJsonObject("svc@app").getString("old"));
                JsonObject metas = new JsonObject(engine.send("GET", "/v3/proj1/configuration/items_meta?app=svc@app",
                        null, token).body());
                assertEquals(5, metas.getJsonObject("svc@app").getJsonObject("old").getInteger("length"));

                HttpResponse<String> other = engine.send("GET", "/v3/proj1/configuration/items?dimensionsInfo=svc",
                        null, "X-Auth-Token", standIn.token("other", "other", null));
                assertEquals(401, other.statusCode());
                assertTrue(other.body().contains("domain owner2, project proj1 is not allow to access the target"));

                Pattern upload = Pattern.compile("<<< POST /v1/rp-id/ams/report/metricdata .*\\n    (\\[.*)");
                JsonObject data = null;
                for (int i = 0; i < 60 && data == null; i++) {
                    ServerRunner.sleep(250);
                    Matcher matcher = upload.matcher(standIn.log());
                    while (matcher.find()) {
                        JsonObject found = new JsonArray(matcher.group(1)).getJsonObject(0);
                        if (found.getJsonArray("values").encode().contains("\"value\":1,\"metric_name\":\"CountUsed\"")) {
                            data = found;
                        }
                    }
                }
                assertTrue(data != null, standIn.log());
                assertEquals("owner1#eng1", data.getJsonObject("metric").getJsonArray("dimensions").getJsonObject(0)
                        .getString("value"));
                assertTrue(data.getJsonArray("values").encode().contains("\"metric_name\":\"PercentageUsage\""));
                String log = standIn.log();
                assertTrue(log.contains("<<< POST /v3-paas/auth/dctokens"), "AOM token from the IAM proxy");
                // alarms are posted with the engine's own token, got with the AK/SK of the credentials files
                assertTrue(log.contains("\"hw_access_key\":{\"access\":{\"key\": \"EAK\"}}"), "credentials used");
                assertTrue(log.contains("<<< POST /oc/v2.3/alarm/thirdalarms"));
                assertTrue(!log.contains("<<< POST /oc/v2.3/tokens"));
            }
            Process get = new ProcessBuilder("etcdctl", "--endpoints", etcd.endpoint, "get", "--prefix", "--keys-only",
                    "/config_center/items/owner1").redirectErrorStream(true).start();
            get.getOutputStream().close();
            get.waitFor();
            assertEquals("", new String(get.getInputStream().readAllBytes()).trim(), "old keys removed");
        }
    }
}
