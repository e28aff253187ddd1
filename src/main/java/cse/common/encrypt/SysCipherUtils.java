/*
 * Wraps the cipher manager singleton to encrypt and decrypt char arrays with the SHARE key type,
 * under either the fixed alias COMMON_SHARE or a caller-given alias. Both encrypt methods zero the
 * caller's plaintext array in finally, whether or not encryption succeeded. On CipherException the
 * methods log and return null, except decryptByCommonKey2Bytes, which returns an empty array.
 */
package cse.common.encrypt;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 加密与解密
 *
 */
public final class SysCipherUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(SysCipherUtils.class);
	private static final String COMMON_SHARE = "common_shared";
	private static final int  MAX_ASCII_CHAR = 127;
	
	private SysCipherUtils(){
		
	}
	
	/**
	 * 对字符进行加密
	 * 
	 * @param content 明文
	 *           
	 * @return 加密后的密文
	 */
	public static String encryptByCommonKey(char[] content) {
		char[] tmpPwd = null;
		try {
			CipherManager cipher = CipherManager.getInstance();
			tmpPwd = cipher.encrypt(content, KeyType.SHARE, COMMON_SHARE);

			return new String(tmpPwd);
		} catch (CipherException e) {
			LOGGER.error("SysCipherUtils error.");
			// The finally block still runs before this null is returned, so the caller's plaintext
			// is cleared on failure too.
			return null;
		} finally {
			clearSensitivityMem(content);
		}

	}

	/**
	 * 对字符进行加密
	 * 
	 * @param content 明文
	 * @param keyAliasName 别名
	 * @return 加密后的密文
	 */
	public static String encryptByKeyAlias(char[] content, String keyAliasName) {
		char[] tmpPwd = null;
		try {
			CipherManager cipher = CipherManager.getInstance();
			tmpPwd = cipher.encrypt(content, KeyType.SHARE, keyAliasName);
			return new String(tmpPwd);
		} catch (CipherException e) {
			LOGGER.error("SysCipherUtils error.");
			return null;
		} finally {
			clearSensitivityMem(content);
		}
	}

	/**
	 * 用通用密钥通过Bsp.cbb进行解密
	 * 
	 * @param content 密文
	 * @return 解密后的明文
	 */
	public static char[] decryptByCommonKey(char[] content) {
		try {
			CipherManager cipher = CipherManager.getInstance();
			// This method clears neither its input nor its output; the returned plaintext array
			// belongs to the caller, who can pass it to clearSensitivityMem.
			return cipher.decrypt(content, KeyType.SHARE, COMMON_SHARE);

		} catch (CipherException e) {
			LOGGER.error("SysCipherUtils error.");
		}
		return null;

	}

	/**
	 * 用通用密钥通过Bsp.cbb进行解密，再将字符转换为byte[]
	 * 
	 * @param content 密文
	 * @return 解密后的明文byte[]
	 */
	public static byte[] decryptByCommonKey2Bytes(char[] content) {
		char[] tmpPwd = null;
		try {
			CipherManager cipher = CipherManager.getInstance();
			tmpPwd = cipher.decrypt(content, KeyType.SHARE, COMMON_SHARE);
			return getBytesFromChars(tmpPwd);
		} catch (CipherException e) {
			LOGGER.error("SysCipherUtils error.");
			return new byte[0];
		} finally {
			// Runs after getBytesFromChars has copied the values, so the returned bytes are
			// unaffected; if decrypt threw, tmpPwd is null, which clearSensitivityMem ignores.
			clearSensitivityMem(tmpPwd);
		}

	}



	/**
	 * 清除内存中的敏感数据
	 */
	public static void clearSensitivityMem(char[] content) {
		if (content == null || content.length <= 0) {
			return;
		}
		for (int i = 0; i < content.length; i++) {
			content[i] = '\0';
		}
	}

	/**
	 * 清除内存中的敏感数据
	 */
	public static void clearSensitivityMem(byte[] content) {
		if (content == null || content.length <= 0) {
			return;
		}
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) 0;
		}
	}

	/**
	 * 根据char[]构造byte[]，注意char数组里仅存放ascii码，超出ascii范围的字符对应位置保持为0
	 */
	private static byte[] getBytesFromChars(char[] content) {
		if ((content == null) || (content.length <= 0)) {
			return new byte[0];
		}
		byte[] bContent = new byte[content.length];
		for (int i = 0; i < content.length; i++) {
			// A char above 127 leaves its byte as 0, e.g. "aé" gives {97, 0}; the output length
			// always equals the input length.
			if (content[i] > MAX_ASCII_CHAR) {
				continue;
			} else {
				bContent[i] = (byte) content[i];
			}
		}
		return bContent;
	}

}
