/*
 * Keeps one process-wide map from host name to AbstractHostHolder and re-resolves every name each
 * 10 seconds on a single background thread. When the resolved address differs from the holder's
 * current getHost, the holder is told to freshClient with the new address. register skips null and
 * IP literals, so only names are polled; remove stops polling a name.
 */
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
 * 管理域名ip映射管理，这个管理池目的用来缓存
 *
 */
public final class HostManage {
    /**
     * Logger instance for us
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HostManage.class);

    /**
     * 调度时间 10s
     */
    private static final int SCHEDULE_TIME = 10000;

    /**
     * 当前单例
     */
    private static HostManage instance = new HostManage();

    /**
     * Instance field initializers for hostCache and exec run before this body, so the executor
     * exists when scheduling starts.
     */
    private HostManage() {
        // 启动调度机制
        scheduleRefresh();
    }

    /**
     * 获取单例
     * 
     * @return the instance
     */
    public static HostManage getInstance() {
        return instance;
    }

    /**
     * 缓存域名映射关系<br>
     * key 为域名 val 为httpclient 客户端
     */
    private Map<String, AbstractHostHolder> hostCache = new ConcurrentHashMap<>();

    /**
     * 调度刷新池子
     */
    private ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();

    /**
     * 注册域名与client的关系
     * 
     * @param host   域名
     * @param client host对应创建的httpclient
     */
    public void register(String host, AbstractHostHolder client) {
        if (host != null && !NetUtil.isValidIpV4Address(host) && !NetUtil.isValidIpV6Address(host)) {
            hostCache.put(host, client);
            LOGGER.info("Put the {} host client into manage pool!", host);
        }
    }

    public void remove(String host) {
        hostCache.remove(host);
    }

    /**
     * 10s调度一次刷新池子
     */
    private void scheduleRefresh() {
        // Initial delay 0, so the first pass runs immediately, then every 10000 ms.
        exec.scheduleAtFixedRate(() -> {
            for (Map.Entry<String, AbstractHostHolder> entry : hostCache.entrySet()) {
                String host = entry.getKey();
                AbstractHostHolder client = entry.getValue();
                // Holders reporting themselves not resolvable keep their current address and are
                // skipped.
                if (!client.isHostResolvable()) {
                    continue;
                }
                String oldIp = client.getHost();
                // Failures are caught per entry, so one bad name neither stops the loop nor throws
                // out of the task, which would cancel later runs.
                try {
                    // 获取域名对应ip，判断映射关系是否发生变化
                    InetAddress address = InetAddress.getByName(host);
                    String newIp = address.getHostAddress();
                    if (!newIp.equals(oldIp)) {
                        // 域名对应ip发生变化，更新该域名下的HttpClient
                        LOGGER.info("Host {} changed, refresh htppclient, Old IP:{}, New IP:{}", host, oldIp, newIp);
                        if (client != null) {
                            // fresh client
                            client.freshClient(newIp);
                        }
                    }
                } catch (Exception e) {
                    // 当前刷新失败的时候不影响后续请求，只记录异常
                    LOGGER.debug("Get host error!", e);
                }
            }
        }, 0, SCHEDULE_TIME, TimeUnit.MILLISECONDS);
    }
}
