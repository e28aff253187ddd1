/*
 * Holds the policy entries that XStream decodes from one policies XML file and, after makeUp, a
 * lookup from HTTP method to action to compiled route patterns. match tries the request's own
 * method first and then routes declared for "*". Within one method it checks actions in the order
 * they first appear in the file and returns the first action whose pattern matches the whole path,
 * or null.
 */
package cse.common.auth.policy.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

@XStreamAlias("policies")
public class Policies implements Comparable<Object> {

  private static final Pattern RE_OPERATORS_NO_STAR = Pattern.compile("([\\(\\)\\$\\+\\.])");

  @XStreamImplicit(itemFieldName = "policy")
  private List<PolicyMeta> subPolicies;

  /**
   * Built only by makeUp and null until then; match reads it without a null check.
   */
  private Map<String, Map<String, List<Pattern>>> methodActionPatterns;

  public String match(String method, String path) {
    // 先匹配该请求方法的路由，再匹配任意方法（*）的路由
    for (String key : new String[] {method, "*"}) {
      Map<String, List<Pattern>> actions = this.methodActionPatterns.get(key);
      if (null == actions) {
        continue;
      }
      // Iteration follows LinkedHashMap insertion order, so when routes of two actions overlap the
      // earlier action wins.
      for (Map.Entry<String, List<Pattern>> item : actions.entrySet()) {
        if (item.getValue().stream().anyMatch(p -> p.matcher(path).matches())) {
          return item.getKey();
        }
      }
    }
    return null;
  }

  public void makeUp() throws Exception {
    this.methodActionPatterns = new HashMap<>();
    if (Objects.nonNull(this.subPolicies)) {
      this.subPolicies.forEach((e) -> {
        Map<String, List<Pattern>> actionPatterns = this.methodActionPatterns
            .computeIfAbsent(e.getMethod(), (k) -> new LinkedHashMap<>());
        List<Pattern> patterns = actionPatterns.computeIfAbsent(e.getAction(),
            (a) -> new ArrayList<>());
        // Several routes for the same method and action collect in one list. A route that is empty
        // or does not start with '/' becomes "/.*", which matches any path beginning with '/'.
        patterns.add(checkPath(e.getRoute()) ? createPatternRegex(e.getRoute())
            : Pattern.compile("/.*"));
      });
    } else {
      this.subPolicies = new ArrayList<>();
    }
  }

  private boolean checkPath(String path) {
    return !StringUtils.isEmpty(path) && '/' == path.charAt(0);
  }

  private Pattern createPatternRegex(String path) {
    // Example: "/v1/:project/apps*" becomes "/v1/(?<p0>[^/]+)/apps.*"; dots, parentheses, '$' and
    // '+' are escaped, a trailing '*' becomes ".*", and each ":name" becomes a named group p0, p1
    // and so on capturing one path segment. A '*' that is not last stays unescaped and acts as a
    // regex quantifier.
    path = RE_OPERATORS_NO_STAR.matcher(path).replaceAll("\\\\$1");
    if ('*' == path.charAt(path.length() - 1)) {
      path = path.substring(0, path.length() - 1) + ".*";
    }
    Matcher m = Pattern.compile(":([A-Za-z][A-Za-z0-9_]*)").matcher(path);
    StringBuffer sb = new StringBuffer();
    int index = 0;
    while (m.find()) {
      String param = "p" + index;
      m.appendReplacement(sb, "(?<" + param + ">[^/]+)");
      index++;
    }
    m.appendTail(sb);
    path = sb.toString();
    return Pattern.compile(path);
  }

  public List<PolicyMeta> getSubPolicies() {
    return subPolicies;
  }

  @Override
  public int compareTo(Object o) {
    return 0;
  }
}
