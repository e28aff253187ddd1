/*
 * Reads every ERROR-INF/errors.xml on the classpath once, in the static initializer, into a map
 * keyed by target class, then fixes a most-specific-first class order. doWithErrors walks that
 * order and returns the first non-null answer, so ancestors act as fallbacks. classify maps a
 * failure to a coarse error type. Both collections are written only during class initialization.
 */
package cse.common.http.error;

import cse.common.http.ResponseFailException;
import cse.common.http.error.beans.ErrorType;
import cse.common.http.error.beans.Errors;
import cse.common.util.XmlUtils;

import io.netty.channel.ConnectTimeoutException;
import io.vertx.core.VertxException;
import io.vertx.core.json.Json;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误定义管理：加载所有 ERROR-INF/errors.xml，按目标类组织
 */
public final class CommonErrorManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(CommonErrorManager.class);

  private static final Map<Class<?>, Errors> ERRORS_MAP = new HashMap<>();

  private static final List<Class<?>> SORTED_CLASS = new ArrayList<>();

  static {
    LOGGER.info("start initializing {}", CommonErrorManager.class);
    Enumeration<URL> urls = null;
    try {
      // If enumeration fails, urls stays null, the loop is skipped and both collections stay
      // empty, so every doWithErrors call returns null.
      urls = CommonErrorManager.class.getClassLoader().getResources("ERROR-INF/errors.xml");
    } catch (Exception e) {
      LOGGER.error("open resources ERROR-INF/errors.xml failed", e);
    }
    while (urls != null && urls.hasMoreElements()) {
      URL url = urls.nextElement();
      // Each resource has its own try, so one unreadable file is logged and skipped without
      // stopping the rest.
      try (InputStream stream = url.openStream()) {
        Errors errors = XmlUtils.decodeXmlObject(stream, Errors.class);
        Objects.requireNonNull(errors);
        List<String> redundantErrors = errors.makeUp();
        if (!redundantErrors.isEmpty()) {
          LOGGER.warn("redundant error definition(s) {}: {}", errors.getTargetClazz(), Json.encode(redundantErrors));
        }
        // 同一个目标类可能有多个定义，这里拼接起来
        if (ERRORS_MAP.containsKey(errors.getTargetClazz())) {
          ERRORS_MAP.get(errors.getTargetClazz()).join(errors);
        } else {
          ERRORS_MAP.put(errors.getTargetClazz(), errors);
        }
      } catch (Exception e) {
        LOGGER.error(String.format("load resources %s failed", url.getFile()), e);
      }
    }
    // 子类排在父类前面：按各类在定义中的父类（含自身）个数从多到少排序
    SORTED_CLASS.addAll(ERRORS_MAP.keySet());
    // Example: keys Object, A and B where B extends A give counts three, two and one, so the order
    // is B, A, Object.
    SORTED_CLASS.sort(Comparator.comparingLong(
        (Class<?> c) -> ERRORS_MAP.keySet().stream().filter(s -> s.isAssignableFrom(c)).count()).reversed());
  }

  private CommonErrorManager() {
  }

  /**
   * 依次用目标类及其父类的错误定义处理，取第一个非空结果
   */
  public static <T> T doWithErrors(Class<?> target, Function<Errors, T> todo) {
    // Keeps SORTED_CLASS order, running from the most specific matching class to the most general;
    // a target with no match gives an empty list and null.
    List<Errors> filterList = SORTED_CLASS.stream()
        .filter(c -> c.isAssignableFrom(target))
        .map(ERRORS_MAP::get)
        .collect(Collectors.toList());
    for (Errors e : filterList) {
      T result = todo.apply(e);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * 异常分类
   */
  public static ErrorType classify(Throwable cause) {
    if (cause == null) {
      return ErrorType.Unknown;
    }
    // These connection-level failures count as Network; a VertxException counts only when its
    // message is exactly the closed-connection text.
    if (cause instanceof ConnectException || cause instanceof UnknownHostException
        || cause instanceof NoRouteToHostException || cause instanceof ConnectTimeoutException
        || cause instanceof TimeoutException || cause instanceof ClosedChannelException
        || (cause instanceof VertxException && "Connection was closed".equals(cause.getMessage()))) {
      return ErrorType.Network;
    }
    if (cause instanceof ResponseFailException) {
      ResponseFailException failure = (ResponseFailException) cause;
      // Recurses only into a distinct cause, so a self-referencing cause cannot loop. Otherwise
      // the status decides: 503 gives Internal and 404 gives Customize.
      if (failure.getCause() != null && failure.getCause() != cause) {
        return classify(failure.getCause());
      }
      return failure.getStatusCode() >= 500 ? ErrorType.Internal : ErrorType.Customize;
    }
    return ErrorType.Unknown;
  }
}
