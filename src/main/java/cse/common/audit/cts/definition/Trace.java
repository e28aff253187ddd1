/*
 * Builds audit trace events through a fluent chain and serializes them to JSON with snake_case
 * names given by Jackson annotations. trace() starts a chain, and each setter assigns one field
 * and returns the same instance. time defaults to the creation moment in milliseconds. The user is
 * stored as a JSON string encoded with Vert.x. A failure count lives only in the object and is
 * kept out of the JSON. compareTo returns only 0 or -1 and serves as a match test on the key
 * fields.
 */
package cse.common.audit.cts.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import cse.common.token.Token;

import io.vertx.core.json.Json;

/**
 * Comparable<Object> lets compareTo accept any object; an argument that is not a Trace compares as
 * -1.
 */
public class Trace implements Comparable<Object> {
	// 发生时间戳(毫秒)
	private long time = System.currentTimeMillis();

	// 用户身份
	private String user;

	// 用户访问的云服务名称
	@JsonProperty("service_type")
	private String serviceType;

	// 关键字：资源类型
	@JsonProperty("resource_type")
	private String resourceType;

	// 关键字：资源名称
	@JsonProperty("resource_name")
	private String resourceName;

	// 关键字：资源ID
	@JsonProperty("resource_id")
	private String resourceId;

	// 某次操作的ID
	@JsonProperty("request_id")
	private String requestId;

	// 用户访问的云服务所在区域
	@JsonProperty("location_info")
	private String locationInfo;

	// 用户客户端IP地址
	@JsonProperty("source_ip")
	private String sourceIp;

	// 关键字：某次操作的名称
	@JsonProperty("trace_name")
	private String traceName;

	// 关键字：某次操作的结果
	@JsonProperty("trace_rating")
	private String traceRating;

	// 操作类型
	@JsonProperty("trace_type")
	private String traceType;

	// 请求内容
	private String request;

	// 响应内容
	private String response;

	// 状态码
	private Integer code;

	// 状态消息
	private String message;

	// API版本号
	@JsonProperty("api_version")
	private String apiVersion;

	// 项目ID
	@JsonProperty("project_id")
	private String projectId;

	// 服务端点
	private String endpoint;

	// 资源URL
	@JsonProperty("resource_url")
	private String resourceUrl;

	// 发送失败次数，不上报
	@JsonIgnore
	private int failureCount;

	/**
	 * Only time is set at creation; the other reference fields start null and failureCount starts
	 * at 0.
	 */
	public static Trace trace() {
		return new Trace();
	}

	/**
	 * Replaces the creation-time default with a caller-supplied millisecond timestamp.
	 */
	public Trace time(long time) {
		this.time = time;
		return this;
	}

	/**
	 * Json.encode turns the user into text, so the serialized trace carries user as a string
	 * holding JSON, not as a nested object.
	 */
	public Trace user(Token.User user) {
		this.user = Json.encode(user);
		return this;
	}

	public Trace serviceType(String serviceType) {
		this.serviceType = serviceType;
		return this;
	}

	public Trace resourceType(String resourceType) {
		this.resourceType = resourceType;
		return this;
	}

	public Trace resourceName(String resourceName) {
		this.resourceName = resourceName;
		return this;
	}

	public Trace resourceId(String resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	public Trace requestId(String requestId) {
		this.requestId = requestId;
		return this;
	}

	public Trace locationInfo(String locationInfo) {
		this.locationInfo = locationInfo;
		return this;
	}

	public Trace sourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
		return this;
	}

	public Trace traceName(String traceName) {
		this.traceName = traceName;
		return this;
	}

	public Trace traceRating(String traceRating) {
		this.traceRating = traceRating;
		return this;
	}

	public Trace traceType(String traceType) {
		this.traceType = traceType;
		return this;
	}

	public Trace request(String request) {
		this.request = request;
		return this;
	}

	public Trace response(String response) {
		this.response = response;
		return this;
	}

	/**
	 * Integer rather than int, so a trace built without a code keeps code null.
	 */
	public Trace code(Integer code) {
		this.code = code;
		return this;
	}

	public Trace message(String message) {
		this.message = message;
		return this;
	}

	public Trace apiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
		return this;
	}

	public Trace projectId(String projectId) {
		this.projectId = projectId;
		return this;
	}

	public Trace endpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public Trace resourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
		return this;
	}

	public long getTime() {
		return time;
	}

	public String getUser() {
		return user;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getTraceRating() {
		return traceRating;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getLocationInfo() {
		return locationInfo;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public String getTraceName() {
		return traceName;
	}

	public String getTraceType() {
		return traceType;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}

	public Integer getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public void failure() {
		failureCount++;
	}

	@JsonIgnore
	public int getFailureCount() {
		return failureCount;
	}

	@Override
	public String toString() {
		// The text includes the full request and response contents, so log output grows with their
		// size.
		return "Trace [time=" + time + ", user=" + user + ", serviceType=" + serviceType + ", resourceType="
				+ resourceType + ", resourceName=" + resourceName + ", resourceId=" + resourceId + ", requestId="
				+ requestId + ", locationInfo=" + locationInfo + ", sourceIp=" + sourceIp + ", traceName=" + traceName
				+ ", traceRating=" + traceRating + ", traceType=" + traceType + ", request=" + request + ", response="
				+ response + ", code=" + code + ", message=" + message + ", apiVersion=" + apiVersion + ", projectId="
				+ projectId + ",endpoint=" + endpoint + ",resourceUrl" + resourceUrl + "]";
	}

	@Override
	public int compareTo(Object obj) {
		// Result stays 0 only if traceName, traceType, traceRating, serviceType and resourceType
		// all match and the resource ids match. Every mismatch returns -1 and nothing returns a
		// positive value.
		int result = 0;
		if (obj instanceof Trace) {
			Trace trace = (Trace) obj;
			// These five getters are called on this trace before equals, so each of those fields
			// must be non-null here or a NullPointerException is thrown. A null on the other trace
			// just yields -1.
			if (!this.getTraceName().equals(trace.getTraceName())) {
				result = -1;
				return result;
			}
			if (!this.getTraceType().equals(trace.getTraceType())) {
				result = -1;
				return result;
			}
			if (!this.getTraceRating().equals(trace.getTraceRating())) {
				result = -1;
				return result;
			}
			if (!this.getServiceType().equals(trace.getServiceType())) {
				result = -1;
				return result;
			}
			if (!this.getResourceType().equals(trace.getResourceType())) {
				result = -1;
				return result;
			}
			// The resource id may be null. Two nulls count as a match, while one null counts as a
			// mismatch; for example "a" against null gives -1.
			if (null != this.getResourceId() && null != trace.getResourceId()) {
				if (!this.getResourceId().equals(trace.getResourceId())) {
					result = -1;
					return result;
				}
			} else if (null != this.getResourceId() || null != trace.getResourceId()) {
				result = -1;
				return result;
			}
		} else {
			// A null argument fails instanceof and also lands here, returning -1.
			result = -1;
		}
		return result;
	}
}
