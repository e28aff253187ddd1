/*
 * Spring configuration that is active only when storage.mode is etcd or unset. It copies the
 * etcd.* properties into an EtcdParams and builds the EtcdClientProxy that is exposed as the jetcd
 * Client bean. Certificate, key, password-file and CA settings default to empty, which leaves the
 * client without client certificates or custom trust.
 */
package cse.common.datastore.etcd;

import com.coreos.jetcd.Client;

import cse.common.alarm.AlarmManager;

import io.vertx.core.Vertx;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnExpression("'${storage.mode:etcd}' == 'etcd'")
public class EtcdAutoConfigure {

    /**
     * This property has no default, so startup fails if etcd.entrypoints is missing.
     */
    @Value("${etcd.entrypoints}")
    private String entrypointsStr;

    @Value("${etcd.cert:}")
    private String certFile;

    @Value("${etcd.key:}")
    private String keyFile;

    @Value("${etcd.pwd:}")
    private String certPwd;

    @Value("${etcd.ca:}")
    private String caFile;

    @Value("${etcd.idleTime:60000}")
    private int idleTime;

    @Value("${etcd.deadTime:10000}")
    private int deadTime;

    /**
     * Milliseconds between health probes, because the proxy passes this value to a Vert.x timer;
     * 10000 means ten seconds.
     */
    @Value("${etcd.checkTime:10000}")
    private int checkTime;

    @Autowired
    private Vertx vertx;

    @Autowired
    private AlarmManager alarmMgr;

    @Bean
    public Client getEtcdClient() throws SSLException {
        EtcdParams param = new EtcdParams();
        param.setCaFile(caFile);
        param.setCertFile(certFile);
        param.setKeyFile(keyFile);
        param.setCertPwd(certPwd);
        param.setDeadTime(deadTime);
        param.setEntrypointsStr(entrypointsStr);
        param.setIdleTime(idleTime);
        param.setCheckTime(checkTime);

        return new EtcdClientProxy(vertx,param,alarmMgr);
    }
}
