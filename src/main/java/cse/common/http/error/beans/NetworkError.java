/*
 * Disconnect error definition whose detail text can embed its own status and error codes through
 * onDisconnect placeholders. When no detail is set, getDetail builds a message from the target's
 * simple name, such as connect to OrderService failed.
 */
package cse.common.http.error.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.springframework.util.StringUtils;

@XStreamAlias("onDisconnect")
public class NetworkError extends ErrorMeta {
  public NetworkError() {
    super();
  }

  public NetworkError(NetworkError other) {
    super(other);
  }

  public String getDetail(Class<?> target) {
    if (StringUtils.isEmpty(detail)) {
      return String.format("connect to %s failed", target.getSimpleName());
    }

    return this.detail
        .replace("{{onDisconnect.statusCode}}",
                 String.valueOf(statusCode))
        .replace("{{onDisconnect.errorCode}}",
                 String.valueOf(errorCode));
  }
}
