package cse.config.server.data;

/**
 * 数据转换Interface<p/>
 */
public interface ITranslate {

  /**
   * 把旧数据转换为新数据；
   * 或者把其他表的数据转换到本表
   */
  void translate();
}
