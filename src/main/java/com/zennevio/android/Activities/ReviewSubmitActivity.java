/*
 * Submits a star rating and written feedback for a vendor. init reads the "vendorid" extra and
 * wires the submit button to execute. execute requires a non-zero rating and non-empty feedback,
 * then calls SubmitReview when a connection is reported. SubmitReview posts the user id, vendor
 * id, whole-number rating and text to ADDREVIEW and reads a reply with a code and a message. Code
 * 200 shows the message and closes the screen; other codes show it in an alert.
 */
package com.zennevio.android.Activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import org.json.JSONObject;

/** Sends the user's rating and feedback for a completed booking (extra "vendorid"). */
public class ReviewSubmitActivity extends AppCompatActivity {
    Toolbar toolbar;
    RatingBar rating;
    EditText feedback;
    /**
     * Stays an empty string when the extra is missing or null, and is sent as it is.
     */
    String vendorid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_submit);
        init();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Feedback");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getIntent().hasExtra("vendorid") && getIntent().getStringExtra("vendorid") != null) {
            vendorid = getIntent().getStringExtra("vendorid");
        }
        rating = (RatingBar) findViewById(R.id.rating);
        feedback = (EditText) findViewById(R.id.feedback);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execute();
            }
        });
    }

    private void execute() {
        float rating_val = rating.getRating();
        String feedback_str = feedback.getText().toString();
        // A rating of 0 means no star was chosen, so it is rejected before the feedback is
        // checked.
        if (rating_val == 0) {
            AppUtils.showalert(ReviewSubmitActivity.this, "Please give a rating");
        } else if (TextUtils.isEmpty(feedback_str)) {
            feedback.setError("Enter feedback");
            feedback.requestFocus();
        } else {
            AppUtils.hidekeyboard(ReviewSubmitActivity.this, feedback);
            if (AppUtils.isConnectingToInternet(getApplicationContext()))
                SubmitReview(String.valueOf((int) rating_val), feedback_str);
            else
                AppUtils.Nointernetalert(ReviewSubmitActivity.this);
        }
    }

    private void SubmitReview(String ratings, String feedback_str) {
        final ProgressDialog pd = new ProgressDialog(ReviewSubmitActivity.this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        try {
            JSONObject json = new JSONObject();
            // The reviewer is identified by the stored user id, not by anything passed into this
            // method.
            json.put("userid", AppPreferences.getID(getApplicationContext()));
            json.put("vendorid", vendorid);
            json.put("ratings", ratings);
            json.put("feedback", feedback_str);
            ServerConnector serverConnector = new ServerConnector(ReviewSubmitActivity.this, json.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        // Only code 200 closes the screen; any other code leaves the rating and
                        // text in place so the user can try again.
                        if (code == 200) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            AppUtils.showalert(ReviewSubmitActivity.this, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            serverConnector.execute(AppUtils.ADDREVIEW);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
