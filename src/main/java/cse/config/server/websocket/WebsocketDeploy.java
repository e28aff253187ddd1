/*
 * Deploys one websocket verticle into the injected Vert.x instance once Spring has set this bean's
 * fields, passing it the server properties, token handler and deploy-type flag.
 */
package cse.config.server.websocket;

import cse.common.auth.TokenHandler;
import cse.common.http.server.ServerProperties;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WebsocketDeploy implements InitializingBean {
  private static final int DEFAULT_INSTANCES = 1;

  @Autowired
  private Vertx vertx;

  @Autowired
  private ServerProperties serverProperties;

  @Autowired
  private TokenHandler tokenHandler;

  /**
   * True only when paas.deployType equals physical-engine; any other value yields false.
   */
  @Value("#{'${paas.deployType}' == 'physical-engine' ? true : false}")
  private boolean isPhysicalDeploy;


  @Override
  public void afterPropertiesSet() throws Exception {
    DeploymentOptions deployoptions = new DeploymentOptions();
    deployoptions.setInstances(DEFAULT_INSTANCES);
    // Deployment runs asynchronously and no completion handler is given, so a listen failure in
    // the verticle does not fail this bean's initialisation.
    vertx.deployVerticle(
        () -> new WebsocketVerticle(serverProperties, tokenHandler, isPhysicalDeploy),
        deployoptions);
  }

}
