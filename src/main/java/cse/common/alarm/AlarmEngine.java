/*
 * When alarm.mode is anything but "none", sets up two Vert.x timers at startup. One periodically
 * runs the alarm sender on the dispatcher context, and the other empties AlarmStore's send history
 * every ten minutes. It also keeps a launch-pod.dat file under the configured var path that holds
 * this pod's id. If the next start finds that same id in the file, it treats this as an abnormal
 * exit and raises alarm 2042.
 */
package cse.common.alarm;

import cse.common.http.server.DispatcherManager;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AlarmEngine implements InitializingBean {
  private static final long ALARM_SEND_PERIOD = 30 * 1000L;

  private static final long ALARM_CLEAR_HISTORY = 10 * 60 * 1000L;

  private static final String EXCEPTION_RESTART = "2042";

  /**
   * The pod id comes from PAAS_POD_ID, else from HOSTNAME, else it is the fixed "cse-vm".
   */
  private static final String POD_ID =
      System.getenv("PAAS_POD_ID") == null
          ? (System.getenv("HOSTNAME") == null ? "cse-vm" : System.getenv("HOSTNAME"))
          : System.getenv("PAAS_POD_ID");

  /**
   * Defaults to empty, and in that case Paths.get resolves the launch file relative to the working
   * directory.
   */
  @Value("${paas.var_path:}")
  private String varPath;

  @Autowired private Vertx vertx;

  @Autowired private DispatcherManager dispatcherMgr;

  @Autowired private AlarmSender sender;

  @Autowired private AlarmManager alarmMgr;

  @Value("${alarm.mode:none}")
  private String alarmMode;

  // 告警发送周期（毫秒）
  @Value("${alarm.period:" + ALARM_SEND_PERIOD + "}")
  private long sendPeriod;

  @Override
  public void afterPropertiesSet() {
    if ("none".equals(alarmMode)) {
      return;
    }
    // On each tick, sender.send() is handed to dispatcherMgr.runOnContext, and the period defaults
    // to 30000 ms.
    this.vertx.setPeriodic(sendPeriod, v -> dispatcherMgr.runOnContext(h -> sender.send()));
    this.vertx.setPeriodic(ALARM_CLEAR_HISTORY, v -> AlarmStore.clearHistory());

    Path launchPath = Paths.get(varPath, "launch-pod.dat");
    if (launchPath.toFile().exists()) {
      this.vertx
          .fileSystem()
          .readFile(
              launchPath.toString(),
              ar -> {
                if (POD_ID.equals(ar.result().toString())) {
                  // 同一POD再次启动，说明服务曾异常退出
                  alarmMgr.addAlarm(EXCEPTION_RESTART, "service exception quit");
                } else {
                  // A different pod id is stored, so the file is overwritten and the next start of
                  // this pod can be detected.
                  this.vertx
                      .fileSystem()
                      .writeFileBlocking(launchPath.toString(), Buffer.buffer(POD_ID, "utf-8"));
                }
              });
    } else {
      this.vertx
          .fileSystem()
          .writeFileBlocking(launchPath.toString(), Buffer.buffer(POD_ID, "utf-8"));
    }
  }
}
