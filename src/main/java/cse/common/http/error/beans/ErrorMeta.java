/*
 * Holds one error definition read from XML by XStream, with a match key, HTTP status code, error
 * code and detail text as attributes. A definition can be found by its status and error code pair
 * or by its match key. The copy constructor reads the status through getStatusCode, so a subclass
 * that fixes its status passes that value into the plain copy.
 */
package cse.common.http.error.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.springframework.util.StringUtils;

@XStreamAlias("error")
public class ErrorMeta {
  @XStreamAsAttribute
  protected String matchKey;

  @XStreamAsAttribute
  protected int statusCode;

  @XStreamAsAttribute
  protected int errorCode;

  @XStreamAsAttribute
  protected String detail;

  public ErrorMeta() {

  }

  public ErrorMeta(ErrorMeta meta) {
    this.matchKey = meta.matchKey;
    this.statusCode = meta.getStatusCode();
    this.errorCode = meta.errorCode;
    this.detail = meta.detail;
  }

  public String getMatchKey() {
    return matchKey;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public void setMatchKey(String matchKey) {
    this.matchKey = matchKey;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public boolean match(int statusCode, int errorCode) {
    return getStatusCode() == statusCode && this.errorCode == errorCode;
  }

  /**
   * An empty own key never matches, so a definition without a match key can only be found by its
   * code pair.
   */
  public boolean match(String matchKey) {
    if (StringUtils.isEmpty(this.matchKey)) {
      return false;
    }
    return this.matchKey.equals(matchKey);
  }
}
