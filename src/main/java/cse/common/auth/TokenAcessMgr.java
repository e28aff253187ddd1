/*
 * Keeps a static path whitelist, storing each entry both as text and as a compiled regular
 * expression, and a path passes when some pattern matches the whole of it. /health is added when
 * the class loads, and duplicates are not filtered.
 */
package cse.common.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TokenAcessMgr {

    private static List<String> paths = new ArrayList<>();

    // 正则校验
    private static List<Pattern> patterns = new ArrayList<>();

    static {
        add("/health");
    }

    public static List<String> add(String path) {
        paths.add(path);
        patterns.add(Pattern.compile(path));
        return paths;
    }

    public static List<String> getPaths() {
        return paths;
    }

    public static boolean whiteListCheck(String targetPath) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(targetPath).matches()) {
                return true;
            }
        }
        return false;
    }
}
