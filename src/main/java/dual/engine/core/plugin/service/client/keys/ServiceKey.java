package dual.engine.core.plugin.service.client.keys;

/**
 * The key service of a stub process, required before a clone activity starts there.
 */
public class ServiceKey {
}
