package cse.common.http;

import io.netty.util.NetUtil;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host管理类
 */
public final class HostManage {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostManage.class);

    /**
     * 刷新host的间隔时间
     */
    private static final int SCHEDUAL_TIME = 10000;

    private static HostManage instance;

    static {
        instance = new HostManage();
    }

    private Map<String, AbstractHostHolder> hostCache = new ConcurrentHashMap<>();

    private ScheduledExecutorService exec;

    private HostManage() {
        exec = Executors.newSingleThreadScheduledExecutor();
        scheFresh();
    }

    public static HostManage getInstance() {
        return instance;
    }

    /**
     * 注册host
     *
     * @param host   注册host
     * @param client 注册的host客户端
     */
    public void register(String host, AbstractHostHolder client) {
        if (host != null && !NetUtil.isValidIpV4Address(host) && !NetUtil.isValidIpV6Address(host)
                && client.isHostResolvable()) {
            hostCache.put(host, client);
            LOGGER.info("Put the {} host client into manage pool!", host);
        }
    }

    /**
     * 移除host
     *
     * @param host 移除的注册host
     */
    public void remove(String host) {
        hostCache.remove(host);
    }

    private void scheFresh() {
        exec.scheduleAtFixedRate(() -> {
            for (Map.Entry<String, AbstractHostHolder> entry : hostCache.entrySet()) {
                String host = entry.getKey();
                AbstractHostHolder client = entry.getValue();
                String ip = client.getHost();
                try {
                    InetAddress address = InetAddress.getByName(host);
                    String cur = address.getHostAddress();
                    if (!cur.equals(ip)) {
                        LOGGER.info("Host {} changed, refresh HttpClient, Old IP:{}, New IP:{}", host, ip, cur);
                        if (client != null)
                            client.freshClient(cur);
                    }
                } catch (Exception e) {
                    // 解析失败,不更改默认ip
                    LOGGER.debug("Get host error!", e);
                }
            }
        }, 0, SCHEDUAL_TIME, TimeUnit.MILLISECONDS);
    }
}
