/*
 * Unit tests for dimension strings, combinations, and item validators. DimensionUtil.unfold
 * expands a service@app#version string into its general forms, and Combination.of lists k-element
 * subsets. The validator tests decode a JSON rule into ValidatorMeta, get a Validator from
 * ValidatorManager, and check selfValid on the rule itself and valid on sample values. The
 * validator classes are loaded before any test so that their types exist when ValidatorManager is
 * asked.
 */
package cse.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cse.common.util.IllegalInputException;
import cse.config.multidimen.Combination;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.validator.Validator;
import cse.config.server.validator.ValidatorManager;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dimension parsing and unfolding, and the item validators' rules.
 */
class ConfigRulesTest {
    @BeforeAll
    static void loadValidators() throws Exception {
        // the program's Spring context loads them, which registers each type
        for (String type : new String[] {"Boolean", "Enum", "Int", "NotAllowConfig", "Number", "String"}) {
            // Class.forName initializes the class and runs its static initializers, which makes it
            // known without the Spring context.
            Class.forName("cse.config.server.validator." + type + "Validator");
        }
    }

    @Test
    void dimensionsUnfoldIntoTheirGeneralForms() throws Exception {
        // The expected forms are in ascending string order ('#' sorts before '@'): "application",
        // "darklaunch@app", then the service alone and with each of its optional app and version
        // parts.
        assertEquals(Arrays.asList("application", "darklaunch@app", "svc", "svc#1.0", "svc@app", "svc@app#1.0"),
                DimensionUtil.unfold("svc@app#1.0"));
        // With no app part there is no darklaunch form, only "application" and the service itself.
        assertEquals(Arrays.asList("application", "svc"), DimensionUtil.unfold("svc"));
        // Choosing 2 of three items gives 3 pairs, each keeping the input order.
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("a", "c"), Arrays.asList("b", "c")),
                Combination.of(Arrays.asList("a", "b", "c"), 2));
    }

    @Test
    void dimensionsOutOfOrderOrWithUnknownPrefixesAreRefused() {
        // Refused cases: a version part before an app part, an unknown "$" prefix, and an empty
        // service name.
        assertThrows(IllegalInputException.class, () -> DimensionUtil.unfold("svc#1.0@app"));
        assertThrows(IllegalInputException.class, () -> DimensionUtil.unfold("svc$x"));
        assertThrows(IllegalInputException.class, () -> DimensionUtil.unfold("@app"));
        // validate returns false instead of throwing and also accepts a trailing "!" part holding
        // a comma-separated list.
        assertTrue(DimensionUtil.validate("svc@app#1.0!blue,green"));
        assertFalse(DimensionUtil.validate("svc#1.0@app"));
    }

    private static Validator validator(JsonObject meta) {
        // The rule goes through JSON text into ValidatorMeta, so the JSON keys must match that
        // class's properties.
        return ValidatorManager.validator(Json.decodeValue(meta.encode(), ValidatorMeta.class));
    }

    private static void assertRule(JsonObject meta, List<String> good, List<String> bad) {
        Validator validator = validator(meta);
        // selfValid is checked first, so a broken rule fails with its own JSON in the message
        // before any sample value is tried.
        assertTrue(validator.selfValid(), meta.encode());
        good.forEach(v -> assertTrue(validator.valid(v), meta.encode() + " " + v));
        bad.forEach(v -> assertFalse(validator.valid(v), meta.encode() + " " + v));
    }

    @Test
    void eachValidatorTypeAcceptsAndRefusesByItsRule() {
        // Both bounds are inclusive: 1 and 10 pass, 0 and 11 fail. "1.5" and "x" fail because they
        // are not integers.
        assertRule(new JsonObject().put("type", "int").put("min", 1).put("max", 10),
                Arrays.asList("1", "10"), Arrays.asList("0", "11", "-1", "1.5", "x"));
        // With no max given, only the lower bound applies: 500 passes and 0 fails.
        assertRule(new JsonObject().put("type", "int").put("min", 1), Arrays.asList("1", "500"), Arrays.asList("0"));
        // The test expects "1.2345" refused even though it is within 0.5 to 2, while "1.25"
        // passes, so the float rule limits more than the range.
        assertRule(new JsonObject().put("type", "float").put("min", 0.5).put("max", 2),
                Arrays.asList("0.5", "1.25"), Arrays.asList("0.4", "2.5", "1.2345", "x"));
        assertRule(new JsonObject().put("type", "double").put("min", 1).put("max", 3),
                Arrays.asList("1", "2.5"), Arrays.asList("3.5", "x"));
        // Only the exact words pass; "yes" and "TRUE1" are refused.
        assertRule(new JsonObject().put("type", "boolean"), Arrays.asList("true", "false"),
                Arrays.asList("yes", "TRUE1"));
        assertRule(new JsonObject().put("type", "enum").put("options", Arrays.asList("a", "b")),
                Arrays.asList("a", "b"), Arrays.asList("c"));
        // A length of 3 accepts a three-character string and refuses a fourth character.
        assertRule(new JsonObject().put("type", "string").put("length", 3), Arrays.asList("abc"),
                Arrays.asList("abcd"));
        // selfValid is not checked for this type; valid refuses any value.
        Validator notAllowed = validator(new JsonObject().put("type", "notAllowConfig"));
        assertFalse(notAllowed.valid("anything"));
    }

    @Test
    void rulesWithoutTheirParametersOrOfUnknownTypeAreNotSelfValid() {
        // min above max, an enum with no options, a string with no length, and an unknown type all
        // still give a Validator object, but one whose selfValid is false.
        assertFalse(validator(new JsonObject().put("type", "int").put("min", 10).put("max", 1)).selfValid());
        assertFalse(validator(new JsonObject().put("type", "enum")).selfValid());
        assertFalse(validator(new JsonObject().put("type", "string")).selfValid());
        assertFalse(validator(new JsonObject().put("type", "no-such-type")).selfValid());
    }
}
