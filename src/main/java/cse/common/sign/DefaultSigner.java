/*
 * Signs a request described by a SignerBean. It builds a canonical request from method, path,
 * query, sorted headers and body hash, hashes that into a string to sign, and derives a key by
 * chaining HMAC-SHA256 over the signing date and scope parts. It returns the date and
 * Authorization headers the caller must add. The bean's date strings and scope must already be set
 * and agree.
 */
package cse.common.sign;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

/**
 * AK/SK 请求签名（SDK-HMAC-SHA256）
 */
public final class DefaultSigner {
    public static final String ALGORITHM = "SDK-HMAC-SHA256";

    private static final String TERMINATOR = "sdk_request";

    private DefaultSigner() {
    }

    public static String generateScope(String dateStamp, String serviceName, String regionName) {
        // Example: date stamp D, service iam and region default give D/default/iam/sdk_request;
        // region comes before service.
        return dateStamp + "/" + regionName + "/" + serviceName + "/" + TERMINATOR;
    }

    /**
     * 计算签名，返回需要加到请求上的头
     */
    public static Map<String, String> sign(SignerBean signBean) {
        Map<String, String> signedHeaders = new TreeMap<>();
        // Names are lowercased and values trimmed. The TreeMap sorts them for a fixed header
        // order, and the host and x-sdk-date puts below replace any supplied entries.
        signBean.getHeaders().forEach((k, v) -> signedHeaders.put(k.toLowerCase(), v.trim()));
        signedHeaders.put("host", signBean.getUri().getHost());
        signedHeaders.put("x-sdk-date", signBean.getFormattedSigningDateTime());
        String signedHeaderNames = String.join(";", signedHeaders.keySet());
        String path = signBean.getUri().getRawPath();
        String canonicalRequest = String.join("\n", signBean.getHttpMethod(),
                path == null || path.isEmpty() ? "/" : (path.endsWith("/") ? path : path + "/"),
                signBean.getUri().getRawQuery() == null ? "" : signBean.getUri().getRawQuery(),
                signedHeaders.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue() + "\n")
                        .collect(Collectors.joining()),
                signedHeaderNames,
                SignerUtils.calculateContentHash(signBean));
        String stringToSign = String.join("\n", ALGORITHM, signBean.getFormattedSigningDateTime(),
                signBean.getScope(), BinaryUtils.toHex(SignerUtils.hash(canonicalRequest)));
        byte[] key = hmac(("SDK" + signBean.getSecretKey()).getBytes(StandardCharsets.UTF_8),
                signBean.getFormattedSigningDate());
        // Skips the scope's first segment and folds in the rest in order, such as default, iam,
        // sdk_request; a scope without a slash throws ArrayIndexOutOfBoundsException.
        for (String part : signBean.getScope().split("/", 2)[1].split("/")) {
            key = hmac(key, part);
        }
        String signature = BinaryUtils.toHex(hmac(key, stringToSign));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Sdk-Date", signBean.getFormattedSigningDateTime());
        headers.put("Authorization", String.format("%s Credential=%s/%s, SignedHeaders=%s, Signature=%s",
                ALGORITHM, signBean.getAccessKey(), signBean.getScope(), signedHeaderNames, signature));
        return headers;
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any Mac setup failure surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException("sign request failed", e);
        }
    }
}
