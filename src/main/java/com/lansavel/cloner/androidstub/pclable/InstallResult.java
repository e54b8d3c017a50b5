/*
 * Pairs a package name with whether installing it succeeded; both are fixed when it is built.
 */
package com.lansavel.cloner.androidstub.pclable;

/**
 * The outcome of HostContext.installApk.
 */
public class InstallResult {

    public final String packageName;
    public final boolean success;

    public InstallResult(String packageName, boolean success) {
        this.packageName = packageName;
        this.success = success;
    }
}
