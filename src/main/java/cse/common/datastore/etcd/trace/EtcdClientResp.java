/*
 * Records the outcome of one etcd call for tracing. succeed() marks success with no cause, and
 * fail(cause) marks failure and keeps the error. The private constructors allow no other
 * combination.
 */
package cse.common.datastore.etcd.trace;

public final class EtcdClientResp {

    private boolean isSucceed;

    private Throwable cause;

    private EtcdClientResp(boolean isSucceed) {
        this.isSucceed = isSucceed;
    }

    private EtcdClientResp(Throwable cause) {
        this(false);
        this.cause = cause;
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    public Throwable getCause() {
        return cause;
    }

    public static EtcdClientResp fail(Throwable cause) {
        return new EtcdClientResp(cause);
    }

    public static EtcdClientResp succeed() {
        return new EtcdClientResp(true);
    }
}
