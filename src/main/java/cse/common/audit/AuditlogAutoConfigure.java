/*
 * Binds the settings under the audit prefix into a ClientProperties bean named "audit" when the
 * AuditlogInterceptor bean exists. CTSClient injects that bean by name.
 */
package cse.common.audit;

import cse.common.http.ClientProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnBean(name = "AuditlogInterceptor")
public class AuditlogAutoConfigure {
  @Bean(name = "audit")
  @ConfigurationProperties(prefix = "audit")
  public ClientProperties auditlogClientProperties() {
    return new ClientProperties();
  }
}
