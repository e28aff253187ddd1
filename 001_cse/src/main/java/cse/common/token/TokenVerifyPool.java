package cse.common.token;

import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TokenVerifyPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenVerifyPool.class);

    private static final Object LOCK_OBJ = new Object();

    private static final Vector<ITokenVerify> USED_POOL = new Vector<ITokenVerify>();

    private static final Vector<ITokenVerify> FREE_POOL = new Vector<ITokenVerify>();

    private static final int DEFAULT_LOCKED_SIZE = 100;

    private static Class<? extends ITokenVerify> verifyClass = DefaultTokenVerify.class;

    private TokenVerifyPool() {

    }

    private static ITokenVerify create() {
        LOGGER.debug("CSE TokenVerifyPool create");
        try {
            ITokenVerify instance = verifyClass.newInstance();
            if (instance.init()) {
                return instance;
            } else {
                LOGGER.error("CSE TokenVerifyPool create fail");
                return null;
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("TokenVerify verify class wrong", e);
        }
    }

    public static void registerVerify(Class<? extends ITokenVerify> clazz) {
        TokenVerifyPool.verifyClass = clazz;
    }

    /**
     * Removes a broken instance from the pool and destroys it.
     * 
     * @param t
     *            the instance to discard
     */
    static void release(ITokenVerify t) {
        synchronized (LOCK_OBJ) {
            LOGGER.debug("CSE TokenVerifyPool release");
            USED_POOL.remove(t);
            t.destroy();
            LOCK_OBJ.notifyAll();
        }
    }

    /**
     * Takes a free instance, or creates one; waits while the pool is full.
     */
    static ITokenVerify checkOut() {
        synchronized (LOCK_OBJ) {
            LOGGER.debug("CSE TokenVerifyPool checkOut");
            while (FREE_POOL.size() == 0 && USED_POOL.size() >= DEFAULT_LOCKED_SIZE) {
                try {
                    LOCK_OBJ.wait();
                } catch (InterruptedException ex) {
                    break;
                }
            }

            LOGGER.debug("CSE TokenVerifyPool checkOut");
            ITokenVerify t = null;
            if (FREE_POOL.size() > 0) {
                Iterator<ITokenVerify> iter = FREE_POOL.iterator();
                if (iter.hasNext()) {
                    t = iter.next();
                    FREE_POOL.remove(t);
                    USED_POOL.add(t);
                    return t;
                }
            }
            LOGGER.info("CSE TokenVerifyPool create a new instance");
            t = create();
            if (t != null) {
                USED_POOL.add(t);
            }
            return t;
        }
    }

    static void checkIn(ITokenVerify token) {
        synchronized (LOCK_OBJ) {
            LOGGER.debug("CSE TokenVerifyPool checkIn");
            USED_POOL.remove(token);
            FREE_POOL.add(token);
            LOCK_OBJ.notifyAll();
        }
    }
}
