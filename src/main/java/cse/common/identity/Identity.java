/*
 * Describes the caller of a request: its account, project, user, engine, enterprise-project and
 * role values, plus the raw token. The create factories read all of these from a Vert.x header map
 * through ContextUtil. Every field starts at a DEFAULT_ constant, so the public no-argument
 * constructor gives a fully defaulted identity. toString, hashCode and equals all work on one key
 * string produced by a pluggable stringifier. Under the default stringifier, two identities with
 * the same domain name, project id and engine id are equal even when their users or tokens differ.
 */
package cse.common.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import cse.common.https.ContextUtil;
import cse.common.util.ParameterUtil;

import io.vertx.core.MultiMap;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * caller identity, built from request headers
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Identity {
    public static final String DEFAULT_DOMAIN_ID = "default";

    public static final String DEFAULT_DOMAIN_NAME = "default";

    public static final String DEFAULT_PROJECT_ID = "default";

    public static final String DEFAULT_PROJECT_NAME = "default";

    public static final String DEFAULT_USER_ID = "default";

    public static final String DEFAULT_USER_NAME = "default";

    public static final String DEFAULT_ENGINE_ID = "";

    public static final String DEFAULT_ENGINE_AUTH_TYPE = "IAM";

    public static final String DEFAULT_TOKEN = "";

    public static final String DEFAULT_ENTERPRISE_PROJECT_ID = "0";

    public static final String DEFAULT_ENTERPRISE_PROJECT_NAME = "default";

    public static final String DEFAULT_PDP_ROLE = "";

    public static final String DEFAULT_EPS_ROLE = "";

    /**
     * A shared immutable one-element list holding the default enterprise project id; every
     * defaulted identity refers to this same list.
     */
    public static final List<String> DEFAULT_EPS_LIST = Collections.singletonList(DEFAULT_ENTERPRISE_PROJECT_ID);

    public static final String DEFAULT_USER_ROLES = "";

    /**
     * Builds the key from only the domain name, project id and engine id, in that order, so no
     * other field affects toString, hashCode or equals.
     */
    public static final Function<Identity, String> DEFAULT_STRINGIFIER =
        identity -> ParameterUtil.combineStoreKey(identity.domainName, identity.projectId, identity.engineId);

    private Function<Identity, String> stringifier = DEFAULT_STRINGIFIER;

    private String token = DEFAULT_TOKEN;

    /**
     * account id
     */
    private String domainId = DEFAULT_DOMAIN_ID;

    /**
     * account name
     */
    private String domainName = DEFAULT_DOMAIN_NAME;

    /**
     * project id
     */
    private String projectId = DEFAULT_PROJECT_ID;

    /**
     * project name
     */
    private String projectName = DEFAULT_PROJECT_NAME;

    /**
     * user id
     */
    private String userId = DEFAULT_USER_ID;

    /**
     * user name
     */
    private String userName = DEFAULT_USER_NAME;

    private String engineId = DEFAULT_ENGINE_ID;

    private String enterpriseProjectId = DEFAULT_ENTERPRISE_PROJECT_ID;

    private String enterpriseProjectName = DEFAULT_ENTERPRISE_PROJECT_NAME;

    private String pdpRole = DEFAULT_PDP_ROLE;

    private String epsRole = DEFAULT_EPS_ROLE;

    private List<String> epsList = DEFAULT_EPS_LIST;

    private String userRoles = DEFAULT_USER_ROLES;

    /**
     * The number of leading characters that fuzzy keeps from the domain name and from the project
     * id.
     */
    private static final int FUZZY_LENGTH = 3;

    public Identity() {
    }

    /**
     * Overwrites every default with the value ContextUtil extracts from the headers; the
     * stringifier stays the default.
     */
    private Identity(MultiMap headers) {
        this.token = ContextUtil.getToken(headers);
        this.domainId = ContextUtil.getDomainId(headers);
        this.domainName = ContextUtil.getDomain(headers);
        this.projectId = ContextUtil.getProjectId(headers);
        this.projectName = ContextUtil.getProjectName(headers);
        this.userId = ContextUtil.getUserId(headers);
        this.userName = ContextUtil.getUserName(headers);
        this.engineId = ContextUtil.getCSEEngineId(headers);
        this.enterpriseProjectId = ContextUtil.getEnterpriseProjectId(headers);
        this.enterpriseProjectName = ContextUtil.getEnterpriseProjectName(headers);
        this.pdpRole = ContextUtil.getPdpRole(headers);
        this.epsRole = ContextUtil.getEpsRole(headers);
        this.epsList = ContextUtil.getEpsList(headers);
        this.userRoles = ContextUtil.getUserRoles(headers);
    }

    private Identity(MultiMap headers, Function<Identity, String> stringifier) {
        this(headers);
        // A null stringifier keeps the default key builder rather than leaving toString without
        // one.
        if (Objects.nonNull(stringifier)) {
            this.stringifier = stringifier;
        }
    }

    public static Identity create(MultiMap headers) {
        return new Identity(headers);
    }

    public static Identity create(MultiMap headers, Function<Identity, String> stringifier) {
        return new Identity(headers, stringifier);
    }

    public String getToken() {
        return token;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getDomain() {
        return getDomainName();
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProject() {
        return getProjectName();
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getEngineId() {
        return this.engineId;
    }

    public String getEnterpriseProjectId() {
        return enterpriseProjectId;
    }

    public String getEnterpriseProjectName() {
        return enterpriseProjectName;
    }

    public String getPdpRole() {
        return pdpRole;
    }

    public String getEpsRole() {
        return epsRole;
    }

    public List<String> getEpsList() {
        return epsList;
    }

    public String getUserRoles() {
        return userRoles;
    }

    @Override
    public String toString() {
        return this.stringifier.apply(this);
    }

    @Override
    public int hashCode() {
        // Hashes the stringifier key, so hashCode agrees with equals.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the key with obj.toString(), so an Identity equals any object whose string form
        // matches its key, including a plain String that holds that key; a null obj is unequal
        // unless the key itself is null.
        return Objects.equals(this.toString(), Objects.toString(obj, null));
    }

    public String fuzzy() {
        String fuzzyTenant = this.domainName.length() <= FUZZY_LENGTH ? this.domainName : this.domainName.substring(0, FUZZY_LENGTH);
        String fuzzyProject = this.projectId.length() <= FUZZY_LENGTH ? this.projectId : this.projectId.substring(0, FUZZY_LENGTH);
        return String.format("%s****/%s****", fuzzyTenant, fuzzyProject);
    }
}
