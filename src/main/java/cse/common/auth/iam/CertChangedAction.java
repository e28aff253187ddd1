/*
 * Callback that IAMCertLoader invokes with the new CA and signing certificate contents.
 */
package cse.common.auth.iam;

public interface CertChangedAction {

  void certChange(String newCA, String newCert);
}
