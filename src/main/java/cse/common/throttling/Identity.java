/*
 * Plain two-string binding bean; both fields stay null until configuration sets them, and the
 * position text is not checked here.
 */
package cse.common.throttling;

/**
 * 限流的身份标识：取值位置（如 head）与键名，绑定自 cse.server.throttling.identities
 */
public class Identity {
  private String position;

  private String key;

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }
}
