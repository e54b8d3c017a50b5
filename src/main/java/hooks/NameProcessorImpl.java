package hooks;

import app.cloner.plugin.hook.proxy.callback.NameProcessor;

/**
 * Returns each name, label and tag unchanged; the int argument is ignored.
 */
public class NameProcessorImpl implements NameProcessor {

    @Override
    public String processLabel(String s, int i) {
        return s;
    }

    @Override
    public String processName(String s, int i) {
        return s;
    }

    @Override
    public String processTag(String s, int i) {
        return s;
    }
}
