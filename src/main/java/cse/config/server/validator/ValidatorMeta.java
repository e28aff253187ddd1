/*
 * Read-only Jackson bean for one item's validation rule; unknown keys are ignored and toString
 * renders it back as JSON.
 */
package cse.config.server.validator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.vertx.core.json.Json;

/**
 * 配置项的校验规则（items_meta 中一个 key 的值）：类型及其参数，是否加密存储
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidatorMeta {
    private String type;

    private String[] options;

    private Number min;

    private Number max;

    /**
     * An absent length reads as zero while absent min and max stay null, so only the bounds
     * distinguish set from unset.
     */
    private int length;

    @JsonProperty("isEncrypt")
    private boolean isEncrypt;

    public String getType() {
        return type;
    }

    public String[] getOptions() {
        return options;
    }

    public Number getMin() {
        return min;
    }

    public Number getMax() {
        return max;
    }

    public int getLength() {
        return length;
    }

    public boolean getIsEncrypt() {
        return isEncrypt;
    }

    @Override
    public String toString() {
        return Json.encode(this);
    }
}
