/*
 * Holds the identity of the engine this process runs as. It is a Spring bean created only when
 * paas.deployType equals physical-engine. Its five values come from ENGINE_OWNER, ENGINE_PROJECT,
 * ENGINE_NAME, ENGINE_ID and RESOURCE_PROJECT_ID, and each falls back to "default" when unset.
 * Jackson writes them under the short keys owner, project, id, name and resourceProjectId in that
 * fixed order, and ignores unknown keys when reading.
 */
package cse.common.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * engine identity
 */
@Component
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"owner", "project", "id", "name", "resourceProjectId"})
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class EngineIdentity {

    @Value("${ENGINE_OWNER:default}")
    @JsonProperty(value = "owner")
    private String engineOwner;

    @Value("${ENGINE_PROJECT:default}")
    @JsonProperty(value = "project")
    private String engineProject;

    @Value("${ENGINE_NAME:default}")
    @JsonProperty(value = "name")
    private String engineName;

    @Value("${ENGINE_ID:default}")
    @JsonProperty(value = "id")
    private String engineId;

    @Value("${RESOURCE_PROJECT_ID:default}")
    @JsonProperty(value = "resourceProjectId")
    private String resourceProjectId;

    public String getEngineOwner() {
        return engineOwner;
    }

    public String getEngineProject() {
        return engineProject;
    }

    public String getEngineName() {
        return engineName;
    }

    public String getEngineId() {
        return engineId;
    }

    public String getResourceProjectId() {
        return resourceProjectId;
    }

    /**
     * build simple basic info, e.g. [owner][engine-name]'s
     *
     * @return engine info in string format
     */
    public String simpleInfo() {
        // Yields a log prefix that ends in a space; e.g. owner ops and name eng1 give
        // "[ops][eng1]'s ", and unset values print as [default][default].
        return String.format("[%s][%s]'s ", engineOwner, engineName);
    }
}
