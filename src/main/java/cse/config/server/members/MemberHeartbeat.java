/*
 * Registers this config server as a member and renews the registration every 30 seconds through
 * MemberDao. After each renewal it reads the member list. When that set differs from the last one
 * seen, it stores the new set and sends a MEMBER_CHANGE frame to every open watcher. At startup it
 * builds the instance record from the server's host, port and SSL setting and starts the loop.
 */
package cse.config.server.members;

import cse.common.http.server.ServerProperties;
import cse.config.server.dao.MemberDao;
import cse.config.server.watcher.WatcherPool;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 负责中心注册心跳上报服务
 */
@Component
public class MemberHeartbeat implements InitializingBean {
    private static final long HEARTBEAT_INTERVAL = 30 * 1000;

    @Autowired
    private MemberDao memberDao;

    @Autowired
    private Vertx vertx;

    @Autowired
    private ServerProperties serverProperties;

    /**
     * Starts empty, so the first non-empty member list counts as a change.
     */
    private Set<JsonObject> memberSnapshot = new HashSet<>();

    @Override
    public void afterPropertiesSet() throws Exception {
        JsonObject instance = new JsonObject()
            .put("status", "UP")
            .put("serviceName", "configServer")
            .put("isHttps", serverProperties.getSsloption().isSsl());
        instance.put("hostName", ManagementFactory.getRuntimeMXBean().getName());
        instance.put("endpoints", new JsonArray(Arrays.asList("rest://" + serverProperties.getHost() + ":" + serverProperties.getPort())));
        refreshInstance(instance);
    }

    private void refreshInstance(JsonObject instance) {
        // If the renewal fails, the member list is not read in that round.
        memberDao.refreshInstance(instance)
            .compose(v -> memberDao.getMembers().map(members -> {
                if (!members.stream().collect(Collectors.toSet()).equals(memberSnapshot)) {
                    memberSnapshot.clear();
                    memberSnapshot.addAll(members);
                    fireMemberChange();
                }
                return null;
            }))
            .setHandler(ar -> vertx.setTimer(HEARTBEAT_INTERVAL, id -> refreshInstance(instance)));
    }

    private void fireMemberChange() {
        WatcherPool.getAllWatchers().parallelStream().forEach(ws -> ws.writeFinalTextFrame("{\"action\": \"MEMBER_CHANGE\"}"));
    }
}
