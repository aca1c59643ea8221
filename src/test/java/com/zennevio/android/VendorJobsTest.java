/*
 * Runs MainActivity and the library's and admin's screens under Robolectric, then checks both what
 * the screens show and what the inherited server object holds afterwards. Most tests sign in with
 * an account id and role, launch an activity, click or type through the helpers, and idle the main
 * looper. They use await wherever a view changes only after a server answer. The private helpers
 * at the end read views by id and join their texts with "|", so that one assertEquals compares a
 * whole row. vals does the same for server records.
 */
package com.zennevio.android;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zennevio.android.Activities.*;
import com.zennevio.android.Adapters.UserFeedbackAdapter;
import com.zennevio.android.Adapters.UsersAdapter;
import com.zennevio.android.Models.UserModel;
import com.zennevio.android.ui.feedback.FeedbackFragment;
import com.zennevio.android.ui.gallery.MyBookingsFragment;
import com.zennevio.android.ui.home.HomeFragment;
import com.zennevio.android.ui.share.ShareFragment;
import com.zennevio.android.ui.slideshow.SlideshowFragment;
import com.zennevio.android.ui.users.UsersFragment;
import com.zennevio.android.utils.AppPreferences;

import org.json.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** The main menu and the library's and admin's own screens. */
public class VendorJobsTest extends AppTest {
    /**
     * The four texts of a slot row, in the order that expected strings such as "08:00 AM|12:00
     * PM|Rs. 100|Daily" list them.
     */
    private static final int[] SLOT_ROW = {R.id.starttime, R.id.endtime, R.id.pricetv, R.id.booktype};

    /** The drawer entries each role (guest, user, library, admin) sees. */
    @Test
    public void menuShowsEachRoleItsEntries() {
        // Each case is {account id, role, mask}, with one mask character per menu item in menu
        // order and '1' for a visible item. For example, the guest's "100000000" shows only the
        // first of nine items, while the admin's "111100001" shows the first four and the last.
        String[][] cases = {{"-1", "", "100000000"}, {"4", "3", "111100000"}, {"2", "2", "111111110"}, {"1", "1", "111100001"}};
        for (String[] c : cases) {
            // A guest only gets the id -1 stored and is never signed in. The other cases sign in
            // with their id and role.
            if (c[1].isEmpty()) AppPreferences.setID(app, c[0]);
            else signIn(c[0], c[1]);
            // A fresh MainActivity is launched for each case, so the menu reflects only the
            // account set up just above it.
            Menu menu = ((NavigationView) launch(MainActivity.class).findViewById(R.id.nav_view)).getMenu();
            StringBuilder seen = new StringBuilder();
            // Visibility is read by position, so the mask lines up with item order, not with item
            // ids.
            for (int i = 0; i < menu.size(); i++) seen.append(menu.getItem(i).isVisible() ? '1' : '0');
            assertEquals("role " + c[1], c[2], seen.toString());
        }
    }

    /** Each entry reaches its screen; fragments set the toolbar title. */
    @Test
    public void menuEntriesReachTheirScreens() {
        // Library account 2 starts on HomeFragment titled "Libraries" before any entry is picked.
        MainActivity a = main("2", "2");
        assertEquals(HomeFragment.class, shown(a).getClass());
        assertEquals("Libraries", title(a));
        // Three-element rows are fragments shown in the container, each with its toolbar title.
        // Two-element rows are entries that start another activity, and they are checked through
        // the next started intent's class.
        Object[][] screens = {{R.id.nav_bookings, MyBookingsFragment.class, "Bookings"},
                {R.id.nav_idcard, ShareFragment.class, "My ID Card"}, {R.id.nav_slots, SlideshowFragment.class, "My Slots"},
                {R.id.nav_feedback, FeedbackFragment.class, "Feedback"}, {R.id.nav_home, HomeFragment.class, "Libraries"},
                {R.id.nav_payments, PaymentsActivity.class}, {R.id.nav_pending, PendingBookingsActivity.class},
                {R.id.nav_profile, LibraryProfileActivity.class}};
        for (Object[] s : screens) {
            menu(a, (int) s[0]);
            if (s.length == 2) {
                assertEquals(((Class<?>) s[1]).getName(), nextStarted(a).getComponent().getClassName());
                continue;
            }
            assertEquals(s[1], shown(a).getClass());
            assertEquals(s[2], title(a));
        }
        // The Users entry is checked with a separate admin sign-in, on a new MainActivity.
        MainActivity admin = main("1", "1");
        menu(admin, R.id.nav_users);
        assertEquals(UsersFragment.class, shown(admin).getClass());
        assertEquals("Users", title(admin));
    }

