package cse.common.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * CSE Engine Identity.
 */
@Component
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"owner", "project", "id", "name", "resourceProjectId"})
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class EngineIdentity {
  @Value("${ENGINE_OWNER}")
  @JsonProperty("owner")
  private String engineOwner;

  @Value("${ENGINE_PROJECT}")
  @JsonProperty("project")
  private String engineProject;

  @Value("${ENGINE_NAME}")
  @JsonProperty("name")
  private String engineName;

  @Value("${ENGINE_ID}")
  @JsonProperty("id")
  private String engineId;

  @Value("${RESOURCE_PROJECT_ID}")
  @JsonProperty("resourceProjectId")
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

  public String simpleInfo() {
    return String.format("[%s][%s]'s ", engineOwner, engineName);
  }
}
