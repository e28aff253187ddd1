/*
 * Resolves the paths used for token verification from JVM system properties, falling back to
 * relative defaults; the daemon's default name depends on the CPU architecture reported by
 * os.arch.
 */
package cse.common.token;

/**
 * Public static util methods used for Token
 */
public class TokenUtil {

    public static String getCmsPath() {
        return System.getProperty("iam.cms.daemon", getCmsName());
    }

    public static String getCmsName() {
        String cmsBinName = "bin/iam-cms-daemon_linux_x64";

        String arch = System.getProperty("os.arch");
        if (arch.equals("aarch64")) {
            cmsBinName = "bin/iam-cms-daemon_linux_aarch64";
        }

        return cmsBinName;
    }

    public static String getCertPath() {
        return System.getProperty("iam.cert.path", "certificate");
    }
}
