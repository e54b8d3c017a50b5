package com.lansavel.cloner.androidstub.pclable.mockLocation;

/**
 * A cell tower that MockLocationService reports to a clone.
 */
public class MockLocationCell {
}
