package common.util;

import com.google.gson.Gson;

public class ObjectFormatter {

    private static final Gson GSON = new Gson();

    /**
     * The object's fields as JSON, for the log.
     */
    public static String format(Object object) {
        return GSON.toJson(object);
    }
}
