/*
 * Checks configuration items before they are stored. Each key and value must be non-empty, at most
 * 2048 characters long and match a fixed character set. The key is then mapped to a rule name, and
 * the rule for that name, loaded per dimension and environment through MetaDao, is applied with
 * ValidatorManager. Values that pass are set as strings, and when the rule asks for it they are
 * encrypted and given a {cipher} prefix. Failure reasons for items are appended to the caller's
 * StringBuffer, while a bad dimension, govern type or delete key fails the returned Future
 * outright.
 */
package cse.config.server.items;

import cse.common.identity.Identity;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.dao.MetaDao;
import cse.config.server.encrypt.Encryptor;
import cse.config.server.validator.ValidatorManager;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 配置项校验器
 */
@Component
public class ItemValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ItemValidator.class);

    private static final int MAX_ITEM_LENGTH = 2048;

    /**
     * Keys may contain only ASCII letters, digits, dot, underscore, colon and hyphen, and need at
     * least one character.
     */
    private static final Predicate<String> KEY_PREDICATE = Pattern
            .compile("^[a-zA-Z0-9._:-]+$")
            .asPredicate();

    /**
     * Values are limited to letters, digits, space, newline and a fixed set of punctuation
     * characters.
     */
    private static final Predicate<String> VALUE_PREDICATE = Pattern
            .compile("^[a-zA-Z0-9|~|!|@|#|\n| |$|%|^|&|*|\"|(|)|_|=|+|{|}|:|/|<|>|\\\\|?|`|,|.|'|\\[|\\]|\\-]+$")
            .asPredicate();

    private static final int MAX_GOVERN_TYPE = 32;

    /**
     * Every key under this prefix shares the single rule named by the prefix without its trailing
     * dot.
     */
    private static final String FLOWCONTROL = "cse.flowcontrol.Provider.qps.limit.";

    /**
     * Heads and tails that identifyMetaConfig keeps while dropping the middle of a key, such as a
     * service name, so that many keys map to one shared rule name.
     */
    private static final List<String> METACONFIGHEAD = Arrays.asList(
            "cse.fallback.Consumer.", "cse.fallbackpolicy.Consumer.", "cse.loadbalance.", "cse.circuitBreaker.Consumer.",
            "cse.circuitBreaker.Provider.", "cse.fallback.Provider.", "cse.fallbackpolicy.Provider.", "cse.governance.");

    private static final List<String> METACONFIGTAIL = Arrays.asList(
            ".force", ".policy",
            ".retryEnabled", ".retryOnNext", ".retryOnSame", ".enabled",
            ".forceOpen", ".forceClosed", ".sleepWindowInMilliseconds", ".errorThresholdPercentage",
            ".requestVolumeThreshold", ".SessionStickinessRule.sessionTimeoutInSeconds", ".SessionStickinessRule.successiveFailedTimes",
            ".delay.percent", ".abort.httpStatus", ".delay.fixedDelay", ".abort.percent"

    );

    private static final String ENCRYPT_PREFIX = "{cipher}";

    @Autowired
    private MetaDao metaDao;

    @Autowired
    private Encryptor encryptor;

    /**
     * @return true if normal.
     */
    public Future<Boolean> validate(RoutingContext context,
                                    Identity identity,
                                    String dimension,
                                    JsonObject items,
                                    StringBuffer contextMessage,
                                    String environment) {
        // An invalid dimension fails the Future before any lookup is made, whereas items that fail
        // the checks complete it with false.
        Future<Boolean> future = Future.future();
        if (!DimensionUtil.validate(dimension)) {
            future.fail("dimension invalid");
        } else {
            metaDao.getValidInfo(context, identity, dimension, environment).
                    map(validatorMetas -> {
                        // allMatch stops at the first failing item, so only that item's reason is
                        // appended and later items are neither checked nor rewritten. A null items
                        // object gives false.
                        return items != null && items.stream().allMatch(item -> {
                            if (!commonValid(item)) {
                                contextMessage.append("item:" + item.getKey() + " is out of " + MAX_ITEM_LENGTH + " or not up to regular expression");
                                return false;
                            }
                            // A key with no matching rule passes on the common checks alone.
                            ValidatorMeta validatorMeta = validatorMetas.get(identifyMetaConfig(item.getKey()));
                            if (validatorMeta == null) {
                                return true;
                            }
                            boolean isValid = ValidatorManager.validator(validatorMeta).valid(item.getValue().toString());
                            if (!isValid) {
                                contextMessage.append("item:" + item.getKey() + " check fail with rule: " + validatorMeta);
                                LOGGER.error("item {} check fail with rule {}", item.getKey(), validatorMeta);
                            } else {
                                // Accepted values are set as strings. With an encrypted rule, a
                                // value abc becomes {cipher} followed by the Encryptor output for
                                // abc.
                                item.setValue(validatorMeta.getIsEncrypt() ? ENCRYPT_PREFIX + encryptor.encrypt(item.getValue().toString())
                                        : item.getValue().toString()
                                );
                            }
                            return isValid;
                        });
                    }).setHandler(future.completer());
        }
        return future;
    }

    private boolean commonValid(Map.Entry<String, Object> item) {
        // StringUtils.isEmpty is true for both null and the empty string. The value is measured by
        // its toString, so numbers and booleans count by their text form.
        if (StringUtils.isEmpty(item.getKey()) || StringUtils.isEmpty(item.getValue())
                || (item.getKey().length() > MAX_ITEM_LENGTH || item.getValue().toString().length() > MAX_ITEM_LENGTH)) {
            return false;
        } else if (!KEY_PREDICATE.test(item.getKey()) || !VALUE_PREDICATE.test(item.getValue().toString())) {
            return false;
        }
        return true;
    }

    private boolean checkGovernType(String governtype) {
        return governtype != null && governtype.length() > 0 && governtype.length() <= MAX_GOVERN_TYPE;
    }

    /**
     * Adds two checks: the govern type must be 1 to 32 characters long, and each key to delete
     * must be a non-null String that passes the key rules. An empty delete array passes. Both
     * checks fail fast, before any lookup, and then the items are checked as in the other
     * validate.
     */
    public Future<Boolean> validate(RoutingContext context,
                                    Identity identity,
                                    String dimension,
                                    String governtype,
                                    JsonArray delKeys,
                                    JsonObject items,
                                    StringBuffer contextMessage,
                                    String environment) {
        if (!checkGovernType(governtype)) {
            return Future.failedFuture("govern type invalid");
        }
        if (!delKeys.stream().allMatch(key -> commonKeyValid(key))) {
            return Future.failedFuture("delete key invalid");
        }
        return validate(context, identity, dimension, items, contextMessage, environment);
    }

    private boolean commonKeyValid(Object key) {
        if (key == null || !(key instanceof String)) return false;
        return key.toString().length() > 0 && key.toString().length() <= MAX_ITEM_LENGTH &&
                KEY_PREDICATE.test(key.toString());
    }


    /**
     * Maps a key to its rule name. For example, cse.loadbalance.svcA.retryEnabled matches the head
     * cse.loadbalance. and the tail .retryEnabled, giving cse.loadbalance.retryEnabled. The key
     * cse.flowcontrol.Provider.qps.limit.svcA gives cse.flowcontrol.Provider.qps.limit. When a
     * head matches but no tail does, the search moves on to the next head. A key that matches
     * nothing is returned unchanged as its own rule name.
     */
    private String identifyMetaConfig(String key) {
        if (key.startsWith(FLOWCONTROL)) {
            return FLOWCONTROL.substring(0, FLOWCONTROL.length() - 1);
        }
        for (String head : METACONFIGHEAD) {
            if (key.startsWith(head)) {
                for (String tail: METACONFIGTAIL) {
                    if (key.endsWith(tail)) {
                        return head.substring(0, head.length() - 1) + tail;
                    }
                }
            }
        }

        return key;
    }
}
