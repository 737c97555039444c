/*
 * Stand-in for the phone's Toast as an app built for SDK 22 gets it: makeText gives a toast that
 * carries its text view, so getView() is not null (the app reads its height to place the toast).
 * Robolectric's own shadow gives a toast without a view. Registered in
 * src/test/resources/robolectric.properties.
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

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }
}
