/*
 * Mutable holder for everything DefaultSigner reads: method, target URI, key pair, headers, an
 * optional body stream and preformatted date, date-time and scope strings. Nothing here derives
 * one field from another, so the caller must fill the date strings and a matching scope before
 * signing.
 */
package cse.common.sign;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * AK/SK 签名所需的请求信息
 */
public class SignerBean {
    private String httpMethod;

    private URI uri;

    private String accessKey;

    private String secretKey;

    /**
     * Must be non-null at signing time because the signer iterates it; an empty map is fine.
     */
    private Map<String, String> headers;

    /**
     * Null marks a body-less request, which HttpUtils treats specially for POST.
     */
    private InputStream requestBody;

    private String formattedSigningDate;

    private String formattedSigningDateTime;

    private String scope;

    /**
     * serviceName and regionName have no setters, so they always hold iam and default;
     * DefaultSigner takes service and region from scope instead.
     */
    private String serviceName = "iam";

    private String regionName = "default";

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public InputStream getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(InputStream requestBody) {
        this.requestBody = requestBody;
    }

    public String getFormattedSigningDate() {
        return formattedSigningDate;
    }

    public void setFormattedSigningDate(String formattedSigningDate) {
        this.formattedSigningDate = formattedSigningDate;
    }

    public String getFormattedSigningDateTime() {
        return formattedSigningDateTime;
    }

    public void setFormattedSigningDateTime(String formattedSigningDateTime) {
        this.formattedSigningDateTime = formattedSigningDateTime;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRegionName() {
        return regionName;
    }
}
