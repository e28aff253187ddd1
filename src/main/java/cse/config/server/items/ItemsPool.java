/*
 * Watches how many configuration items exist against a configured capacity and raises or clears a
 * capacity alarm. Once Spring has set its fields, it replaces a non-positive capacity with 20000
 * and registers itself as a health item. Each health check then starts an asynchronous count
 * through ItemsDao. The count becomes an integer percentage that picks the alarm severity, or
 * clears the alarm when it is below 70%.
 */
package cse.config.server.items;

import cse.common.alarm.AlarmManager;
import cse.common.health.HealthItem;
import cse.common.health.HealthItemMgr;
import cse.config.server.dao.ItemsDao;

import io.vertx.core.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ItemsPool implements HealthItem,InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemsPool.class);
    private static final String ITEMS_CAPACITY_ALMID = "2022";

    private static final int DEFAULT_CAPACITY = 20000;
    private static final int MINOR_LEVEL = 3;
    private static final int MAJOR_LEVEL = 2;
    private static final int CRITICAL_LEVEL = 1;
    private static final int MINOR_PERCENT = 70;
    private static final int MAJOR_PERCENT = 80;
    private static final int CRITICAL_PERCENT = 90;
    private static final int PERCENT = 100;
    /**
     * The format arguments are the capacity, the item count and the percentage with a % sign.
     */
    private String almDetailTmpl = "配置项的最大容量数目是%1$s。已经创建的配置项数目为%2$s，占最大容量数目的百分比为%3$s。请在CSE集群中添加更多节点。"
            + "##The maximum allowed number of configuration items is %1$s. The number of created configuration items is %2$s, exceeding the maximum limit by %3$s. Please add more nodes to the CSE cluster.";

    @Value("${cse.config.item.capacity:20000}")
    private int itemCapacity;

    @Autowired
    private ItemsDao itemsDao;

    @Autowired
    private AlarmManager alarmMgr;

    /**
     * 检验Capacity，注册健康检查项
     *
     * @see InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // This also keeps the division in doCountItems away from zero.
        if (itemCapacity <= 0) {
            LOGGER.warn("cse.config.item.capacity is not vaild, set default:{} ", DEFAULT_CAPACITY);
            itemCapacity = DEFAULT_CAPACITY;
        }
        HealthItemMgr.register(this);
    }

    /**
     * 系统健康度的实现方法
     *
     * @return Future<Boolean>
     */
    @Override
    public Future<Boolean> isHealthy(String mode) {
        // The count runs in the background, and its outcome never changes the reported health,
        // which is always true.
        doCountItems();
        return Future.succeededFuture(true);
    }

    /**
     * 统计配置项数量，并根据容量占比上报或清除告警
     */
    public void doCountItems() {
        itemsDao.getAllCountUsage(null).compose(countUsage -> {
            // A null or negative count is treated as a failed query and is only logged.
            if (null == countUsage || 0 > countUsage) {
                return Future.failedFuture("Count All Usage Failed");
            }
            // Integer division truncates. Of 20000, 15000 items gives 75, a minor alarm; 17990
            // gives 89, major; 18000 gives 90, critical.
            int percent = countUsage * PERCENT / itemCapacity;
            if (percent >= MINOR_PERCENT) {
                LOGGER.warn("cse.config.item.capacity exceeding the threshold: {}%", percent);
                int perceivedSeverity = MINOR_LEVEL;
                if (percent >= MAJOR_PERCENT && percent < CRITICAL_PERCENT) {
                    perceivedSeverity = MAJOR_LEVEL;
                } else if (percent >= CRITICAL_PERCENT) {
                    perceivedSeverity = CRITICAL_LEVEL;
                }
                String almDetail = String.format(almDetailTmpl, itemCapacity, countUsage, String.valueOf(percent) + "%");
                alarmMgr.addAlarm(ITEMS_CAPACITY_ALMID, perceivedSeverity, almDetail);
            } else {
                alarmMgr.clearAlarm(ITEMS_CAPACITY_ALMID);
            }
            return Future.succeededFuture();
        }).setHandler(ar -> {
            // Only failures are logged; a successful round has no result beyond the alarm change
            // above.
            if (ar.failed()) {
                LOGGER.error("Count All Usage failed:", ar.cause());
            }
        });

    }

}
