/*
 * Health item that probes etcd by reading a fixed key through the KVStore and keeps the etcd
 * connection alarm in step with the result. It registers itself with HealthItemMgr once Spring has
 * set its fields. It shares the alarm code and message template with EtcdClientProxy, so either
 * class may raise or clear the same alarm.
 */
package cse.common.datastore.etcd;

import cse.common.alarm.AlarmManager;
import cse.common.datastore.KVStore;
import cse.common.health.HealthItem;
import cse.common.health.HealthItemMgr;

import io.vertx.core.Future;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${storage.mode:etcd}' == 'etcd'")
public class EtcdChecker implements HealthItem, InitializingBean {
    public static final String ETCD_CONN_FAIL = "38003";
    private static final String HEALTH_KEY = "/cse-health";

    /**
     * Bilingual template: placeholders 1, 2 and 3 take the service name, the etcd address and the
     * failure message.
     */
    public static String ALARMDETAIL = "服务%1$s读写ETCD异常,ETCD地址为%2$s,原因：%3$s##The %1$s service cannot read or write etcd,etcd address:%2$s,cause:%3$s";

    /**
     * Falls back to CSE when the APP_NAME environment variable is not set.
     */
    private String serviceName = System.getenv("APP_NAME") == null ? "CSE" : System.getenv("APP_NAME");

    @Value("${etcd.entrypoints}")
    private String etcdAddress;

    @Autowired
    private KVStore kvstore;

    @Autowired
    private AlarmManager alarmMgr;

    /**
     * A failed read always raises the alarm, but a liveness check, with mode compared ignoring
     * case, still reports healthy. An etcd outage therefore fails only the other check modes. A
     * successful read clears the alarm.
     */
    @Override
    public Future<Boolean> isHealthy(String mode) {
        Future<Boolean> future = Future.future();
        kvstore.getValue(HEALTH_KEY).setHandler(ar -> {
            if (ar.failed()) {
                alarmMgr.addAlarm(ETCD_CONN_FAIL, String.format(ALARMDETAIL, serviceName, etcdAddress, ar.cause().getMessage()));
                if ("liveness".equalsIgnoreCase(mode)) {
                    future.complete(true);
                } else {
                    future.fail(ar.cause());
                }
            } else {
                alarmMgr.clearAlarm(ETCD_CONN_FAIL);
                future.complete(true);
            }
        });
        return future;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        HealthItemMgr.register(this);
    }

}
