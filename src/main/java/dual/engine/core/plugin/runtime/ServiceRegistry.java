/*
 * Keeps one object per requested class for the whole process: require looks the class up and, on a
 * miss, builds it through its no-argument constructor and stores it.
 */
package dual.engine.core.plugin.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The client services of a stub process, each made once, when first required.
 */
public class ServiceRegistry {

    public static ServiceRegistry instance;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    /**
     * Synchronized, so two threads asking for the same class get one object. A constructor failure
     * becomes an IllegalStateException and nothing is stored, so the next call tries again.
     */
    public synchronized <T> T require(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            try {
                service = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
            services.put(type, service);
        }
        return type.cast(service);
    }
}
