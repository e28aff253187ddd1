/*
 * Builds per-request audit records from a template whose fields hold placeholders in braces. The
 * constructor joins the six record fields with "|" into a template string and maps HTTP method
 * names to operation labels. apply() fills in the placeholders from three sources: the request
 * method, the response status, and a map that handlers store in the routing context under
 * AUDIT_OBJECT through AuditRecordBuilder. It then splits the string back into fields for setUp
 * and builds the record. apply writes the shared target field, so calls on one instance must not
 * overlap.
 */
package cse.common.audit.cts;

import cse.common.audit.cts.definition.AuditRecord;
import cse.common.https.HttpUtil;
import cse.common.util.ParameterUtil;

import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class AuditTemplate extends AuditRecord {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditTemplate.class);

    private Map<String, String> operationMap = new HashMap<>();

    /**
     * Field initializers run after the super call, so this captures the passed values, e.g.
     * traceName "{operation}Disk" for type "disk".
     */
    private final String serializedTmpl =
        ParameterUtil.combine("|",
            resourceType, resourceName, resourceId, traceName, traceRating, resourceUrl);

    private String target;

    public static final String AUDIT_OBJECT = "x-audit-object";

    public static final String KEY_OPERATION = "operation";

    public static final String KEY_RESULT = "result";

    public AuditTemplate(String resourceType, String resourceName, String resourceId, String resourceUrl,
        String[]... operations) {
        super(resourceType, resourceName, resourceId,
            withBraces(KEY_OPERATION, false) + StringUtils.capitalize(resourceType),
            withBraces(KEY_RESULT, false),
            resourceUrl);
        if (operations != null) {
            for (String[] op : operations) {
                // Entries shorter than two elements are skipped, and a repeated method name keeps
                // its last label.
                if (op == null || op.length < 2) {
                    continue;
                }
                operationMap.put(op[0], op[1]);
            }
        }
    }

    public AuditRecord apply(RoutingContext context) {
        // Reset from the template on each call so values filled for an earlier request are not
        // reused.
        target = serializedTmpl;

        // With mapping {"POST","create"}, a POST turns "{operation}Disk" into "createDisk".
        target = target.replaceAll(withBraces(KEY_OPERATION, true), parseOperation(context));
        target = target.replaceAll(withBraces(KEY_RESULT, true), parseTraceRating(context));
        if (context.data() != null) {
            // Removing the map means it is consumed by one apply; each key fills its "{key}"
            // placeholder, and quoting keeps "$" and "\" in values literal.
            Object audit = context.data().remove(AUDIT_OBJECT);
            if (audit != null) {
                ((Map<String, String>) audit)
                    .forEach((key, value) -> target =
                        target.replaceAll(withBraces(key, true), Matcher.quoteReplacement(value)));
            }
        }

        deserialize();

        return AuditRecord.build(this);
    }

    private void deserialize() {
        // If setUp throws, the failure is only logged and the record is built from the fields as
        // they stand.
        String[] args = ParameterUtil.split("\\|", target);
        try {
            setUp(false, args);
        } catch (Exception e) {
            LOGGER.error("deserialize audit resource template failed: {}", e.getMessage());
        }
    }

    private String parseTraceRating(RoutingContext context) {
        if (HttpUtil.succeeded(context.response().getStatusCode())) {
            return "normal";
        }

        return "warning";
    }

    private String parseOperation(RoutingContext context) {
        String method = context.request().method().name();
        // Unmapped methods fall back to their own name, e.g. "DELETE".
        return operationMap.getOrDefault(method, method);
    }

    public static String resourceType(RoutingContext context) {
        if (context != null && context.data() != null) {
            // Reads without removing, and yields null when no map was stored.
            return (String) ((Map) context.data().getOrDefault(AUDIT_OBJECT, new HashMap<>()))
                .get("resourceType");
        }
        return null;
    }

    /**
     * The regex form escapes the opening brace, e.g. "\{result}".
     */
    private static String withBraces(String key, boolean regex) {
        if (regex) {
            return String.format("\\{%s}", key);
        }
        return String.format("{%s}", key);
    }

    public static AuditRecordBuilder recordBuilder(String resourceType) {
        return new AuditRecordBuilder(resourceType);
    }

    public static final class AuditRecordBuilder {
        private Map<String, String> params = new HashMap<>();

        private AuditRecordBuilder(String resourceType) {
            params.put("resourceType", resourceType);
        }

        public AuditRecordBuilder with(String key, String value) {
            params.put(key, value);
            return this;
        }

        public AuditRecordBuilder with(Map<String, String> map) {
            // Later keys overwrite earlier ones.
            map.forEach(this::with);
            return this;
        }

        public void build(RoutingContext context) {
            build(context, false);
        }

        public void build(RoutingContext context, boolean engineOnly) {
            if (context == null) {
                return;
            }
            // GET requests store nothing, so apply leaves their custom placeholders unfilled.
            if (HttpMethod.GET.equals(context.request().method())) {
                return;
            }
            context.put(AUDIT_OBJECT, params);
        }
    }
}
