/*
 * Error definition for the XML element badRequest that reports status 400 whatever its statusCode
 * attribute says.
 */
package cse.common.http.error.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("badRequest")
public class BadRequestError extends ErrorMeta {
  @Override
  public int getStatusCode() {
    return 400;
  }
}
