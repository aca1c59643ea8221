/*
 * Robolectric tests that drive the library screens against the test server: the home list with
 * search, star and disable, the details page with reviews and booking routing, setting a library's
 * location from a searched place or a GPS fix, and booking a daily or monthly seat through to the
 * confirmation screen. Each test signs in, launches an activity, acts on views and then waits for
 * the asynchronous reply before checking both the screen and the server's stored accounts and
 * bookings. Private helpers open details pages and booking forms, pick dates through the shown
 * DatePickerDialog and read the slot chips.
 */
package com.zennevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nex3z.flowlayout.FlowLayout;
import com.zennevio.android.Activities.BookLibraryActivity;
import com.zennevio.android.Activities.BookingCongratlationActivity;
import com.zennevio.android.Activities.LibraryDetailsActivity;
import com.zennevio.android.Activities.LoginActivity;
import com.zennevio.android.Activities.SearchPlaceActivity;
import com.zennevio.android.Adapters.HomeAdapter;
import com.zennevio.android.Adapters.UserReviewsAdapter;
import com.zennevio.android.Models.HomeModel;
import com.zennevio.android.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Year;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LibraryJobsTest extends AppTest {

    /** The admin's library list, name search, tap on the filtered row, star and disable. */
    @Test
    public void browseSearchOpenStarAndDisable() {
        // Signs in as the admin, who sees a DISABLE or ENABLE toggle on each row.
        signIn("1", "1");
        MainActivity main = launch(MainActivity.class);
        RecyclerView rv = main.findViewById(R.id.rvhomes);
        // The list fills from an asynchronous reply, so the row count is awaited before any row is
        // read.
        await(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("City Study Library", text(row(rv, 0), R.id.title));
        assertEquals("DISABLE", text(row(rv, 0), R.id.delete));
        // "quiet" matches one of the two fixture names, so only the Quiet Corner row should
        // remain.
        type(main, R.id.search, "quiet");
        await(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Quiet Corner Library", text(row(rv, 0), R.id.title));
        row(rv, 0).findViewById(R.id.previewimg).performClick();
        Intent open = nextStarted(main);
        assertEquals(LibraryDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The extra is the library's id, "3", not its position in the filtered list.
        assertEquals("3", open.getStringExtra("id"));
        HomeAdapter adapter = (HomeAdapter) rv.getAdapter();
        row(rv, 0).findViewById(R.id.starimg).performClick();
        // Waits for both the single row and the updated star flag, so the server update has landed
        // before it is checked.
        await(() -> adapter.getItemCount() == 1 && adapter.getItem(0).isstar == 1);
        assertEquals("1", server.account("3").optString("isstar"));
        row(rv, 0).findViewById(R.id.delete).performClick();
        // The label flips once the server accepts the disable, which is also when isActive is
        // stored as "0".
        await(() -> "ENABLE".equals(text(row(rv, 0), R.id.delete)));
        assertEquals("0", server.account("3").optString("isActive"));
    }

    /** LIBDETAILS and reviews shown (a recycled row drops the last photo); a guest is sent to login, a user to booking. */
    @Test
    public void detailsReviewsAndBookingRoute() {
        // An id of "-1" is the guest marker, so the details page shows no location prompt and
        // booking should route to login.
        AppPreferences.setID(app, "-1");
        LibraryDetailsActivity d = details("2");
        assertEquals("City Study Library", t(d, R.id.title));
        assertEquals("12 MG Road, Bengaluru", t(d, R.id.address));
        assertEquals("500/m", t(d, R.id.pricetv));
        assertEquals("08:00 AM", t(d, R.id.opentimetv));
        assertEquals("10:00 PM", t(d, R.id.closetimetv));
        assertEquals("40", t(d, R.id.seatstv));
        assertEquals("9000000002", t(d, R.id.mobiletv));
        assertEquals("Wi-Fi, AC, Lockers, Drinking water", t(d, R.id.facilty));
        assertEquals(View.GONE, d.findViewById(R.id.locationupdatelay).getVisibility());
        RecyclerView rv = d.findViewById(R.id.rvhomes);
        await(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Asha Rao", text(row(rv, 0), R.id.username));
        assertEquals("Quiet and clean, good Wi-Fi.", text(row(rv, 0), R.id.feedbacktv));
        // Rebinding a recycled row to a review without a photo must leave a ColorDrawable
        // placeholder, not the previous row's image.
        assertTrue(photoAfterRebind(d, UserReviewsAdapter::new) instanceof ColorDrawable);
        click(d, R.id.bookseat);
        Intent login = nextStarted(d);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("librarydetail", login.getStringExtra("from"));
        // After this sign-in, the same button opens the booking form instead of login.
        signIn("4", "3");
        click(d, R.id.bookseat);
        Intent book = nextStarted(d);
        assertEquals(BookLibraryActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("2", book.getStringExtra("id"));
        assertEquals("City Study Library", book.getStringExtra("name"));
        assertEquals("12 MG Road, Bengaluru", book.getStringExtra("address"));
        // The distance is passed on exactly as the details page shows it.
        assertEquals(t(d, R.id.distance), book.getStringExtra("distance"));
    }

    /** A library without location searches a place and its pick is stored; another library gets no prompt there. */
    @Test
    @Config(shadows = Geo.class)
    public void searchedPlaceBecomesLibraryLocation() {
        // Signed in as account 2 with role 2, the page of library 3 belongs to another library, so
        // no location prompt appears.
        signIn("2", "2");
        assertEquals(View.GONE, details("3").findViewById(R.id.locationupdatelay).getVisibility());
        LibraryDetailsActivity d = ownDetails();
        click(d, R.id.updatelocation);
        // The search screen is started for a result, and the same intent is later given to
        // receiveResult.
        Intent ask = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(SearchPlaceActivity.class.getName(), ask.getComponent().getClassName());
        // Geo shadows the geocoder; whatever is in found is returned as the search results.
        Geo.found = List.of(place("Chamundi Hill Road, Mysuru", "Mysuru", 12.2725, 76.6700));
        SearchPlaceActivity s = launch(SearchPlaceActivity.class, ask);
        type(s, R.id.search, "Chamundi");
        click(s, R.id.searchbtn);
        ListView places = s.findViewById(R.id.places);
        await(() -> places.getAdapter().getCount() == 1);
        // Choosing the only place should finish the search screen with RESULT_OK and the place
        // name.
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent picked = shadowOf(s).getResultIntent();
        assertEquals("Chamundi Hill Road, Mysuru", picked.getStringExtra("placename"));
        // Passes the pick back to the details page, which saves it and then hides the prompt.
        shadowOf(d).receiveResult(ask, Activity.RESULT_OK, picked);
        await(() -> d.findViewById(R.id.locationupdatelay).getVisibility() == View.GONE);
        // 76.6700 is stored as "76.67" because the double prints without trailing zeros.
        assertStored("Chamundi Hill Road, Mysuru", "12.2725", "76.67");
    }

    /** The current-location path (permissions denied, then granted after the prompt; fix, reverse geocoding) is stored. */
    @Test
    @Config(shadows = Geo.class)
    public void currentLocationBecomesLibraryLocation() {
        // ownDetails signs in as the library itself, so no separate sign-in is needed.
        LibraryDetailsActivity d = ownDetails();
        // The array must match the permissions the activity requests, in the same order, because
        // the results below are matched by position.
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With rationale enabled for fine location, a denial leads the activity to show its
        // explanation dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        click(d, R.id.currentocation);
        int code = shadowOf(d).getLastRequestedPermission().requestCode;
        // -1 is PERMISSION_DENIED for all four, which brings up the dialog that is then accepted.
        d.onRequestPermissionsResult(code, asked, new int[]{-1, -1, -1, -1});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Permissions are granted only now, so the second result below is the first one that
        // succeeds.
        shadowOf(d.getApplication()).grantPermissions(asked);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.3052);
        fix.setLongitude(76.6552);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix for the activity to read after permission is granted.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Geo.found = List.of(place("Sayyaji Rao Road, Mysuru", "Mysore", 12.3052, 76.6552));
        // A new int[4] is all zeros, which is PERMISSION_GRANTED for all four.
        d.onRequestPermissionsResult(code, asked, new int[4]);
        await(() -> d.findViewById(R.id.locationupdatelay).getVisibility() == View.GONE);
        assertStored("Sayyaji Rao Road, Mysuru", "12.3052", "76.6552");
        // The city comes from the geocoded place's locality, "Mysore", not from the address line.
        assertEquals("Mysore", server.account("3").optString("city"));
    }

    /** A daily booking from type, dates, AVAILSLOTS slot and price to AddBooking and confirmation. */
    @Test
    public void bookDailySeat() {
        // Position 1 of the booking type spinner is the daily type.
        BookLibraryActivity b = booking(1);
        Calendar start = day(1), end = day(3);
        pick(b, R.id.datetv, start);
        pick(b, R.id.enddatetv, end);
        List<TextView> slots = slots(b);
        // Only the slots listed for library 2 appear as chips, two in this fixture.
        assertEquals(2, slots.size());
        assertEquals("08:00 AM - 12:00 PM", slots.get(0).getText().toString());
        slots.get(0).performClick();
        // Day 1 to day 3 is 2 days at 100 per day, so "Rs.200".
        assertEquals("Rs.200", t(b, R.id.price));
        click(b, R.id.bookseat);
        // Waits for the confirmation screen to start, which happens only after the server has
        // stored the booking.
        await(() -> shadowOf(b).peekNextStartedActivity() != null);
        // The fixtures already hold three bookings (indexes 0 to 2), so the new one is at index 3.
        JSONObject stored = server.bookings().optJSONObject(3);
        assertEquals("4", stored.optString("UserID"));
        assertEquals("2", stored.optString("LibraryID"));
        assertEquals("1", stored.optString("SlotId"));
        assertEquals("08:00 AM - 12:00 PM", stored.optString("Slot"));
        assertEquals("Pending", stored.optString("Status"));
        assertEquals("200", stored.optString("Price"));
        // Dates are sent in the ddMMMyyyy form that wire builds.
        assertEquals(wire(start), stored.optString("startdate"));
        assertEquals(wire(end), stored.optString("enddate"));
        Intent done = nextStarted(b);
        assertEquals(BookingCongratlationActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("City Study Library", done.getStringExtra("name"));
        assertEquals("200", done.getStringExtra("amount"));
    }

    /** The confirmation shows name and amount; done and back both return to MainActivity from=Log. */
    @Test
    public void confirmationShowsAndReturnsHome() {
        // Runs once with the done button and once with the back key, since both must lead to the
        // same place.
        for (boolean back : new boolean[]{false, true}) {
            Intent in = new Intent(app, BookingCongratlationActivity.class)
                    .putExtra("name", "City Study Library").putExtra("amount", "200");
            BookingCongratlationActivity c = launch(BookingCongratlationActivity.class, in);
            assertEquals("Booking confirmed at City Study Library", t(c, R.id.titletv));
            assertEquals("Paid amount Rs.200", t(c, R.id.amountpaid));
            if (back) c.onBackPressed(); else click(c, R.id.done);
            Intent home = nextStarted(c);
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            assertEquals("Log", home.getStringExtra("from"));
            assertTrue(c.isFinishing());
        }
    }

    /** Booking rule: missing type, start date, end date and slot each get their alert and send nothing. */
    @Test
    public void bookingAlertsForMissingTypeDatesAndSlot() {
        // Position 0 leaves the spinner on its prompt, so no booking type is chosen.
        BookLibraryActivity b = booking(0);
        click(b, R.id.viewslot);
        assertEquals("Please select booking type", alert());
        select(b, 1);
        click(b, R.id.viewslot);
        assertEquals("Please select start date", alert());
        pick(b, R.id.datetv, day(0));
        click(b, R.id.viewslot);
        assertEquals("Please select end date", alert());
        click(b, R.id.bookseat);
        assertEquals("Please select slot", alert());
        // Nothing was loaded, so the slot flow has no chips.
        assertEquals(0, ((FlowLayout) b.findViewById(R.id.flow)).getChildCount());
        // Still only the three fixture bookings, so none of the refused attempts reached the
        // server.
        assertEquals(3, server.bookings().length());
    }

    /** Booking rule: the daily price is the slot price times the days from start to end, at least one, whichever date is picked first. */
    @Test
    public void dailyPriceIsSlotPriceTimesDays() {
        BookLibraryActivity b = booking(1);
        pick(b, R.id.datetv, day(2));
        pick(b, R.id.enddatetv, day(5));
        slots(b).get(0).performClick();
        // Day 2 to day 5 is 3 days at 100, giving "Rs.300".
        assertEquals("Rs.300", t(b, R.id.price));
        // Lets the clock move past the moment the end date was picked, so picking the start again
        // happens at a strictly later time.
        long endPicked = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() > endPicked);
        pick(b, R.id.datetv, day(2));
        slots(b).get(0).performClick();
        // Picking the start again after the end keeps the same 3-day price.
        assertEquals("Rs.300", t(b, R.id.price));
        pick(b, R.id.enddatetv, day(2));
        slots(b).get(0).performClick();
        // Start equal to end still counts as one day, so "Rs.100".
        assertEquals("Rs.100", t(b, R.id.price));
    }

    /** Booking rule: a monthly start fills the end one calendar month later (year and month ends) at the slot price. */
    @Test
    public void monthlyEndDateIsOneMonthLaterAtSlotPrice() {
        // Position 2 of the spinner is the monthly type, which fills the end date itself.
        BookLibraryActivity b = booking(2);
        Calendar dec = next(Calendar.DECEMBER, 17), jan = next(Calendar.JANUARY, 31);
        pick(b, R.id.datetv, dec);
        // 17 December rolls into 17 January of the next year.
        assertEquals("17-1-" + (dec.get(Calendar.YEAR) + 1), t(b, R.id.enddatetv));
        int y = jan.get(Calendar.YEAR);
        pick(b, R.id.datetv, jan);
        // 31 January is clamped to the last day of February: 29 in a leap year, otherwise 28.
        assertEquals((Year.isLeap(y) ? "29" : "28") + "-2-" + y, t(b, R.id.enddatetv));
        List<TextView> slots = slots(b);
        assertEquals("08:00 AM - 10:00 PM", slots.get(0).getText().toString());
        slots.get(0).performClick();
        // A monthly booking costs the slot price once, with no day multiplier.
        assertEquals("Rs.2000", t(b, R.id.price));
    }

    /** API rule: dates travel as ddMMMyyyy. */
    @Test
    public void parseDateGivesWireFormat() {
        // Day and month arrive unpadded and leave as a two-digit day, a short English month name
        // and the year.
        assertEquals("05Jan2027", BookLibraryActivity.parseDate("5-1-2027"));
    }

    /** Library list rule: the name filter is a case-insensitive substring match, an empty one shows all, and the rows change on the main thread. */
    @Test
    public void homeFilterMatchesNameIgnoringCase() {
        ArrayList<HomeModel> list = new ArrayList<>();
        for (String n : new String[]{"City Study Library", "Quiet Corner Library"}) {
            HomeModel m = new HomeModel();
            m.name = n;
            list.add(m);
        }
        HomeAdapter adapter = new HomeAdapter(null, list);
        String both = "City Study Library|Quiet Corner Library";
        // Each pair is a query and the expected names joined by "|"; an empty string means no rows
        // are left.
        String[][] cases = {{"LIBRARY", both}, {"corner", "Quiet Corner Library"}, {"sTuDy", "City Study Library"},
                {"xyz", ""}, {"", both}};
        for (String[] c : cases) {
            boolean[] done = {false};
            // The listener marks completion, because results are published asynchronously.
            adapter.getFilter().filter(c[0], n -> done[0] = true);
            await(() -> done[0]);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).name);
            assertEquals(c[0], c[1], String.join("|", names));
        }
        // After the last case the adapter shows both rows; a filter run off the main thread must
        // leave them unchanged.
        filterOffMainThread(adapter.getFilter(), "corner");
        assertEquals("rows change only when published on the main thread", 2, adapter.getItemCount());
    }

    /**
     * Opens the details page of the given library id and returns once the title is filled, which
     * shows the details reply has arrived.
     */
    private LibraryDetailsActivity details(String id) {
        LibraryDetailsActivity d = launch(LibraryDetailsActivity.class,
                new Intent(app, LibraryDetailsActivity.class).putExtra("id", id));
        await(() -> !t(d, R.id.title).isEmpty());
        return d;
    }

    /**
     * Signs in as library account 3 and opens its own page; the visible prompt shows that this
     * library has no location stored yet.
     */
    private LibraryDetailsActivity ownDetails() {
        signIn("3", "2");
        LibraryDetailsActivity d = details("3");
        assertEquals(View.VISIBLE, d.findViewById(R.id.locationupdatelay).getVisibility());
        return d;
    }

    /**
     * Reads library account 3 from the server and checks the saved address and coordinates as
     * strings.
     */
    private static void assertStored(String address, String lat, String lng) {
        JSONObject lib = server.account("3");
        assertEquals(address, lib.optString("address"));
        assertEquals(lat, lib.optString("latitude"));
        assertEquals(lng, lib.optString("longitude"));
    }

    /**
     * Opens the booking form for library 2 as user account 4; a type above zero is chosen on the
     * spinner, and 0 leaves it unset.
     */
    private BookLibraryActivity booking(int type) {
        signIn("4", "3");
        BookLibraryActivity b = launch(BookLibraryActivity.class, new Intent(app, BookLibraryActivity.class)
                .putExtra("id", "2").putExtra("name", "City Study Library").putExtra("distance", "")
                .putExtra("address", "12 MG Road, Bengaluru"));
        if (type > 0) select(b, type);
        return b;
    }

    /**
     * Idling the main looper lets the spinner's selection listener run before the next step.
     */
    private static void select(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.booktype)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks a date through the dialog the field opens, then checks the field shows day-month-year
     * unpadded with a one-based month, for example 5 January 2027 as "5-1-2027".
     */
    private static void pick(Activity a, int field, Calendar c) {
        click(a, field);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR),
                t(a, field));
    }

    /**
     * Asks for slots, waits until the slot layout is shown, and returns each chip in the flow in
     * display order.
     */
    private static List<TextView> slots(Activity a) {
        click(a, R.id.viewslot);
        await(() -> a.findViewById(R.id.slotslay).getVisibility() == View.VISIBLE);
        FlowLayout flow = a.findViewById(R.id.flow);
        List<TextView> out = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) out.add((TextView) flow.getChildAt(i));
        return out;
    }

    /**
     * Today plus the given number of days, keeping the current time of day.
     */
    private static Calendar day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        return c;
    }

    /**
     * The given month and day in this year, or in the next year if that day is already past, so
     * the date is never before today. Example: on 1 March, next(JANUARY, 31) gives 31 January of
     * the next year.
     */
    private static Calendar next(int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), month, dayOfMonth);
        // A date equal to today is kept in the current year.
        if (c.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) c.add(Calendar.YEAR, 1);
        return c;
    }

    /**
     * Builds the expected ddMMMyyyy string: 5 January 2027 gives "05Jan2027".
     */
    private static String wire(Calendar c) {
        return String.format(Locale.US, "%02d%s%d", c.get(Calendar.DAY_OF_MONTH),
                c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), c.get(Calendar.YEAR));
    }

    /**
     * Reads a view's text through the decor view, so any view in the activity window can be found
     * by id.
     */
    private static String t(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }
}
