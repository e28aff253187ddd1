package cse.common.token;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.Security;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies CMS-signed tokens in-process with Bouncy Castle. Only certificates read from
 * signing_cert.pem and ca.pem under the cert root are accepted.
 */
public class CmsVerifier implements ITokenVerify {
    private static final Logger LOGGER = LoggerFactory.getLogger(CmsVerifier.class);

    /**
     * Each entry pairs a certificate with a verifier built from it. findCertificate scans in
     * insertion order, so signing certificates are tried before CA certificates.
     */
    private List<Map.Entry<X509CertificateHolder, SignerInformationVerifier>> verifiers = new LinkedList<>();

    private String signCertFile;

    private String caCertFile;

    public CmsVerifier() {
        this(TokenUtil.getCertPath());
    }

    public CmsVerifier(String certRoot) {
        this.caCertFile = Paths.get(certRoot, "ca.pem").toAbsolutePath().toString();
        this.signCertFile = Paths.get(certRoot, "signing_cert.pem").toAbsolutePath().toString();
    }

    @Override
    public boolean init() {
        try {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            loadCertificate();
            if (this.verifiers.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("init JavaCMS failed.");
        }
        // True only when at least one certificate was loaded. A provider or load failure is
        // logged, and the outcome then depends on what was already added.
        return !this.verifiers.isEmpty();
    }

    private void loadCertificate() {
        try (PEMParser certParser = new PEMParser(new FileReader(this.signCertFile))) {
            Object obj = certParser.readObject();
            JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
            // readObject returns null at end of file, which ends the loop. The first object that
            // is not a certificate also ends it, and later certificates in the same file are not
            // read.
            while ((obj instanceof X509CertificateHolder)) {
                X509CertificateHolder cert = (X509CertificateHolder) obj;
                verifiers.add(new AbstractMap.SimpleEntry<>(cert, builder.build(cert)));
                obj = certParser.readObject();
            }

            // The CA file is read only after the signing file opened. Its IOException is logged
            // here, so signing certificates already added are kept.
            try (PEMParser pemParser = new PEMParser(new FileReader(caCertFile))) {
                Object iamCert = pemParser.readObject();
                while ((iamCert instanceof X509CertificateHolder)) {
                    X509CertificateHolder caCert = (X509CertificateHolder) iamCert;
                    verifiers.add(new AbstractMap.SimpleEntry<>(caCert, builder.build(caCert)));
                    iamCert = pemParser.readObject();
                }

            } catch (IOException e) {
                LOGGER.error("load iam ca cret error. msg: {}", e.getMessage());
            }

        } catch (Exception e) {
            LOGGER.error("load certificate failed and error: {}", e.getMessage());
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public String processData(String type, String data) {
        try {
            // Input is the base64 body from token2cms. Decode or parse errors end in the catch and
            // yield null.
            CMSSignedData cms = new CMSSignedData(Base64.decode(data.getBytes()));
            if (!CMSObjectIdentifiers.data.equals(cms.getSignedContent().getContentType())) {
                LOGGER.error("verify sign failed for content type is not equal !");
                return null;
            }

            if (cms.getSignerInfos().size() == 0) {
                LOGGER.error("verify sign failed for the message has no signer !");
                return null;
            }

            Iterator<SignerInformation> iterator = cms.getSignerInfos().getSigners().iterator();
            SignerInformation signer;
            SignerInformationVerifier verifier;
            // Content is returned only once the iterator is exhausted. Every signer must have a
            // loaded certificate and a valid signature. The first signature that fails verify
            // leaves the loop and returns null.
            do {
                if (!iterator.hasNext()) {
                    return new String((byte[]) cms.getSignedContent().getContent());
                }

                signer = iterator.next();
                verifier = findCertificate(signer.getSID());
                if (verifier == null) {
                    LOGGER.error("verify sign failed for cert is null because of can not find certificate from id !");
                    return null;
                }
            } while (signer.verify(verifier));

            return null;
        } catch (Exception e) {
            LOGGER.error("CSE TokenVerify processData exception", e);
            return null;
        }
    }

    /**
     * Returns the verifier of the first loaded certificate matching the signer id, or null when
     * none matches.
     */
    private SignerInformationVerifier findCertificate(SignerId signerId) {
        for (Map.Entry<X509CertificateHolder, SignerInformationVerifier> entry : this.verifiers) {
            if (signerId.match(entry.getKey())) {
                return entry.getValue();
            }
        }

        LOGGER.error("find cert failed from id !");
        return null;
    }

    @Override
    public String token2cms(String token) {
        // Tokens carry '-' where base64 has '/'. Only that character is mapped back here.
        return token.replace('-', '/');
    }
}
