/*
 * Shows a static contact layout and records one analytics screen view each time its view is
 * created.
 */
package com.renrovo.passenger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrovo.R;
import com.localytics.android.Localytics;

/**
 * The company's contact details, all from string resources.
 */
public class ContactUsFragment extends Fragment {

    public static String TAG = ContactUsFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, so returning to this screen from the back stack tags it
        // again.
        Localytics.tagScreen("Contact Us");
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }
}
