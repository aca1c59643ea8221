/*
 * Checks that the package's launch intent opens LoginActivity, starts it with that same intent and
 * checks that the login view is visible. It then draws the window's decor view into a bitmap and
 * writes it to disk as a PNG. NATIVE graphics mode makes Robolectric render real pixels.
 */
package com.zennevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zennevio.android.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: the launcher activity of the manifest, saved as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so the window is
        // attached and laid out before its size is read below.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having given
        // the decor view a real size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
