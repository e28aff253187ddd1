/*
 * Granularity at which client addresses are keyed for health caching.
 */
package cse.common.http.options;

public enum ClientAddressCacheDimension {

  HOST, ENDPOINT, INTERFACE

}
