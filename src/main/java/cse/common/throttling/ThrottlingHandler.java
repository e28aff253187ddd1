/*
 * Vert.x route handler that ends the request with 429 when the tenant's total limiter denies a
 * permit, and otherwise passes the request on. The limiter key is TOTAL_KEY plus "_" plus the
 * tenant domain, created on first use with getTotal() as its rate.
 */
package cse.common.throttling;

import com.google.common.util.concurrent.RateLimiter;

import cse.common.https.ContextUtil;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThrottlingHandler implements Handler<RoutingContext> {

  private static final int NEED_NOT_CHECK_TIME = 1000;

  @Autowired
  private ThrottlingConfig throttlingConfig;

  @Override
  public void handle(RoutingContext context) {
    if (!checkThrottling(context)) {
      //TooManyCount
      context.response().setStatusCode(HttpResponseStatus.TOO_MANY_REQUESTS.code()).end();
      return;
    }
    context.next();
  }

  // 目前按租户级限流
  public boolean checkThrottling(RoutingContext context) {
    // A missing config, for example when the bean was never injected, lets every request through.
    if (throttlingConfig == null) {
      return true;
    }
    if (!throttlingConfig.isEnable()) {
      return true;
    }
    String tenant = ContextUtil.getDomain(context);
    if (throttlingConfig.getTotal() > ThrottlingConfig.NO_LIMIT) {
      if (!tryAcquire(RateLimiterPool.TOTAL_KEY + "_" + tenant)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A limiter gets a grace period of 1000 ms after its creation time. During that period requests
   * pass without taking a permit and without updating lastTime. After it, lastTime is refreshed,
   * which keeps the pool from evicting the limiter, and tryAcquire returns at once rather than
   * waiting.
   */
  private boolean tryAcquire(String key) {
    RateLimiterVo limiter = RateLimiterPool.getInstance().getLimiter(key);
    if (limiter == null) {
      limiter = RateLimiterPool.getInstance().addLimiter(key, throttlingConfig.getTotal());
    }
    // A RateLimiterVo that holds no Guava limiter denies every request.
    if (limiter.getRateLimiter() == null) {
      return false;
    }
    if (System.currentTimeMillis() - limiter.getCreateTime() < NEED_NOT_CHECK_TIME) {
      return true;
    }
    RateLimiter rateLimiter = limiter.getRateLimiter();
    limiter.setLastTime(System.currentTimeMillis());
    return rateLimiter.tryAcquire();
  }


  public void setThrottlingConfig(ThrottlingConfig throttlingConfig) {
    this.throttlingConfig = throttlingConfig;
  }

}
