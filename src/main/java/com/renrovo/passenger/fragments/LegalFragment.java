package com.renrovo.passenger.fragments;

import android.support.v4.app.Fragment;

/**
 * The legal screen's back-stack name; Master_Activity's Back pops a single entry under it.
 */
public class LegalFragment extends Fragment {

    public static String TAG = LegalFragment.class.getName();
}
