/*
 * Shows a ShareFragment inside a toolbar screen and forwards the starting intent's "userid" extra
 * to it as the fragment's "userid" argument. The toolbar's back arrow simply finishes the
 * activity.
 */
package com.zennevio.android.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennevio.android.R;
import com.zennevio.android.ui.share.ShareFragment;

/** Shows another user's ID card: ShareFragment with the "userid" extra as its argument. */
public class UserIdActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_id);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
        }
        // The arrow finishes this activity rather than navigating to a parent screen, so the user
        // returns to whichever screen started it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserIdActivity.this.finish();
            }
        });
        // This runs only on first creation. After a configuration change the fragment manager
        // restores the fragment with its arguments, and adding another here would stack a second
        // copy in the container.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("userid", getIntent().getStringExtra("userid"));
            ShareFragment fragment = new ShareFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
