/*
 * View of one etcd watch event, filled through setInit from a jetcd response header and event,
 * then read through its getters.
 */
package cse.common.datastore;

import com.coreos.jetcd.data.Response;
import com.coreos.jetcd.watch.WatchEvent;

public interface KVWatchRespInfo {
    public void setInit(Response.Header header, WatchEvent event);
    public long getRevision() ;
    public String getEventType();
    public String getPrevKV();
    public String getKey();
    public String getValue();
}
