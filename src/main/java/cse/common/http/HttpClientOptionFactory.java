/*
 * Builds Vert.x HttpClientOptions from ClientProperties through one static method. When SSL is
 * enabled it sets TLS, OpenSSL, optional ALPN with HTTP/2, a client key and certificate, host
 * verification and an optional CA. Keep-alive, pool size, default host and port, timeouts,
 * compression and header-size limits are then applied in every case.
 */
package cse.common.http;

import cse.common.encrypt.SysCipherUtils;
import cse.common.file.FileUtils;
import cse.common.https.HttpUtil;
import cse.common.util.DNSResoleUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.Http2Settings;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.net.OpenSSLEngineOptions;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.PfxOptions;

import org.springframework.util.StringUtils;

/**
 * httpclient 选项工厂
 *
 */
public class HttpClientOptionFactory {

    /**
     * utility class not support default constructor
     */
    private HttpClientOptionFactory() {
    }

    /**
     * 构建httpclient 选项
     * 
     * @param properties 参数
     * @return httpclient 选项
     */
    public static HttpClientOptions buildOptions(ClientProperties properties) {
        // @formatter:off
        HttpClientOptions clientOptions = new HttpClientOptions();
        // ssl 选项配置
        SSLOption sslOptions = properties.getSsloption();
        // 配置是否开启SSL
        if (sslOptions.isSsl()) {
            // Everything up to the closing brace of this block applies only when SSL is enabled.
            clientOptions.setSsl(true);
            // HTTP/2 is selected only together with SSL; a "h2" protocol without SSL keeps the
            // client's default protocol version.
            if ("h2".equals(properties.getProtocol())) {
                clientOptions.setUseAlpn(true);
                clientOptions.setProtocolVersion(HttpVersion.HTTP_2);
            }

            // 配置openssl
            clientOptions.setOpenSslEngineOptions(new OpenSSLEngineOptions());
        
            // 配置证书存储内容
            if (!StringUtils.isEmpty(sslOptions.getCert())) {
                // The file extension picks the format: a ".p12" path is loaded as PKCS#12 with a
                // password, any other path as a PEM certificate paired with a separate key.
                if (sslOptions.getCert().endsWith(".p12")) {
                    // getPwd is a file path; the file's trimmed content is the encrypted password
                    // that is decrypted next.
                    String keyStorePass = FileUtils.getFileContent(sslOptions.getPwd()).trim();
                    char[] passChar = SysCipherUtils.decryptByCommonKey(keyStorePass.toCharArray());
                    // A null decryption result aborts the whole build with an
                    // IllegalStateException.
                    if (passChar == null) {
                        throw new IllegalStateException("ssl key paas wrong");
                    }
                    
                    clientOptions.setPfxKeyCertOptions(new PfxOptions().setPath(sslOptions.getCert()).setPassword(new String(passChar)));
                    // Wipes the decrypted characters once they have been turned into the
                    // PfxOptions password.
                    SysCipherUtils.clearSensitivityMem(passChar);
                } else {
                    String keyContent = FileUtils.getFileContent(sslOptions.getKey()).trim();
                    // A key file already in PEM form is used as is; any other content is treated
                    // as encrypted text and decrypted first.
                    if (!keyContent.startsWith("-----BEGIN ")) {
                        keyContent =  new String(SysCipherUtils.decryptByCommonKey(keyContent.toCharArray()));
                    }
                    
                    PemKeyCertOptions pemCert  = new
                            PemKeyCertOptions().setCertPath(sslOptions.getCert())
                            .setKeyValue(Buffer.buffer(keyContent));                    
                    
                    clientOptions.setPemKeyCertOptions(pemCert);
                }
            }
            
            // Host name verification is turned on whenever SSL is on, in both key branches and
            // also when no client certificate is set.
            clientOptions.setVerifyHost(true);
            
            // 配置信任证书，未配置时使用 JVM 默认的信任库
            if (!StringUtils.isEmpty(sslOptions.getCa())) {
                // Only a PEM CA path is supported here.
                clientOptions.setPemTrustOptions(new PemTrustOptions().addCertPath(sslOptions.getCa()));
            }
        }
        
        // 配置保持链接
        clientOptions.setKeepAlive(true);
        clientOptions.setMaxPoolSize(properties.getMaxPoolSize());
        clientOptions.setDefaultHost(DNSResoleUtil.host2ClusterIP(properties.getHost()));
        // 配置读的长度
        clientOptions.setMaxHeaderSize(HttpUtil.DEFAULT_MAX_HEADER_SIZE);
        clientOptions.setDefaultPort(properties.getPort());
        clientOptions.setIdleTimeout(properties.getIdleTimeout());
        clientOptions.setConnectTimeout(properties.getConnectTimeout());
    
        // 解压缩
        clientOptions.setTryUseCompression(true);
        // The same DEFAULT_MAX_HEADER_SIZE limits HTTP/1 headers through setMaxHeaderSize and
        // HTTP/2 headers through the SETTINGS max header list size, so both protocols share one
        // bound.
        Http2Settings h2Setting = new Http2Settings();
        h2Setting.setMaxHeaderListSize(HttpUtil.DEFAULT_MAX_HEADER_SIZE);
        clientOptions.setInitialSettings(h2Setting);
        
        // @formatter:on
        return clientOptions;
    }
}
