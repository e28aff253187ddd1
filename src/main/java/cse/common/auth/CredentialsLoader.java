/*
 * Loads a pair of credentials asynchronously from files in the credentials directory. If a file
 * named "ak" exists, it loads the access and secret key pair; otherwise it loads the user and
 * password pair. getCred chooses the pair, and loadCred reads the public file and then the private
 * file in nested callbacks. getContent decrypts each file's text, except when the deploy type is
 * physical-engine, where the text is used as read. The returned future completes with a map
 * holding a one-char type marker and both values keyed by their file names, or fails with a
 * message naming the step that failed.
 */
package cse.common.auth;

import cse.common.encrypt.SysCipherUtils;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CredentialsLoader {
    @Value("${paas.credentials_path:/opt/CSE/etc/auth}")
    private String credentialsPath;

    @Autowired
    private Vertx vertx;

    @Value("${paas.deployType}")
    private String deployType;

    private static final int INITIALCAPACITY = 0X03;

    public Future<Map<String, char[]>> getCred() {
        Future<Map<String, char[]>> fut = Future.future();
        // If the existence check itself fails, the code takes the user and password branch,
        // exactly as it does when the file is absent.
        vertx.fileSystem().exists(Paths.get(credentialsPath, "ak").toString(), exists -> {
            if (exists.succeeded() && exists.result()) {
                loadCred(fut, (char) 0x30, "ak", "sk");
            } else {
                loadCred(fut, (char) 0x31, "user", "pwd");
            }
        });
        return fut;
    }

    private void loadCred(Future<Map<String, char[]>> future, char type, String pubFile, String priFile) {
        vertx.fileSystem().readFile(Paths.get(credentialsPath, pubFile).toString(), pub -> {
            if (pub.failed()) {
                future.fail("read pubFile fail");
                return;
            }

            char[] dPub = getContent(pub);
            if (null == dPub) {
                future.fail("decrypt pubFile fail");
                return;
            }

            // The private file is read only after the public file has been read and decoded, so
            // any failure stops at the first bad file.
            vertx.fileSystem().readFile(Paths.get(credentialsPath, priFile).toString(), pri -> {
                if (pri.failed()) {
                    future.fail("read priFile fail");
                    return;
                }

                char[] dPri = getContent(pri);
                if (null == dPri) {
                    future.fail("decrypt priFile fail");
                    return;
                }

                // Initial capacity 3 and load factor 1 size the map for exactly the three entries
                // put below.
                Map<String, char[]> result = new HashMap<>(INITIALCAPACITY, 0X01);
                result.put("type", new char[] {type});
                result.put(pubFile, dPub);
                result.put(priFile, dPri);
                future.complete(result);
            });
        });
    }

    /**
     * Callers check that the read succeeded before calling, and loadCred turns a null result into
     * a failed future; the deploy type is matched ignoring case.
     */
    private char[] getContent(AsyncResult<Buffer> file) {
        return "physical-engine".equalsIgnoreCase(deployType)
            ? file.result().toString().toCharArray()
            : SysCipherUtils.decryptByCommonKey(file.result().toString().toCharArray());
    }
}
