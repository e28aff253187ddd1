/*
 * Turns ServerProperties into Vert.x HttpServerOptions. It sets bind address, port, idle timeout
 * and header size limit. When SSL is on, it also sets TLS protocols, ciphers, client
 * authentication, the trusted CA and the server key and certificate.
 */
package cse.common.http.server;

import cse.common.encrypt.SysCipherUtils;
import cse.common.file.FileUtils;
import cse.common.http.SSLOption;
import cse.common.https.HttpUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.ClientAuth;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.OpenSSLEngineOptions;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.PfxOptions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class HttpServerOptionFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerOptionFactory.class);

  private HttpServerOptionFactory() {
  }

  public static HttpServerOptions buildOptions(ServerProperties properties) {
    HttpServerOptions options = new HttpServerOptions();
    String host = properties.getHost();
    // Without a configured host the server binds to the address the local host name resolves to;
    // if that lookup fails, startup stops with IllegalStateException.
    if (StringUtils.isEmpty(host)) {
      try {
        host = InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException e) {
        LOGGER.error("get local host fail", e);
        throw new IllegalStateException("get local host fail", e);
      }
    }

    options.setHost(host);
    options.setPort(properties.getPort());
    options.setIdleTimeout(properties.getIdleTimeout());
    options.setMaxHeaderSize(HttpUtil.DEFAULT_MAX_HEADER_SIZE);

    //ssl
    SSLOption sslOp = properties.getSsloption();
    if (sslOp.isSsl()) {
      options.setSsl(true);
      // ALPN lets clients negotiate HTTP/2 during the TLS handshake.
      if ("h2".equals(properties.getProtocol()))
      {
        options.setUseAlpn(true);
      }
      options.setOpenSslEngineOptions(new OpenSSLEngineOptions());
      options.setEnabledSecureTransportProtocols(new LinkedHashSet<>(sslOp.getProtocols()));
      // Configured cipher suites are added to whatever set the options already hold.
      options.getEnabledCipherSuites().addAll(sslOp.getCiphers());
      if (sslOp.isAuth()) {
        options.setClientAuth(ClientAuth.REQUIRED);
      }

      options.setPemTrustOptions(new PemTrustOptions().addCertPath(sslOp.getCa()));

      // A .p12 certificate is a PKCS#12 store. Its password is read from the pwd file, trimmed and
      // decrypted with the common key, and a null result aborts with IllegalStateException.
      if (sslOp.getCert().endsWith(".p12")) {
        String keyStorePass = FileUtils.getFileContent(sslOp.getPwd());
        keyStorePass = keyStorePass.trim();
        char[] passChar = SysCipherUtils.decryptByCommonKey(keyStorePass.toCharArray());
        if (passChar == null) {
          throw new IllegalStateException("ssl key paas wrong");
        }
        PfxOptions pfxCert = new PfxOptions().setPath(sslOp.getCert())
            .setPassword(new String(passChar));
        options.setPfxKeyCertOptions(pfxCert);
        // Wipes the decrypted password characters once PfxOptions has been given its String.
        SysCipherUtils.clearSensitivityMem(passChar);
      } else {
        // Otherwise the certificate is a PEM file, and the private key is read from its own file
        // and passed to Vert.x as an in-memory buffer.
        String keyContent = FileUtils.getFileContent(sslOp.getKey());
        keyContent = keyContent.trim();
        // a key that is not plain PEM is stored encrypted
        if (!keyContent.startsWith("-----BEGIN ")) {
          keyContent = new String(SysCipherUtils.decryptByCommonKey(keyContent.toCharArray()));
        }

        PemKeyCertOptions pemCert = new PemKeyCertOptions().setCertPath(sslOp.getCert())
            .setKeyValue(Buffer.buffer(keyContent));
        options.setPemKeyCertOptions(pemCert);
      }
    }
    return options;
  }
}
