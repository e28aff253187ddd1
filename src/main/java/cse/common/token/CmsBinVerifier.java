/*
 * Checks tokens by driving a long-lived external CMS binary through its standard input and output,
 * using a length-prefixed text protocol. init starts the process and sends it the CA and signing
 * certificate paths; this must happen before any processData call. processData sends a type and
 * data pair and reads one reply. destroy kills the process and closes both streams. One lock
 * serialises processData and destroy so that requests and replies on the shared streams never
 * interleave, and the close flag makes processData fail after destroy.
 */
package cse.common.token;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmsBinVerifier implements ITokenVerify {
    private static final Logger LOGGER = LoggerFactory.getLogger(CmsBinVerifier.class);

    private static final byte BYTE_LF = 10;

    private static final byte BYTE_CR = 13;

    private static final int READ_LENGTH_LIMIT = 100 * 1024;

    private static final int LINE_LENGTH = 64;

    private String cmsBin;

    private String signCertFile;

    private String caCertFile;

    private final Object lock = new Object();

    private Process tokenProcess = null;

    private BufferedInputStream reader = null;

    private BufferedOutputStream writer = null;

    private boolean close;

    public CmsBinVerifier() {
        this(TokenUtil.getCmsPath(), TokenUtil.getCertPath());
    }

    public CmsBinVerifier(String cmsBin, String certRoot) {
        this.cmsBin = Paths.get(cmsBin).toAbsolutePath().toString();
        this.caCertFile = Paths.get(certRoot, "ca.pem").toAbsolutePath().toString();
        this.signCertFile = Paths.get(certRoot, "signing_cert.pem").toAbsolutePath().toString();
    }

    @Override
    public boolean init() {
        try {
            this.tokenProcess = Runtime.getRuntime().exec(this.cmsBin);
            this.reader = new BufferedInputStream(this.tokenProcess.getInputStream());
            this.writer = new BufferedOutputStream(this.tokenProcess.getOutputStream());

            // A seven-element command: *7 gives the element count and each $n gives the byte
            // length of the next element; the certificate paths are sent with a leading @, which
            // is why each of their lengths adds one.
            String sendData = "*7\r\n$4\r\ninit\r\n$7\r\nsign-md\r\n$6\r\nsha256\r\n$2\r\nca\r\n$"
                + (this.caCertFile.length() + 1) + "\r\n@"
                + this.caCertFile
                + "\r\n$4\r\ncert\r\n$"
                + (this.signCertFile.length() + 1)
                + "\r\n@"
                + this.signCertFile
                + "\r\n";
            this.writer.write(sendData.getBytes(Charset.forName("UTF-8")));
            this.writer.flush();

            String msg = readMessage();
            LOGGER.info("CSE TokenVerify init initRsp: {}", msg);
            // Only a reply of exactly OK counts as success; any other reply, or any exception
            // while starting or talking to the process, returns false.
            if (!msg.equals("OK")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("CSE TokenVerify init Exception.");
            return false;
        }
    }

    /**
     * Reads one reply and branches on its first byte: $ is a bulk reply, a length line followed by
     * that many bytes; + is a one-line status; - is an error line that is logged and turned into
     * null. End of stream or any other lead byte throws.
     */
    private String readMessage() throws IOException {
        int firstByte = this.reader.read();
        if (firstByte == -1) {
            LOGGER.error("cms cmd execute end");
            throw new IOException("cms cmd execute end");
        }

        if (firstByte == '$') {
            int len = Integer.parseInt(readLine());
            // A negative length, or one above READ_LENGTH_LIMIT (102400), is refused before the
            // buffer is allocated, and the bytes currently available are skipped first.
            if (len < 0 || len > READ_LENGTH_LIMIT) {
                this.reader.skip(this.reader.available());
                LOGGER.error("cms cmd output over limit: {}", len);
                throw new IOException("output over limit");
            }

            byte[] buf = new byte[len];
            int size;
            // A single read can return fewer bytes than asked for, so the loop keeps reading until
            // len bytes are in; e.g. len 10 read as 6 and then 4 ends at offset 10.
            for (int offset = 0; offset < len; offset += size) {
                size = this.reader.read(buf, offset, len - offset);
                if (size == -1) {
                    throw new IOException("cms inputstream close");
                }
            }

            // skip the CR and LF
            this.reader.read();
            this.reader.read();
            return new String(buf);
        }

        if (firstByte == '+') {
            return readLine();
        }

        if (firstByte == '-') {
            String err = readLine();
            LOGGER.error("cms cmd execute failed: {}", err);
            return null;
        }

        throw new IOException("cms read message unexpected");
    }

    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        // Collects bytes up to an LF or a CR LF, neither of which is kept; after a CR that is not
        // followed by LF, only the byte after the CR is kept. Characters beyond READ_LENGTH_LIMIT
        // are still consumed but dropped, and an empty line throws.
        for (int v = this.reader.read(); v != BYTE_LF; v = this.reader.read()) {
            if (v == -1) {
                throw new IOException("cms inputstream end");
            }

            if (v == BYTE_CR) {
                v = this.reader.read();
                if (v == BYTE_LF) {
                    break;
                }
            }

            if (sb.length() < READ_LENGTH_LIMIT) {
                sb.append((char) v);
            }
        }

        if (sb.length() == 0) {
            throw new IOException("cms no expected line");
        }
        return sb.toString();
    }

    @Override
    public void destroy() {
        synchronized (this.lock) {
            this.close = true;
            try {
                // If the process cannot be destroyed, the streams are left open; the close flag is
                // already set, so processData rejects new work either way.
                this.tokenProcess.destroy();
            } catch (Exception e) {
                LOGGER.error("tokenProcess destroy error.");
                return;
            }

            try {
                this.reader.close();
            } catch (Exception e) {
                LOGGER.error("reader close error.");
            }

            try {
                this.writer.close();
            } catch (Exception e) {
                LOGGER.error("writer close error.");
            }
        }
    }

    @Override
    public String processData(String type, String data) {
        synchronized (this.lock) {
            if (this.close) {
                LOGGER.error("cms verifier closed");
                throw new IllegalStateException("verifier closed");
            }

            try {
                byte[] dataBytes = data.getBytes(Charset.forName("UTF-8"));
                // A two-element command: the type, then the data with its length counted in UTF-8
                // bytes.
                String sendData = "*2\r\n$" + type.length() + "\r\n" + type + "\r\n$" + dataBytes.length + "\r\n" + data + "\r\n";
                this.writer.write(sendData.getBytes(Charset.forName("UTF-8")));
                this.writer.flush();
                return readMessage();
            } catch (Exception e) {
                LOGGER.error("CSE TokenVerify processData exception", e);
                // On any failure this calls TokenVerifyPool.releaseOne and returns null, so
                // callers see a failed call as null rather than as an exception.
                TokenVerifyPool.releaseOne();
                return null;
            }
        }
    }

    @Override
    public String token2cms(String token) {
        // Each - becomes /, and the text is cut into lines of at most 64 characters between the
        // BEGIN and END lines; e.g. a 130-character token gives lines of 64, 64 and 2.
        String copyToken = token.replace('-', '/');

        StringBuilder formattedToken = new StringBuilder();
        formattedToken.append("-----BEGIN CMS-----\n");
        for (int index = 0; index < copyToken.length(); index += LINE_LENGTH) {
            if (index + LINE_LENGTH < copyToken.length()) {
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
