package com.velbelor.utility;

import android.support.v4.app.DialogFragment;

/**
 * The card expiry picker CardDetails names as the type of its field "frag". CardDetails never
 * opens it: the expiry comes from its month and year spinners, so nothing more is needed here.
 */
public class DateDialogFragment extends DialogFragment {
}
