package com.lansavel.cloner.androidstub.pclable;

/**
 * A clone's launcher badge count, for one user.
 */
public class BadgerInfo {

    public int userId;
    public String packageName;
    public int badgerCount;
}
