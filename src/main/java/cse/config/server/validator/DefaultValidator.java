/*
 * Validator that rejects every value and itself; init ignores the metadata and returns the same
 * instance.
 */
package cse.config.server.validator;

/**
 * 默认校验器
 */
public class DefaultValidator implements Validator {
  @Override
  public boolean valid(String value) {
    return false;
  }

  @Override
  public Validator init(ValidatorMeta meta) {
    return this;
  }

  @Override
  public boolean selfValid() {
    return false;
  }
}
