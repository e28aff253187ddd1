/*
 * Checks token authentication against a StandIn that serves as IAM, PDP and EPS. One StandIn and
 * one server are shared by every test: @BeforeAll sets up users with different roles, two access
 * keys (one already expired) and four enterprise projects. The tests send requests carrying tokens
 * or AK/SK headers and expect either 401 with code SVCSTG.CSE.401401 and a reason in the message,
 * or a status showing the request got through. Two tests call server code directly instead:
 * Policies matching, and TokenHandler filling in the x-eps-list header. Because the server is
 * shared, refusals in one test can affect later requests, such as the lock-out for requests
 * without credentials.
 */
package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cse.common.auth.TokenHandler;
import cse.common.auth.policy.model.Policies;
import cse.common.auth.valid.ValidResult;
import cse.common.util.XmlUtils;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cse.server.authmode=token against the stand-in IAM, PDP and EPS.
 */
class AuthTest {
    private static final String ITEMS = "/v3/p1/configuration/items";

    private static final String READ = ITEMS + "?dimensionsInfo=svc@app";

    private static final String WRITE = "{\"dimensionsInfo\":\"svc@app\",\"items\":{\"k\":\"v\"}}";

    @TempDir
    static Path dir;

    static StandIn standIn;

    static ServerRunner server;

    /**
     * Every user's password is its name plus "-pw", in domain "tenant" and project cn-north-1.
     * token() depends on this pattern.
     */
    static JsonObject user(String name, String... roles) {
        return new JsonObject().put("name", name).put("password", name + "-pw").put("domain", "tenant")
                .put("project", "cn-north-1").put("roles", new JsonArray(Arrays.asList(roles)));
    }

