/*
 * Route registrar ordered by order(), so INTERCEPTOR (100) dispatchers initialise before BIZ_ORDER
 * (1000) ones.
 */
package cse.common.http.server;

import io.vertx.ext.web.Router;

public interface Dispatcher extends Comparable<Dispatcher>, PrefixProvider {
    int INTERCEPTOR = 100;
    int BIZ_ORDER   = 1000;

    int order();

    void init(Router router);

    @Override
    default int compareTo(Dispatcher o) {
        return Integer.compare(order(), o.order());
    }
}
