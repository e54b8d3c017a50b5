package app.mirror.content.sender;

/**
 * The framework's hidden sender types, null where this Android has none.
 */
public class SenderTypes {

    public static class ClassHolder {
        public static final Class<?> type = find("android.content.IIntentSender");
    }

    private static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
