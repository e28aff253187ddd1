/*
 * Spring bean that runs once its KVWatch dependency is injected. It schedules one watch on the
 * config item prefix from revision 0, to start one second later on its own single-thread executor.
 * Every event the watch receives goes to the fireOnAction method of one shared WatchAtcion.
 */
package cse.config.server.watcher;

import cse.common.datastore.KVWatch;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 启动配置变更watch
 */
@Component
public class Watcher implements InitializingBean {
  private static final String WATCH_KEY = "/config_center/items";

  private static final long WATCH_INTERVAL = 1000L;

  private static final long WATCH_REVISION = 0L;

  private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  @Autowired
  private KVWatch kvwatch;

  @Override
  public void afterPropertiesSet() throws Exception {
    WatchAtcion configWatch = new WatchAtcion();
    // This is scheduled once and not repeated, and the watch call runs on the executor thread
    // rather than on the Spring startup thread.
    executor.schedule(() -> {
      kvwatch.watch(WATCH_KEY, configWatch::fireOnAction, WATCH_REVISION);
    }, WATCH_INTERVAL, TimeUnit.MILLISECONDS);
  }
}
