package com.velleno.lorax.fragment;

import android.support.v4.app.Fragment;

/**
 * A page of the main screen, switched to from the left menu; its content is not part of this code.
 */
public class DeviceFragment extends Fragment {
}
