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

public final class TokenHelper {

    private static final Logger LOG = LoggerFactory.getLogger(TokenHelper.class);

    private static final int MILLISECOND = 14;

    private static final int ZONE_OFFSET = 15;

    private static final int DST_OFFSET = 16;

    private static final int SENSITIVE_LENGTH = 4;

    private TokenHelper() {

    }

    public static String getPemFileFromIAM(String filePath, String sslRoot) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/x-pem-file");
            Map<String, Object> result = HttpsClientUtil.get(filePath, headers, sslRoot);
            return (String) result.get("responseContent");
        } catch (ParseException | IOException e) {
            LOG.error("get Pem File From IAM failed.", e);
            return null;
        }
    }

    public static String createToken(String xAuthToken) {
        ITokenVerify instance = TokenVerifyPool.checkOut();
        if (instance == null) {
            return null;
        }
        String plainTk = instance.processData("verify", instance.token2cms(xAuthToken));
        if (null == plainTk) {
            TokenVerifyPool.release(instance);
            return null;
        }
        TokenVerifyPool.checkIn(instance);
        return plainTk;
    }

    public static boolean isTokenExpired(Token token) {
        String timeExpiresAt = token.getToken().getExpiresAt();
        try {
            SimpleDateFormat formator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date expiresAt = formator.parse(timeExpiresAt);
            Calendar calendar = Calendar.getInstance();
            int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
            int dstOffset = calendar.get(Calendar.DST_OFFSET);
            calendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
            Date currentDate = calendar.getTime();
            return expiresAt.before(currentDate);
        } catch (java.text.ParseException e) {
            LOG.error("format date error when check token : {}", timeExpiresAt);
            return false;
        }
    }

    public static String desensitize(String sensitive) {
        if (sensitive == null || "".equals(sensitive)) {
            return sensitive;
        }
        int len = (int) ((sensitive.length() / 2.0) + 0.5);
        return sensitive.substring(0, Math.min(len, SENSITIVE_LENGTH)) + "***";
    }
}
