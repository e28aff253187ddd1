/*
 * Text goes in as UTF-8 bytes and comes out as Base64, and decrypt reverses both steps, so encrypt
 * output only opens with the public half of the same pair. Keys from genKeyPair must be
 * Base64-encoded from their getEncoded bytes before being passed in as key strings.
 */
package cse.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA：私钥（Base64 PKCS#8）加密，公钥（Base64 X.509）解密
 */
public class RSAEncryption implements EncryptionStrategy {
	private static final String RSA = "RSA";

	private static final int KEY_SIZE = 2048;

	@Override
	public String encrypt(String plainText, String key) throws Exception {
		// Only the algorithm name is given, so mode and padding are the provider defaults, and a
		// single doFinal means the text must fit one RSA block of the 2048-bit key.
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance(RSA)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public String decrypt(String cipherText, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance(RSA)
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
		return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	@Override
	public KeyPair genKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
		generator.initialize(KEY_SIZE);
		return generator.generateKeyPair();
	}
}
