package cse.common.util;

/**
 * Parameter Util: provide util method to operate key and operaiton parameter.<P>
 */
public final class ParameterUtil {

    public static final String NAME_SEPARATOR = ":";

    public static final String LIST_SEPARATOR = ",";

    public static final String STORE_SEPARATOR = "/";

    private ParameterUtil() {
    }

    /**
     * combine parameter to key, support object and object array.
     *
     * @param args input args
     * @return key
     */
    public static String combineKey(Object... args) {
        return combine(NAME_SEPARATOR, args);
    }

    /**
     * split combine key string to key list.
     *
     * @param str input key string
     * @return key list
     */
    public static String[] splitKey(String str) {
        return split(NAME_SEPARATOR, str);
    }

    public static String combineList(Object... args) {
        return combine(LIST_SEPARATOR, args);
    }

    /**
     * split combined list to values
     *
     * @param str combined list
     * @return splitted values
     */
    public static String[] splitList(String str) {
        return split(LIST_SEPARATOR, str);
    }

    /**
     * combine values, one element under one separator,
     * When the elements end with separator, the last separator is not removed.
     *
     * @param args items to combine
     * @return combined store key
     */
    public static String combineStoreKey(Object... args) {
        return combine(STORE_SEPARATOR, true, args);
    }

    /**
     * split key values one element under one separator,
     * When value is empty <br>
     * value/ ===> (value)<br>
     * /path/to/es ===> (, path, to, es)<p>
     *
     * @param str string to split
     * @return string[]
     */
    public static String[] splitStoreKey(String str) {
        return split(STORE_SEPARATOR, str);
    }

    public static String combine(String separator, Object... args) {
        return combine(separator, false, args);
    }

    /**
     * @param separator          separator items <br>
     * @param isEndWithSeparator is end with last separator or not<br>
     *                           "a/b/c" ===> a/b/c/ when the last character is separator<br>
     *                           "a/b/c" ===> a/b/c when the last character is not separator<br>
     *                           "a,b,c" ===> "a,b,c" no after <br>
     * @param args               items to combine <br>
     * @return results
     */
    public static String combine(String separator, boolean isEndWithSeparator, Object... args) {

        // A null array yields null, not an empty string.
        if (args == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < args.length; i++) {

            // A nested array is joined with the same separator: combine(",", "a", new
            // Object[]{"x", "y"}) gives "a,x,y".
            if (args[i] instanceof Object[]) {

                Object[] os = (Object[]) args[i];

                for (int j = 0; j < os.length; j++) {

                    builder.append(os[j]);

                    if (j < os.length - 1) {
                        builder.append(separator);
                    }

                }

            } else {
                builder.append(args[i]);
            }

            boolean isEndElement = args.length - 1 == i;
            // This is also true for an empty builder (-1 == -1), so a leading empty element adds
            // no separator: combineKey("", "b") gives "b". An element that already ends in the
            // separator gets no second one.
            boolean bufferEndWithSeparator = builder.lastIndexOf(separator) == builder.length() - separator.length();

            if (!bufferEndWithSeparator) {
                // Only the last element goes without a trailing separator, unless
                // isEndWithSeparator asks for one: combineStoreKey("a", "b") gives "a/b/".
                if (!isEndElement || isEndWithSeparator) {
                    builder.append(separator);
                }
            }

        }

        return builder.toString();
    }

    /**
     * split string to string array by the given separator
     *
     * @param separator separator
     * @param str       input string
     * @return return string array
     */
    public static String[] split(String separator, String str) {
        // Null or empty input gives null rather than an empty array, so callers must check for
        // null.
        if (str == null || "".equals(str)) {
            return null;
        }
        // The separator is used as a regex. Trailing empty parts are dropped, so "value/" gives
        // ["value"].
        return str.split(separator);
    }
}
