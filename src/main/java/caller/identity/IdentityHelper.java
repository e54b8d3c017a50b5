package caller.identity;

import java.io.File;

/**
 * Keeps the root directory that the app uses for its files.
 */
public class IdentityHelper {

    public static File root;

    public static void setRoot(File dir) {
        root = dir;
    }
}
