/*
 * Leaves a subclass only its layout resource id to supply; onCreateView inflates that layout as
 * the fragment's view.
 */
package com.privolor.keyboard.theme.supercolor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

/**
 * A fragment whose view is the layout it names.
 */
public abstract class BaseFragment extends Fragment {

    @LayoutRes
    public abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here would add it twice.
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
