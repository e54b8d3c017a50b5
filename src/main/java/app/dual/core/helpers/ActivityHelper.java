/*
 * Sets the title and recent-task entry of clone activities from the clone's own label and app
 * icon; ApplicationHook calls apply when such an activity is created.
 */
package app.dual.core.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lansavel.cloner.androidstub.pclable.DualUserHandle;

import ipc.plugin.host.HostContext;

public class ActivityHelper {

    /**
     * Gives a clone activity the title that the NameProcessor makes of its label and the task
     * description that the TaskDescriptionProcessor makes of its label and icon. Other activities
     * keep theirs.
     */
    public static void apply(Activity activity) {
        HostContext host = HostContext.getInstance();
        if (!host.isPluginActivity(activity)) {
            return;
        }
        // The clone's own label: the activity was attached with the host's ActivityInfo.
        ActivityInfo info = host.resolveActivity(new Intent().setComponent(activity.getComponentName()), DualUserHandle.myUserId());
        // An unresolved activity falls back to its current title, and a null title gives an empty
        // label.
        CharSequence title = info != null ? info.loadLabel(activity.getPackageManager()) : activity.getTitle();
        String label = title != null ? title.toString() : "";
        // Without a NameProcessor the title is left as it is, but the raw label still goes into
        // the task description.
        if (host.nameProcessor != null) {
            label = host.nameProcessor.processLabel(label, DualUserHandle.myUserId());
            activity.setTitle(label);
        }
        if (host.taskDescriptionProcessor != null) {
            ActivityManager.TaskDescription description = host.taskDescriptionProcessor.processTaskDescription(
                    new ActivityManager.TaskDescription(label, iconOf(activity)));
            if (description != null) {
                activity.setTaskDescription(description);
            }
        }
    }

    private static Bitmap iconOf(Activity activity) {
        Drawable icon;
        try {
            // The icon is looked up by the activity's package name; an unknown package gives null,
            // and the task description then has no icon.
            icon = activity.getPackageManager().getApplicationIcon(activity.getComponentName().getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as is; other drawables are drawn into a new
        // ARGB_8888 bitmap.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Drawables with no intrinsic size report -1, a ColorDrawable for example, so clamping
        // gives a 1x1 bitmap instead of a failing createBitmap.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }
}
