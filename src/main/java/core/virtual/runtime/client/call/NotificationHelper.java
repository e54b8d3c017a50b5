package core.virtual.runtime.client.call;

import java.util.HashMap;
import java.util.Map;

/**
 * Clones of one app in several users post under the host: each clone notification gets an id and
 * tag made from its own id, package and user, so they never replace each other.
 */
public class NotificationHelper {

    public static NotificationHelper instance;

    /**
     * The notifications posted, tag to id.
     */
    public final Map<String, Integer> posted = new HashMap<>();

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public int getNotificationId(int id, String packageName, String tag, int userId) {
        return (packageName + ":" + userId + ":" + tag + ":" + id).hashCode();
    }

    public String getNotificationTag(int notificationId, String packageName, String tag, int userId) {
        return packageName + "@" + userId + (tag != null ? ":" + tag : "") + "#" + notificationId;
    }

    public synchronized void addNotification(int notificationId, String tag, String packageName, int userId) {
        posted.put(tag, notificationId);
    }
}
