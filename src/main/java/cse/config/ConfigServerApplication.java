/*
 * Starts the Spring Boot application, scanning components under the three listed package patterns
 * so that their beans load into one context.
 */
package cse.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = { "com.huawei.cse.*",
    "cse.config.*", "cse.common.*" })
public class ConfigServerApplication {

  protected ConfigServerApplication() {
  }
  public static void main(String[] args) {
    SpringApplication.run(ConfigServerApplication.class, args);
  }

}
