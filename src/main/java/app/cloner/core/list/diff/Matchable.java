package app.cloner.core.list.diff;

/**
 * Items that a list compares to tell the same app from a changed one.
 */
public interface Matchable<T> {
    boolean equalsApp(T other);

    boolean matchesApp(T other);
}
