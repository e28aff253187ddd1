/*
 * Active only when the cse.server.authmode property is token, this registers itself with
 * HealthItemMgr after Spring sets its properties. Each health check raises alarm "2016" when the
 * IAM certificate has not loaded, or clears it once it has.
 */
package cse.common.auth.health;

import cse.common.alarm.AlarmManager;
import cse.common.auth.IAMCertLoader;
import cse.common.health.HealthItem;
import cse.common.health.HealthItemMgr;

import io.vertx.core.Future;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class IAMCertChecker implements HealthItem, InitializingBean {
  private static final String IAM_CERT_INVALID = "2016";
  @Autowired
  private AlarmManager alarmMgr;
  @Autowired
  private IAMCertLoader iamCertLoader;

  @Override
  public Future<Boolean> isHealthy(String typeName) {
    if (iamCertLoader.isCertLoaded()) {
      alarmMgr.clearAlarm(IAM_CERT_INVALID);
    } else {
      // The message holds a Chinese and an English part split by "##". %1$s puts the same
      // load-failure cause into both.
      alarmMgr.addAlarm(IAM_CERT_INVALID,
          String.format("iam证书加载无效,原因：%1$s##iam certificate load fail,cause:%1$s",
              iamCertLoader.certLoadCause().getMessage()));
    }
    // Always reports healthy, so a certificate failure shows up only as the alarm.
    return Future.succeededFuture(true);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    HealthItemMgr.register(this);
  }
}