    /** Slot rows; switch/delete confirm, then REMOVESLOT flag 0/1/-1; No sends nothing. */
    @Test
    public void mySlotsSwitchAndRemoveAfterConfirm() {
        // Library 2 has four slots loaded. Row 0 starts switched on and row 2 switched off, and
        // rows map in order to slot ids 1, 2, 3 and 4.
        View v = slotsOf("2", 4);
        assertEquals("08:00 AM|12:00 PM|Rs. 100|Daily", join(row(v, 0), SLOT_ROW));
        assertEquals("Monthly", text(row(v, 3), R.id.booktype));
        assertTrue(toggle(v, 0).isChecked());
        assertFalse(toggle(v, 2).isChecked());
        // Clicking a switch only opens a confirmation. Answering No must leave the switch as it
        // was and send nothing.
        toggle(v, 0).performClick();
        assertEquals("Are you sure to remove this slot 08:00 AM-12:00 PM", alert());
        answer(BUTTON_NEGATIVE);
        assertTrue(toggle(v, 0).isChecked());
        // A delete answered with No must not remove anything; the count of 3 after the one
        // confirmed delete below depends on it.
        row(v, 3).findViewById(R.id.deleteslot).performClick();
        answer(BUTTON_NEGATIVE);
        toggle(v, 0).performClick();
        answer(BUTTON_POSITIVE);
        // Both the stored flag "0" and the unchecked switch appear only after the server answers,
        // hence await rather than a direct assert.
        await(() -> "0".equals(slot("2", "1").optString("isActive")) && !toggle(v, 0).isChecked());
        toggle(v, 2).performClick();
        answer(BUTTON_POSITIVE);
        // The reverse move: slot 3 was off and becomes "1", and its switch turns on.
        await(() -> "1".equals(slot("2", "3").optString("isActive")) && toggle(v, 2).isChecked());
        row(v, 1).findViewById(R.id.deleteslot).performClick();
        assertEquals("Are you sure to remove this slot 12:00 PM-04:00 PM", alert());
        answer(BUTTON_POSITIVE);
        // Deleting row 1 (slot id 2) drops the server and the list from 4 to 3. The former row 2,
        // starting at 04:00 PM, then moves up to row 1.
        await(() -> server.slots("2").length() == 3 && count(v) == 3);
        assertNull(slot("2", "2"));
        assertEquals("04:00 PM", text(row(v, 1), R.id.starttime));
        // Slot 4 is still on, showing that the delete touched only slot 2.
        assertEquals("1", slot("2", "4").optString("isActive"));
    }

    /** Removing the last slot empties the list. */
    @Test
    public void removingTheLastSlotEmptiesMySlots() {
        // Library 3 has exactly one slot, so one delete leaves it with none.
        View v = slotsOf("3", 1);
        row(v, 0).findViewById(R.id.deleteslot).performClick();
        answer(BUTTON_POSITIVE);
        // The empty text is awaited together with the empty server list, because both follow the
        // REMOVESLOT answer.
        await(() -> server.slots("3").length() == 0 && "No slots found".equals(text(v, R.id.nodata)));
        assertEquals(0, count(v));
    }

