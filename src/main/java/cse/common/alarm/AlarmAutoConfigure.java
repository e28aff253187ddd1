/*
 * Registers a ClientProperties bean named "alarm" whose fields Spring binds from properties under
 * the "alarm" prefix, and ALMClient injects it by that qualifier.
 */
package cse.common.alarm;

import cse.common.http.ClientProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AlarmAutoConfigure {
  @Bean(name = "alarm")
  @ConfigurationProperties(prefix = "alarm")
  public ClientProperties almClientProperties() {
    return new ClientProperties();
  }
}
