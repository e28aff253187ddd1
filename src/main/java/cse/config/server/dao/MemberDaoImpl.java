/*
 * Keeps one store entry per server instance, keyed by host name under a common prefix and written
 * with a TTL, and reads the entries back as JSON objects.
 */
package cse.config.server.dao;

import cse.common.datastore.KVStore;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MemberDaoImpl implements MemberDao {
  private static final String MEMBER_KEY = "/config_center/instances";
  private static final int TTL = 60;

  @Autowired
  private KVStore kvstore;

  @Override
  public Future<List<JsonObject>> getMembers(RoutingContext context) {
    return kvstore.getValues(context, MEMBER_KEY)
        .map(list -> list.stream().map(val -> new JsonObject(val)).collect(Collectors.toList()));
  }

  @Override
  public Future<String> refreshInstance(RoutingContext context, JsonObject instance) {
    // A refresh rewrites the host's key with a fresh TTL of 60, so an instance that stops
    // refreshing disappears once the entry expires; two instances with one host name share a key.
    String key = MEMBER_KEY + "/" + instance.getString("hostName");
    return kvstore.putWithTTL(context, key, instance.toString(), TTL);
  }
}
