package com.lansavel.cloner.androidstub.pclable;

/**
 * A user of the virtual space, as DualUserManager describes it.
 */
public class DualUserInfo {
}
