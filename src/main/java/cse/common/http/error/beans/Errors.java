/*
 * Groups the error definitions from one XML errors element for a single target class and indexes
 * them for lookup. makeUp must run first: it loads the target class, fills defaults, expands the
 * key template and builds the index. It also returns the keys that were defined more than once.
 * After that, match returns a copy of a definition found by code pair or by key. networkError
 * supplies the disconnect definition, and join merges in another set that has the same class, key
 * and group.
 */
package cse.common.http.error.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import cse.common.http.error.ErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

@XStreamAlias("errors")
public class Errors implements Comparable<Object> {
  @XStreamAsAttribute
  private String targetClass;

  @XStreamOmitField
  private Class<?> targetClazz;

  @XStreamAsAttribute
  private String group;

  @XStreamAsAttribute
  private String type;

  @XStreamAsAttribute
  private String description;

  @XStreamAsAttribute
  private String key;

  @XStreamImplicit(itemFieldName = "error")
  private List<ErrorMeta> subErrors;

  @XStreamImplicit(itemFieldName = "badRequest")
  private List<BadRequestError> badRequestErrors;

  @XStreamImplicit(itemFieldName = "internalError")
  private List<InternalError> internalErrors;

  @XStreamAlias("onDisconnect")
  private NetworkError networkError;

  private Map<String, ErrorMeta> subErrorsMap;

  /**
   * Scans every definition, so with several hits the first in HashMap order wins, not the first in
   * file order. The result is a copy, so callers can set its detail without touching the stored
   * definition.
   */
  public ErrorMeta match(int statusCode, int errorCode) {
    List<ErrorMeta> matches = subErrorsMap
        .values()
        .stream()
        .filter(e -> e.match(statusCode, errorCode))
        .collect(Collectors.toList());

    if (matches.isEmpty()) {
      return null;
    }

    return new ErrorMeta(matches.get(0));
  }

  /**
   * Tries the key as given, then with the null: prefix that definitions without their own match
   * key are stored under. For example, SVCSTG.CSE.4001 finds an entry stored as
   * null:SVCSTG.CSE.4001.
   */
  public ErrorMeta match(String key) {
    return subErrorsMap.containsKey(key)
        ? new ErrorMeta(subErrorsMap.get(key))
        : subErrorsMap.containsKey(matchKeyForNull(key))
            ? new ErrorMeta(subErrorsMap.get(matchKeyForNull(key)))
            : null;
  }

  public NetworkError networkError() {
    if (networkError == null) {
      return null;
    }

    NetworkError error = new NetworkError(networkError);

    if (StringUtils.isEmpty(error.getDetail())) {
      error.setDetail(error.getDetail(getTargetClazz()));
    }

    return error;
  }

  public List<String> makeUp() throws Exception {
    // Class.forName below throws if the named class cannot be loaded, so makeUp fails before
    // indexing anything.
    if (StringUtils.isEmpty(targetClass)) {
      throw new IllegalArgumentException("target class is empty");
    }

    // check class is existed
    targetClazz = Class.forName(targetClass);
    if (StringUtils.isEmpty(group)) {
      group = "CSE";
    }

    if (StringUtils.isEmpty(type)) {
      type = "custom";
    }

    if (StringUtils.isEmpty(description)) {
      description = "";
    }

    if (StringUtils.isEmpty(key)) {
      key = "SVCSTG.{{errors.group}}.{{error.statusCode}}{{error.errorCode}}";
    }

    // Only errors-level placeholders are filled here, and formattedKey fills the code placeholders
    // for each definition. With defaults the key becomes
    // SVCSTG.CSE.{{error.statusCode}}{{error.errorCode}}.
    key = key
        .replace("{{errors.group}}", group)
        .replace("{{errors.register}}", targetClass)
        .replace("{{errors.type}}", type)
        .replace("{{errors.description}}", description);

    // All three lists share one map, filled in the order error, badRequest, internalError. A later
    // definition with the same key replaces the earlier one, and that key is added to
    // redundantErrors.
    subErrorsMap = new HashMap<>();
    List<String> redundantErrors = new ArrayList<>();

    if (Objects.nonNull(subErrors)) {
      subErrors.forEach(e -> {
        String key = matchKey(e);

        if (subErrorsMap.containsKey(key)) {
          redundantErrors.add(key);
        }
        subErrorsMap.put(key, e);
      });
    }

    if (Objects.nonNull(badRequestErrors)) {
      badRequestErrors.forEach(e -> {
        String key = matchKey(e);

        if (subErrorsMap.containsKey(key)) {
          redundantErrors.add(key);
        }

        subErrorsMap.put(key, e);
      });
    }

    if (Objects.nonNull(internalErrors)) {
      internalErrors.forEach(e -> {
        String key = matchKey(e);

        if (subErrorsMap.containsKey(key)) {
          redundantErrors.add(key);
        }
        subErrorsMap.put(key, e);
      });
    }

    return redundantErrors;
  }

  /**
   * Refuses the merge and logs why unless target class, expanded key and group all equal the
   * other's, so both sides must have run makeUp.
   */
  public boolean join(Errors other) {
    if (!getTargetClazz().equals(other.getTargetClazz())) {
      ErrorHandler.LOGGER.error(
          "Errors class {} joining with different class {} is not allowed",
          getTargetClazz(),
          other.getTargetClazz()
      );
      return false;
    }

    if (!getKey().equals(other.getKey())) {
      ErrorHandler.LOGGER.error(
          "Errors key {} joining with different key {} is not allowed",
          getKey(),
          other.getKey()
      );
      return false;
    }

    if (!getGroup().equals(other.getGroup())) {
      ErrorHandler.LOGGER.error(
          "Errors group {} joining with different group {} is not allowed",
          getGroup(),
          other.getGroup()
      );
      return false;
    }

    // 合并全部定义（error、badRequest、internalError）的索引
    int originSize = subErrorsMap.size();
    int otherSize = other.subErrorsMap.size();

    subErrorsMap.putAll(other.subErrorsMap);

    // The shortfall counts keys present in both maps, where the other's definition replaced this
    // one's. For example, 3 and 2 entries merging into 4 means 1 was overwritten.
    if (originSize + otherSize > subErrorsMap.size()) {
      ErrorHandler.LOGGER.warn(
          "{} error definition(s) (is)are override when Error class {} joins with {}",
          (originSize + otherSize) - subErrorsMap.size(),
          getTargetClazz(),
          other.getTargetClazz()
      );
    }

    return true;
  }

  private String matchKeyForNull(String key) {
    return "null:" + key;
  }

  /**
   * A definition without its own match key is stored under null: plus its formatted code key,
   * which keeps it apart from explicit keys.
   */
  private String matchKey(ErrorMeta meta) {
    String matchKey = meta.getMatchKey();

    if (StringUtils.isEmpty(matchKey)) {
      matchKey = matchKeyForNull(
          formattedKey(meta.getStatusCode(), meta.getErrorCode())
      );
    }

    return matchKey;
  }

  public String formattedKey(int statusCode, int errorCode) {
    return key
        .replace("{{error.statusCode}}", String.valueOf(statusCode))
        .replace("{{error.errorCode}}", String.valueOf(errorCode));
  }

  public Class<?> getTargetClazz() {
    return targetClazz;
  }

  public String getGroup() {
    return group;
  }

  public String getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  public String getKey() {
    return key;
  }

  public List<ErrorMeta> getSubErrors() {
    return subErrors;
  }

  @Override
  public int compareTo(Object o) {
    return 0;
  }
}
