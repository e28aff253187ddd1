/*
 * Loads every POLICY-INF/policies.xml on the classpath once, when the class initializes. It merges
 * the definitions per target class and orders the classes so subclasses come before superclasses.
 * doWithPolicies then walks the definitions that apply to a target class, from most to least
 * specific, ending with the DefaultErrorHandlerImpl entry, and returns the first non-null lookup
 * result.
 */
package cse.common.auth.policy;

import cse.common.auth.policy.model.Policies;
import cse.common.http.error.DefaultErrorHandlerImpl;
import cse.common.util.XmlUtils;

import io.vertx.core.json.Json;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class CommonPolicyManager {
  private CommonPolicyManager() {
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPolicyHandlerImpl.class);
  private static final Map<Class<?>, Policies> POLICIES_MAP = new HashMap<>();
  private static final List<Class<?>> SORTED_CLASS = new ArrayList<>();

  static {
    // 读取所有POLICY-INF/policies.xml然后加载，能扩展handler
    LOGGER.info("start initializing {}", CommonPolicyManager.class);
    List<Policies> loadedPolicies = new ArrayList<>();
    Enumeration<URL> urls = null;
    try {
      // If this lookup throws, urls stays null, the loop is skipped and no policies load.
      urls = DefaultPolicyHandlerImpl.class.getClassLoader().getResources("POLICY-INF/policies.xml");
    } catch (Exception e) {
      LOGGER.error("open resources POLICY-INF/policies.xml failed", e);
    }
    while (urls != null && urls.hasMoreElements()) {
      URL url = urls.nextElement();
      try {
        Policies policies = XmlUtils.decodeXmlObject(url.openStream(), Policies.class);
        Objects.requireNonNull(policies);
        // makeUp returns redundant definitions, which are only warned about; the file is still
        // loaded.
        List<String> redundantPolicies = policies.makeUp();
        if (!redundantPolicies.isEmpty()) {
          LOGGER.warn("redundant policy definition(s) {}: {}", policies.getTargetClazz(), Json.encode(redundantPolicies));
        }
        loadedPolicies.add(policies);
      } catch (Exception e) {
        LOGGER.error(String.format("load resources %s failed", url.getFile()), e);
      }
    }
    // 同一个目标类可能有多个定义，这里拼接起来
    loadedPolicies.forEach(e -> {
      if (POLICIES_MAP.containsKey(e.getTargetClazz())) {
        POLICIES_MAP.get(e.getTargetClazz()).join(e);
      } else {
        POLICIES_MAP.put(e.getTargetClazz(), e);
      }
    });

    // 提前按类的继承关系排序，子类排在父类前面：按各类在定义中的父类（含自身）个数从多到少排序
    SORTED_CLASS.addAll(POLICIES_MAP.keySet());
    // Example: with keys A and B where B extends A, B counts two assignable keys and A one, so
    // reversed order puts B first.
    SORTED_CLASS.sort(Comparator.comparingLong(
        (Class<?> c) -> POLICIES_MAP.keySet().stream().filter(s -> s.isAssignableFrom(c)).count()).reversed());
  }

  public static <T> T doWithPolicies(Class<?> target, Function<Policies, T> lookup) {
    List<Class<?>> matchKeys = SORTED_CLASS.stream().filter(c -> c.isAssignableFrom(target)).collect(Collectors.toList());
    // 缺省的安全策略在最终的时候处理
    matchKeys.add(DefaultErrorHandlerImpl.class);

    List<Policies> filterList = matchKeys.stream().map(POLICIES_MAP::get).collect(Collectors.toList());
    T result = null;
    // The first non-null lookup wins, so a subclass definition shadows its parents. If every
    // lookup returns null, the result is null.
    for (Policies e : filterList) {
      result = lookup.apply(e);
      if (result != null) {
        break;
      }
    }
    return result;
  }
}
