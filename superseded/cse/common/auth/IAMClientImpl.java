/*
 * An HTTP client for IAM built on AbstractClient. It posts to /v3/auth/tokens with either a
 * password body or a signed access-key body. It takes the token string from the X-Subject-Token
 * response header and parses the response body into a Token keyed by TokenPool's key for that
 * string. getSecretKey uses an admin token to fetch the secret for an access key and rejects
 * expired keys. Connection settings come from the "iam" properties, with CA and certificate
 * cleared for deploy types that do not use certificates, and onSuccess and onException clear or
 * raise alarm "2015".
 */
package cse.common.auth;

import cse.common.alarm.AlarmManager;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.SSLOption;
import cse.common.http.options.ClientRequestOptions;
import cse.common.sign.DefaultSigner;
import cse.common.sign.SignerBean;
import cse.common.sign.SignerUtils;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IAMClientImpl extends AbstractClient implements IAMClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(IAMClient.class);

    private static final String IAM_FAIL = "2015";

    /**
     * The template refers to argument 1 twice, so the single cause message fills both
     * placeholders.
     */
    private String alarmDetail = "token无效，原因：%1$s##token invalid,cause:%1$s";

    @Autowired
    @Qualifier("iam")
    private ClientProperties properties;

    /**
     * Domain used for password tokens when no domain is given, and as the scope of access-key
     * tokens without a project.
     */
    @Value("${paas.doamin:op_svc_cse}")
    private String innerDomain;

    @Value("${paas.deployType}")
    private String deployType;

    @Autowired
    private AlarmManager alarmMgr;

    @Override
    public ClientProperties getClientProperties() {
        if (DeployType.parse(deployType).isUseCert()) {
            return properties;
        } else {
            // Clears CA and certificate on the shared injected properties object itself, so the
            // change persists for every later use of that bean.
            SSLOption ssloption = properties.getSsloption();
            ssloption.setCa("");
            ssloption.setCert("");
            properties.setSsloption(ssloption);
            return properties;
        }
    }

    @Override
    public String iamAddress() {
        // Always builds an https address from the configured host and port, whatever the SSL
        // settings are.
        return String.format("https://%s:%d", getClientProperties().getHost(), getClientProperties().getPort());
    }

    @Override
    public Future<TokenPair> getTokenPairByPwd(char[] user, char[] pwd) {
        return getTokenPairByPwd(user, pwd, innerDomain);
    }

    @Override
    public Future<TokenPair> getTokenPairByPwd(char[] user, char[] pwd, String domain) {
        Future<TokenPair> future = Future.future();
        // Each value is escaped before being spliced into the JSON; null user or password arrays
        // become empty strings, and the domain names both the user's domain and the token scope.
        String body = "{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":{\"name\":\""
                + escapeJson(new String(user == null ? new char[0] : user)) + "\",\"password\":\""
                + escapeJson(new String(pwd == null ? new char[0] : pwd)) + "\",\"domain\":{\"name\":\""
                + escapeJson(domain) + "\"}}}},\"scope\":{\"domain\":{\"name\":\""
                + escapeJson(domain) + "\"}}}}";

        request(
                ClientRequestOptions.builder().post().url("/v3/auth/tokens")
                        .putHeader("Content-Type", "application/json;charset=UTF-8")
                        .putHeader("Accept", "application/json").body(body)
                        .bodyHeaderHandler((rspBody, rspHeaders) -> {
                            // The token string comes from the response header, while the body
                            // carries the token details parsed into Token.
                            String tokenStr = rspHeaders.get("X-Subject-Token");
                            String tokenHashCode = TokenPool.getTokenKey(tokenStr);
                            Token token = Token.createToken(rspBody.toString());
                            token.setTokenKey(tokenHashCode);
                            future.complete(new TokenPair(tokenStr, token));
                        })
                        .errorHandler(
                                cause -> {
                                    LOGGER.error("get token from iam with user/pwd: {}", cause.getCause().getMessage());
                                    future.fail("get token from iam with user/pwd: " + cause.getCause().getMessage());
                                })
                        .build());
        return future;
    }

    @Override
    public Future<TokenPair> getTokenPairByAKSK(char[] ak, char[] sk) {
        Future<TokenPair> future = Future.future();
        // Only the access key goes into the body; the secret key is used solely to sign the
        // request headers.
        String body = "{\"auth\": {\"identity\":{\"methods\": [\"hw_access_key\"],\"hw_access_key"
                + "\":{\"access\":{\"key\": \"" + escapeJson(new String(ak == null ? new char[0] : ak))
                + "\"}}},\"scope\":{\"domain\":{\"name\":\""
                + escapeJson(innerDomain)
                + "\"}}}}";
        MultiMap headers = MultiMap.caseInsensitiveMultiMap();
        // The signed headers already include Content-Type and Accept, so this request sets no
        // other headers.
        headers.addAll(signAKSK(ak, sk, body));
        request(ClientRequestOptions.builder().post()
                .url("/v3/auth/tokens").headers(headers)
                .body(body)
                .bodyHeaderHandler(
                        (rspBody, rspHeaders) -> {
                            String tokenStr = rspHeaders.get("X-Subject-Token");
                            String tokenHashCode = TokenPool.getTokenKey(tokenStr);
                            Token token = Token.createToken(rspBody.toString());
                            token.setTokenKey(tokenHashCode);
                            future.complete(new TokenPair(tokenStr, token));
                        })
                .errorHandler(
                        cause -> {
                            LOGGER.error("get token from iam with AK/SK: {}", cause.getCause().getMessage());
                            future.fail("get token from iam with AK/SK: " + cause.getCause().getMessage());
                        }).build());
        return future;
    }

    @Override
    public Future<TokenPair> getTokenPairByAKSKProject(String ak, String sk, String project) {
        Future<TokenPair> future = Future.future();
        // Same flow as getTokenPairByAKSK but scoped to a project by name; ak and sk must be
        // non-null because toCharArray is called on them.
        String body = "{\"auth\": {\"identity\":{\"methods\": [\"hw_access_key\"],\"hw_access_key"
                + "\":{\"access\":{\"key\": \"" + escapeJson(ak)
                + "\"}}},\"scope\":{\"project\":{\"name\":\""
                + escapeJson(project)
                + "\"}}}}";
        MultiMap headers = MultiMap.caseInsensitiveMultiMap();
        headers.addAll(signAKSK(ak.toCharArray(), sk.toCharArray(), body));
        request(ClientRequestOptions.builder().post()
                .url("/v3/auth/tokens").headers(headers)
                .body(body)
                .bodyHeaderHandler(
                        (rspBody, rspHeaders) -> {
                            String tokenStr = rspHeaders.get("X-Subject-Token");
                            String tokenHashCode = TokenPool.getTokenKey(tokenStr);
                            Token token = Token.createToken(rspBody.toString());
                            token.setTokenKey(tokenHashCode);
                            future.complete(new TokenPair(tokenStr, token));
                        })
                .errorHandler(
                        cause -> {
                            LOGGER.error("get token from iam with AK/SK: {}", cause.getCause().getMessage());
                            future.fail("get token from iam with AK/SK: " + cause.getCause().getMessage());
                        }).build());
        return future;
    }

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        String encoded = Json.encode(value);
        return encoded.substring(1, encoded.length() - 1);
    }

    private Map<String, String> signAKSK(char[] ak, char[] sk, String body) {
        // sign ak and sk
        SignerBean signerBean = new SignerBean();
        signerBean.setHttpMethod("POST");
        try {
            // The signed URI is the full IAM address plus the same path the request posts to.
            signerBean.setUri(new URI(iamAddress() + "/v3/auth/tokens"));
        } catch (URISyntaxException e) {
            LOGGER.error("set uri failed.");
            throw new IllegalStateException(e);
        }
        signerBean.setAccessKey(new String(ak == null ? new char[0] : ak));
        signerBean.setSecretKey(new String(sk == null ? new char[0] : sk));
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("Accept", "application/json");
        signerBean.setHeaders(headers);
        signerBean.setRequestBody(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        signerBean.setFormattedSigningDate(SignerUtils.formatDateStamp(System.currentTimeMillis()));
        signerBean.setFormattedSigningDateTime(SignerUtils.formatTimestamp(System.currentTimeMillis()));
        // The scope combines the signing date with the service and region names the bean already
        // holds, since neither is set in this method.
        signerBean.setScope(DefaultSigner.generateScope(
                signerBean.getFormattedSigningDate(), signerBean.getServiceName(), signerBean.getRegionName()));
        // Signature headers are merged into the map that already holds Content-Type and Accept,
        // and the whole map becomes the request headers.
        headers.putAll(DefaultSigner.sign(signerBean));
        return headers;
    }

    @Override
    public Future<String> getSecretKey(String adminToken, String accessKey) {
        Future<String> future = Future.future();
        request(ClientRequestOptions.builder().get()
                .url(String.format("/v3-huawei/access/%s", accessKey)).putHeader("X-Auth-Token", adminToken)
                .responseHandler((resp, body) -> {
                    // Status 404 means the access key is unknown, 200 goes on to the expiry check,
                    // and any other status fails with the response body.
                    if (resp.statusCode() == HttpResponseStatus.NOT_FOUND.code()) {
                        future.fail("AK is not exist!");
                        return;
                    }
                    if (resp.statusCode() == HttpResponseStatus.OK.code()) {
                        JsonObject result = body.toJsonObject();
                        String timeStr = result.getString("expires_at");
                        // expires_at is parsed as an ISO-8601 instant; if it cannot be parsed, the
                        // trace is printed and the secret is returned anyway.
                        try {
                            Date time = Date.from(Instant.parse(timeStr));
                            // A key whose expiry time is earlier than the current time fails
                            // instead of returning its secret.
                            if (time.getTime() < System.currentTimeMillis()) {
                                future.fail("accessKey has expired!");
                                return;
                            }
                        } catch (DateTimeParseException e) {
                            e.printStackTrace();
                        }
                        String sk = result.getString("secret");
                        future.complete(sk);
                        return;
                    }
                    future.fail("Inner error, " + body);
                })
                .errorHandler(
                        cause -> {
                            LOGGER.error("get secretKey from iam with accessKey: {}", cause.getCause().getMessage());
                            future.fail("get secretKey from iam with accessKey: {}: " + cause.getCause().getMessage());
                        }).build());
        return future;
    }

    @Override
    public void onSuccess() {
        // Clears the IAM alarm.
        alarmMgr.clearAlarm(IAM_FAIL);
    }

    @Override
    public void onException(Throwable cause) {
        // Raises nothing when the inherited skipAddAlarm check says to skip.
        if (skipAddAlarm()) {
            return;
        }
        alarmMgr.addAlarm(IAM_FAIL, String.format(alarmDetail, cause.getMessage()));
    }
}
