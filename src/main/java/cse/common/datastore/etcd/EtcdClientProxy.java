/*
 * Wraps a jetcd Client that can be replaced at runtime and forwards every Client method to the
 * current one. The constructor builds the first client from the configured endpoints, starts a
 * timer loop that reads a health key every checkTime milliseconds, and refreshes the endpoint list
 * from cluster membership. When a probe fails, channelChange refreshes the endpoints, builds a new
 * client, with TLS when the first endpoint is https, and closes the old one. The etcd connection
 * alarm is raised or cleared along the way.
 */
package cse.common.datastore.etcd;

import com.coreos.jetcd.Auth;
import com.coreos.jetcd.Client;
import com.coreos.jetcd.Cluster;
import com.coreos.jetcd.KV;
import com.coreos.jetcd.Lease;
import com.coreos.jetcd.Maintenance;
import com.coreos.jetcd.Watch;
import com.coreos.jetcd.cluster.Member;
import com.coreos.jetcd.cluster.MemberListResponse;
import com.coreos.jetcd.data.ByteSequence;
import com.coreos.jetcd.exception.EtcdException;
import com.coreos.jetcd.kv.GetResponse;

import cse.common.alarm.AlarmManager;
import cse.common.encrypt.SysCipherUtils;
import cse.common.file.FileUtils;

