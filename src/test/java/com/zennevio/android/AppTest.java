/*
 * Base class for the Robolectric tests. One StandInServer is started lazily on the port of
 * AppUtils.BASE_URL and reset to its seed before each test, and Geo's static failure is cleared.
 * Helpers sign in by writing AppPreferences directly, launch activities, type and click, and read
 * texts, rows and the latest dialog. Server replies come back on background threads, so await()
 * drives the main looper and polls until a condition holds.
 */
package com.zennevio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.zennevio.android.Models.UserReviews;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What the job tests share: the server stand-in on 127.0.0.1 from its seed, and waiting for its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so one server on the fixed port serves every test class; startServer starts it only
     * while it is null.
     */
    protected static StandInServer server;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // The port comes from the base URL, 8089 by default, so the app and the server meet
            // without more setup.
            server = StandInServer.start(URI.create(AppUtils.BASE_URL).getPort());
        }
        // Puts the seed data back, so bookings and reviews changed by one test do not carry into
        // the next.
        server.reset();
        // Geo's fields are static, so a failure set by one test must be cleared here.
        Geo.failure = null;
    }

    /** Signs in as a seed account the way LoginActivity stores it. */
    protected void signIn(String id, String role) {
        AppPreferences.setUserLoggedIn(app, true);
        AppPreferences.setID(app, id);
        AppPreferences.setRoleID(app, role);
        // The id must exist in the server's seed; the name is copied from that account record.
        AppPreferences.setName(app, server.account(id).optString("name"));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and visible, so the views exist and the first
        // requests have been sent on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Runs the main looper until the condition holds (server answers arrive on background threads). */
    protected static void await(BooleanSupplier condition) {
        // The deadline is ten seconds. The looper is idled before each check so posted callbacks
        // run, and the assert fails the test once time is up.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row at an adapter position, after laying the list out large enough to hold it. */
    protected static View row(RecyclerView rv, int pos) {
        // A 1080 by 4000 px layout gives room to create the holder at pos; a row outside the
        // laid-out area has no holder and the lookup returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The message of the latest dialog shown, or "" when none is showing. */
    protected static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so tests can wait for a fresh alert.
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Geocoder answers for the app's own Geocoder instances (ShadowGeocoder keeps them per instance). */
    @Implements(Geocoder.class)
    public static class Geo {
        static List<Address> found = new ArrayList<>();
        static IOException failure;

        @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            // A non-null failure makes reverse geocoding throw, which drives the app's error path.
            if (failure != null) throw failure;
            return found;
        }

        @Implementation protected List<Address> getFromLocationName(String name, int max) { return found; }
    }

    protected static Address place(String line, String city, double lat, double lng) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, line);
        a.setLocality(city);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** A row holder bound to a review with a photo (waited for), then to one without: what its image shows then. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static Drawable photoAfterRebind(Activity activity, BiFunction<Activity, ArrayList<UserReviews>, RecyclerView.Adapter> make) {
        ArrayList<UserReviews> reviews = new ArrayList<>();
        // Two reviews: index 0 with a photo URL made by swapping "api/" in the base URL for an
        // uploads path, index 1 with an empty photo.
        for (String photo : new String[]{AppUtils.BASE_URL.replace("api/", "uploads/city-study-1.png"), ""}) {
            UserReviews r = new UserReviews();
            r.photo = photo;
            r.ratings = "4";
            reviews.add(r);
        }
        RecyclerView.Adapter adapter = make.apply(activity, reviews);
        // One holder serves both binds, so the result shows what the second bind leaves in place
        // of the first bind's loaded photo.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        ImageView image = holder.itemView.findViewById(R.id.profile_image);
        Drawable inflated = image.getDrawable();
        adapter.onBindViewHolder(holder, 0);
        // Waits until the photo, loaded asynchronously, replaces the inflated drawable before
        // rebinding.
        await(() -> image.getDrawable() != null && image.getDrawable() != inflated);
        adapter.onBindViewHolder(holder, 1);
        return image.getDrawable();
    }

    /** Only the worker-thread half of a filter, which the platform runs off the main thread (Robolectric runs both at once). */
    protected static void filterOffMainThread(Filter filter, String query) {
        // Calls the protected performFiltering by reflection, so the filtering runs without
        // publishResults.
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, query));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
