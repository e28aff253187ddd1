/*
 * Holds one consumer-mode alarm as JSON. Jackson maps the snake_case properties onto the fields
 * directly, since there are no setters. Unknown properties are ignored on read and null fields are
 * left out on write.
 */
package cse.common.alarm.consumer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * consumer 模式的告警格式
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Alarm {
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    /**
     * Defaults to firing when the incoming JSON has no op_type, so a parsed alarm carries an
     * operation type unless the JSON sets it to null.
     */
    @JsonProperty("op_type")
    private String opType = "firing";

    @JsonProperty("level")
    private String level;

    @JsonProperty("source_tag")
    private String sourceTag;

    @JsonProperty("scope")
    private List<String> scope;

    @JsonProperty("details")
    private String details;

    /**
     * Boxed, so an absent timestamp stays null and is dropped from output rather than written as
     * zero.
     */
    @JsonProperty("start_timestamp")
    private Long startTimestamp;

    @JsonProperty("end_timestamp")
    private Long endTimestamp;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOpType() {
        return opType;
    }

    public String getLevel() {
        return level;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public List<String> getScope() {
        return scope;
    }

    public String getDetails() {
        return details;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }
}
