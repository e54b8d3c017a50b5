/*
 * Describes an installed application by package name, label, APK path, icon and an uppercase index
 * letter. The constructor loads the label and icon through the PackageManager on the calling
 * thread. Matchable comparisons use only the package name, ignoring case.
 */
package model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;

import app.cloner.core.list.diff.Matchable;
import app.cloner.core.text.PinyinUtils;
import app.support.text.util.StringUtils;

public class AppInfo implements Matchable<AppInfo>{

    public String packageName;
    public String indexLetter;
    public String label;
    public String path;
    public boolean plugined;

    /**
     * The index letter is the first character of the label's pinyin, upper-cased: a result
     * starting with "w" gives "W", while a digit or symbol gives "#".
     */
    public AppInfo(PackageManager pm, ApplicationInfo info) {
        this.packageName = info.packageName;
        this.label = info.loadLabel(pm).toString();
        this.path = info.sourceDir;
        this.icon = info.loadIcon(pm);
        // extract indexLetter
        String pinyin = PinyinUtils.toPinyin(this.label).substring(0, 1).toUpperCase();
        if (pinyin.matches("[A-Z]")) {
            indexLetter = pinyin.toUpperCase();
        } else {
            indexLetter = "#";
        }
    }

    @Expose(serialize = false, deserialize = false)
    public Drawable icon;

    /**
     * Both Matchable checks compare package names ignoring case and return false when either name
     * or the other object is null, so equalsApp and matchesApp always agree.
     */
    @Override
    public boolean equalsApp(AppInfo obj) {
        return !(packageName == null || obj == null || obj.packageName == null) && packageName.equalsIgnoreCase(obj.packageName);
    }

    @Override
    public boolean matchesApp(AppInfo obj) {
        return !(packageName == null || obj == null || obj.packageName == null) && packageName.equalsIgnoreCase(obj.packageName);
    }

    @Override
    public String toString() {
        StringBuilder str = StringUtils.builderOf("{", "packageName:");
        str.append(packageName).append(",");
        str.append("lable:").append(label).append(",");
        str.append("path:").append(path).append(",");
        str.append("plugined:").append(plugined).append(",");
        str.append("}");
        return str.toString();
    }
}
