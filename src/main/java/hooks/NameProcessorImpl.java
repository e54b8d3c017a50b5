/*
 * Identity NameProcessor: labels, names and tags are returned unchanged whatever the userId, so no
 * per-user renaming takes place.
 */
package hooks;

import app.cloner.plugin.hook.proxy.callback.NameProcessor;

public class NameProcessorImpl implements NameProcessor {

    @Override
    public String processLabel(String label, int userId) {
        return label;
    }

    @Override
    public String processName(String name, int userId) {
        return name;
    }

    @Override
    public String processTag(String tag, int userId) {
        return tag;
    }
}
