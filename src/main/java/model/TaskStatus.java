/*
 * Progress report for one package's install task: a status code plus a progress number.
 * isInstalled, isInstalling and isFailed each compare status with one StatusDef constant, so at
 * most one of them is true, and all three are false for a code outside 1 to 3.
 */
package model;

import app.support.text.util.StringUtils;

public class TaskStatus {

    public String packageName;
    public @StatusDef int status;
    public int progress;

    /**
     * Annotation that holds the status codes as interface constants and marks the int field and
     * parameter that take them.
     */
    public @interface StatusDef {
        int STATUS_INSTALLING = 1;
        int STATUS_INSTALLED = 2;
        int STATUS_FAILED = 3;
    }

    public TaskStatus(String packageName, @StatusDef int status, int progress) {
        this.packageName = packageName;
        this.status = status;
        this.progress = progress;
    }

    public boolean isInstalled() {
        return status == StatusDef.STATUS_INSTALLED;
    }

    public boolean isInstalling() {
        return status == StatusDef.STATUS_INSTALLING;
    }

    public boolean isFailed() {
        return status == StatusDef.STATUS_FAILED;
    }

    @Override
    public String toString() {
        StringBuilder str = StringUtils.builderOf("{", "packageName:");
        str.append(packageName).append(",");
        str.append("status:").append(status).append(",");
        str.append("progress:").append(progress);
        str.append("}");
        return str.toString();
    }
}
