package cse.common.util;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;

/**
 * XML 读取
 */
public final class XmlUtils {
    private XmlUtils() {
    }

    /**
     * 按类上的 XStream 注解把 XML 解析为对象
     *
     * @param stream xml 输入流
     * @param clazz  目标类
     * @return 解析结果
     */
    public static <T> T decodeXmlObject(InputStream stream, Class<T> clazz) {
        XStream xStream = new XStream();
        // The wildcard admits types under the cse package tree, and XML elements with no matching
        // field are skipped.
        xStream.allowTypesByWildcard(new String[] {"cse.**"});
        xStream.ignoreUnknownElements();
        xStream.processAnnotations(clazz);
        return clazz.cast(xStream.fromXML(stream));
    }
}
