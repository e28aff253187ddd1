package cse.config.server.encrypt;

/**
 * Implemented by BspEncryptor, which encrypts with the shared common key.
 */
public interface Encryptor {
  /**
   * encrypt value
   *
   * @param text plain text
   * @return encrypted text
   */
  String encrypt(String text);
}
