/*
 * Hands out per-thread token verifiers from a shared pool and runs token actions through them.
 * init sets the daemon path and certificate root. It sizes the pool at four slots when the daemon
 * binary exists and one otherwise, and installs the supplier that maps a thread to a slot.
 * processData needs that supplier set first. Failed verifiers are destroyed and their slot emptied
 * for rebuilding.
 */
package cse.common.token;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * ClassName TokenVerifyPool
 * <p>
 */
public final class TokenVerifyPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenVerifyPool.class);
    private static final Pattern TOKEN_MATCH = Pattern.compile("[0-9A-Za-z+-=]+");
    private static Supplier<ITokenVerify> supplier;
    private static final Map<Long, ITokenVerify> pool = new ConcurrentHashMap<>();
    /**
     * Both defaults come from system properties at class load; init overrides them only with
     * non-empty arguments.
     */
    private static String CMS_BIN = TokenUtil.getCmsPath();
    private static String CERT_ROOT = TokenUtil.getCertPath();
    private static int poolSize = 1;

    private TokenVerifyPool() {

    }

    /**
     * init verifier pool
     */
    public static void init() {
        init(null, null);
    }

    /**
     * init verifier pool
     *
     * @param cmsBin   cms file path
     * @param certRoot cert and key pem root
     */
    public static void init(String cmsBin, String certRoot) {
        if (!StringUtils.isEmpty(cmsBin)) {
            CMS_BIN = cmsBin;
        }
        if (!StringUtils.isEmpty(certRoot)) {
            CERT_ROOT = certRoot;
        }
        if (Paths.get(CMS_BIN).toFile().exists()) {
            poolSize = 4;
        }
        supplier = () -> {
            // Threads share slots by id modulo size: with four slots, thread ids 6 and 10 both map
            // to slot 2.
            long index = Thread.currentThread().getId() % poolSize;
            // When createVerifier returns null, computeIfAbsent records nothing, so the supplier
            // yields null and the next call tries to build the slot again.
            return pool.computeIfAbsent(index, k -> createVerifier());
        };
    }

    private static ITokenVerify createVerifier() {
        ITokenVerify instance;
        if (Paths.get(CMS_BIN).toFile().exists()) {
            instance = new CmsBinVerifier(CMS_BIN, CERT_ROOT);
        } else {
            instance = new CmsVerifier(CERT_ROOT);
        }
        if (!instance.init()) {
            instance.destroy();
            return null;
        }
        return instance;
    }

    /**
     * register
     *
     * @param clazz clazz of IVerify Implementation
     * @deprecated
     */
    @Deprecated
    public static void registerVerify(Class<? extends ITokenVerify> clazz) {
        // Builds slot verifiers through the class's no-argument constructor; an instantiation
        // failure leaves the slot empty and the supplier returns null.
        supplier = () -> pool.computeIfAbsent(Thread.currentThread().getId() % poolSize, k -> {
            ITokenVerify verifier;
            try {
                verifier = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                return null;
            }
            verifier.init();
            return verifier;
        });
    }

    /**
     * release verifier pool
     */
    public static void release() {
        LOGGER.warn("TokenVerifyPool release start");
        // The verifiers are copied and the map cleared before destroying, so threads calling in
        // afterwards build fresh verifiers.
        Collection<ITokenVerify> verifiers = new ArrayList<>(pool.values());
        pool.clear();
        verifiers.forEach(ITokenVerify::destroy);
        LOGGER.warn("TokenVerifyPool release end");
    }

    /**
     * release verifier by thread
     */
    public static void releaseOne() {
        LOGGER.warn("TokenVerifyPool release one start");
        // Uses the same modulo as the supplier, so every thread mapped to this slot loses its
        // verifier.
        long index = Thread.currentThread().getId() % poolSize;
        ITokenVerify verifier = pool.remove(index);
        if (verifier != null) {
            verifier.destroy();
        }
        LOGGER.warn("TokenVerifyPool release one end");
    }

    public static String processData(String action, String xAuthToken) {
        if (!TOKEN_MATCH.matcher(xAuthToken).matches()) {
            LOGGER.error("token format invalid");
            return null;
        }
        ITokenVerify verifier = supplier.get();
        try {
            return verifier == null ? null : verifier.processData(action, verifier.token2cms(xAuthToken));
        } catch (Exception e) {
            LOGGER.error("token verify fail", e);
            // Destroys this thread's failing verifier and retries once with a fresh one; an
            // exception from the retry is not caught and reaches the caller.
            releaseOne();
            verifier = supplier.get();
            return verifier == null ? null : verifier.processData(action, verifier.token2cms(xAuthToken));
        }
    }
}
