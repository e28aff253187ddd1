package cse.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cse.common.encrypt.SysCipherUtils;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.ResponseFailException;
import cse.common.http.error.ErrorHandler;
import cse.common.https.ContextUtil;
import cse.common.identity.Identity;
import cse.common.token.Token;
import cse.common.token.TokenHelper;
import cse.common.token.TokenVerifyPool;

import io.vertx.core.MultiMap;
import io.vertx.core.json.JsonObject;

import java.io.FileWriter;
import java.math.BigInteger;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonRulesTest {
    @Test
    void sysCipherUtilsRoundTripsAndRefusesTamperedText(@TempDir Path keys) {
        System.setProperty("CIPHER_KEY_DIR", keys.toString());
        String sealed = SysCipherUtils.encryptByCommonKey("s3cret-value".toCharArray());
        assertNotEquals("s3cret-value", sealed);
        assertArrayEquals("s3cret-value".toCharArray(), SysCipherUtils.decryptByCommonKey(sealed.toCharArray()));
        char[] tampered = sealed.toCharArray();
        tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
        assertNull(SysCipherUtils.decryptByCommonKey(tampered));
        System.clearProperty("CIPHER_KEY_DIR");
    }

    @Test
    void contextUtilReadsHeadersWithDefaults() {
        MultiMap headers = MultiMap.caseInsensitiveMultiMap();
        assertEquals("default", ContextUtil.getDomain(headers));
        assertEquals(Identity.DEFAULT_EPS_LIST, ContextUtil.getEpsList(headers));
        String twice = Base64.getEncoder().encodeToString(
                Base64.getEncoder().encode("项目一".getBytes(StandardCharsets.UTF_8)));
        headers.add("x-enterprise-project-name", twice).add("x-eps-list", "ep1").add("x-eps-list", "ep2")
                .add("x-domain-name", "tenant");
        assertEquals("项目一", ContextUtil.getEnterpriseProjectName(headers));
        assertEquals(java.util.Arrays.asList("ep1", "ep2"), ContextUtil.getEpsList(headers));
        Identity identity = Identity.create(headers);
        assertEquals("tenant", identity.getDomainName());
        assertEquals("ten****/def****", identity.fuzzy());
    }

    @Test
    void matchThrowableKeepsCauseAndStatus() {
        ErrorHandler plain = new ErrorHandler() {
        };
        ResponseFailException remote = new ResponseFailException("{\"error_code\":\"X.1\",\"error_msg\":\"no\"}", 401);
        ResponseFailException unmatched = plain.matchThrowable(remote, false);
        assertSame(remote, unmatched.getCause());
        assertEquals(401, unmatched.getStatusCode());
        assertFalse(unmatched.isResolved());

        AbstractClient client = new AbstractClient() {
            @Override
            public ClientProperties getClientProperties() {
                return new ClientProperties();
            }
        };
        ConnectException refused = new ConnectException("Connection refused");
        ResponseFailException network = client.matchThrowable(refused, false);
        assertTrue(network.isResolved());
        assertSame(refused, network.getCause());
        assertEquals(500, network.getStatusCode());
        assertEquals("SVCSTG.CSE.500100", new JsonObject(network.getMessage()).getString("error_code"));
        assertFalse(client.matchThrowable(refused, true).isResolved());
    }

    @Test
    void tokenHelperVerifiesCmsSignedToken(@TempDir Path certs) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
        X500Name name = new X500Name("CN=iam");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 3600000), name, pair.getPublic()).build(signer));
        for (String file : new String[] {"signing_cert.pem", "ca.pem"}) {
            try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(certs.resolve(file).toFile()))) {
                writer.writeObject(cert);
            }
        }
        String json = "{\"token\":{\"expires_at\":\"2099-01-01T00:00:00.000000Z\",\"user\":{\"id\":\"u1\",\"name\":"
                + "\"alice\",\"domain\":{\"id\":\"d1\",\"name\":\"tenant\"}},\"project\":{\"id\":\"p1\",\"name\":"
                + "\"cn-north\"},\"roles\":[{\"id\":\"r1\",\"name\":\"te_admin\"}]}}";
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer, cert));
        cms.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        byte[] der = cms.generate(new CMSProcessableByteArray(json.getBytes(StandardCharsets.UTF_8)), true)
                .getEncoded();
        String token = Base64.getEncoder().encodeToString(der).replace('/', '-');

        TokenVerifyPool.init(certs.resolve("no-cms-bin").toString(), certs.toString());
        TokenVerifyPool.release();
        String plain = TokenHelper.decode(token);
        assertEquals(json, plain);
        Token parsed = Token.createToken(plain);
        assertEquals("tenant", parsed.getToken().getUser().getDomain().getName());
        assertEquals("te_admin", parsed.getToken().getRoles().get(0).getName());
        assertFalse(TokenHelper.isTokenExpired(parsed));

        byte[] tampered = der.clone();
        int at = new String(der, StandardCharsets.ISO_8859_1).indexOf("alice");
        tampered[at] = 'm';
        assertNull(TokenHelper.decode(Base64.getEncoder().encodeToString(tampered).replace('/', '-')));
        assertTrue(Files.exists(certs.resolve("ca.pem")));
    }
}
