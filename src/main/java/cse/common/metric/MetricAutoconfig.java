/*
 * Registers a ClientProperties bean named "aom", filled from configuration under the "aom" prefix,
 * only when paas.deployType is physical-engine; AOMClient injects it by that qualifier.
 */
package cse.common.metric;

import cse.common.http.ClientProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricAutoconfig {

  @Bean(name = "aom")
  @ConfigurationProperties(prefix = "aom")
  @ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
  public ClientProperties aomClientProperties() {
    return new ClientProperties();
  }
}
