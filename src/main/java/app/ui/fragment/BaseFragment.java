/*
 * Casts the hosting activity to Listener, so any activity hosting these fragments must implement
 * it.
 */
package app.ui.fragment;

import android.support.v4.app.Fragment;

import core.Listener;

public class BaseFragment extends Fragment {
    public Listener getCallbacks() {
        return (Listener) getActivity();
    }
}
