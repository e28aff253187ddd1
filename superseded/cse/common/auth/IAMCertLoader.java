/*
 * At startup, creates a local certificate directory, then downloads two PEM documents from IAM (a
 * CA and a signing certificate) and writes each into that directory. When a step fails, its
 * exception is recorded and a retry is scheduled on one shared scheduler thread, with a delay that
 * grows quadratically with the attempt number. isCertLoaded reports readiness and treats deploy
 * types that do not use certificates as always ready. certLoadCause exposes the last failure,
 * which is cleared on success.
 */
package cse.common.auth;

import cse.common.file.FileUtils;
import cse.common.token.TokenHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Note that this class will be loaded only if property value of "cse.server.authmode" in yaml equals "token".
 */
@Component
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class IAMCertLoader implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(IAMCertLoader.class);

    // directory for the IAM pem files, overridable by the system property "iam.cert.path"
    private static final String PEM_FILE_DIR = System.getProperty("iam.cert.path", "certificate");

    private static final String CA_PEM = "ca.pem";

    private static final String CERT_PEM = "signing_cert.pem";

    /**
     * Retries run on this single static thread, so two retry attempts never execute at the same
     * time.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);

    /**
     * Base delay in seconds: attempt n waits n*n*10 seconds before the next one, giving 10, 40, 90
     * and so on.
     */
    private static final long DELAY = 10L;

    private AtomicBoolean certLoaded = new AtomicBoolean(false);

    private AtomicReference<Throwable> certLoadCause = new AtomicReference<>(null);

    @Autowired
    private IAMClient iamClient;

    @Value("${paas.ssl.path}")
    private String sslRoot;

    @Value("${paas.deployType}")
    private String deployType;

    @Override
    public void afterPropertiesSet() {
        // A directory failure aborts bean initialisation instead of entering the retry loop.
        if (!FileUtils.createCertDir(PEM_FILE_DIR)) {
            LOGGER.error("cert dir {} create fail", PEM_FILE_DIR);
            throw new IllegalStateException("cert dir create fail");
        }

        // The first call uses wait 1, so a first failure retries after 1*1*10 = 10 seconds.
        loadCert(1);
    }

    private void loadCert(int wait) {
        try {
            // Deploy types without certificates pass an empty SSL root to the PEM download; the
            // field is overwritten on each attempt.
            if (!DeployType.parse(deployType).isUseCert()) {
                sslRoot = "";
            }

            String caUrl = iamClient.iamAddress() + "/v3/OS-SIMPLE-CERT/ca";
            String caContent = TokenHelper.getPemFileFromIAM(caUrl, sslRoot);
            // The END CERTIFICATE check rejects empty responses and responses that are not PEM
            // certificates.
            if (StringUtils.isEmpty(caContent) || !caContent.contains("END CERTIFICATE")) {
                throw new IllegalStateException("get ca from iam fail");
            }

            // The CA file is written before the signing certificate is requested; a retry repeats
            // both downloads from the start.
            if (!FileUtils.createFile(PEM_FILE_DIR, CA_PEM, caContent)) {
                throw new IllegalStateException("create ca file fail");
            }

            String certUrl = iamClient.iamAddress() + "/v3/OS-SIMPLE-CERT/certificates";
            String certContent = TokenHelper.getPemFileFromIAM(certUrl, sslRoot);
            if (StringUtils.isEmpty(certContent) || !certContent.contains("END CERTIFICATE")) {
                throw new IllegalStateException("get certificates from iam fail");
            }
            if (!FileUtils.createFile(PEM_FILE_DIR, CERT_PEM, certContent)) {
                throw new IllegalStateException("create certificates file fail");
            }

            certLoaded.set(true);
            certLoadCause.set(null);
            LOGGER.info("iam cert load success");
        } catch (IllegalStateException e) {
            certLoadCause.set(e);

            EXECUTOR.schedule(() -> {
                // Each retry raises wait by one, so the third attempt's failure schedules the
                // fourth after 3*3*10 = 90 seconds.
                loadCert(wait + 1);
            }, wait * wait * DELAY, TimeUnit.SECONDS);
        }
    }

    public boolean isCertLoaded() {
        // Once set to true, certLoaded is never cleared, so readiness cannot go back to false.
        return !DeployType.parse(deployType).isUseCert() || certLoaded.get();
    }

    public Throwable certLoadCause() {
        return certLoadCause.get();
    }
}
