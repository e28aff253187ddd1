/*
 * Enumerates four error categories: Unknown, Network, Internal and Customize.
 */
package cse.common.http.error.beans;

public enum ErrorType {
  Unknown, Network, Internal, Customize
}
