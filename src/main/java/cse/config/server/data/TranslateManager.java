/*
 * Runs every Spring-registered ITranslate implementation once, when this bean's properties have
 * been set at startup, calling translate on each in the order of the injected list.
 */
package cse.config.server.data;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Config配置中心数据转化管理类<Br/>
 */
@Component
public class TranslateManager implements InitializingBean {

  // 所有实现类
  @Autowired(required = false)
  private List<ITranslate> translates;

  @Override
  public void afterPropertiesSet() throws Exception {
    // The list is injected with required=false, so it stays null when no implementation exists,
    // and startup then goes on without any translation.
    if (translates == null) {
      return;
    }

    for (ITranslate translate : translates) {
      translate.translate();
    }
  }
}
