/*
 * Rewrites an activity task description so its label carries the PREFIX string and its icon passes
 * through BitmapUtils.roundWithBorder with the opaque red colour 0xffff0000. TargetApi marks the
 * Lollipop-level TaskDescription API.
 */
package hooks;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Build;

import app.cloner.plugin.hook.proxy.callback.TaskDescriptionProcessor;
import app.media.image.util.BitmapUtils;
import app.support.text.util.StringUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TaskDescriptionHook implements TaskDescriptionProcessor {

    private final static String PREFIX = "[dual] ";

    /**
     * A null description passes through unchanged. A null label counts as "", so a label "Chat"
     * becomes PREFIX + "Chat" and a missing label becomes PREFIX alone. When the label already
     * starts with PREFIX, the original description is returned and the computed icon is discarded,
     * so repeated calls never stack prefixes.
     */
    @Override
    public ActivityManager.TaskDescription processTaskDescription(ActivityManager.TaskDescription td) {
        if (null != td) {
            String label = td.getLabel() != null ? td.getLabel() : "";
            Bitmap icon = BitmapUtils.roundWithBorder(td.getIcon(), 8, 0xffff0000);
            if (!label.startsWith(PREFIX)) {
                td = new ActivityManager.TaskDescription(StringUtils.newBuilder(PREFIX).append(label).toString(), icon);
            }
        }
        return td;
    }
}
