/*
 * Exposes one stock brave parser per direction as bean methods, so other configuration injects
 * them by type instead of building its own.
 */
package cse.common.metric.zipkin;

import brave.http.HttpClientParser;
import brave.http.HttpServerParser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MetricAutoConfiguration 使用的 span 解析器：brave 的缺省解析（方法名为 span 名，记录路径与错误状态码）
 */
@Configuration
public class HttpParserConfiguration {
  @Bean
  HttpServerParser httpServerParser() {
    return new HttpServerParser();
  }

  @Bean
  HttpClientParser httpClientParser() {
    return new HttpClientParser();
  }
}
