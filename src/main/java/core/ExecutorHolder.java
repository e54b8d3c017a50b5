/*
 * Two independent single-thread executors. Each runs its tasks one at a time in submission order,
 * and a slow task on one never delays the other.
 */
package core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorHolder {

    public static Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Perform operations serially
     */
    public static Executor serialExecutor = Executors.newSingleThreadExecutor();
}
