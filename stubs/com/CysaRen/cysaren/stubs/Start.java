/*
 * The start: runs the app's MainActivity on the phone stand-in (Robolectric as the host), prints
 * what the screen shows and saves a picture of it to target/screen.png. The server stand-in runs
 * and a stand-in blood pressure monitor (BT-BPM) is in range, so Connect finds it.
 * Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.CysaRen.cysaren.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.CysaRen.cysaren.ContentViewer;
import com.CysaRen.cysaren.MainActivity;
import com.CysaRen.cysaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        new HealthServer().pointApp(phone.app);
        Device.bpm().inRange();
        phone.launch(MainActivity.class);
        phone.run(3000);
        show(phone);
        if (phone.top() instanceof ContentViewer) {
            // A first launch shows the terms: agree to them as a user would.
            phone.click(phone.app.getString(R.string.app_agreement));
            phone.click(phone.app.getString(R.string.app_next));
            phone.run(1000);
            show(phone);
        }
        Activity top = phone.top();
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : phone.dialogs()) {
            View v = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }

    private static void show(Phone phone) {
        System.out.println("=== " + phone.top().getClass().getSimpleName() + " ===");
        System.out.println(phone.screen());
    }
}
