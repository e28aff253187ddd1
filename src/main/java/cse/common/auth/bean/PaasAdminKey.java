/*
 * Jackson-bound credential bean that ignores unknown JSON properties. The domain is "op_service"
 * unless a constructor or setDomain replaces it, and the setters return the instance so calls can
 * be chained.
 */
package cse.common.auth.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaasAdminKey {
  public PaasAdminKey() {
  }

  public PaasAdminKey(String user, String pwd, String domain) {
    this.user = user;
    this.pwd = pwd;
    this.domain = domain;
  }

  private String user;
  private String pwd;
  private String domain = "op_service";

  public String getUser() {
    return user;
  }

  public PaasAdminKey setUser(String user) {
    this.user = user;
    return this;
  }

  public String getPwd() {
    return pwd;
  }

  public PaasAdminKey setPwd(String pwd) {
    this.pwd = pwd;
    return this;
  }

  public PaasAdminKey setDomain(String domain) {
    this.domain = domain;
    return this;
  }

  public String getDomain() {
    return domain;
  }
}
