/*
 * Stand-in for the vendor's com.huawei.bsp.encrypt.cbb (not served by any registry): only what
 * cse.common.encrypt.SysCipherUtils calls. Real AES-256-GCM; each key alias has a random key kept on this
 * machine in the folder named by the system property or environment variable CIPHER_KEY_DIR
 * (default ~/.cse/keys), created owner-only on first use. Cipher text is Base64(iv || ciphertext).
 */
package com.huawei.bsp.encrypt.cbb;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CipherManager {
    private static final CipherManager INSTANCE = new CipherManager();

    private static final int IV_LENGTH = 12;

    private static final int KEY_LENGTH = 32;

    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    private CipherManager() {
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public char[] encrypt(char[] plain, KeyType type, String alias) throws CipherException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(type, alias), new GCMParameterSpec(TAG_BITS, iv));
            ByteBuffer text = StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain));
            byte[] bytes = new byte[text.remaining()];
            text.get(bytes);
            byte[] sealed = cipher.doFinal(bytes);
            byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return Base64.getEncoder().encodeToString(out).toCharArray();
        } catch (Exception e) {
            throw new CipherException("encrypt failed", e);
        }
    }

    public char[] decrypt(char[] sealed, KeyType type, String alias) throws CipherException {
        try {
            byte[] data = Base64.getDecoder().decode(new String(sealed));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(type, alias), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            char[] out = new char[chars.remaining()];
            chars.get(out);
            return out;
        } catch (Exception e) {
            throw new CipherException("decrypt failed", e);
        }
    }

    private synchronized SecretKeySpec key(KeyType type, String alias) throws Exception {
        String dir = System.getProperty("CIPHER_KEY_DIR", System.getenv("CIPHER_KEY_DIR"));
        Path root = dir == null ? Paths.get(System.getProperty("user.home"), ".cse", "keys") : Paths.get(dir);
        Path file = root.resolve(type.name().toLowerCase() + "-" + alias + ".key");
        if (!Files.exists(file)) {
            Files.createDirectories(root);
            byte[] fresh = new byte[KEY_LENGTH];
            random.nextBytes(fresh);
            Files.write(file, fresh);
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
        return new SecretKeySpec(Files.readAllBytes(file), "AES");
    }
}
