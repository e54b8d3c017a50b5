package app.cloner.plugin.hook.proxy.callback;

/**
 * Changes the labels, names and tags of a clone for one user (the int).
 */
public interface NameProcessor {
    String processLabel(String label, int userId);

    String processName(String name, int userId);

    String processTag(String tag, int userId);
}
