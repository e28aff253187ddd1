package cse.common.token;

import cse.common.https.HttpsClientUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for token.
 */
public final class TokenHelper {
    private static final Logger LOG = LoggerFactory.getLogger(TokenHelper.class);


    private TokenHelper() {

    }

    /**
     * get public key pem file from IAM
     * @param url certificate url
     * @param sslRoot ssl root
     * @return public key string
     */
    public static String getPemFileFromIAM(String url, String sslRoot) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/x-pem-file");
            Map<String, Object> result = HttpsClientUtil.get(url, headers, sslRoot);
            // Returns the body that HttpsClientUtil stores under "responseContent". Returns null
            // on parse or IO failure; other runtime exceptions reach the caller.
            return (String) result.get("responseContent");
        } catch (ParseException | IOException e) {
            LOG.error("get Pem File From IAM failed.", e);
            return null;
        }
    }

    /**
     * Verifies and decodes through the pool. Null when the format check or the verification fails.
     */
    public static String decode(String xAuthToken) {
        return TokenVerifyPool.processData("verify", xAuthToken);
    }

    /**
     * check whether token is expired
     * @param token
     * @return true if token is expired, false if not
     */
    public static boolean isTokenExpired(Token token) {
        // getToken() must be non-null, otherwise this throws.
        String timeExpiresAt = token.getToken().getExpiresAt();
        //UTC default date str format
        try {
            // Created on each call because SimpleDateFormat is not thread-safe. parse stops after
            // the seconds, so a fraction or zone suffix is ignored.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
            Date expiresAt = formatter.parse(timeExpiresAt);
            Calendar calendar = Calendar.getInstance();
            int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);//获取时区差
            int dstOffset = calendar.get(Calendar.DST_OFFSET);//获取夏令时差
            // The expiry is parsed as local time, so the current time is shifted by the same zone
            // and DST offsets to compare both on the UTC clock. An unparsable value counts as not
            // expired.
            calendar.add(Calendar.MILLISECOND,
                    -(zoneOffset + dstOffset));//从本地时间里扣除这些差量，即可以取得UTC时间
            Date currentDate = calendar.getTime();//UTC时间
            return expiresAt.before(currentDate);
        } catch (java.text.ParseException e) {
            LOG.error("format date error when check token : {}", timeExpiresAt);
            return false;
        }
    }

    //敏感词脱敏长度常量
    private static final int SENSITIVE_LENGTH = 4;

    /**
     * 敏感词脱敏
     * @param sensitive
     * @return 脱敏后词语
     */
    public static String desensitize(String sensitive) {
        if (sensitive == null || "".equals(sensitive)) {
            return sensitive;
        }
        //词语脱敏后保留长度
        int len = (int)(sensitive.length() / 2.0 + 0.5);
        //脱敏后的词语，长度最多为SENSITIVE_LENGTH，剩余部分用***代替
        return sensitive.substring(0, Math.min(len, SENSITIVE_LENGTH)) + "***";
    }
}
