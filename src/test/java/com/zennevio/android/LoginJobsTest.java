/*
 * Robolectric tests of the entry screens: mobile and password login, Google sign-in, guest entry,
 * user and library registration, and password reset. Each test launches LoginActivity or a form it
 * opens, types into fields, clicks and then checks the preferences saved by AppPreferences, the
 * server's accounts and which activity was started next. Server replies arrive asynchronously, so
 * tests wait on finishing, alerts or started intents before asserting. Form checks clear old
 * errors before each submit, so only errors from that submit are seen.
 */
package com.zennevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;
import com.zennevio.android.Activities.ForgotPasswordActivity;
import com.zennevio.android.Activities.LoginActivity;
import com.zennevio.android.Activities.RegisterActivity;
import com.zennevio.android.Activities.RegisterVendorActivity;
import com.zennevio.android.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class LoginJobsTest extends AppTest {

    /**
     * Form field ids in the order that fill takes values and that the register checks run.
     */
    private static final int[] FORM = {R.id.name, R.id.mobile, R.id.email, R.id.password, R.id.city, R.id.address};

    /**
     * Starts LoginActivity with the app's launch intent, adding the from extra only when given.
     */
    private LoginActivity login(String from) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (from != null) launcher.putExtra("from", from);
        return launch(LoginActivity.class, launcher);
    }

    /**
     * The mobile number goes into the field with id email, which the login form uses for the
     * mobile number.
     */
    private LoginActivity logIn(String from, String mobile, String password) {
        LoginActivity a = login(from);
        type(a, R.id.email, mobile);
        type(a, R.id.password, password);
        click(a, R.id.login);
        return a;
    }

    /**
     * Takes the next started intent, which removes it from the queue, and checks its target class.
     */
    private static Intent opened(Activity a, Class<?> type) {
        Intent i = nextStarted(a);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /**
     * Values fill FORM from the start; fewer values leave the later fields as they are.
     */
    private static void fill(Activity a, String... values) {
        for (int i = 0; i < values.length; i++) type(a, FORM[i], values[i]);
    }

    /**
     * Errors are cleared first so a stale error from an earlier submit cannot satisfy the next
     * check.
     */
    private static void submit(Activity a, int button, int... fields) {
        for (int f : fields) ((EditText) a.findViewById(f)).setError(null);
        click(a, button);
    }

    /**
     * Every FORM field must be free of errors except the one given, which must carry exactly that
     * message.
     */
    private static void assertOnlyError(Activity a, int id, String message) {
        for (int f : FORM) assertEquals(f == id ? message : null, error(a, f) == null ? null : error(a, f).toString());
    }

    /**
     * Waits until the latest alert shows this text, since server replies come back asynchronously.
     */
    private static void awaitAlert(String message) {
        await(() -> message.equals(alert()));
    }

    /**
     * Runs a Google sign-in without the real service: checks the request code, builds an account
     * with the given sub and email, and hands it back to LoginActivity as the result.
     */
    private LoginActivity googleResult(String sub, String email) throws Exception {
        LoginActivity a = login(null);
        click(a, R.id.signInButton);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9001, asked.requestCode);
        // The sign-in intent is also taken from the started queue so later nextStarted calls see
        // only what follows the result.
        assertEquals(asked.intent, nextStarted(a));
        // JWT parts are base64url without padding; the header asks for no algorithm and the third
        // part is a literal placeholder, so only the claims carry data.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = new JSONObject().put("sub", sub).put("email", email).toString();
        String jwt = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        // The JSON passed to zaa gives the account id, token, email and an expiry far in the
        // future, so the account is not treated as expired.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g" + sub)
                .put("tokenId", jwt).put("email", email).put("expirationTime", String.valueOf(Long.MAX_VALUE / 2))
                .put("grantedScopes", new org.json.JSONArray()).put("obfuscatedIdentifier", "x" + sub).toString());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        return a;
    }

    /** Mobile and password log in, store the profile and open MainActivity. */
    @Test
    public void loginStoresProfileAndOpensMain() {
        LoginActivity a = logIn(null, "9000000004", "user123");
        // The activity finishes only after the reply is handled, so finishing marks that
        // preferences are saved.
        await(a::isFinishing);
        assertEquals("Log", opened(a, MainActivity.class).getStringExtra("from"));
        assertEquals("Welcome, Asha Rao", ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.isUserLoggedIn(app));
        assertEquals("4", AppPreferences.getID(app));
        assertEquals("3", AppPreferences.getRoleID(app));
        assertEquals("Asha Rao", AppPreferences.getName(app));
        assertEquals("9000000004", AppPreferences.getMobile(app));
        assertEquals("asha@user.test", AppPreferences.getEmail(app));
        assertEquals("Bengaluru", AppPreferences.getCity(app));
    }

    /** A login asked for by another screen (`from`) stores the profile and returns there, opening nothing. */
    @Test
    public void loginFromCallerJustFinishes() {
        LoginActivity a = logIn("details", "9000000002", "library123");
        await(a::isFinishing);
        // Because from is set, no screen is started and the activity just closes back to its
        // caller.
        assertNull(nextStarted(a));
        assertEquals("2", AppPreferences.getID(app));
        assertEquals("2", AppPreferences.getRoleID(app));
    }

    /** A wrong password and a disabled account get the server's message in an alert and store nothing. */
    @Test
    public void refusedLoginShowsServerMessageAndStoresNothing() {
        LoginActivity a = logIn(null, "9000000004", "wrong");
        // The alert text is the server's message, passed through unchanged.
        awaitAlert("Wrong mobile number or password");
        // The same activity is reused for a disabled account with the right password.
        type(a, R.id.email, "9000000006");
        type(a, R.id.password, "user123");
        click(a, R.id.login);
        awaitAlert("This account has been disabled. Please contact the admin.");
        assertFalse(a.isFinishing());
        assertNull(nextStarted(a));
        assertFalse(AppPreferences.isUserLoggedIn(app));
        // Nothing is saved, so the ID is still the empty default.
        assertEquals("", AppPreferences.getID(app));
    }

    /** Login form rule: empty mobile, then not 10 digits, then empty password, one error at a time and no request. */
    @Test
    public void loginFormChecksRunInOrderAndSendNothing() {
        LoginActivity a = login(null);
        // With both fields empty, only the mobile error is set, which shows the checks stop at the
        // first failure.
        submit(a, R.id.login, R.id.email, R.id.password);
        assertEquals("Enter Mobile number", String.valueOf(error(a, R.id.email)));
        assertNull(error(a, R.id.password));
        // Nine digits fails the 10-digit rule.
        type(a, R.id.email, "900000000");
        submit(a, R.id.login, R.id.email, R.id.password);
        assertEquals("Enter valid mobile number", String.valueOf(error(a, R.id.email)));
        assertNull(error(a, R.id.password));
        type(a, R.id.email, "9000000004");
        submit(a, R.id.login, R.id.email, R.id.password);
        assertNull(error(a, R.id.email));
        assertEquals("Enter your password", String.valueOf(error(a, R.id.password)));
        // No dialog was shown, so no login attempt got as far as an alert.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(a.isFinishing());
    }

    /** Google sign-in of a known account (matched by email) opens MainActivity and links its gId. */
    @Test
    public void googleSignInKnownAccountOpensMain() throws Exception {
        LoginActivity a = googleResult("google-ravi", "ravi@user.test");
        await(a::isFinishing);
        opened(a, MainActivity.class);
        assertEquals("5", AppPreferences.getID(app));
        assertEquals("3", AppPreferences.getRoleID(app));
        // The linked gId is the token's sub claim, not the "g"-prefixed account id.
        assertEquals("google-ravi", server.account("5").optString("gId"));
    }

    /** Google sign-in of an unknown account opens RegisterActivity with gId and email, which registers it linked. */
    @Test
    public void googleSignInUnknownAccountRegistersWithGid() throws Exception {
        LoginActivity a = googleResult("google-new", "new@user.test");
        Intent[] next = new Intent[1];
        // Stores each polled intent so the one that arrives can be read after the wait.
        await(() -> (next[0] = nextStarted(a)) != null);
        assertEquals(RegisterActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("google-new", next[0].getStringExtra("gId"));
        assertEquals("new@user.test", next[0].getStringExtra("email"));
        // The login screen stays open and nothing is saved until registration is done.
        assertFalse(a.isFinishing());
        assertEquals("", AppPreferences.getID(app));
        RegisterActivity r = launch(RegisterActivity.class, next[0]);
        assertEquals("new@user.test", text(r.getWindow().getDecorView(), R.id.email));
        fill(r, "Nina Das", "9000000007", "new@user.test", "pw1234", "Pune", "Baner, Pune");
        click(r, R.id.signup);
        await(r::isFinishing);
        // The first new account gets id 7, and its gId comes from the extra passed from login.
        assertEquals("google-new", server.account("7").optString("gId"));
    }

    /** Continuing as a guest, even after an admin's login, stores id -1, signed out, no role, and opens MainActivity with only Libraries and no admin toggle. */
    @Test
    public void guestStoresMinusOneAndOpensMain() {
        // Signs in as the admin first, so the guest choice must replace the admin's saved values.
        signIn("1", "1");
        LoginActivity a = login(null);
        click(a, R.id.guest);
        MainActivity main = launch(MainActivity.class, opened(a, MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_home).isVisible());
        RecyclerView rv = main.findViewById(R.id.rvhomes);
        await(() -> rv.getAdapter().getItemCount() == 2);
        // The disable toggle is hidden for a guest.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.delete).getVisibility());
        assertFalse(drawer.findItem(R.id.nav_bookings).isVisible() || drawer.findItem(R.id.nav_users).isVisible());
        assertEquals("-1", AppPreferences.getID(app));
        assertTrue(a.isFinishing());
    }

    /** registertv opens RegisterActivity, whose form creates a user (role 3), toasts the message and closes. */
    @Test
    public void registerUserCreatesRoleThreeAccount() {
        LoginActivity a = login(null);
        click(a, R.id.registertv);
        RegisterActivity r = launch(RegisterActivity.class, opened(a, RegisterActivity.class));
        fill(r, "Meena Iyer", "9123456780", "meena@user.test", "secret1", "Chennai", "T Nagar, Chennai");
        click(r, R.id.signup);
        await(r::isFinishing);
        assertEquals("Registered. Please log in.", ShadowToast.getTextOfLatestToast());
        // The new user takes id 7.
        JSONObject made = server.account("7");
        assertEquals("9123456780", made.optString("mobile"));
        assertEquals("Meena Iyer", made.optString("name"));
        assertEquals("meena@user.test", made.optString("email"));
        assertEquals("secret1", made.optString("password"));
        assertEquals("Chennai", made.optString("city"));
        assertEquals("T Nagar, Chennai", made.optString("address"));
        assertEquals("3", made.optString("userrole"));
    }

    /** registertvlib opens RegisterVendorActivity, whose form creates a library (role 2). */
    @Test
    public void registerLibraryCreatesRoleTwoAccount() {
        LoginActivity a = login(null);
        click(a, R.id.registertvlib);
        Activity r = launch(RegisterVendorActivity.class, opened(a, RegisterVendorActivity.class));
        fill(r, "Lake View Library", "9123456781", "lake@library.test", "secret2", "Udupi", "Lake Road, Udupi");
        click(r, R.id.signup);
        await(r::isFinishing);
        // The library form has its own toast text, different from the user form.
        assertEquals("Library registered. Please log in.", ShadowToast.getTextOfLatestToast());
        JSONObject made = server.account("7");
        assertEquals("Lake View Library", made.optString("name"));
        assertEquals("9123456781", made.optString("mobile"));
        assertEquals("2", made.optString("userrole"));
    }

    /** forgotpassword opens ForgotPasswordActivity; an unknown mobile gets an alert, a known one the toast and close. */
    @Test
    public void forgotPasswordSendsTheResetMessage() {
        LoginActivity a = login(null);
        click(a, R.id.forgotpassword);
        Activity f = launch(ForgotPasswordActivity.class, opened(a, ForgotPasswordActivity.class));
        type(f, R.id.mobile, "9111111111");
        click(f, R.id.submit);
        // An unknown mobile leaves the screen open with the server's alert.
        awaitAlert("No account with this mobile number");
        assertFalse(f.isFinishing());
        type(f, R.id.mobile, "9000000004");
        click(f, R.id.submit);
        // A known mobile closes the screen, and the toast names the account's email.
        await(f::isFinishing);
        assertEquals("A password reset link has been sent to asha@user.test", ShadowToast.getTextOfLatestToast());
    }

    /** Register form rule (user and library): name, mobile, 10 digits, email, valid email, password, city, address; first failure only, nothing sent. */
    @Test
    public void registerFormChecksRunInOrderAndSendNothing() {
        RegisterActivity r = launch(RegisterActivity.class);
        String[] valid = {"Meena Iyer", "9123456780", "meena@user.test", "secret1", "Chennai", "T Nagar"};
        String[][] steps = {{"0", "", "Enter name"}, {"1", "", "Enter mobile number"},
                {"1", "912345678", "Enter valid mobile number"}, {"2", "", "Enter email"},
                {"2", "meena@user", "Enter valid email"}, {"3", "", "Enter password"},
                {"4", "", "Enter city"}, {"5", "", "Enter address"}};
        for (String[] step : steps) {
            int bad = Integer.parseInt(step[0]);
            String[] values = new String[FORM.length];
            // Fields before the bad one get valid values, the bad one gets the step's value, and
            // later ones are left empty. Example: step {"2","meena@user",...} fills name and
            // mobile, puts "meena@user" in email and empties the rest, so only email may show an
            // error.
            for (int i = 0; i < FORM.length; i++) values[i] = i < bad ? valid[i] : i == bad ? step[1] : "";
            fill(r, values);
            // Clears errors on all six fields so each step is judged only by its own submit.
            submit(r, R.id.signup, FORM);
            assertOnlyError(r, FORM[bad], step[2]);
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // No account 7 was made, so no step reached the server.
        assertNull(server.account("7"));
        assertFalse(r.isFinishing());
    }

    /** Register rule: a mobile already registered is refused with the server's message in an alert, no account made. */
    @Test
    public void registerTakenMobileShowsServerMessage() {
        RegisterActivity r = launch(RegisterActivity.class);
        // 9000000005 already belongs to a fixture account, so the server refuses it.
        fill(r, "Ravi Again", "9000000005", "ravi2@user.test", "secret3", "Bengaluru", "Jayanagar");
        click(r, R.id.signup);
        awaitAlert("This mobile number is already registered");
        assertFalse(r.isFinishing());
        assertNull(server.account("7"));
    }
}
