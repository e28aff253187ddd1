/*
 * Holds the latest configuration items together with their version strings and turns them into a
 * single revision label and a JSON document. createFromConfig reads each entry's version and
 * config text. getItemsInfoWithRevision adds the revision label to the item map before encoding
 * it.
 */
package cse.config.server.json;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * SnapShot Apis' Model.
 */
public class VersionCheckModel {

    private static final String REVISION_JSON_TEMPLATE = "{\"version\" : \"%s\"}";

    private boolean latest;

    private List<String> revision = new ArrayList<>();

    private Map<String, JsonObject> items = new HashMap<>();

    public VersionCheckModel() {
    }

    public VersionCheckModel(boolean isLatest, List<String> revision, Map<String, JsonObject> items) {
        this.latest = isLatest;
        this.revision = revision;
        this.items = items;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    public Map<String, JsonObject> getItems() {
        return items;
    }

    public void setItems(Map<String, JsonObject> items) {
        this.items = items;
    }

    public List<String> getRevision() {
        return revision;
    }

    public void setRevision(List<String> revision) {
        this.revision = revision;
    }

    /**
     * 获取修订版本信息
     */
    public String getRevisionInfo() {
        // Duplicates are dropped and the rest are sorted as strings, so versions 3, 1, 3 give
        // default1-3.
        return "default" + revision.stream().distinct().sorted().collect(Collectors.joining("-"));
    }

    /**
     * 获取版本号编码后的配置信息
     */
    public String getItemsInfoWithRevision() {
        // The label is put into the item map itself and replaces any item keyed revision.
        items.put("revision", new JsonObject(String.format(REVISION_JSON_TEMPLATE, getRevisionInfo())));
        return Json.encode(items);
    }

    public static VersionCheckModel createFromConfig(Map<String, JsonObject> latestConfig) {
        VersionCheckModel model = new VersionCheckModel();
        for (String key : latestConfig.keySet()) {
            // Each value must carry a version string and a config field that holds JSON object
            // text.
            JsonObject valueAndVersion = latestConfig.get(key);
            model.getRevision().add(valueAndVersion.getString("version"));
            model.getItems().put(key, new JsonObject(valueAndVersion.getString("config")));
        }
        return model;
    }
}