    /** addslot -> AddSlotsActivity (100) -> ADDSLOT -> RESULT_OK reloads the list. */
    @Test
    public void addSlotStoresItAndReloadsMySlots() {
        View v = slotsOf("2", 4);
        Activity a = (Activity) v.getContext();
        v.findViewById(R.id.addslot).performClick();
        // The addslot button starts the activity for a result, so the intent and its request code
        // are recorded rather than run.
        var started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AddSlotsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is masked to its low 16 bits because a result started through a
        // fragment carries the fragment's index in the upper bits; the screen asked for 100.
        assertEquals(100, started.requestCode & 0xffff);
        // Robolectric only records a started intent, so AddSlotsActivity is launched here by hand
        // with that intent.
        AddSlotsActivity add = launch(AddSlotsActivity.class, started.intent);
        ((Spinner) add.findViewById(R.id.booktype)).setSelection(1);
        assertEquals("06:30 AM", time(add, R.id.starttime, 6, 30));
        assertEquals("10:00 AM", time(add, R.id.endtime, 10, 0));
        type(add, R.id.price, "150");
        click(add, R.id.submit);
        // The activity finishes only once ADDSLOT has answered, so the result code is read after
        // that.
        await(add::isFinishing);
        assertEquals(RESULT_OK, shadowOf(add).getResultCode());
        // The new record is looked up as slot "6", with start, end, type, price and the on flag
        // that a new slot gets.
        assertEquals("06:30 AM|10:00 AM|1|150|1", vals(slot("2", "6"), "StartTime", "EndTime", "BookType", "Price", "isActive"));
        // Handing RESULT_OK back to the host is what makes the list reload, taking the count from
        // 4 to 5 with the new slot as the last row.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, null);
        await(() -> count(v) == 5);
        assertEquals("06:30 AM|10:00 AM|Rs. 150|Daily", join(row(v, 4), SLOT_ROW));
    }

    /** My ID Card shows the stored own profile. */
    @Test
    public void myIdCardShowsTheStoredProfile() {
        JSONObject u = server.account("4");
        signIn("4", "3");
        // The test stores email, city and mobile from account 4's record after signing in, and the
        // card is expected to show these stored values.
        AppPreferences.setEmail(app, u.optString("email"));
        AppPreferences.setCity(app, u.optString("city"));
        AppPreferences.setMobile(app, u.optString("mobile"));
        MainActivity a = launch(MainActivity.class);
        menu(a, R.id.nav_idcard);
        assertEquals("Asha Rao|4|asha@user.test|Bengaluru|9000000004",
                join(shown(a).getView(), R.id.username, R.id.id_number, R.id.emailtv, R.id.location, R.id.mobiletv));
        assertEquals("My ID Card", title(a));
    }

    /** UserIdActivity shows another user's card (GETUSERSINFO). */
    @Test
    public void userIdCardFetchesTheUser() {
        signIn("2", "2");
        // Library 2 opens user 4's card. The fields fill only after GETUSERSINFO answers, so the
        // name is awaited before reading.
        UserIdActivity u = launch(UserIdActivity.class, new Intent(app, UserIdActivity.class).putExtra("userid", "4"));
        View v = decor(u);
        await(() -> !text(v, R.id.username).isEmpty());
        assertEquals("Asha Rao|4|9000000004|asha@user.test", join(v, R.id.username, R.id.id_number, R.id.mobiletv, R.id.emailtv));
        assertEquals("User ID Card", title(u));
    }

