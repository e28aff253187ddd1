/*
 * Maps environment names to a fixed set of constants: parse turns a string into a constant, value
 * and toString give the string back, and regularEnvironments lists the constants flagged as
 * regular.
 */
package cse.common.datastore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum Environment {
    /**
     * The boolean marks regular environments, and only All and Unknown are flagged false, so
     * regularEnvironments leaves just those two out.
     */
    Empty("", true),
    Production("production", true),
    Development("development", true),
    Testing("testing", true),
    Acceptance("acceptance", true),
    All("*", false),
    Unknown("unknown", false);

    private String value;
    private boolean regular;

    /**
     * Null or empty input gives Empty; otherwise the match is exact and case-sensitive, so "*"
     * gives All while "Production" gives Unknown.
     */
    public static Environment parse(String value) {
        if (StringUtils.isEmpty(value)) {
            return Empty;
        }

        for (Environment env : values()) {
            if (env.value.equals(value)) {
                return env;
            }
        }
        return Unknown;
    }

    /**
     * Returns a new list in declaration order: Empty, Production, Development, Testing,
     * Acceptance.
     */
    public static List<Environment> regularEnvironments() {
        List<Environment> environments = new ArrayList<>();
        for (Environment env : values()) {
            if (env.isRegular()) {
                environments.add(env);
            }
        }
        return environments;
    }

    Environment(String value, boolean regular) {
        this.value = value;
        this.regular = regular;
    }

    public String value() {
        return value;
    }

    public boolean isRegular() {
        return regular;
    }

    @Override
    public String toString() {
        return value;
    }
}
