package com.lansavel.cloner.androidstub.pclable.mockLocation;

/**
 * A location that MockLocationService reports to a clone.
 */
public class MockLocation {
}
