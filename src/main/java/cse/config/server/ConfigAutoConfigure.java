/*
 * Spring configuration that supplies the primary Vertx bean, built from default options after
 * VertxHelper adjusts them.
 */
package cse.config.server;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class ConfigAutoConfigure {
	@Bean
	@Primary
	public Vertx vertx() {
		VertxOptions options = new VertxOptions();
		// The options must be decorated before Vertx.vertx reads them when it creates the
		// instance.
		VertxHelper.decorateOptions(options);
		return Vertx.vertx(options);
	}
}
