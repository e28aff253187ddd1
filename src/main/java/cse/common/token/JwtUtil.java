/*
 * Creates and checks JWT-style strings made of three parts, header.payload.signature. The payload
 * carries an expiry in epoch milliseconds and the wrapped token. The signature is RSAEncryption's
 * encryption of the Base64-encoded payload. A static map shared by all callers remembers each JWT
 * verified so far with its expiry, so a repeat check within that time skips decryption and
 * decoding.
 */
package cse.common.token;

import com.fasterxml.jackson.databind.ObjectMapper;

import cse.common.encrypt.EncryptionStrategy;
import cse.common.encrypt.RSAEncryption;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class JwtUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(JwtUtil.class);

    private static ObjectMapper mapper = new ObjectMapper();

    private static EncryptionStrategy encryptionStrategy;

    /**
     * Maps each verified JWT string to its exp time in milliseconds; every instance shares this
     * map, and expired entries are pruned whenever a new JWT is added.
     */
    private static Map<String, Long> expTimeMap = new ConcurrentHashMap<>();

    public enum EncryptionAlgorithm {
        RSA
    }

    public static String createJWT(EncryptionAlgorithm algorithm, String token, String privateKey, Long timeout) throws Exception {
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(privateKey)) {
            throw new RuntimeException("token or key is empty");
        }

        Base64.Encoder encoder = Base64.getEncoder();

        /////////////////// header ///////////////////
        String header = "{ \"alg\": \"" + algorithm + "\", \"typ\": \"JWT\"}";

        //////////////// payload ////////////////////
        String payload = "{ \"exp\": \"" + (System.currentTimeMillis() + (timeout == null ? 0L : timeout))
            + "\", \"token\": \"" + token + "\"}";
        payload = encoder.encodeToString(payload.getBytes());

        if (EncryptionAlgorithm.RSA == algorithm) {
            encryptionStrategy = new RSAEncryption();
            // The third part is encrypt applied to the already encoded payload string, keyed with
            // privateKey.
            return encoder.encodeToString(header.getBytes()) + "." + payload + "." + encryptionStrategy.encrypt(payload, privateKey);
        }

        throw new RuntimeException("unknown / not support algorithm");
    }

    public boolean verifyJWT(EncryptionAlgorithm algorithm, String jwt, String key) throws Exception {
        if (StringUtils.isEmpty(jwt) || StringUtils.isEmpty(key)) {
            LOGGER.warn("token or key is empty");
            return false;
        }

        // A cached JWT whose stored exp is still ahead of now passes at once; a stale entry is
        // removed and the JWT is checked in full.
        if (!expTimeMap.isEmpty() && !StringUtils.isEmpty(expTimeMap.get(jwt))) {
            if (expTimeMap.getOrDefault(jwt, 0L) > System.currentTimeMillis()) {
                return true;
            }
            expTimeMap.remove(jwt);
        }

        Base64.Decoder decoder = Base64.getDecoder();

        String[] block = jwt.split("\\.");

        if (EncryptionAlgorithm.RSA == algorithm) {
            encryptionStrategy = new RSAEncryption();
            // The signature part is decrypted with key, and the result must match the encoded
            // payload part exactly.
            String decrypted = encryptionStrategy.decrypt(block[2], key);
            if (!decrypted.equals(block[1])) {
                LOGGER.warn("key is incorrect");
                return false;
            }

            //////////////// decode /////////////////
            Map<String, String> header;
            Map<String, String> payload;
            try {
                header = mapper.readValue(decoder.decode(block[0]), Map.class);
                payload = mapper.readValue(decoder.decode(block[1]), Map.class);
            } catch (IOException e) {
                LOGGER.warn("deserialization fail");
                return false;
            }

            ////////////// check algorithm /////////////
            if (header == null || header.isEmpty() || payload == null || payload.isEmpty()) {
                LOGGER.warn("deserialization result is empty");
                return false;
            }
            // The header's alg must name the requested algorithm, which is RSA here.
            if (header.get("alg") == null || !header.get("alg").equals(algorithm.toString())) {
                LOGGER.warn("wrong algorithm");
                return false;
            }

            ///////////////// check expired time ///////////
            if (payload.get("exp") == null) {
                LOGGER.warn("expired time can not be null");
                return false;
            }
            // exp is parsed from the payload string; a value that is not a number throws
            // NumberFormatException out of this method.
            Long exp = Long.valueOf(payload.get("exp"));
            if (exp < System.currentTimeMillis()) {
                LOGGER.warn("token has expired");
                return false;
            }
            // Expired entries are pruned before this JWT is cached with its exp.
            expTimeMap.values().removeIf(time -> time < System.currentTimeMillis());
            expTimeMap.put(jwt, exp);

            return true;
        }

        LOGGER.warn("unknown / not support algorithm");
        return false;
    }
}
