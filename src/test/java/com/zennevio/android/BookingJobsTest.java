/*
 * Robolectric tests of the booking screens against the seeded server. A library account (role "2")
 * and a user account (role "3") open My Bookings, Pending Bookings, Payments and the review screen
 * through MainActivity's drawer, act on list rows, and then wait for the server's booking record
 * to change. The private bind helper instead drives BookingsAdapter with one made-up booking and
 * reuses one holder, so recycled rows are tested. shown() turns a row into its status text plus
 * the names of the visible controls, and most assertions compare that string.
 */
package com.zennevio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zennevio.android.Activities.PaymentsActivity;
import com.zennevio.android.Activities.PendingBookingsActivity;
import com.zennevio.android.Activities.ReviewSubmitActivity;
import com.zennevio.android.Activities.UserIdActivity;
import com.zennevio.android.Adapters.BookingsAdapter;
import com.zennevio.android.Adapters.PaymentsAdapter;
import com.zennevio.android.Models.MyBookings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class BookingJobsTest extends AppTest {

    /** My Bookings (library): accept, an empty then a real payment, complete, and cancel. */
    @Test
    public void libraryMovesBookingsFromMyBookings() throws Exception {
        // Adds a copy of booking 1 with id 4, giving the library four rows; copying through
        // toString keeps the two records independent.
        server.bookings().put(new JSONObject(server.booking("1").toString()).put("id", "4"));
        MainActivity m = main("2", "2", R.id.nav_bookings);
        // Row 3 is booking 1 here, as the status awaited next shows.
        tap(row(m, 4, 3), R.id.accept);
        awaitStatus("1", "Payment Pending");
        View r = row(m, 4, 3);
        // Once accepted, the payment control is the only visible control.
        assertEquals("Payment Pending updatebtn", shown(r));
        // An empty amount is refused in the dialog: it stays open with an error, no progress
        // shows, and the server status is unchanged.
        AlertDialog d = pay(r, "");
        assertTrue(d.isShowing());
        assertEquals("Enter amount", ((EditText) d.findViewById(R.id.amounttv)).getError().toString());
        assertEquals(View.GONE, m.findViewById(R.id.progress).getVisibility());
        assertEquals("Payment Pending", server.booking("1").optString("Status"));
        // Submitting "100" closes the dialog and moves the booking to Reserved with that paid
        // amount.
        assertFalse(submit(d, "100").isShowing());
        awaitStatus("1", "Reserved");
        assertEquals("100", server.booking("1").optString("paidamount"));
        r = row(m, 4, 3);
        assertEquals("100", text(r, R.id.paidtv));
        assertEquals("Reserved completebtn", shown(r));
        tap(r, R.id.completebtn);
        awaitStatus("1", "Completed");
        // Completing also sets isActive to "0", and the row then reads Completed with no controls.
        assertEquals("0", server.booking("1").optString("isActive"));
        assertEquals("Completed", shown(row(m, 4, 3)));
        // Row 0 is the copy with id 4; after cancelling, it is inactive and its row also reads
        // "Completed".
        tap(row(m, 4, 0), R.id.cancel);
        awaitStatus("4", "Cancelled");
        assertEquals("0", server.booking("4").optString("isActive"));
        assertEquals("Completed", shown(row(m, 4, 0)));
    }

    /** My Bookings (user): call after CALL_PHONE, navigate, feedback on a completed booking, the ID card link. */
    @Test
    public void userRowActionsStartCallMapsReviewAndIdCard() {
        // Account "4" with role "3" is a user with two bookings.
        MainActivity m = main("4", "3", R.id.nav_bookings);
        View pending = row(m, 2, 1);
        assertEquals("Pending actionlay", shown(pending));
        tap(pending, R.id.calllay);
        // The first tap, made without CALL_PHONE, only asks for the permission; Robolectric
        // records that request as a started activity.
        ShadowActivity.PermissionsRequest p = shadowOf(m).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, p.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(m).getAction());
        shadowOf(m).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting the permission and delivering the result lets the second tap start a direct
        // call.
        m.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        tap(pending, R.id.calllay);
        Intent call = nextStarted(m);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9000000002", call.getDataString());
        tap(pending, R.id.navigate);
        Intent maps = nextStarted(m);
        // The test environment may have no app for the maps intent, so either the toast or an
        // ACTION_VIEW carrying the destination coordinates is accepted.
        if (maps == null) {
            assertEquals("Please install a maps application", ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals(Intent.ACTION_VIEW, maps.getAction());
            assertTrue(maps.getDataString(), maps.getDataString().contains("daddr=12.9716,77.5946"));
        }
        View done = row(m, 2, 0);
        // Row 0 is the completed booking, whose only control is feedback.
        assertEquals("Completed feedback", shown(done));
        tap(done, R.id.feedback);
        Intent review = nextStarted(m);
        assertEquals(ReviewSubmitActivity.class.getName(), review.getComponent().getClassName());
        // Feedback opens the review screen with vendorid "3"; the ID-card link then opens
        // UserIdActivity for user "4".
        assertEquals("3", review.getStringExtra("vendorid"));
        assertEquals("4", idCard(m, done));
    }

    /** A payment or status change refused because the booking changed underneath shows the stand-in's message and keeps the rows. */
    @Test
    public void refusedUpdatesShowServerMessageAndKeepTheRows() throws Exception {
        server.booking("1").put("Status", "Payment Pending");
        MainActivity m = main("2", "2", R.id.nav_bookings);
        View r = row(m, 3, 2);
        // The server's copy is changed after the row was drawn, so the app's payment request meets
        // a status the row does not show.
        server.booking("1").put("Status", "Cancelled").put("isActive", "0");
        pay(r, "100");
        await(() -> !alert().isEmpty());
        // The alert carries the server's refusal text, nothing is paid, and all three rows stay.
        assertEquals("Only a Payment Pending booking can be paid; this one is Cancelled", alert());
        assertEquals("", server.booking("1").optString("paidamount"));
        assertEquals(3, shownRows(m));
        // The same holds for completing: booking 2 is already Completed on the server when row 1's
        // complete is tapped.
        server.booking("2").put("Status", "Completed");
        tap(row(m, 3, 1), R.id.completebtn);
        await(() -> alert().endsWith("this one is Completed"));
        assertEquals(3, shownRows(m));
    }

    /** Pending Bookings lists only Pending ones; an empty amount keeps the payment dialog open, refused updates keep the row, accept updates the stand-in and the booking leaves the list. */
    @Test
    public void pendingBookingsAcceptLeavesTheList() throws Exception {
        MainActivity m = main("2", "2", R.id.nav_pending);
        // The drawer item only starts PendingBookingsActivity; the test takes that intent and
        // launches the activity itself.
        PendingBookingsActivity p = launch(PendingBookingsActivity.class, nextStarted(m));
        View r = row(p, 1, 0);
        assertEquals("Asha Rao", text(r, R.id.title));
        assertEquals("Pending actionlayvendor", shown(r));
        assertEquals("4", idCard(p, r));
        // An empty amount keeps the dialog open; then "100" for a booking still Pending is refused
        // by the server.
        AlertDialog d = pay(r, "");
        assertTrue(d.isShowing());
        submit(d, "100");
        await(() -> alert().endsWith("this one is Pending"));
        assertEquals(1, shownRows(p));
        // With the status changed underneath, accept is refused too and the row stays.
        server.booking("1").put("Status", "Reserved");
        tap(r, R.id.accept);
        await(() -> alert().endsWith("this one is Reserved"));
        assertEquals(1, shownRows(p));
        // Back to Pending, accept succeeds, the list reloads with no rows, and the no-data text
        // shows.
        server.booking("1").put("Status", "Pending");
        tap(r, R.id.accept);
        awaitStatus("1", "Payment Pending");
        list(p, 0);
        assertEquals("No Pending booking found", ((TextView) p.findViewById(R.id.nodata)).getText().toString());
    }

    /** Payments lists the library's bookings with paid amounts ("0" when none) and date ranges. */
    @Test
    public void paymentsListPaidAmountsAndDates() {
        MainActivity m = main("2", "2", R.id.nav_payments);
        PaymentsActivity p = launch(PaymentsActivity.class, nextStarted(m));
        // Three rows in list order; a booking with no paid amount shows "0".
        RecyclerView rv = list(p, 3);
        String[][] want = {{"Asha Rao", "05Jan2026 - 05Jan2026", "100"},
                {"Ravi Kumar", "01Feb2026 - 28Feb2026", "2000"}, {"Asha Rao", "20Jan2026 - 20Jan2026", "0"}};
        for (int i = 0; i < 3; i++) {
            View r = rv.findViewHolderForAdapterPosition(i).itemView;
            // Each row compares name, date range and paid amount in one assertion.
            assertArrayEquals(want[i], new String[]{text(r, R.id.bookingfrom), text(r, R.id.bookingdate), text(r, R.id.paidtv)});
        }
    }

    /** No rating or no feedback sends nothing; a full review is stored for the booking's library, toasted, and the screen closes. */
    @Test
    public void reviewOfCompletedBookingIsStored() throws Exception {
        signIn("4", "3");
        ReviewSubmitActivity a = launch(ReviewSubmitActivity.class,
                new Intent(app, ReviewSubmitActivity.class).putExtra("vendorid", "3"));
        // With no rating, only the alert appears.
        click(a, R.id.submit);
        assertEquals("Please give a rating", alert());
        ((RatingBar) a.findViewById(R.id.rating)).setRating(4);
        click(a, R.id.submit);
        // Rated but with no text, the field shows an error and no progress dialog appears, so no
        // request went out.
        assertEquals("Enter feedback", ((EditText) a.findViewById(R.id.feedback)).getError().toString());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        type(a, R.id.feedback, "Bright desks");
        click(a, R.id.submit);
        // A successful submit finishes the activity, which is what await watches for.
        await(a::isFinishing);
        assertEquals("Thank you for your review", ShadowToast.getTextOfLatestToast());
        // The seed holds one review, so the stored one is at index 1 with its library, user,
        // booking, rating and text.
        assertEquals(2, server.reviews().length());
        JSONObject r = server.reviews().getJSONObject(1);
        assertArrayEquals(new String[]{"2", "4", "3", "4", "Bright desks"}, new String[]{r.getString("libraryId"),
                r.getString("userId"), r.getString("bookingId"), r.getString("ratings"), r.getString("feedback")});
    }

    /** Rule: a user's row shows call/navigate only, "Completed" for any closed booking, feedback only for a completed one, even in a recycled holder. */
    @Test
    public void userRowButtonsFollowStatus() {
        signIn("4", "3");
        // bind reuses one holder, so each call also checks that the previous status's controls are
        // hidden again.
        assertEquals("Completed", shown(bind("Cancelled", "0", "")));
        assertEquals("Completed feedback", shown(bind("Completed", "0", "")));
        assertEquals("Pending actionlay", shown(bind("Pending", "1", "")));
    }

    /** Rule: a library's row shows exactly one control per status, none once closed, in the same (recycled) holder. */
    @Test
    public void libraryRowButtonsFollowStatus() {
        signIn("2", "2");
        assertEquals("Pending actionlayvendor", shown(bind("Pending", "1", "")));
        assertEquals("Payment Pending updatebtn", shown(bind("Payment Pending", "1", "")));
        assertEquals("Reserved completebtn", shown(bind("Reserved", "1", "")));
        // An isActive of "0" outweighs the status: even Reserved reads Completed with no controls.
        assertEquals("Completed", shown(bind("Reserved", "0", "")));
    }

    /** Rule: paidtv shows the amount, or "0" for "" and "null", in booking and payment rows; dates read "start - end". */
    @Test
    public void paidAmountShowsZeroWhenMissing() {
        signIn("2", "2");
        View r = bind("Reserved", "1", "150");
        assertEquals("150", text(r, R.id.paidtv));
        assertEquals("01Jan2026 - 02Jan2026", text(r, R.id.bookingdateslot));
        // Both "" and the literal "null" display as "0".
        assertEquals("0", text(bind("Reserved", "1", ""), R.id.paidtv));
        assertEquals("0", text(bind("Reserved", "1", "null"), R.id.paidtv));
        // PaymentsAdapter gets the same list, which now holds the last bound booking with paid
        // "null", and a null context.
        PaymentsAdapter pa = new PaymentsAdapter(null, data);
        PaymentsAdapter.ViewHolder h = pa.onCreateViewHolder(new FrameLayout(app), 1);
        pa.onBindViewHolder(h, 0);
        assertEquals("0", text(h.itemView, R.id.paidtv));
    }

    /**
     * Shared by bind: the list the adapter reads and one holder made on first use, so every later
     * bind reuses that holder.
     */
    private final ArrayList<MyBookings> data = new ArrayList<>();
    private BookingsAdapter adapter;
    private BookingsAdapter.ViewHolder holder;

    /**
     * Makes booking id 9 for user 4 with the given status, active flag and paid amount, replacing
     * the list's contents.
     */
    private View bind(String status, String active, String paid) {
        MyBookings b = new MyBookings();
        b.id = "9";
        b.userid = "4";
        b.Status = status;
        b.isActive = active;
        b.paidamount = paid;
        b.startdate = "01Jan2026";
        b.enddate = "02Jan2026";
        data.clear();
        data.add(b);
        if (adapter == null) {
            // A bare Robolectric Activity serves as the adapter's context.
            adapter = new BookingsAdapter(Robolectric.buildActivity(Activity.class).get(), data);
            holder = adapter.onCreateViewHolder(new FrameLayout(app), 1);
        }
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    /**
     * A Pending library row gives "Pending actionlayvendor": the Status text, then the entry names
     * of the visible controls in a fixed order.
     */
    private static String shown(View r) {
        StringBuilder s = new StringBuilder(text(r, R.id.Status));
        for (int id : new int[]{R.id.actionlay, R.id.actionlayvendor, R.id.updatebtn, R.id.completebtn, R.id.feedback})
            if (r.findViewById(id).getVisibility() == View.VISIBLE) s.append(' ').append(r.getResources().getResourceEntryName(id));
        return s.toString();
    }

    private MainActivity main(String id, String role, int item) {
        signIn(id, role);
        MainActivity m = launch(MainActivity.class);
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    private static RecyclerView list(Activity a, int n) {
        RecyclerView rv = a.findViewById(R.id.rvhomes);
        // Waits until the progress view is hidden and exactly n items have loaded, then lays out a
        // 20000 px tall list so every row has a holder.
        await(() -> a.findViewById(R.id.progress).getVisibility() != View.VISIBLE && rv.getAdapter().getItemCount() == n);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    private static View row(Activity a, int n, int pos) {
        return list(a, n).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the server record, since updates reach it asynchronously.
     */
    private static void awaitStatus(String id, String status) {
        await(() -> status.equals(server.booking(id).optString("Status")));
    }

    /**
     * Counts adapter items, not drawn views, so a booking removed from the data counts as gone.
     */
    private static int shownRows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rvhomes)).getAdapter().getItemCount();
    }

    /** Opens the row's payment dialog (the control a Payment Pending row shows) and submits the amount. */
    private static AlertDialog pay(View row, String amount) {
        tap(row, R.id.updatebtn);
        // The dialog opened by the tap is the latest one shown.
        return submit((AlertDialog) ShadowDialog.getLatestDialog(), amount);
    }

    private static AlertDialog submit(AlertDialog d, String amount) {
        ((EditText) d.findViewById(R.id.amounttv)).setText(amount);
        // After the click and idle, callers check whether the dialog is still showing to see if
        // the amount was accepted.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    private static String idCard(Activity a, View row) {
        TextView card = row.findViewById(R.id.userIdCard);
        ((Spanned) card.getText()).getSpans(0, card.length(), ClickableSpan.class)[0].onClick(card);
        Intent i = nextStarted(a);
        assertEquals(UserIdActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("userid");
    }
}
