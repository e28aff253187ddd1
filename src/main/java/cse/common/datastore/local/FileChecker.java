/*
 * Health item for file storage mode. It registers itself with HealthItemMgr at startup and reports
 * healthy for every mode, since there is no external store to check.
 */
package cse.common.datastore.local;

import cse.common.health.HealthItem;
import cse.common.health.HealthItemMgr;

import io.vertx.core.Future;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * 存入本地文件，不进行健康检查
 */
@Component
@ConditionalOnExpression("'${storage.mode}' == 'file'")
public class FileChecker implements HealthItem, InitializingBean {
    @Override
    public Future<Boolean> isHealthy(String mode) {
        return Future.succeededFuture(true);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        HealthItemMgr.register(this);
    }
}
