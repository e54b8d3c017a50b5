package core.virtual.runtime.client.stub;

import core.AppConfig;

/**
 * Stub process slot N (0-based) is process ":plugin<N>"; its provider is ProviderSlot<N+1>.
 */
public class ProcessLimits {

    public static int MAX_PROCESSES = 100;

    public static boolean enabled;
    public static boolean restricted;

    /**
     * The authority that the manifest gives the provider of slot N.
     */
    public static String getAuthority(int slot) {
        return AppConfig.applicationId + ".stub.provider" + slot;
    }
}
