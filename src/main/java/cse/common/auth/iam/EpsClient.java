/*
 * HTTP client for the enterprise project service, built on AbstractClient with connection settings
 * from the "eps" client properties. Both lookups send the caller's domain token as X-Auth-Token
 * and return a future that the body or error handler completes. An error whose message contains
 * EPS.0004 on a 500 status is turned into a fallback result instead of a failure. Error bodies are
 * parsed as JSON with an "error" object whose "error_code" and "error_msg" fields AbstractClient
 * reads.
 */
package cse.common.auth.iam;

import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;
import cse.common.identity.EnterpriseProject;
import cse.common.identity.EnterpriseProjectList;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EpsClient extends AbstractClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(EpsClient.class);

  @Autowired
  @Qualifier("eps")
  private ClientProperties properties;

  @Value("${eps-endpoint.basic_action:}")
  private String basicAction;

  /**
   * The code and message keys name fields inside the object returned by errorObject.
   */
  @Override
  public String codeKey() {
    return "error_code";
  }

  @Override
  public String messageKey() {
    return "error_msg";
  }

  @Override
  public JsonObject errorObject(Throwable cause) {
    try {
      return new JsonObject(cause.getMessage())
          .getJsonObject("error");
    } catch (Exception e) {
      LOGGER.error(String.format("failed to decode eps error code: %s", cause.getMessage()), cause);
    }
    return null;
  }

  @Override
  public ClientProperties getClientProperties() {
    return this.properties;
  }

  /**
   * Lists the enterprise projects visible to the domain token.
   */
  public Future<EnterpriseProjectList> getEnterpriseProjects(String domainToken) {
    Future<EnterpriseProjectList> result = Future.future();
    String url = "/v1.0/enterprise-projects";
    MultiMap headers = MultiMap.caseInsensitiveMultiMap();
    headers.set("X-Auth-Token", domainToken);
    headers.set("Content-Type", "application/json;charset=utf-8");

    request(ClientRequestOptions.builder()
        .get()
        .url(url)
        .headers(headers)
        .bodyHandler(result, EnterpriseProjectList.class)
        .errorHandler(cause -> {
          try {
            // The message check runs only after the status matches, and any exception while
            // inspecting the cause still fails the future with the original cause.
            if (cause.getStatusCode() == HttpResponseStatus.INTERNAL_SERVER_ERROR.code()
                && cause.getMessage().contains("EPS.0004")) {
              LOGGER.info("request eps list 401");
              // The fallback is the default list response, so callers get a normal result instead
              // of an error.
              result.complete(EnterpriseProjectList.buildDefaultResp());
              return;
            }
            result.fail(cause);
          } catch (Exception e) {
            result.fail(cause);
          }
        }).build());

    return result;
  }

  /**
   * The project ID is appended to the path as given, without encoding.
   */
  public Future<EnterpriseProject> getEnterpriseProject(String domainToken, String enterpriseProjectId) {
    String url = "/v1.0/enterprise-projects/" + enterpriseProjectId;
    Future<EnterpriseProject> result = Future.future();
    MultiMap headers = MultiMap.caseInsensitiveMultiMap();
    headers.set("X-Auth-Token", domainToken);
    headers.set("Content-Type", "application/json;charset=utf-8");

    request(ClientRequestOptions.builder()
        .get()
        .url(url)
        .headers(headers)
        .bodyHandler(result, body ->
            Json.decodeValue(body.toJsonObject()
                    .getJsonObject("enterprise_project").toBuffer(),
                EnterpriseProject.class))
        .errorHandler(cause -> {
            try {
              if (cause.getStatusCode() == HttpResponseStatus.INTERNAL_SERVER_ERROR.code()
                  && cause.getMessage().contains("EPS.0004")) {
                LOGGER.info("request eps detail 401");
                // The fallback project has only its status set to 1 and every other field left at
                // its default.
                EnterpriseProject ep = new EnterpriseProject();
                ep.setStatus(1);
                result.complete(ep);
                return;
              }
              result.fail(cause);
            } catch (Exception e) {
              result.fail(cause);
            }
        }).build());

    return result;
  }


  public String getBasicAction() {
    return basicAction;
  }
}
