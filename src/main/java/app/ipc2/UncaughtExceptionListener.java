/*
 * Declares a callback that receives an UncoughtException to handle.
 */
package app.ipc2;

import com.lansavel.cloner.exception.UncoughtException;

public interface UncaughtExceptionListener {
    void handleException(UncoughtException exception);
}
