/*
 * Keeps the IAM CA and signing certificates on disk for token verification, active only in token
 * auth mode. At startup it creates the certificate directory and initialises TokenVerifyPool. It
 * then either trusts existing files, watches the signing certificate file for physical-engine
 * deployments, or fetches both PEMs from IAM. Failed fetches are retried on a shared scheduler
 * with growing delays. When a later fetch changes either certificate, registered CertChangedAction
 * listeners are notified, and reload() re-fetches at most once per 30 minutes after such a change,
 * releasing the verify pool when content changed. certLoaded and certLoadCause feed the health
 * alarm.
 */
package cse.common.auth.iam;

import cse.common.auth.DeployType;
import cse.common.file.FileUtils;
import cse.common.token.TokenHelper;
import cse.common.token.TokenVerifyPool;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class IAMCertLoader implements InitializingBean {

  private static final Logger LOGGER = LoggerFactory.getLogger(IAMCertLoader.class);

  private static final String CA_PEM = "ca.pem";

  private static final String CERT_PEM = "signing_cert.pem";


  /**
   * One shared thread runs retries, reloads and the file watcher alike.
   */
  private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);

  /**
   * Base retry delay in seconds, scaled by the square of the attempt number.
   */
  private static final long DELAY = 10;
  /**
   * Thirty minutes in milliseconds (1,800,000), the minimum gap between a certificate change and
   * the next reload.
   */
  private static final int RELOAD_DELAY_TIME = 30 * 60 * 1000;

  private AtomicBoolean certLoaded = new AtomicBoolean(false);

  private AtomicReference<Throwable> certLoadCause = new AtomicReference<>(null);

  private String lastCA;

  private String lastSignCert;

  private AtomicLong lastUpdateTime = new AtomicLong();

  private AtomicBoolean certChanged = new AtomicBoolean(false);

  private AtomicBoolean loading = new AtomicBoolean();

  @Autowired
  private IAMClient iamClient;

  @Autowired(required = false)
  private List<CertChangedAction> certChangedActions;

  @Value("#{'${iam.cms.daemon:}'.length() == 0 ? T(cse.common.token.TokenUtil).getCmsName() : '${iam.cms.daemon:}'}")
  private String cmsBin;

  @Value("${iam.cert.path:certificate}")
  private String certRoot;

  @Value("${paas.ssl.path}")
  private String sslRoot;

  @Value("${paas.deployType}")
  private String deployType;

  @Value("${iam.forceReloadCert:true}")
  private boolean forceReloadCert;

  public void afterPropertiesSet() {
    if (!FileUtils.createCertDir(certRoot)) {
      LOGGER.error("cert dir {} create fail", certRoot);
      throw new IllegalStateException("cert dir create fail");
    }
    // The verify pool is set up before any certificates exist, so it has to read them from
    // certRoot on demand.
    TokenVerifyPool.init(cmsBin, certRoot);

    boolean certExists = Files.exists(Paths.get(certRoot, CA_PEM))
        && Files.exists(Paths.get(certRoot, CERT_PEM));
    // With forced reload off, files already on disk are used as they are and IAM is not contacted.
    if (!forceReloadCert && certExists) {
      certLoaded.set(true);
      return;
    }

    // Physical-engine deployments never fetch from IAM; the current signing certificate is read
    // once so the watcher can compare against it. A failure to start the watcher is only logged,
    // and the certificates still count as loaded.
    if(DeployType.PhysicalEngine.equals(DeployType.parse(deployType))){
      try {
        LOGGER.info("Start watch cert file");
        lastSignCert = FileUtils.getFileContent(Paths.get(certRoot, CERT_PEM).toString());
        WatchService watchService = FileSystems.getDefault().newWatchService();
        Paths.get(certRoot).register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        EXECUTOR.execute(new FileUpdateCheckThread(watchService));
        LOGGER.info("Start watch cert file success!");
      } catch(Exception e) {
        LOGGER.error("Start watch failed!", e);
      }

      certLoaded.set(true);
      return;
    }

    loadCert(1);
  }

  /**
   * certChanged is reset first, so after this call it tells only whether this attempt wrote new
   * content. On failure the next attempt is scheduled after wait*wait*10 seconds: 10 s, then 40 s,
   * then 90 s, with no limit on attempts.
   */
  private void loadCert(int wait) {
    certChanged.set(false);
    try {
      getCertFromIAM();
    } catch (IllegalStateException e) {
      certLoadCause.set(e);
      EXECUTOR.schedule(() -> {
        loadCert(wait + 1);
      }, wait * wait * DELAY, TimeUnit.SECONDS);
    }
  }

  private void getCertFromIAM() {
    if(DeployType.PhysicalEngine.equals(DeployType.parse(deployType))){
      certLoaded.set(true);
      return;
    }

    // If a step below throws, loading stays true until a later attempt succeeds, and reload()
    // ignores calls until then.
    loading.set(true);
    if (!DeployType.parse(deployType).isUseCert()) {
      // Deployment types that use no certificate fetch without the SSL path; the field stays
      // cleared for later fetches.
      sslRoot = "";
    }
    // An empty lastSignCert means nothing has been fetched yet, so the first successful load does
    // not notify listeners or start the reload throttle.
    boolean firstLoaded = false;
    if(StringUtils.isEmpty(lastSignCert)){
      firstLoaded = true;
    }
    String caUrl = iamClient.iamAddress() + "/v3/OS-SIMPLE-CERT/ca";
    String caContent = TokenHelper.getPemFileFromIAM(caUrl, sslRoot);
    // Content is accepted only if it holds a PEM end marker; otherwise the attempt fails and is
    // retried.
    if (StringUtils.isEmpty(caContent) || !caContent.contains("END CERTIFICATE")) {
      throw new IllegalStateException("get ca from iam fail");
    }

    // A file is rewritten only when its content differs from the last fetched copy, and the CA is
    // stored before the signing certificate is fetched.
    if (!caContent.equals(lastCA)) {
      if (!FileUtils.createFile(certRoot, CA_PEM, caContent)) {
        throw new IllegalStateException("create ca file fail");
      }
      lastCA = caContent;
      certChanged.set(true);
    }

    String certUrl = iamClient.iamAddress() + "/v3/OS-SIMPLE-CERT/certificates";
    String certContent = TokenHelper.getPemFileFromIAM(certUrl, sslRoot);
    if (StringUtils.isEmpty(certContent) || !certContent.contains("END CERTIFICATE")) {
      throw new IllegalStateException("get certificates from iam fail");
    }

    if (!certContent.equals(lastSignCert)) {
      if (!FileUtils.createFile(certRoot, CERT_PEM, certContent)) {
        throw new IllegalStateException("create certificates file fail");
      }
      lastSignCert = certContent;
      certChanged.set(true);
    }

    certLoaded.set(true);
    certLoadCause.set(null);
    // Listeners get the CA and signing certificate as they now stand, even if only one of them
    // changed.
    if(!firstLoaded && certChanged.get()){
      lastUpdateTime.set(System.currentTimeMillis());
      if(Objects.nonNull(certChangedActions)){
        certChangedActions.stream().forEach(action -> action.certChange(lastCA, lastSignCert));
      }
    }
    loading.set(false);
    LOGGER.info("iam cert check success {}", certChanged.get());
  }

  public boolean isCertLoaded() {
    return certLoaded.get();
  }

  public Throwable certLoadCause() {
    return certLoadCause.get();
  }

  /**
   * Does nothing unless forced reload is on, a load is not running, and 30 minutes have passed
   * since the last change-driven update; lastUpdateTime starts at 0, so a reload before any such
   * change goes ahead.
   */
  public void reload() {
    if(!forceReloadCert){
      return;
    }

    if(loading.get() || System.currentTimeMillis() - lastUpdateTime.get() < RELOAD_DELAY_TIME){
      return;
    }
    EXECUTOR.execute(() -> {
      // Clearing the loaded state first makes the health alarm show "loading" until the fetch
      // completes.
      certLoaded.set(false);
      certLoadCause.set(null);
      loadCert(1);
      // If the fetch failed, loadCert has already scheduled a retry and returned, and certChanged
      // is false, so the pool is left alone.
      if(this.isCertChanged()){
        TokenVerifyPool.release();
      }
    });
  }

  public boolean isCertChanged(){
    return certChanged.get();
  }

  /**
   * Blocks on the watch service, drains the directory events, and releases the verify pool when
   * the signing certificate file's content differs from the copy read at startup. lastSignCert is
   * not updated here, so later events compare against the startup copy.
   */
  final class FileUpdateCheckThread implements Runnable {
    private WatchService service;

    private FileUpdateCheckThread(WatchService service) {
      this.service = service;
    }

    @Override
    public void run() {
      while (true) {
        try {
          WatchKey watchKey = service.take();
          watchKey.pollEvents();
          try {
            String newCert = FileUtils.getFileContent(Paths.get(certRoot, CERT_PEM).toString());
            if(!lastSignCert.equals(newCert)){
              TokenVerifyPool.release();
            }
          } catch (Exception e) {
            LOGGER.error("reload error : {}", e);
          }
          // Resetting the key is required to keep receiving events for the directory.
          watchKey.reset();
        } catch (Exception ex) {
          LOGGER.error("error occured. detail : {}", ex.getMessage());
        }
      }
    }
  }
}
