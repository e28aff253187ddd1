/*
 * Runs a blocking, endless watch on every key under a prefix in etcd and hands each change event,
 * wrapped in an EtcdWatchRespInfo, to a consumer. The watch method loops on the calling thread: it
 * opens a watcher and listens, and on any exception it logs, closes the watcher, waits three
 * seconds and opens a new one. Between attempts it carries the next revision to resume from, and
 * after a compaction error it restarts just past the compacted revision. It returns only when the
 * thread is interrupted.
 */
package cse.common.datastore.etcd;

import com.coreos.jetcd.Client;
import com.coreos.jetcd.Watch;
import com.coreos.jetcd.data.ByteSequence;
import com.coreos.jetcd.exception.CompactedException;
import com.coreos.jetcd.options.WatchOption;
import com.coreos.jetcd.watch.WatchEvent;
import com.coreos.jetcd.watch.WatchResponse;

import cse.common.datastore.KVWatch;
import cse.common.datastore.KVWatchRespInfo;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${storage.mode:etcd}' == 'etcd'")
public class EtcdWatch implements KVWatch {
    private static final Logger LOGGER = LoggerFactory.getLogger(EtcdWatch.class);

    /**
     * Pause in milliseconds between a failed watch and the next attempt.
     */
    private static final long WATCH_INTERVAL = 3000L;

    @Autowired
    private Client etcdClient;

    @Override
    public void watch(String key, Consumer<KVWatchRespInfo> func, long revision) {
        Watch.Watcher watcher = null;
        WatchOption watchOpt = null;
        // Holds the compacted revision from the last CompactedException until the next attempt
        // uses it.
        long compactRevision = 0;
        while(true) {
            CountDownLatch latch = new CountDownLatch(1);
            try {
                // After the first response, revision is at least 1, so every reconnect after that
                // replays from a fixed revision.
                if (revision == 0L) {
                    watchOpt = WatchOption.newBuilder().withPrefix(ByteSequence.fromString(key))
                            .withPrevKV(true).build();
                } else {
                    // resume right after the compacted revision if the last watch hit a compaction
                    if (compactRevision != 0L) {
                        // For example, a compaction at revision 100 restarts the watch at 101.
                        revision = compactRevision + 1L;
                        compactRevision = 0L;
                    }
                    watchOpt = WatchOption.newBuilder().withPrefix(ByteSequence.fromString(key))
                            .withPrevKV(true).withRevision(revision).build();
                }
                watcher = etcdClient.getWatchClient().watch(ByteSequence.fromString(key), watchOpt);
                while(true) {
                    // listen blocks until the next response arrives. A header revision of 41 sets
                    // the resume point to 42.
                    WatchResponse response = watcher.listen();
                    // 重连时从下一个版本开始，已处理的事件不再重复
                    revision = response.getHeader().getRevision() + 1;
                    List<WatchEvent> watchEvents = response.getEvents();
                    for (WatchEvent watchEvent : watchEvents) {
                        // A new holder is made for each event because each one carries its own
                        // header and event.
                        KVWatchRespInfo watchRespInfo = new EtcdWatchRespInfo();
                        watchRespInfo.setInit(response.getHeader(), watchEvent);
                        if (func != null) {
                            func.accept(watchRespInfo);
                        }
                    }
                }

            } catch (Exception e) {
                try {
                    LOGGER.error("watch catch Exception : {}, try to watch again", e.getMessage());
                    // Restoring the interrupt flag makes the latch.await below throw at once,
                    // since await checks the flag before waiting, so an interrupted watch returns
                    // instead of retrying.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    if (e instanceof CompactedException) {
                        compactRevision = ((CompactedException) e).getCompactedRevision();
                    }
                    // If closing throws, for example while the watcher is still null, the inner
                    // catch still counts the latch down so the retry path goes on.
                    watcher.close();
                    latch.countDown();
                } catch (Exception ex){
                    latch.countDown();
                }

                try {
                    latch.await();
                } catch (InterruptedException e1) {
                    LOGGER.error("syn wait error", e1.getMessage());
                    Thread.currentThread().interrupt();
                    return;
                }
                try {
                    Thread.sleep(WATCH_INTERVAL);
                } catch (InterruptedException e1) {
                    LOGGER.error("Sleep error!", e1);
                    Thread.currentThread().interrupt();
                    return;
                }
            }

        }
    }
}
