/*
 * Declares Spring beans: four ClientProperties objects, each bound from its own configuration
 * prefix and registered under its own name, plus a PaasAdminKey built from files in the admin key
 * directory. The user file is decrypted when possible and otherwise used as stored. The password
 * file must decrypt. The domain file is optional and has a fixed fallback.
 */
package cse.common.auth;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.encrypt.SysCipherUtils;
import cse.common.http.ClientProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AuthConfiguration {

    /**
     * Defaults to empty when the property is absent, in which case Paths.get resolves the key file
     * names against the working directory.
     */
    @Value("${paas.adminkeyPath:}")
    private String adminKeyPath;

    @Bean(name = "iam-proxy")
    @ConfigurationProperties(prefix = "iam-proxy")
    public ClientProperties iamProxyClientProperties() {
        return new ClientProperties();
    }

    @Bean(name = "cse-proxy")
    @ConfigurationProperties(prefix = "cse-proxy")
    public ClientProperties cseProxyClientProperties() {
        return new ClientProperties();
    }

    @Bean(name = "iam")
    @ConfigurationProperties(prefix = "iam")
    public ClientProperties iamClientProperties() {
        return new ClientProperties();
    }

    @Bean(name = "pdp")
    @ConfigurationProperties(prefix = "pdp_endpoint")
    public ClientProperties pdpClientProperties() {
        return new ClientProperties();
    }

    @Bean(name = "paasAdminKey")
    @ConditionalOnExpression("'${paas.adminkeyPath}' != null")
    public PaasAdminKey paasAdminKey() throws Exception {
        // A missing user file yields a null bean instead of an error; the password file is not
        // checked the same way, so readAllBytes throws if it alone is missing.
        if (Files.notExists(Paths.get(adminKeyPath, "paasAdminUser"))) {
            return null;
        }
        String paasAdminUser = new String(Files.readAllBytes(Paths.get(adminKeyPath, "paasAdminUser")));
        String user;
        try {
            // requireNonNull turns a null decryption result into an exception, so the plain-text
            // fallback below covers that case too.
            user = new String(Objects.requireNonNull(SysCipherUtils.decryptByCommonKey(paasAdminUser.toCharArray())));
        } catch (Exception ex) {
            // maybe the content is not encrypted
            user = paasAdminUser;
        }
        // Unlike the user, a password that fails to decrypt or decrypts to null makes the bean
        // creation throw.
        String pwd = new String(Objects
                .requireNonNull(SysCipherUtils.decryptByCommonKey(new String(Files.readAllBytes(Paths.get(adminKeyPath, "paasAdminPwd"))).toCharArray())));
        String domain;
        try {
            domain = new String(Files.readAllBytes(Paths.get(adminKeyPath, "paasAdminDomain")));
        } catch (Exception ex) {
            // fall back to the default domain when the domain file cannot be read
            domain = "op_service";
        }
        return new PaasAdminKey(user, pwd, domain);
    }

}
