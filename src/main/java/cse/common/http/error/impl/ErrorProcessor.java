package cse.common.http.error.impl;

import cse.common.http.error.beans.ErrorMeta;

public interface ErrorProcessor {
  /**
   * 处理异常并返回匹配的异常描述
   *
   * @param e 已触发异常
   * @return 异常描述
   */
  ErrorMeta process(Throwable e);
}
