/*
 * Three-way callback with primary, secondary and tertiary actions.
 */
package core;

public interface Listener {

    void onPrimary();

    void onSecondary();

    void onTertiary();
}
