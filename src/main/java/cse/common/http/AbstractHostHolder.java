package cse.common.http;

/**
 * holder the host property
 *
 */
public abstract class AbstractHostHolder {

    /**
     * whether resolve host to cluster IP
     */
    private boolean hostResolvable = true;

    /**
     * refresh the clients with the given IP
     * @param ip IP
     */
    public abstract void freshClient(String ip);

    /**
     * HttpClientOptions.getDefaultHost()
     * @return host
     */
    public abstract String getHost();

    /**
     * stop resolving the host to cluster IP
     */
    public void disableHostResolved() {
        // Nothing in this class sets the flag back to true, so once disabled, resolution stays
        // off. It starts enabled.
        this.hostResolvable = false;
    }

    /**
     * whether the host may be resolved to cluster IP
     * @return result
     */
    public boolean isHostResolvable() {
        return hostResolvable;
    }
}
