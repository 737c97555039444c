/*
 * Stand-in for the phone's Toast as an app built for API 22 gets it: below API 30 Android's
 * makeText gives the toast its text view, which the app's screens read (getView()) to place their
 * toasts. Robolectric's toast has no view; this shadow adds one and keeps the rest of ShadowToast.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.CysaRen.cysaren.stubs;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class LegacyToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
