package cse.common.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignerUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignerUtils.class);
	/**
     * The size of the mark buffer used when reading the payload for hashing
     * (128K + 1).
     */
	private static final int DEFAULT_STREAM_BUFFER_SIZE = 2 * 1024 * 64 + 1;
	/**
	 * Size of each read chunk only; it does not limit the payload length.
	 */
	private static final int HASH_BUFFER_SIZE = 128;
	private static final String HEAD_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
	private static final String HEAD_DATE_FORMAT_DAY = "yyyyMMdd";


    
    private SignerUtils() {
    }
    
    /**
     * get formatted date <br>
     * 
     * @param timeMilli timeMilli
     */
    public static String formatDateStamp(long timeMilli) {
    	
    	// A new SimpleDateFormat per call, since instances are not thread-safe. The output is the
    	// 8-digit yyyyMMdd date in UTC.
    	SimpleDateFormat format = new SimpleDateFormat(HEAD_DATE_FORMAT_DAY);
    	format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilli);
        return format.format(cal.getTime());
    }
    
    /**
     * get formatted date <br>
     * 
     * @param timeMilli timeMilli
     */
    public static String formatTimestamp(long timeMilli) {
    	
    	// The output has 16 chars in the form yyyyMMddTHHmmssZ, in UTC.
    	SimpleDateFormat format = new SimpleDateFormat(HEAD_DATE_FORMAT);
    	format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    	Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilli);
        return format.format(cal.getTime());
    }
    
    /**
     * hex SHA-256 of the request payload <br>
     * 
     * @param signBean signBean
     */
    public static String calculateContentHash(SignerBean signBean){
    	InputStream payloadStream = null;
		try {
			payloadStream = getBinaryRequestPayloadStream(signBean);
			// Null means the body cannot be marked, so the hash is signed as an empty string.
			if (payloadStream == null) {
				return "";
			}
			// Mark before hashing: the hash reads to the end, and reset rewinds so the body can
			// still be sent. A body longer than the mark limit may fail to reset; that is logged
			// and "" is returned.
			payloadStream.mark(DEFAULT_STREAM_BUFFER_SIZE);
			String contentSha256 = BinaryUtils.toHex(hash(payloadStream));
			payloadStream.reset();
			return contentSha256;
		} catch (IOException e) {
			LOGGER.error("Unable to reset stream after calculating signature");
			return "";
		} finally {
			try {
				// 请求体还要发送，只关闭这里创建的空流
				if (payloadStream != null && payloadStream != signBean.getRequestBody()) {
					payloadStream.close();
				}
			} catch (IOException e) {
				LOGGER.error("close tream occured error.");
			}
		}
    }
    /**
     * Returns the input stream for the request contents, or an empty input
     * stream when the request has no content.
     *
     * @param signBean
     *            The request object containing all the details of the request
     *            being signed.
     *
     * @return The content of the specified request, or null if it cannot be read.
     */
    public static InputStream getBinaryRequestPayloadStream(
            SignerBean signBean) {
        if (HttpUtils.usePayloadForQueryParameters(signBean))
            // Signers use empty content for payload signing when query
            // parameters fulfill the content.
            return new ByteArrayInputStream(new byte[0]);
        else
            return getBinaryRequestPayloadStreamWithoutQueryParams(signBean.getRequestBody());
    }

    /**
     * Returns the input stream for the request's contents excluding query
     * parameters, or an empty input stream when the request has no content.
     *
     * @param inputStream
     *            The request body being signed.
     *
     * @return The content stream, or null if it does not support mark.
     */
    public static InputStream getBinaryRequestPayloadStreamWithoutQueryParams(InputStream inputStream) {
    	try {
    		if (inputStream != null) {
    			// Returned as is; the reset in calculateContentHash restores its position.
    			if (inputStream.markSupported()) {
    				return inputStream;
    			} else {
    				LOGGER.error("Unable to read request payload to sign request. Mark not Supported");
    				return null;
    			}
    		} else {
    			// A null body is hashed as empty content.
    			return new ByteArrayInputStream(new byte[0]);
    		}
    	} catch (Exception e) {
    		LOGGER.error("Unable to read request payload to sign request");
    		return null;
    	}
    }

	/**
	 * hash calculation
	 * 
	 * @param input
	 *            input steam
	 */
	public static byte[] hash(InputStream input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			DigestInputStream digestInputStream = new DigestInputStream(input, md);
			byte[] buffer = new byte[HASH_BUFFER_SIZE];
			// Reading through the DigestInputStream feeds the digest; the loop only drains the
			// stream.
			while (digestInputStream.read(buffer) != -1) {
			}
			return digestInputStream.getMessageDigest().digest();
		} catch (Exception e) {
			LOGGER.error("Unable to compute hash while signing request");
			// On failure an empty array is returned, which hex-encodes to "".
			return new byte[0];
		}
	}
	
    public static byte[] hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes; failure again gives an empty array.
            md.update(text.getBytes("UTF-8"));
            return md.digest();
        } catch ( Exception e) {
            LOGGER.error("Unable to compute hash while signing request");
            return new byte[0];
        }
    }
    
    /**
     * Hex HMAC-SHA256 with the UTF-8 key bytes; unlike hash(), errors propagate to the caller.
     */
    public static String sha256Encode(String key, String data) throws Exception {
    	Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);

        return Hex.encodeHexString(sha256_HMAC.doFinal(data.getBytes("UTF-8")));
    }
}
