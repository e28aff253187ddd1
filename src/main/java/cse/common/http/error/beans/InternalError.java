/*
 * Error definition for the XML element internalError that reports status 500 whatever its
 * statusCode attribute says.
 */
package cse.common.http.error.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("internalError")
public class InternalError extends ErrorMeta {
  @Override
  public int getStatusCode() {
    return 500;
  }
}
