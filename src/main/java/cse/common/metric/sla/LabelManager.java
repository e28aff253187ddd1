/*
 * Maps an HTTP method and URI to a label by testing the predicates registered for each label. The
 * result for each distinct method and URI pair is cached in a concurrent map, so the predicates
 * run only on that pair's first lookup.
 */
package cse.common.metric.sla;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

public final class LabelManager {

  private LabelManager() {
  }

  /**
   * Insertion order decides which label wins when predicates of several labels match the same
   * request.
   */
  private static final Map<String, List<BiPredicate<String, String>>> LabelsPattern =
      new LinkedHashMap<>();

  private static final Map<String, String> Labels = new ConcurrentHashMap<>();

  public static String label(String uri, String method) {
    String key = key(method, uri);
    // An unmatched pair caches an empty string, so predicates registered later do not change a
    // result already cached.
    return Labels.computeIfAbsent(key, k -> {
      for (Map.Entry<String, List<BiPredicate<String, String>>> item : LabelsPattern.entrySet()) {
        if (item.getValue()
            .stream()
            .anyMatch(pred -> Objects.nonNull(pred)
                ? pred.test(uri, method)
                : false)) {
          return item.getKey();
        }
      }
      return "";
    });
  }

  private static String key(String method, String uri) {
    // For example, method GET and URI /a give the key GET@/a.
    return String.format("%s@%s", method, uri);
  }

  public static void register(String label, BiPredicate<String, String> predicate) {
    LabelsPattern.computeIfAbsent(label, k -> new ArrayList<>())
        .add(predicate);
  }
}
