/*
 * Sets up the drawer navigation shell. init() wires the toolbar, the drawer toggle and the menu
 * listener, then shows or hides the account, library and admin menu groups from the stored login
 * state and role. A drawer choice either swaps the single fragment in R.id.container or starts a
 * separate activity, and the drawer is closed afterwards. Back first closes an open drawer before
 * leaving the screen.
 */
package com.zennevio.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zennevio.android.Activities.LibraryProfileActivity;
import com.zennevio.android.Activities.PaymentsActivity;
import com.zennevio.android.Activities.PendingBookingsActivity;
import com.zennevio.android.ui.feedback.FeedbackFragment;
import com.zennevio.android.ui.gallery.MyBookingsFragment;
import com.zennevio.android.ui.home.HomeFragment;
import com.zennevio.android.ui.share.ShareFragment;
import com.zennevio.android.ui.slideshow.SlideshowFragment;
import com.zennevio.android.ui.users.UsersFragment;
import com.zennevio.android.utils.AppPreferences;

/**
 * The main screen: a toolbar, the drawer menu reaching every screen the account's role may use,
 * and the fragment container, which starts on the libraries list.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Toolbar toolbar;
    DrawerLayout drawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        // This is skipped on recreation because the fragment manager restores whatever fragment
        // was showing; replacing it here would reset the user to the libraries list.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the toolbar's drawer indicator with whether the drawer is currently
        // open.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A guest (id "-1", no role) sees only the libraries; a library (role 2) also its own
        // screens, an admin (role 1) also the users.
        String role = AppPreferences.getRoleID(this);
        // Both conditions are needed, because a logged-in flag with an empty or null role still
        // counts as no account. Since account is then false, the && checks below short-circuit and
        // role.equals is never called on a null role.
        boolean account = AppPreferences.isUserLoggedIn(this) && !TextUtils.isEmpty(role);
        Menu menu = navigationView.getMenu();
        menu.setGroupVisible(R.id.group_account, account);
        // For example, being logged in with role "2" shows group_account and group_library and
        // hides group_admin. Role "1" swaps those last two.
        menu.setGroupVisible(R.id.group_library, account && role.equals("2"));
        menu.setGroupVisible(R.id.group_admin, account && role.equals("1"));
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * replace keeps at most one fragment in the container. With no addToBackStack call, Back
     * leaves the activity instead of returning to the previous fragment.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                showFragment(new HomeFragment());
                break;
            case R.id.nav_bookings:
                showFragment(new MyBookingsFragment());
                break;
            case R.id.nav_idcard:
                showFragment(new ShareFragment());
                break;
            case R.id.nav_payments:
                startActivity(new Intent(this, PaymentsActivity.class));
                break;
            case R.id.nav_slots:
                showFragment(new SlideshowFragment());
                break;
            case R.id.nav_pending:
                startActivity(new Intent(this, PendingBookingsActivity.class));
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, LibraryProfileActivity.class));
                break;
            case R.id.nav_feedback:
                showFragment(new FeedbackFragment());
                break;
            case R.id.nav_users:
                showFragment(new UsersFragment());
                break;
        }
        // This runs for every item, including those that start another activity and ids not listed
        // above.
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one in the drawer.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
