/*
 * Serves GET /v3/:project_id/configuration/members and answers with the member list from MemberDao
 * as a JSON object under instances.
 */
package cse.config.server.members;

import cse.common.http.server.Dispatcher;
import cse.config.server.DispatchOrder;
import cse.config.server.dao.MemberDao;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 查询所有服务中心实例
 */
@Component
public class MemberRouter implements Dispatcher {
    private static final String PATH = "/v3/:project_id/configuration/members";

    @Autowired
    private MemberDao memberDao;

    @Override
    public void init(Router router) {
        router.get(PATH).handler(this::members);
    }

    public void members(RoutingContext context) {
        memberDao.getMembers(context).setHandler(ar -> {
            if (ar.failed()) {
                // A lookup error is passed to the router's failure handling instead of being
                // written as a response here.
                context.fail(ar.cause());
            } else {
                context.response()
                    .putHeader("Content-Type", "application/json;charset=utf-8")
                    .end(new JsonObject().put("instances", ar.result()).toString());
            }
        });
    }

    @Override
    public int order() {
        return DispatchOrder.MEMBER;
    }
}
