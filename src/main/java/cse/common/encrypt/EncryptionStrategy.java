/*
 * Declares a pluggable contract for key-based string encryption and decryption, plus generation of
 * a key pair.
 */
package cse.common.encrypt;

import java.security.KeyPair;

public interface EncryptionStrategy {

	String encrypt(String plainText, String key) throws Exception;

	String decrypt(String cipherText, String key) throws Exception;

	KeyPair genKeyPair() throws Exception;

}
