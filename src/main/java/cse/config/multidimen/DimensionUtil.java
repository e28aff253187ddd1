/*
 * Static helpers that use one shared MultiDimenParser to check a dimension string and to expand it
 * into the keys it falls under. The order is "application" first, then a dark-launch key for its
 * app, then the parser's composite keys.
 */
package cse.config.multidimen;

import cse.common.util.IllegalInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DimensionUtil {

    private static final MultiDimenParser MULTIDIMENPARSER = new MultiDimenParser();

    private static final String DARKLAUNCH = "darklaunch";

    private DimensionUtil() {
    }

    /**
     * 校验并解析维度信息
     * @param dimension dimension string
     * @return parse list
     * @throws IllegalInputException exception
     */
    public static List<String> unfold(String dimension) throws IllegalInputException {
        List<String> compositeDimenKeys = new ArrayList<>();
        // Skips this step when the input is exactly "application", so that key is not listed
        // twice.
        if (!"application".equals(dimension)) {
            compositeDimenKeys.add("application");
        }
        Map<String, String> parsedKeys = MULTIDIMENPARSER.validateDimensionsInfo(dimension);
        if (parsedKeys.get("app") != null) {
            compositeDimenKeys.add(DARKLAUNCH + parsedKeys.get("app"));
        }
        List<String> dimensions = MULTIDIMENPARSER.getCompositeDimenKeys(parsedKeys);
        compositeDimenKeys.addAll(dimensions);
        return compositeDimenKeys;
    }

    public static boolean validate(String dimension) {
        try {
            // Null input, an empty parsed map and a parser IllegalInputException all count as
            // invalid.
            return dimension != null && !MULTIDIMENPARSER.validateDimensionsInfo(dimension).isEmpty();
        } catch (IllegalInputException ignored) {
            return false;
        }
    }
}
