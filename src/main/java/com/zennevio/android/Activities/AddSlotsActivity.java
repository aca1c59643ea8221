/*
 * Collects a new slot from a library user and posts it to the server. init wires up the toolbar
 * and fills the booking-type spinner. It also routes taps on the two time fields to pickTime and
 * taps on the submit button to execute. pickTime writes a 12-hour "hh:mm AM/PM" string into the
 * tapped field. execute checks the fields in order and, when a connection is reported, hands them
 * to AddSlot, which sends a JSON body and reads a reply with a code and a message. Code 200 sets
 * RESULT_OK and closes the screen; any other code shows the server's message in an alert.
 */
package com.zennevio.android.Activities;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Lets a library add a slot (booking type, start and end time, price); returns RESULT_OK once added. */
public class AddSlotsActivity extends AppCompatActivity {
    Toolbar toolbar;
    AppCompatSpinner booktype;
    EditText starttime, endtime, price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_slots);
        init();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Add Slot");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        booktype = (AppCompatSpinner) findViewById(R.id.booktype);
        starttime = (EditText) findViewById(R.id.starttime);
        endtime = (EditText) findViewById(R.id.endtime);
        price = (EditText) findViewById(R.id.price);

        // Index 0 is a prompt rather than a type. execute rejects position 0 and sends the
        // position itself as BookType, so Daily is sent as "1" and Monthly as "2". Reordering or
        // inserting items here changes the values sent to the server.
        List<String> list = new ArrayList<String>();
        list.add("Select booking type");
        list.add("Daily");
        list.add("Monthly");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        booktype.setAdapter(dataAdapter);

        starttime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(starttime);
            }
        });
        endtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(endtime);
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execute();
            }
        });
    }

    /**
     * Opens a 12-hour time picker preset to the current hour and minute and writes the chosen time
     * into target. The same method serves both the start and end fields.
     */
    private void pickTime(final EditText target) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(AddSlotsActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The AM/PM marker is taken from the 24-hour value before selectedHour is
                // rewritten below, because after conversion 15 and 3 would both be 3.
                String AM_PM = getAM_PM(selectedHour, selectedMinute);
                // Converts the hour to 12-hour display: 13 to 23 lose 12 (15 becomes 3), 12 stays
                // 12 through the else branch, and 0 becomes 12. So midnight shows as "12:00 AM"
                // and noon as "12:00 PM".
                if (selectedHour >= 12) {
                    if (selectedHour >= 13 && selectedHour < 24)
                        selectedHour -= 12;
                    else
                        selectedHour = 12;
                } else if (selectedHour == 0) {
                    selectedHour = 12;
                }
                target.setText(formatime(selectedHour, selectedMinute) + " " + AM_PM);
                // Clears the "Choose ..." error that execute may have set while the field was
                // still empty.
                target.setError(null);
            }
        }, hour, minute, false);
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    /**
     * Sets the hour and minute on a Calendar for today and reads back its AM_PM field. Hours 0 to
     * 11 give "AM" and 12 to 23 give "PM".
     */
    private String getAM_PM(int hourOfDay, int minute) {
        String AM_PM = "";
        Calendar datetime = Calendar.getInstance();
        datetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        datetime.set(Calendar.MINUTE, minute);
        if (datetime.get(Calendar.AM_PM) == Calendar.AM)
            AM_PM = "AM";
        else if (datetime.get(Calendar.AM_PM) == Calendar.PM)
            AM_PM = "PM";
        return AM_PM;
    }

    /**
     * Zero-pads both parts to two digits, so (3, 5) gives "03:05" and (11, 30) gives "11:30".
     */
    private String formatime(int hrs, int min) {
        String gethour = hrs < 10 ? ("0" + hrs) : hrs + "";
        String getmin = min < 10 ? ("0" + min) : min + "";
        return gethour + ":" + getmin;
    }

    private void execute() {
        // The position is -1 when nothing is selected and 0 for the prompt; both fail the first
        // check below.
        int position = booktype.getSelectedItemPosition();
        String start = starttime.getText().toString();
        String end = endtime.getText().toString();
        String price_str = price.getText().toString();
        // The checks run in order and stop at the first failure, so each tap flags at most one
        // field.
        if (position <= 0) {
            AppUtils.showalert(AddSlotsActivity.this, "Please select booking type");
        } else if (TextUtils.isEmpty(start)) {
            starttime.setError("Choose start time");
            starttime.requestFocus();
        } else if (TextUtils.isEmpty(end)) {
            endtime.setError("Choose end time");
            endtime.requestFocus();
        } else if (TextUtils.isEmpty(price_str)) {
            price.setError("Enter price");
            price.requestFocus();
        } else {
            AppUtils.hidekeyboard(AddSlotsActivity.this, price);
            // The request is sent only when a connection is reported; otherwise a no-internet
            // alert is shown and nothing is sent.
            if (AppUtils.isConnectingToInternet(getApplicationContext()))
                AddSlot(start, end, String.valueOf(position), price_str);
            else
                AppUtils.Nointernetalert(AddSlotsActivity.this);
        }
    }

    private void AddSlot(String start, String end, String type, String price_str) {
        // The dialog cannot be cancelled by the user and is dismissed only in the reply callback,
        // so the screen stays blocked until a reply arrives.
        final ProgressDialog pd = new ProgressDialog(AddSlotsActivity.this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        try {
            JSONObject json = new JSONObject();
            // The slot is tied to the signed-in account through the stored user id, not through
            // anything on this form.
            json.put("userid", AppPreferences.getID(getApplicationContext()));
            json.put("StartTime", start);
            json.put("EndTime", end);
            json.put("BookType", type);
            json.put("Price", price_str);
            ServerConnector serverConnector = new ServerConnector(AddSlotsActivity.this, json.toString());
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
                        // Only code 200 counts as success. setResult must come before finish so
                        // the calling screen receives RESULT_OK.
                        if (code == 200) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            AppUtils.showalert(AddSlotsActivity.this, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            serverConnector.execute(AppUtils.ADDSLOT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
