/*
 * Builds a per-request key suffix from an Identity. For position "head" it reads the header named
 * by the identity's key, and for the client-address key it falls back to the socket's remote host
 * when that header is missing or empty. A null identity or any other position yields "".
 */
package cse.common.throttling;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import org.springframework.stereotype.Component;

@Component
public class DefaltKeyProvider implements IKeyProvider {
  private static final String POSITION_HEAD = "head";

  private static final String KEY_USERID = "x-user-id";

  private static final String KEY_REMOTE = "x-real-client-addr";

  @Override
  public String getAppendKey(RoutingContext context, Identity identity) {
    if (identity == null) {
      return "";
    }
    String val = "";
    HttpServerRequest req = context.request();
    if (POSITION_HEAD.equals(identity.getPosition())) {
      if (KEY_USERID.equals(identity.getKey())) {
        // A missing header leaves val null here, not "".
        val = req.getHeader(KEY_USERID);
      } else if (KEY_REMOTE.equals(identity.getKey())) {
        val = req.getHeader(KEY_REMOTE);
        if (val == null || val.isEmpty()) {
          val = req.remoteAddress().host();
        }
      } else {
        val = req.getHeader(identity.getKey());
      }
    }

    return val;
  }

}
