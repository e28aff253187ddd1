/*
 * Resolution goes through InetAddress and blocks the calling thread until the lookup ends; when
 * several addresses exist, only the first returned is used.
 */
package cse.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 域名解析
 */
public final class DNSResoleUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DNSResoleUtil.class);

    private DNSResoleUtil() {
    }

    /**
     * 将域名解析为ip，解析失败时返回原值
     *
     * @param host 域名或ip
     * @return ip
     */
    public static String host2ClusterIP(String host) {
        if (host == null || host.isEmpty()) {
            return host;
        }
        try {
            // An IP literal is parsed rather than looked up and comes back in normal form.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.warn("resolve host {} failed", host);
            return host;
        }
    }
}
