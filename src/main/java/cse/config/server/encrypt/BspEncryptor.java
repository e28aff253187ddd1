/*
 * Encrypts text by passing its characters to SysCipherUtils' common-key encryption and returning
 * the result.
 */
package cse.config.server.encrypt;

import cse.common.encrypt.SysCipherUtils;

import org.springframework.stereotype.Component;

@Component
public class BspEncryptor implements Encryptor {
    @Override
    public String encrypt(String text) {
        return SysCipherUtils.encryptByCommonKey(text.toCharArray());
    }
}
