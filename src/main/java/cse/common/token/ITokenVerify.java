/*
 * Contract for token verifiers: call init before processData, then destroy.
 */
package cse.common.token;

public interface ITokenVerify {
    String token2cms(String token);

    String processData(String type, String data);

    boolean init();

    void destroy();
}