import io.grpc.LoadBalancer;
import io.grpc.PickFirstBalancerFactory;
import io.grpc.util.RoundRobinLoadBalancerFactory;
import io.netty.handler.ssl.SslContext;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.net.OpenSSLEngineOptions;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.PfxOptions;
import io.vertx.core.net.impl.SSLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class EtcdClientProxy implements Client {

    private static final Logger LOGGER = LoggerFactory.getLogger(EtcdClientProxy.class);

    private static final int SINGLE = 1;

    /**
     * Static host-to-IP map shared by all instances; EtcdHostHolder.freshClient writes resolved
     * addresses into it.
     */
    public static Map<String, String> hasResolved = new ConcurrentHashMap<>();

    /**
     * Falls back to CSE when APP_NAME is unset; the name only appears in alarm text.
     */
    private String serviceName = System.getenv("APP_NAME") == null ? "CSE" : System.getenv("APP_NAME");

    /**
     * Comma-separated endpoint URLs; it starts from configuration and updateEntrypoints replaces
     * it with the URLs the cluster members advertise.
     */
    private String entrypointsStr;

    private String certFile;

    private String keyFile;

    private String certPwd;

    private String caFile;

    private Vertx vertx;

    private int idleTime;

    private int deadTime;

    private int checkTime;

    /**
     * Target of every delegating method; channelChange reassigns it and then closes the previous
     * client.
     */
    private Client realClient;

    private AlarmManager alarmMgr;

    /**
     * Order matters here: realClient must exist before checkStatus and updateEntrypoints, which
     * both use it. The refreshed endpoint list only takes effect at the next channelChange.
     */
    public EtcdClientProxy(Vertx vertx, EtcdParams param, AlarmManager alarmMgr) {
        this.vertx = vertx;
        this.alarmMgr = alarmMgr;
        this.entrypointsStr = param.getEntrypointsStr();
        this.certFile = param.getCertFile();
        this.keyFile = param.getKeyFile();
        this.certPwd = param.getCertPwd();
        this.caFile = param.getCaFile();
        this.idleTime = param.getIdleTime();
        this.deadTime = param.getDeadTime();
        this.checkTime = param.getCheckTime();
        realClient = getEtcdClient();
        checkStatus();
        updateEntrypoints();
    }

    /**
     * Synchronized, so only one thread at a time builds a client. It reads entrypointsStr as it
     * stands at call time.
     */
    public synchronized Client getEtcdClient() {
        String[] entrypoints = this.entrypointsStr.split("\\,");
        Client client = null;
        if (entrypoints[0].startsWith("https")) {
            HttpClientOptions options = new HttpClientOptions();
            options.setSsl(true);
            options.setUseAlpn(true);

            if (!StringUtils.isEmpty(certFile)) {
                // A .p12 certificate is opened with a password read from the file that certPwd
                // names; the content is trimmed and then decrypted, and a null result aborts with
                // IllegalStateException.
                if (certFile.endsWith(".p12")) {
                    String keyStorePass = FileUtils.getFileContent(certPwd).trim();
                    char[] passChar = SysCipherUtils.decryptByCommonKey(keyStorePass.toCharArray());
                    if (passChar == null) {
                        throw new IllegalStateException("ssl key paas wrong");
                    }

                    options.setPfxKeyCertOptions(new PfxOptions().setPath(certFile).setPassword(new String(passChar)));

                    // Wipes the decrypted password array once the options hold the password.
                    SysCipherUtils.clearSensitivityMem(passChar);
                } else {
                    // Otherwise keyFile holds a PEM key; content without a PEM header is treated
                    // as encrypted and is decrypted first.
                    String keyContent = FileUtils.getFileContent(keyFile).trim();
                    if (!keyContent.startsWith("-----BEGIN ")) {
                        keyContent = new String(SysCipherUtils.decryptByCommonKey(keyContent.toCharArray()));
                    }
                    PemKeyCertOptions pemCert = new PemKeyCertOptions().setCertPath(certFile)
                            .setKeyValue(Buffer.buffer(keyContent));
                    options.setPemKeyCertOptions(pemCert);
                }
            }

            // Without a CA file, no custom trust options are set.
            if (!StringUtils.isEmpty(caFile)) {
                options.setPemTrustOptions(new PemTrustOptions().addCertPath(caFile));
            }
            // Builds a Netty SslContext through the Vert.x SSL helper, using OpenSSL and ALPN that
            // advertises HTTP/2, which gRPC runs over.
            options.setSslEngineOptions(new OpenSSLEngineOptions());
            SSLHelper sslhelper = new SSLHelper(options, options.getKeyCertOptions(), options.getTrustOptions());
            List<HttpVersion> applicationProtocols = new ArrayList<>();
            applicationProtocols.add(HttpVersion.HTTP_2);
            sslhelper.setApplicationProtocols(applicationProtocols);
            SslContext sslContext = sslhelper.getContext((VertxInternal) vertx);
            try {

                // A build failure surfaces as IllegalStateException, which ends either
                // construction or a channel change.
                client = Client.builder().endpoints(entrypoints)
                        .loadBalancerFactory(getLBFactory(entrypoints)).sslContext(sslContext).build();

            } catch (EtcdException e) {
                LOGGER.error("Get etcd client error!", e);
                throw new IllegalStateException("Get etcd client error!", e);
            }
        } else {
            try {
                client = Client.builder().endpoints(entrypoints)
                        .loadBalancerFactory(getLBFactory(entrypoints)).build();
            } catch (EtcdException e) {
                LOGGER.error("Get etcd client error!", e);
                throw new IllegalStateException("Get etcd client error!", e);
            }
        }
        return client;
    }

    /**
     * Schedules one probe after checkTime ms; each outcome calls checkStatus again, which keeps
     * the loop going.
     */
    private void checkStatus() {
        vertx.setTimer(checkTime, timerId -> {
            try {
                // A synchronous exception from issuing the request is handled by the catch below
                // in the same way as an asynchronous failure.
                CompletableFuture<GetResponse> healthFuture = realClient.getKVClient().get(new ByteSequence("/cse-health"));
                // On success this step runs on the common fork-join pool, not the Vert.x event
                // loop; it reschedules the probe and clears the alarm.
                healthFuture.thenAcceptAsync(val -> {
                    checkStatus();
                    alarmMgr.clearAlarm(EtcdChecker.ETCD_CONN_FAIL);
                }).exceptionally(throwable -> {
                    LOGGER.warn("Etcd has some problem, restart a new channel! {}", throwable);
                    alarmMgr.addAlarm(EtcdChecker.ETCD_CONN_FAIL,
                            String.format(EtcdChecker.ALARMDETAIL, serviceName, entrypointsStr, throwable.getMessage()));
                    channelChange();
                    checkStatus();
                    return null;
                });
            } catch (Exception e) {
                LOGGER.warn("Check status error, restart a new channel! {}", e.getMessage());
                alarmMgr.addAlarm(EtcdChecker.ETCD_CONN_FAIL,
                        String.format(EtcdChecker.ALARMDETAIL, serviceName, entrypointsStr, e.getMessage()));
                channelChange();
                checkStatus();
            }
        });
    }

    /**
     * updateEntrypoints must run first because it queries the cluster through the old client. The
     * new client is built from the refreshed list, and the old one is closed only once the
     * replacement exists. If the membership query fails, the previous list is reused.
     */
    public void channelChange() {
        updateEntrypoints();
        Client oldClient = realClient;
        this.realClient = getEtcdClient();
        oldClient.close();
    }

    /**
     * Example: members that advertise u1 and u2 give List.toString "[u1, u2]", which becomes
     * "u1,u2". An empty list keeps the current value.
     */
    public void updateEntrypoints() {
        List<String> memberList = getClusterClientURLs();
        if (!memberList.isEmpty()) {
            // strip the brackets of List.toString() to get a comma-separated endpoint list
            entrypointsStr = StringUtils.trimAllWhitespace(
                    memberList.toString().substring(1, memberList.toString().length() - 1));
        }
    }

    /**
     * Collects every member's client URLs through a blocking listMember call. On interruption or
     * failure, the stack trace is printed and an empty list is returned.
     */
    public List<String> getClusterClientURLs() {
        Cluster clusterClient = realClient.getClusterClient();
        List<String> clusterClientURLS = new ArrayList<>();
        try {
            MemberListResponse response = clusterClient.listMember().get();
            for (Member m : response.getMembers()) {
                clusterClientURLS.addAll(m.getClientURLS());
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return clusterClientURLS;
    }

    /**
     * One endpoint uses pick-first and two or more use round robin, so "a,b" splits to length 2
     * and gets round robin.
     */
    private LoadBalancer.Factory getLBFactory(String[] entrypoints) {
        if (entrypoints.length == SINGLE) {
            return PickFirstBalancerFactory.getInstance();
        }
        return RoundRobinLoadBalancerFactory.getInstance();
    }

    @Override
    public Auth getAuthClient() {
        return realClient.getAuthClient();
    }

    @Override
    public KV getKVClient() {
        return realClient.getKVClient();
    }

    @Override
    public Cluster getClusterClient() {
        return realClient.getClusterClient();
    }

    @Override
    public Maintenance getMaintenanceClient() {
        return realClient.getMaintenanceClient();
    }

    @Override
    public Lease getLeaseClient() {
        return realClient.getLeaseClient();
    }

    @Override
    public Watch getWatchClient() {
        return realClient.getWatchClient();
    }

    @Override
    public void close() {
        realClient.close();
    }
}
