/*
 * Checks a dimension and a JSON object of item metas before they are stored. validate fails the
 * future when the dimension is invalid. Otherwise it completes with true only if every meta key
 * passes the length and character rules and every value decodes into a ValidatorMeta that passes
 * its own selfValid check. Reasons for rejection are appended to the caller's buffer.
 */
package cse.config.server.itemmeta;

import cse.config.multidimen.DimensionUtil;
import cse.config.server.validator.ValidatorManager;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class MetaValidator {

  private static final int MAX_ITEM_LENGTH = 256;

  /**
   * Keys may contain only letters, digits, dots, underscores and hyphens, and must be non-empty.
   */
  private static final Predicate<String> KEY_PREDICATE =
      Pattern.compile("^[a-zA-Z0-9._-]+$").asPredicate();


  public Future<Boolean> validate(String dimension, JsonObject metas, StringBuffer contextMessage) {
    Future<Boolean> future = Future.future();
    if (!DimensionUtil.validate(dimension)) {
      // A bad dimension fails the future, whereas bad metas complete it with false, so callers
      // must handle both outcomes.
      future.fail("dimension invalid");
    } else {
      // null metas complete with false without any message. allMatch stops at the first rejected
      // entry, so at most one reason is appended.
      future.complete(metas != null && metas.stream().allMatch(meta -> {
        if (!keyValid(meta.getKey())) {
          contextMessage.append(
              "key: " + meta.getKey() + " out of " + MAX_ITEM_LENGTH
                  + " or not up to regular expression");
          return false;
        }
        // Each value is serialized back to JSON text and decoded into a ValidatorMeta. The
        // validator chosen for it then checks its own settings.
        boolean isValid = ValidatorManager
            .validator(
                Json.decodeValue(meta.getValue().toString(), ValidatorMeta.class))
            .selfValid();
        if (!isValid) {
          contextMessage.append("key: " + meta.getKey() + " convert to validatorMeta failed");
        }
        return isValid;
      }));
    }
    return future;
  }

  private boolean keyValid(String key) {
    if (key.length() > MAX_ITEM_LENGTH) {
      return false;
    }

    if (!KEY_PREDICATE.test(key)) {
      return false;
    }

    return true;
  }
}
