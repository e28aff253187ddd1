/*
 * Keeps a process-wide list of paths that bypass token checks, seeded with /health; add appends
 * even duplicates and returns the same live list.
 */
package cse.common.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * 白名单管理
 */
public class TokenAcessMgr {
    public static List<String> paths = new ArrayList<>();

    static {
        paths.add("/health");
    }

    public static List<String> add(String path) {
        paths.add(path);
        return paths;
    }

    public static List<String> getPaths() {
        return paths;
    }

}