    @BeforeAll
    static void start() throws Exception {
        // "late" has ttl -60, so its token is already expired when issued. "fine" gets PDP
        // verdicts: allow get, deny put. AK2's expiry keeps whole seconds from 120 s ago and adds
        // a literal ".999999Z", so it lies 119 to 120 s in the past. ep3 has status 2.
        JsonObject config = new JsonObject()
                .put("users", new JsonArray()
                        .add(user("admin", "op_service").put("domain", "op_service"))
                        .add(user("alice", "te_admin"))
                        .add(user("reader", "readonly"))
                        .add(user("unverified", "te_admin", "op_unverified"))
                        .add(user("suspended", "te_admin", "op_suspended"))
                        .add(user("late", "te_admin").put("ttl", -60))
                        .add(user("op_svc_cse", "readonly"))
                        .add(user("fine", "op_fine_grained").put("pdp", new JsonObject()
                                .put("cse:config:get", "allow").put("cse:config:put", "deny"))))
                .put("access_keys", new JsonArray().add(new JsonObject().put("ak", "AK1").put("sk", "SK1")
                        .put("user", "alice")).add(new JsonObject().put("ak", "AK2").put("sk", "SK2").put("user", "alice")
                        .put("expires_at", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.999999Z'")
                                .withZone(ZoneOffset.UTC).format(Instant.now().minusSeconds(120)))))
                .put("enterprise_projects", new JsonArray()
                        .add(new JsonObject().put("id", "0").put("name", "default").put("status", 1))
                        .add(new JsonObject().put("id", "ep1").put("name", "one").put("status", 1))
                        .add(new JsonObject().put("id", "ep2").put("name", "two").put("status", 1))
                        .add(new JsonObject().put("id", "ep3").put("name", "gone").put("status", 2)));
        standIn = StandIn.start(dir, config);
        // The admin user, password and domain are written as separate files in dir/admin, which
        // paas.adminkeyPath points to.
        Path admin = Files.createDirectories(dir.resolve("admin"));
        Files.write(admin.resolve("paasAdminUser"), "admin".getBytes());
        Files.write(admin.resolve("paasAdminPwd"), "admin-pw".getBytes());
        Files.write(admin.resolve("paasAdminDomain"), "op_service".getBytes());
        Path ca = standIn.ca();
        List<String> props = new ArrayList<>(Arrays.asList("cse.server.authmode=token",
                "iam.cert.path=" + dir.resolve("certificate"), "paas.ssl.path=" + ca, "paas.adminkeyPath=" + admin,
                "cse.server.enablePdpAuth=true", "cse.server.enableEnterpriseProject=true",
                "eps-endpoint.basic_action=cse:config:get", "iam.ssloption.ssl=true", "iam.ssloption.ca=" + ca));
        // Adds the settings the StandIn hands out for each of the three outgoing clients: IAM, PDP
        // and EPS.
        for (String client : new String[] {"iam", "pdp-endpoint", "eps-endpoint"}) {
            props.addAll(Arrays.asList(standIn.client(client)));
        }
        server = ServerRunner.start(props.toArray(new String[0]));
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.close();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    private static String token(String user) {
        return standIn.token(user, user + "-pw", "cn-north-1");
    }

    private static HttpResponse<String> get(String path, String... headers) {
        return server.send("GET", path, null, headers);
    }

    private static HttpResponse<String> post(String user) {
        return server.send("POST", ITEMS, WRITE, "X-Auth-Token", token(user), "Content-Type", "application/json");
    }

    /**
     * Every refusal is 401 with error_code SVCSTG.CSE.401401, and the test tells refusals apart
     * only by a fragment of error_message.
     */
    private static void assertRefused(HttpResponse<String> response, String reason) {
        assertEquals(401, response.statusCode(), response.body());
        JsonObject error = new JsonObject(response.body());
        assertEquals("SVCSTG.CSE.401401", error.getString("error_code"));
        assertTrue(error.getString("error_message").contains(reason), error.getString("error_message"));
    }

    @Test
    void issuedTokenPassesAndHealthIsWhitelisted() throws Exception {
        // A 404 means the token was accepted and routing found nothing; a rejected token would
        // give 401 instead.
        assertEquals(404, get("/no/such/path", "X-Auth-Token", token("alice")).statusCode());
        assertEquals(200, get("/health").statusCode());
        // outgoing calls (the certificate download, IAM, PDP, EPS) carry the zipkin B3 headers
        assertTrue(standIn.log().contains("'X-B3-TraceId'"));
    }

    @Test
    void tamperedExpiredAndMissingCredentialsAreRefused() {
        // The token is Base64 with '-' in place of '/'. Once decoded, ISO-8859-1 maps each byte to
        // one char, so the index of "te_admin" in the string is also its byte index. That first
        // byte becomes 'm' before the token is encoded again.
        byte[] der = Base64.getDecoder().decode(token("alice").replace('-', '/'));
        der[new String(der, StandardCharsets.ISO_8859_1).indexOf("te_admin")] = 'm';
        String tampered = Base64.getEncoder().encodeToString(der).replace('/', '-');
        assertRefused(get(ITEMS, "X-Auth-Token", tampered), "invalid token");
        assertRefused(get(ITEMS, "X-Auth-Token", token("late")), "expired");
        assertRefused(get(ITEMS), "AK/SK/project not present");
        // the lock-out after three attempts without credentials spares the whitelisted /health
        for (int i = 0; i < 4; i++) {
            assertEquals(200, get("/health").statusCode());
        }
        assertRefused(get(ITEMS), "exceed limit");
    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of the AK, keyed with the SK, which is the form the
     * X-Service-ShaAKSK header carries.
     */
    private static String sha(String sk, String ak) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Hex.encodeHexString(mac.doFinal(ak.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void akSkHeadersAuthenticateThroughIam() throws Exception {
        String sha = sha("SK1", "AK1");
        // Setting null resets the default zone to the system's. That baseline is what the
        // assertion after the AK/SK request compares against.
        TimeZone.setDefault(null);
        String zone = TimeZone.getDefault().getID();
        // A 404 shows that AK1, its signature and the project were accepted.
        assertEquals(404, get("/no/such/path", "X-Service-AK", "AK1", "X-Service-ShaAKSK", sha,
                "X-Service-Project", "cn-north-1").statusCode());
        assertEquals(zone, TimeZone.getDefault().getID(), "signing the IAM request leaves the JVM's time zone alone");
        assertRefused(get(ITEMS, "X-Service-AK", "AK1", "X-Service-ShaAKSK", "0" + sha.substring(1),
                "X-Service-Project", "cn-north-1"), "AK/SK is not mismatching");
        // IAM's expiry has six fractional digits: AK2 expired two minutes ago
        assertRefused(get(READ, "X-Service-AK", "AK2", "X-Service-ShaAKSK", sha("SK2", "AK2"),
                "X-Service-Project", "cn-north-1"), "accessKey has expired");
    }

    @Test
    void policiesMatchTheMethodsRoutesThenTheWildcardOnes() throws Exception {
        // Four policies are declared for GET and two for method "*". makeUp is called on the
        // decoded object before match is used.
        String xml = "<policies><policy method=\"GET\" route=\"/items\" action=\"get\"/>"
                + "<policy method=\"GET\" route=\"/items/a\" action=\"Y\"/>"
                + "<policy method=\"GET\" route=\"/items/*\" action=\"X\"/>"
                + "<policy method=\"*\" route=\"/a\" action=\"A\"/><policy method=\"*\" route=\"/b\" action=\"B\"/>"
                + "</policies>";
        Policies policies = XmlUtils.decodeXmlObject(new ByteArrayInputStream(xml.getBytes()), Policies.class);
        policies.makeUp();
        assertEquals("get", policies.match("GET", "/items"));
        // routes of one method match in the order they are declared
        assertEquals("Y", policies.match("GET", "/items/a"));
        assertEquals("X", policies.match("GET", "/items/b"));
        // A "*" route matches any method, so /b gives B for both GET and POST, and /c matches
        // nothing, so match returns null.
        assertEquals("B", policies.match("GET", "/b"));
        assertEquals("B", policies.match("POST", "/b"));
        assertNull(policies.match("GET", "/c"));
    }

    @Test
    void rbacRefusesReadonlyWritesAndPassesAdmins() {
        assertRefused(post("reader"), "User is readonly");
        // a tenant's user named like the inner account is no inner user
        assertRefused(post("op_svc_cse"), "User is readonly");
        // A readonly token still reaches /health.
        assertEquals(200, get("/health", "X-Auth-Token", token("reader")).statusCode());
        assertEquals(200, post("alice").statusCode());
    }

    @Test
    void unverifiedAndSuspendedUsersAreRefusedWrites() {
        assertRefused(post("unverified"), "not been verified");
        assertRefused(post("suspended"), "suspended");
        // A suspended user may still read.
        assertEquals(200, get(READ, "X-Auth-Token", token("suspended")).statusCode());
    }

    @Test
    void pdpVerdictDecidesForFineGrainedRole() {
        String token = token("fine");
        // the config center's resources belong to enterprise project 0 (DefaultEPIDHandler)
        assertEquals(200, get(READ, "X-Auth-Token", token, "x-enterprise-project-id", "0").statusCode());
        assertRefused(server.send("POST", ITEMS, WRITE, "X-Auth-Token", token, "x-enterprise-project-id", "0",
                "Content-Type", "application/json"), "User deny");
    }

    @Test
    void enterpriseProjectsReachTheRequestHeaders() throws Exception {
        // TokenHandler is called directly with a case-insensitive MultiMap. Its Vert.x Future is
        // bridged into a CompletableFuture so the test can wait up to 10 s.
        TokenHandler handler = server.context.getBean(TokenHandler.class);
        MultiMap headers = MultiMap.caseInsensitiveMultiMap().add("X-Auth-Token", token("alice"));
        CompletableFuture<ValidResult> result = new CompletableFuture<>();
        Future<ValidResult> valid = handler.tokenValid(headers, HttpMethod.GET, ITEMS, "127.0.0.1", null);
        valid.setHandler(ar -> result.complete(ar.result()));
        assertEquals(ValidResult.Result.OK, result.get(10, TimeUnit.SECONDS).getValidResult());
        // The handler adds the project list to the headers map it was given. ep3, which has status
        // 2, is not in the list.
        assertEquals(Arrays.asList("0", "ep1", "ep2"), headers.getAll("x-eps-list"));
    }
}
