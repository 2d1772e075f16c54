/*
 * Empty fragment with no view or behaviour of its own.
 */
package com.renrovo.passenger.fragments;

import android.support.v4.app.Fragment;

public class OTPFragment extends Fragment {
}
