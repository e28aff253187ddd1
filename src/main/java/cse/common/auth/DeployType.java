package cse.common.auth;

/**
 * This enum manages the deploy type.
 *
 * <p>
 * Use function <code>isUseCert</code> to indicate whether to use certificate.
 * </p>
 *
 */
public enum DeployType {
    PublicCloud("publicCloud", false),
    PrivateCloud("privateCloud", true),
    PhysicalEngine("physical-engine", false),
    Unknown("unknown", true);

    private String value;

    private boolean useCert;

    DeployType(String value, boolean useCert) {
        this.value = value;
        this.useCert = useCert;
    }

    public static DeployType parse(String deployType) {
        for (DeployType t : DeployType.values()) {
            // Matching ignores case, so "PUBLICCLOUD" also parses to PublicCloud.
            if (t.value.equalsIgnoreCase(deployType)) {
                return t;
            }
        }
        // Unrecognised or null input falls back to Unknown, which turns certificate use on.
        return DeployType.Unknown;
    }

    public String value() {
        return value;
    }

    public boolean isUseCert() {
        return useCert;
    }
}
