/*
 * Builds a synchronous Apache HTTP client whose TLS trust comes from certificate files read at
 * build time. Each call builds a fresh trust store and client, so later file changes affect only
 * clients built afterwards.
 */
package cse.common.https;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.util.StringUtils;

/**
 * 同步 https 客户端：信任 sslRoot（证书文件，或其目录下的全部证书）；未配置时使用 JVM 默认的信任库；校验服务端主机名
 */
public final class CommonHttpsClient {
  private CommonHttpsClient() {
  }

  public static CloseableHttpClient getHttpClient(String sslRoot) {
    try {
      SSLContext sslContext;
      if (StringUtils.isEmpty(sslRoot)) {
        sslContext = SSLContexts.createDefault();
      } else {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls initializes an empty in-memory store, which must happen before
        // entries are added.
        trustStore.load(null, null);
        File root = new File(sslRoot);
        // Reads only regular files directly under a directory, not subdirectories; a null from
        // listFiles is treated below as no files.
        File[] files = root.isDirectory() ? root.listFiles(File::isFile) : new File[] {root};
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        int index = 0;
        for (File file : files == null ? new File[0] : files) {
          try (InputStream in = new FileInputStream(file)) {
            for (Certificate cert : factory.generateCertificates(in)) {
              // The running index keeps aliases unique across files: files holding one and two
              // certificates yield ca-0, ca-1, ca-2.
              trustStore.setCertificateEntry("ca-" + index++, cert);
            }
          }
        }
        sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
      }
      return HttpClients.custom()
          .setSSLContext(sslContext)
          .setSSLHostnameVerifier(new DefaultHostnameVerifier())
          .build();
    } catch (Exception e) {
      // Any failure, such as a non-certificate file, aborts the whole build as an unchecked
      // exception.
      throw new IllegalStateException("create https client failed", e);
    }
  }
}
