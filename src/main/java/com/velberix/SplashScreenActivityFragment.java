/*
 * Supplies the splash fragment's view by inflating its layout without attaching it, because the
 * fragment manager adds it to the container itself.
 */
package com.velberix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A placeholder fragment containing a simple view.
 */
public class SplashScreenActivityFragment extends Fragment {

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public SplashScreenActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false);
    }
}
