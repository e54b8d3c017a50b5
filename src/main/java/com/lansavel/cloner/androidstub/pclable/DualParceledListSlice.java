package com.lansavel.cloner.androidstub.pclable;

import java.util.List;

/**
 * A list handed back from the engine in one piece.
 */
public class DualParceledListSlice<T> {

    public final List<T> list;

    public DualParceledListSlice(List<T> list) {
        this.list = list;
    }
}