    /** LIBDETAILS read-only, edit mode, UPDATELibrary saves (location kept). */
    @Test
    public void libraryProfileLoadsEditsAndSaves() {
        LibraryProfileActivity p = profile();
        View v = decor(p);
        assertEquals("City Study Library|9000000002|city@library.test|12 MG Road, Bengaluru|Bengaluru|40|08:00 AM|10:00 PM",
                join(v, R.id.username, R.id.mobile, R.id.email, R.id.address, R.id.city, R.id.seatstv, R.id.opentimetv, R.id.closetimetv));
        // The profile starts read-only: fields are disabled and the fetch-location link is hidden
        // until editprofile is clicked.
        assertFalse(v.findViewById(R.id.username).isEnabled());
        assertEquals(View.GONE, v.findViewById(R.id.fetchtv).getVisibility());
        click(p, R.id.editprofile);
        assertTrue(v.findViewById(R.id.username).isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.fetchtv).getVisibility());
        type(p, R.id.seatstv, "45");
        type(p, R.id.descriptiontv, "Open on Sundays too.");
        click(p, R.id.signup);
        await(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        // The save sends the whole form. Seats and description change, while the name and the
        // stored coordinates 12.9716 and 77.5946 are kept.
        assertEquals("45|Open on Sundays too.|City Study Library|12.9716|77.5946",
                vals(server.account("2"), "Seats", "Description", "name", "latitude", "longitude"));
        // After a successful save, the screen goes back to read-only with the edit button shown
        // again.
        assertFalse(v.findViewById(R.id.username).isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.editprofile).getVisibility());
    }

    /** Slot and profile rule: pickers (edit mode only) map 24-hour picks to 12-hour text. */
    @Test
    public void timePickersGiveTwelveHourText() {
        LibraryProfileActivity p = profile();
        // In read-only mode, clicking the open-time field must open no picker dialog at all.
        click(p, R.id.opentimetv);
        assertNull(ShadowDialog.getLatestDialog());
        click(p, R.id.editprofile);
        // AddSlotsActivity is launched without an intent extra, just to use its start-time picker
        // alongside the profile's two pickers.
        AddSlotsActivity add = launch(AddSlotsActivity.class);
        // Worked cases of the 24-to-12-hour rule: hour 0 shows as "12:05 AM", hour 12 as "12:30
        // PM", and 13 as "01:00 PM". Hours and minutes are padded to two digits, as in "09:05 AM".
        int[][] picks = {{0, 5}, {12, 30}, {13, 0}, {15, 0}, {9, 5}, {11, 59}};
        String[] want = {"12:05 AM", "12:30 PM", "01:00 PM", "03:00 PM", "09:05 AM", "11:59 AM"};
        for (int i = 0; i < picks.length; i++) {
            assertEquals(want[i], time(p, R.id.opentimetv, picks[i][0], picks[i][1]));
            assertEquals(want[i], time(p, R.id.closetimetv, picks[i][0], picks[i][1]));
            assertEquals(want[i], time(add, R.id.starttime, picks[i][0], picks[i][1]));
        }
    }

    /** fetchtv fills address and city from the last fix (a failed lookup only toasts), and saving sends it. */
    @Test
    @Config(shadows = Geo.class)
    public void fetchLocationFillsAddressAndCity() {
        // Geo is installed as a shadow by @Config and is given the single address that a lookup
        // should return.
        Geo.found = List.of(place("Near 12.98,77.61", "Indiranagar", 12.98, 77.61));
        // Both location permissions and both storage permissions are granted up front, so that no
        // permission request interrupts the fetch.
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(12.98);
        fix.setLongitude(77.61);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        // The GPS provider is enabled and holds a last known location at 12.98, 77.61, which the
        // fetch link reads.
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix);
        LibraryProfileActivity p = profile();
        click(p, R.id.editprofile);
        // The next lookup throws, and only its message must show as a toast. The second click
        // below then runs with the failure cleared.
        Geo.failure = new IOException("No network");
        click(p, R.id.fetchtv);
        await(() -> "No network".equals(ShadowToast.getTextOfLatestToast()));
        Geo.failure = null;
        click(p, R.id.fetchtv);
        View v = decor(p);
        // The address arrives asynchronously, so await waits until it starts with the found
        // address's text.
        await(() -> text(v, R.id.address).startsWith("Near"));
        assertEquals("Near 12.98,77.61|Indiranagar", join(v, R.id.address, R.id.city));
        click(p, R.id.signup);
        await(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        // The saved coordinates are those of the location read, 12.98 and 77.61, replacing the
        // seed's 12.9716 and 77.5946.
        assertEquals("Near 12.98,77.61|Indiranagar|12.98|77.61", vals(server.account("2"), "address", "city", "latitude", "longitude"));
    }

    /** Profile form rule: only the first failing field, in order, gets an error; nothing sent. */
    @Test
    public void profileChecksFieldsInOrder() {
        LibraryProfileActivity p = profile();
        click(p, R.id.editprofile);
        // The fields in the order the form checks them; the steps below index into this array.
        int[] fields = {R.id.username, R.id.mobile, R.id.email, R.id.address, R.id.city, R.id.seatstv, R.id.faclitiestv,
                R.id.bookingpricetv, R.id.descriptiontv, R.id.opentimetv, R.id.closetimetv};
        // The loaded profile's valid values are used to refill every field not under test. A value
        // containing "|" would shift this split.
        String[] good = join(decor(p), fields).split("\\|");
        // Each step is {field index, value for that field, value for the next field, expected
        // error}. The next field also gets a bad or empty value, to prove that only the first
        // failure is reported. For example, a 9-digit mobile errors while the email "bad" gets no
        // error.
        Object[][] steps = {{0, "", "123", "Enter username"}, {1, "", "", "Enter mobile number"},
                {1, "900000000", "bad", "Enter valid mobile number"}, {2, "", "", "Enter email"},
                {2, "city@library", "", "Enter valid email"}, {3, "", "", "Enter address"}, {4, "", "", "Enter city"},
                {5, "", "", "Enter seats"}, {6, "", "", "Enter Facilitates"}, {7, "", "", "Enter Booking Price"},
                {8, "", "", "Enter Description"}, {9, "", "", "Choose Open Time"}, {10, "", "", "Choose close time"}};
        for (Object[] s : steps) {
            int at = (int) s[0];
            for (int i = 0; i < fields.length; i++) {
                // Errors from the previous step are cleared, so the check below sees only what
                // this click set.
                type(p, fields[i], i == at ? (String) s[1] : i == at + 1 ? (String) s[2] : good[i]);
                ((TextView) p.findViewById(fields[i])).setError(null);
            }
            click(p, R.id.signup);
            for (int i = 0; i < fields.length; i++) {
                CharSequence error = ((TextView) p.findViewById(fields[i])).getError();
                // Objects.toString turns the CharSequence error into a String so it compares equal
                // to the expected message, and keeps null as null.
                assertEquals(s[3] + " at " + i, i == at ? s[3] : null, Objects.toString(error, null));
            }
        }
        // No dialog was shown and Seats is still "40", so none of the rejected clicks reached the
        // server.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("40", server.account("2").optString("Seats"));
    }

    /** Picked jpg/jpeg/png images listed up to 5, gif refused, delete removes. */
    @Test
    public void pickedImagesListUpToFiveAndRemove() {
        grant(READ_EXTERNAL_STORAGE);
        LibraryProfileActivity p = profile();
        LinearLayout rows = p.findViewById(R.id.libraryimglay);
        pick(p, "pic1.jpg");
        assertEquals(1, rows.getChildCount());
        assertEquals("pic1.jpg", text(rows.getChildAt(0), R.id.tshirtfilename));
        // A gif is refused with an alert and adds no row.
        pick(p, "anim.gif");
        assertEquals("Invalid image format", alert());
        assertEquals(1, rows.getChildCount());
        // "pic4.JPG" is accepted, so the extension check ignores case. Four more images reach the
        // limit of five rows.
        for (String name : new String[]{"pic2.png", "pic3.jpeg", "pic4.JPG", "pic5.jpg"}) pick(p, name);
        assertEquals(5, rows.getChildCount());
        // With five rows the pick button is disabled. Deleting one row enables it again and shifts
        // "pic2.png" to the top.
        assertFalse(p.findViewById(R.id.btnimglib).isEnabled());
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(4, rows.getChildCount());
        assertEquals("pic2.png", text(rows.getChildAt(0), R.id.tshirtfilename));
        assertTrue(p.findViewById(R.id.btnimglib).isEnabled());
    }

    /** LIBIMAGES rows, DELETEIMAGE then reload, nodata at none. */
    @Test
    public void libraryImagesDeleteAndReload() {
        LibraryProfileActivity p = profile();
        click(p, R.id.images);
        Intent started = nextStarted(p);
        assertEquals(LibraryImagesActivity.class.getName(), started.getComponent().getClassName());
        View v = decor(launch(LibraryImagesActivity.class, started));
        // Library 2 starts with two images.
        await(() -> count(v) == 2);
        row(v, 0).findViewById(R.id.delete).performClick();
        await(() -> server.images("2").length() == 1 && count(v) == 1);
        // The remaining record has id 2, so deleting row 0 removed image 1.
        assertEquals("2", server.images("2").optJSONObject(0).optString("id"));
        row(v, 0).findViewById(R.id.delete).performClick();
        // After the last delete, the empty text is awaited together with the empty server list.
        await(() -> server.images("2").length() == 0 && v.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals("No images found", text(v, R.id.nodata));
        assertEquals(0, count(v));
    }

    /** Users, search, USERSTATUS on a filtered row, call with CALL_PHONE. */
    @Test
    public void usersSearchSwitchAndCall() {
        MainActivity a = main("1", "1");
        menu(a, R.id.nav_users);
        View v = shown(a).getView();
        await(() -> count(v) == 3);
        ((TextView) v.findViewById(R.id.search)).setText("ravi");
        // The search box filters the list in place, from three users down to the one whose name
        // contains "ravi".
        await(() -> count(v) == 1);
        assertEquals("Ravi Kumar|DISABLE", join(row(v, 0), R.id.name, R.id.delete));
        row(v, 0).findViewById(R.id.delete).performClick();
        // The status call must go to the filtered row's user, 5, and flip its label to ENABLE.
        // User 4 staying "1" shows that the row position was not taken from the unfiltered list.
        await(() -> "0".equals(server.account("5").optString("isActive")) && "ENABLE".equals(text(row(v, 0), R.id.delete)));
        assertEquals("1", server.account("4").optString("isActive"));
        row(v, 0).findViewById(R.id.callbtn).performClick();
        var asked = shadowOf(a).getLastRequestedPermission();
        // Without CALL_PHONE, the call button only asks for that permission with request code 100.
        assertEquals("100 [" + CALL_PHONE + "]", asked.requestCode + " " + Arrays.toString(asked.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(a).getAction());
        // Robolectric records the permission request as a started activity, and no call intent
        // follows it.
        assertNull(nextStarted(a));
        grant(CALL_PHONE);
        row(v, 0).findViewById(R.id.callbtn).performClick();
        Intent call = nextStarted(a);
        // Once the permission is granted, the same click starts ACTION_CALL with the user's mobile
        // as a tel: URI.
        assertEquals(Intent.ACTION_CALL + " tel:9000000005", call.getAction() + " " + call.getData());
    }

    /** Users rule: filter = case-insensitive name substring; empty shows all; rows change on the main thread. */
    @Test
    public void usersFilterMatchesNamesOnly() {
        ArrayList<UserModel> users = new ArrayList<>();
        for (String name : new String[]{"Asha Rao", "Ravi Kumar", "Dev Shah"}) {
            UserModel u = new UserModel();
            u.name = name;
            u.email = name.substring(0, 3).toLowerCase(Locale.ROOT) + "@user.test";
            users.add(u);
        }
        UsersAdapter adapter = new UsersAdapter(null, users);
        // Worked cases: "SHA" matches "Asha Rao" and "Dev Shah" ignoring case, "kUm" gives "Ravi
        // Kumar", "" gives all three and "zz" gives none.
        String[] queries = {"SHA", "kUm", "user.test", "", "zz"};
        String[] want = {"Asha Rao,Dev Shah", "Ravi Kumar", "", "Asha Rao,Ravi Kumar,Dev Shah", ""};
        for (int q = 0; q < queries.length; q++) {
            AtomicBoolean done = new AtomicBoolean();
            // Filter does its work on its own thread and delivers results afterwards, so the
            // listener sets a flag that await waits for.
            adapter.getFilter().filter(queries[q], n -> done.set(true));
            await(done::get);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).name);
            assertEquals(queries[q], want[q], String.join(",", names));
        }
        filterOffMainThread(adapter.getFilter(), "");
        // After "zz" the adapter holds 0 rows. Filtering with "" would show 3, so still reading 0
        // proves that results computed off the main thread were not applied.
        assertEquals("rows change only when published on the main thread", 0, adapter.getItemCount());
    }

    /** FEEDBACKS rows listed; a recycled row drops the last photo. */
    @Test
    public void feedbackListsTheLibrarysReviews() {
        MainActivity a = main("2", "2");
        menu(a, R.id.nav_feedback);
        View v = shown(a).getView();
        await(() -> count(v) == 1);
        // The expected feedback text is taken from the server's first review instead of being
        // written out.
        assertEquals("Asha Rao|" + server.reviews().optJSONObject(0).optString("feedback") + "|asha@user.test|9000000004",
                join(row(v, 0), R.id.username, R.id.feedbacktv, R.id.useremail, R.id.userphn));
        assertEquals("Feedback", title(a));
        // A row that is rebound for another item is expected to show a ColorDrawable placeholder,
        // not the previous item's photo.
        assertTrue(photoAfterRebind(a, UserFeedbackAdapter::new) instanceof ColorDrawable);
    }

    private MainActivity main(String id, String role) {
        signIn(id, role);
        return launch(MainActivity.class);
    }

    /**
     * Waiting for the name proves that LIBDETAILS has filled the form, so callers read or type
     * only after the loaded values are in place.
     */
    private LibraryProfileActivity profile() {
        signIn("2", "2");
        LibraryProfileActivity p = launch(LibraryProfileActivity.class);
        await(() -> !text(decor(p), R.id.username).isEmpty());
        return p;
    }

    /**
     * rows is the number of slots the library is expected to list. The helper waits until the
     * adapter holds exactly that many.
     */
    private View slotsOf(String library, int rows) {
        MainActivity a = main(library, "2");
        menu(a, R.id.nav_slots);
        View v = shown(a).getView();
        await(() -> count(v) == rows);
        return v;
    }

    /**
     * Permissions are granted on the application's shadow, so they hold for every activity
     * launched afterwards.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Runs the work queued on the main looper so far, such as a fragment transaction or a dialog
     * button's handler, before the next check reads the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performIdentifierAction acts as a tap on the entry; idle then applies the fragment change or
     * activity start it causes.
     */
    private static void menu(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * String.valueOf turns a null title into "null", so a missing title fails the comparison
     * instead of throwing.
     */
    private static String title(Activity a) {
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    private static String join(View root, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> text(root, id)).collect(Collectors.joining("|"));
    }

    /**
     * optString gives "" for a missing key, so an absent field shows as an empty part between the
     * bars rather than throwing.
     */
    private static String vals(JSONObject o, String... keys) {
        return Arrays.stream(keys).map(o::optString).collect(Collectors.joining("|"));
    }

    /**
     * Every list screen here uses the id rvhomes. The adapter's count includes rows that are not
     * laid out on screen.
     */
    private static int count(View root) {
        return ((RecyclerView) root.findViewById(R.id.rvhomes)).getAdapter().getItemCount();
    }

    private static View row(View root, int position) {
        // Declaring list as RecyclerView makes Java pick the RecyclerView overload of row instead
        // of calling this method again.
        RecyclerView list = root.findViewById(R.id.rvhomes);
        return row(list, position);
    }

    private static CompoundButton toggle(View root, int position) {
        // In slot rows the view with id delete is a switch, while in the users list the same id is
        // a button labelled ENABLE or DISABLE.
        return row(root, position).findViewById(R.id.delete);
    }

    /**
     * Searches the library's current slots by id and gives null once a slot is deleted, which the
     * slot test relies on.
     */
    private static JSONObject slot(String library, String id) {
        JSONArray all = server.slots(library);
        for (int i = 0; i < all.length(); i++) if (id.equals(all.optJSONObject(i).optString("id"))) return all.optJSONObject(i);
        return null;
    }

    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Opens the field's picker, sets a 24-hour time, confirms it and returns the field's text. For
     * example, (6, 30) gives "06:30 AM".
     */
    private static String time(Activity a, int field, int hour, int minute) {
        click(a, field);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        return text(decor(a), field);
    }

    private static void pick(Activity p, String file) {
        click(p, R.id.btnimglib);
        var chooser = shadowOf(p).getNextStartedActivityForResult();
        // The image chooser is started with request code 7. The result returns a file URI whose
        // last segment is the name that the row then lists.
        assertEquals(7, chooser.requestCode);
        shadowOf(p).receiveResult(chooser.intent, RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/" + file)));
        idle();
    }
}
