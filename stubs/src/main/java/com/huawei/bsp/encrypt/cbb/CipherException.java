/*
 * Stand-in for the vendor's com.huawei.bsp.encrypt.cbb (not served by any registry): only what
 * cse.common.encrypt.SysCipherUtils calls.
 */
package com.huawei.bsp.encrypt.cbb;

public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
