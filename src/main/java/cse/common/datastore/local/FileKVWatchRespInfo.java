/*
 * Exposes one file-mode WatchEvent through the KVWatchRespInfo interface. setInit must be called
 * before any getter, and the header is ignored.
 */
package cse.common.datastore.local;

import com.coreos.jetcd.data.Response;
import com.coreos.jetcd.watch.WatchEvent;

import cse.common.datastore.KVWatchRespInfo;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${storage.mode}' == 'file'")
public class FileKVWatchRespInfo implements KVWatchRespInfo {
    private WatchEvent event;

    @Override
    public void setInit(Response.Header header, WatchEvent event) {
        this.event = event;
    }

    @Override
    public long getRevision() {
        // File mode keeps no global revision, so every event reports 0.
        return 0L;
    }

    @Override
    public String getEventType() {
        return event.getEventType().toString();
    }

    @Override
    public String getPrevKV() {
        // Returns the key of the previous entry, which is the changed key itself because both
        // entries are built with it.
        return event.getPrevKV().getKey().toStringUtf8();
    }

    @Override
    public String getKey() {
        return event.getKeyValue().getKey().toStringUtf8();
    }

    @Override
    public String getValue() {
        return event.getKeyValue().getValue().toStringUtf8();
    }
}
