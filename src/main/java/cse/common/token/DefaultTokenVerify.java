/*
 * Drives an external daemon process through its standard input and output to verify tokens. init
 * starts the process, sends a command naming the CA and signing certificate files, and succeeds
 * only when the first reply line reads +OK. processData then writes one request per call and reads
 * back a length-prefixed reply, and destroy stops the process and closes both streams. The process
 * and its two streams are shared instance state, so init must run before processData, and each
 * call blocks until its reply arrives. token2cms only reformats text and touches no state.
 */
package cse.common.token;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultTokenVerify implements ITokenVerify {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTokenVerify.class);

    /**
     * The daemon path comes from the system property iam.cms.daemon, is made absolute against the
     * working directory when relative, and is fixed at class load.
     */
    private static final String IAM_CMD_DAEMON = Paths.get(System
            .getProperty("iam.cms.daemon", "bin/iam-cms-daemon_linux_x64")).toAbsolutePath().toString();

    /**
     * The certificate directory comes from the property iam.cert.path, and both certificate file
     * paths below are built from it once at class load.
     */
    private static String certificateDir = Paths.get(System.getProperty("iam.cert.path", "certificate"))
            .toAbsolutePath().toString();

    private static String signCertFile = certificateDir + File.separator + "signing_cert.pem";

    private static String caCertFile = certificateDir + File.separator + "ca.pem";

    private Process tokenProcess = null;

    private BufferedInputStream reader = null;

    private BufferedOutputStream writer = null;

    private static final byte BYTE_LF = (byte) '\n';

    private static final byte BYTE_CR = (byte) '\r';

    /**
     * The longest reply header that processData gathers before it stops reading the header.
     */
    private static final int ONERLT_LENGTH_LIMIT = 6;

    /**
     * The largest payload, counting its trailing CR LF, that processData will buffer.
     */
    private static final int READ_LENGTH_LIMIT = 100 * 1024;

    private static final int LINE_LENGTH = 64;

    @Override
    public boolean init() {
        try {
            tokenProcess = Runtime.getRuntime().exec(IAM_CMD_DAEMON);
            reader = new BufferedInputStream(tokenProcess.getInputStream());
            writer = new BufferedOutputStream(tokenProcess.getOutputStream());

            // Each field is sent as a $length line followed by the value. The path fields are
            // prefixed with '@', so their length is the path length plus one; a 20-character path
            // is sent as $21.
            String sendData = "*7\r\n$4\r\ninit\r\n$7\r\nsign-md\r\n$6\r\nsha256\r\n$2\r\nca\r\n$" + (caCertFile.length() + 1) + "\r\n@"
                    + caCertFile + "\r\n$4\r\ncert\r\n$" + (signCertFile.length() + 1) + "\r\n@"
                    + signCertFile + "\r\n";
            byte[] sendDataBytes = sendData.getBytes(Charset.forName("UTF-8"));
            writer.write(sendDataBytes);
            writer.flush();

            StringBuilder initRsp = new StringBuilder();

            // Reads the reply one byte at a time until LF or CR LF. A CR that is not followed by
            // LF is kept as text, and the byte after it is examined next.
            int oneRlt = reader.read();
            if (-1 == oneRlt) {
                throw new IOException("init process error code at step 1");
            }
            byte oneByte = (byte) oneRlt;
            while (oneByte != BYTE_LF) {
                if (oneByte == BYTE_CR) {
                    oneRlt = reader.read();
                    if (oneRlt == BYTE_LF) {
                        break;
                    }
                    // 回车后不是换行：已读入的字节留给下一轮处理
                    initRsp.append((char) oneByte);
                } else {
                    initRsp.append((char) oneByte);
                    oneRlt = reader.read();
                }
                if (-1 == oneRlt) {
                    throw new IOException("read oneRlt error code at step 2");
                } else {
                    oneByte = (byte) oneRlt;
                }
            }
            LOGGER.error("CSE TokenVerify init initRsp: {}", initRsp);

            if (initRsp.toString().equals("+OK")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("CSE TokenVerify init Exception.");
            return false;
        }
    }

    @Override
    public void destroy() {
        try {
            // If stopping the process throws, the method returns without closing the streams.
            tokenProcess.destroy();
        } catch (Exception e) {
            LOGGER.error("tokenProcess destroy error.");
            return;
        }

        try {
            reader.close();
        } catch (Exception e) {
            LOGGER.error("reader close error.");
        }

        try {
            writer.close();
        } catch (Exception e) {
            LOGGER.error("writer close error.");
        }
    }

    @Override
    public String processData(String type, String data) {
        try {
            byte[] dataBytes = data.getBytes(Charset.forName("UTF-8"));
            // Lines here end in LF only. The type length counts chars while the data length counts
            // UTF-8 bytes, so multibyte data is framed by its byte count.
            String sendData = "*2\n$" + type.length() + "\n" + type + "\n$" + dataBytes.length + "\n" + data + "\n";

            byte[] sendDataBytes = sendData.getBytes(Charset.forName("UTF-8"));

            writer.write(sendDataBytes);
            writer.flush();

            StringBuilder strLenData = new StringBuilder();
            int oneRlt = reader.read();
            if (-1 == oneRlt) {
                LOGGER.error("TokenVerify processData read oneRlt1 failed, oneRlt: {}", oneRlt);
                return null;
            }
            byte oneByte = (byte) oneRlt;

            // Uses the same header scan as init, but stops once more than six characters have been
            // gathered, so an oversized header is not read without end.
            while (oneByte != BYTE_LF) {
                if (oneByte == BYTE_CR) {
                    oneRlt = reader.read();
                    if (oneRlt == BYTE_LF) {
                        break;
                    }
                    // 回车后不是换行：已读入的字节留给下一轮处理
                    strLenData.append((char) oneByte);
                } else {
                    strLenData.append((char) oneByte);
                    oneRlt = reader.read();
                }
                if (strLenData.toString().length() > ONERLT_LENGTH_LIMIT) {
                    LOGGER.error("TokenVerify processData read oneRlt length exceeds limit, oneRlt: {}", oneRlt);
                    break;
                }
                if (-1 == oneRlt) {
                    LOGGER.error("TokenVerify processData read oneRlt2 failed, oneRlt: {}", oneRlt);
                    return null;
                } else {
                    oneByte = (byte) oneRlt;
                }
            }

            // The first header character is a type marker and is dropped. For a header of $5 this
            // yields 5, so readLen is 7, which also takes the trailing CR LF. A non-numeric length
            // throws and ends in null.
            String strLen = strLenData.toString().substring(1).trim();
            int lenofData = Integer.parseInt(strLen);
            int readLen = lenofData + 2;
            // A negative length such as -1 gives readLen 1 and is rejected here, as is anything
            // over the limit.
            if (readLen < 2 || readLen > READ_LENGTH_LIMIT) {
                LOGGER.error("TokenVerify processData read len failed, length: {}", readLen);
                return null;
            }

            int dataRlt = 0;

            ByteBuffer dataBB = ByteBuffer.allocate(readLen);
            int hasReadCount = 0;
            // read may return fewer bytes than requested, so the loop runs until the whole reply
            // is in the buffer. The returned string keeps the trailing CR LF.
            while (hasReadCount < readLen) {
                dataRlt = reader.read(dataBB.array(), hasReadCount, readLen - hasReadCount);

                if (dataRlt < 0) {
                    LOGGER.error("TokenVerify processData read data failed. dataRlt={}, readLen={}, hasReadCount={}",
                            dataRlt, readLen, hasReadCount);
                    return null;
                } else {
                    hasReadCount += dataRlt;
                }
            }

            return new String(dataBB.array(), Charset.forName("UTF-8"));
        } catch (Exception e) {
            LOGGER.error("CSE TokenVerify processData exception", e);
            return null;
        }

    }

    @Override
    public String token2cms(String token) {
        // Swaps '-' for '/' and wraps the text at 64 characters between CMS armor lines; a
        // 130-character token gives lines of 64, 64 and 2.
        String copyToken = token.replace('-', '/');

        StringBuilder formattedToken = new StringBuilder();
        formattedToken.append("-----BEGIN CMS-----\n");
        for (int index = 0; index < copyToken.length(); index += LINE_LENGTH) {
            if ((index + LINE_LENGTH) < copyToken.length()) {
                formattedToken.append(copyToken.substring(index, index + LINE_LENGTH));
            } else {
                formattedToken.append(copyToken.substring(index));
            }
            formattedToken.append("\n");
        }
        formattedToken.append("-----END CMS-----\n");

        return formattedToken.toString();
    }

}
