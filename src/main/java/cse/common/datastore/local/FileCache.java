/*
 * Keeps the key-value data of file storage mode in memory, persists it as JSON to local_cc.dat in
 * the working directory, and reports each change to FileKVWatch. Values written by put carry a
 * separator and a revision number suffix, which get, find and getWithRevision strip or rewrite on
 * the way out. Changes set a dirty flag, and a single-thread scheduler writes the whole map to the
 * file every 30 seconds while the flag is set. destroy writes once more on shutdown.
 */
package cse.common.datastore.local;

import com.coreos.jetcd.watch.WatchEvent;

import cse.common.file.FileUtils;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConditionalOnExpression("'${storage.mode}' == 'file'")
public class FileCache implements InitializingBean, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileCache.class);

    private static final long PERSISTENCE_INTERVAL = 30L;

    private static final String separator = "!#$_@%";

    private static final String APP_ROOT = System.getProperty("user.dir");

    /**
     * Per-key revision counters are held only in memory and are guarded by the synchronized put.
     */
    private Map<String, RevisionNum> revision = new HashMap<String, RevisionNum>();

    @Autowired
    private FileKVWatch watcher;

    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    private AtomicBoolean dirty = new AtomicBoolean(false);

    public synchronized String put(@Nonnull String key, @Nonnull String value) {
        // A key with no counter yet, for example after a restart, resumes from the suffix of its
        // stored value. A stored "v" + separator + "5" gives a counter of 5, so the next write
        // gets 6, and a value with no suffix starts at 0.
        RevisionNum revisionNum = revision.computeIfAbsent(key, revisionKey -> {
            String storedValue = cache.get(key);
            if (storedValue != null && !"".equals(storedValue)) {
                int index = storedValue.lastIndexOf(separator);
                if (index != -1) {
                    return new RevisionNum(Long.parseLong(storedValue.substring(index + separator.length())));
                }
            }
            return new RevisionNum(0);
        });

        revisionNum.nextRevision();
        // The stored form is value, separator, revision, so put("a", "v") on an empty cache stores
        // "v" + separator + "1". Watchers get the raw new value but the previous stored form with
        // its suffix.
        String prevValue = cache.put(key, value + separator + revisionNum.getRevision());

        dispatchEvent(key, value, prevValue, WatchEvent.EventType.PUT);
        return prevValue;
    }

    public String putWithNoRevision(@Nonnull String key, @Nonnull String value) {
        String prevValue = cache.put(key, value);
        dispatchEvent(key, value, prevValue, WatchEvent.EventType.PUT);
        return prevValue;
    }

    public String get(String key) {
        String result = cache.get(key);
        if (result != null && result.lastIndexOf(separator) != -1) {
            // lastIndexOf strips only the final suffix, so any earlier separator inside the value
            // is kept.
            return result.substring(0, result.lastIndexOf(separator));
        }
        return result;
    }

    public String getWithRevision(String key) {
        String result = cache.get(key);
        if (result == null) {
            return null;
        }
        if (result.lastIndexOf(separator) != -1) {
            // Every separator becomes "#", so "v" + separator + "1" reads "v#1". A value with no
            // suffix gets "#0".
            return result.replace(separator, "#");
        }
        return result + "#0";
    }

    public String remove(String key) {
        String prevValue = cache.remove(key);
        dispatchEvent(key, null, prevValue, WatchEvent.EventType.DELETE);
        return prevValue;
    }

    public Map<String, String> find(String keyPrefix) {
        Map<String, String> result = new HashMap<>();
        cache.forEach((k, v) -> {
            if (k.startsWith(keyPrefix)) {
                if (v != null && v.lastIndexOf(separator) != -1) {
                    result.put(k, v.substring(0, v.lastIndexOf(separator)));
                } else {
                    result.put(k, v);
                }
            }
        });
        return result;
    }

    List<String> dirtyWhiteList = Collections.singletonList("/config_center/instances");
    private void dispatchEvent(String key, String value, String prevValue, WatchEvent.EventType eventType) {
        // Keys under "/config_center/instances" change without marking the data dirty, so they
        // reach the file only when another change sets the flag. Watchers still get the event.
        if(dirtyWhiteList.stream().filter(key::startsWith).count() == 0) {
            switch (eventType) {
                case PUT:
                case DELETE:
                    dirty.set(true);
                    break;
            }
        }
        watcher.dispatchEvent(key, value, prevValue, eventType);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        File datFile = new File(APP_ROOT, "local_cc.dat");

        String content = FileUtils.getFileContent(datFile.getAbsolutePath());
        if (!StringUtils.isEmpty(content)) {
            // Loaded entries replace the whole map, and JSON values are stored through toString.
            cache.clear();
            try {
                new JsonObject(content).forEach(entry -> {
                    cache.put(entry.getKey(), entry.getValue().toString());
                });
            } catch (Exception e) {
                LOGGER.warn("load data from file failed!", e);
            }
        }

        // 启动定时器，进行数据定时存储
        executor.scheduleWithFixedDelay(() -> {
            // The flag is cleared before writing, so a change made during the write sets it again
            // and is saved on the next run.
            boolean dirtyStatus = dirty.getAndSet(false);
            if (!dirtyStatus) {
                return;
            }

            LOGGER.info("start saving etcd file");
            boolean save = FileUtils.createFile(datFile, Json.encode(cache));
            if (!save) {
                LOGGER.error("save etcd file cache failed");
            }

        }, PERSISTENCE_INTERVAL, PERSISTENCE_INTERVAL, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // 停止定时存储，并把最后一次存储之后的修改存入文件
        executor.shutdown();
        // Writes only if changes happened after the last timed save. shutdown does not wait for a
        // running timed write.
        if (dirty.getAndSet(false) && !FileUtils.createFile(new File(APP_ROOT, "local_cc.dat"), Json.encode(cache))) {
            LOGGER.error("save etcd file cache failed");
        }
    }

    /**
     * nextRevision runs before the value is stored, so the first revision written is 1.
     */
    static class RevisionNum {
        private long revision;

        public RevisionNum(long revision) {
            this.revision = revision;
        }

        public long getRevision() {
            return revision;
        }

        public void nextRevision() {
            this.revision++;
        }
    }

}
