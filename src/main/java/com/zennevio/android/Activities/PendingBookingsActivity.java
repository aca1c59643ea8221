/*
 * Shows a list of the user's bookings from the server and lets the user act on each row by sending
 * a status change back to the server. Every request goes through ServerConnector with a JSON body,
 * and each response is handled in its OnSucess callback. The progress bar is shown before each
 * request and hidden when the response arrives. The booking list is refilled in place and redrawn
 * through the adapter. A change of status or payment that the server accepts, with code 200,
 * triggers a fresh fetch, so the rows always come from the server rather than from local edits.
 */
package com.zennevio.android.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.zennevio.android.Adapters.BookingsAdapter;
import com.zennevio.android.Models.MyBookings;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingBookingsActivity extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView rvhomes;
    BookingsAdapter homeAdapter;
    /**
     * The adapter is built on this same list instance. FetchHomeData clears and refills it in
     * place, so assigning a new list here would leave the adapter showing the old one.
     */
    ArrayList<MyBookings> homeModels = new ArrayList<>();
    ProgressBar progress;
    TextView nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_bookings);


        // init looks up views, so it must run after setContentView; before that, findViewById
        // would return null.
        init();


    }

    private void init() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Pending Bookings");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        // The navigation arrow just finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rvhomes = findViewById(R.id.rvhomes);
        progress = findViewById(R.id.progress);
        nodata = findViewById(R.id.nodata);
        rvhomes.setLayoutManager(new LinearLayoutManager(PendingBookingsActivity.this));
        homeAdapter = new BookingsAdapter(PendingBookingsActivity.this, homeModels);
        // pos indexes homeModels, so it must match the list the adapter is currently showing. Each
        // button sends a fixed status string: cancel sends "2", accept "3" and complete "5",
        // straight to UpdateStatus. The update button sends "4", but only after the amount dialog.
        homeAdapter.setListner(new BookingsAdapter.Onclick() {
            @Override
            public void onclick(View v, int pos) {
                switch (v.getId()) {
                    case R.id.cancel:
                        UpdateStatus(homeModels.get(pos).id, "2");
                        break;
                    case R.id.accept:
                        UpdateStatus(homeModels.get(pos).id, "3");
                        break;
                    case R.id.updatebtn:
                        // Example: tapping update on a row whose id is "17" opens the dialog.
                        // Submitting "500" then sends bookingid "17", status "4" and payment
                        // "500".
                        updatePayment(homeModels.get(pos).id, "4");

                        break;
                    case R.id.completebtn:
                        UpdateStatus(homeModels.get(pos).id, "5");
                        break;

                }


            }
        });

        rvhomes.setAdapter(homeAdapter);


        // This is the only fetch made when the screen starts; after that, lists are reloaded only
        // after a successful update.
        FetchHomeData();


    }

    /**
     * Builds and shows the amount dialog. Submit only sends a request, and closes the dialog, when
     * the field is non-empty; the amount is passed on as typed text, without being parsed as a
     * number.
     */
    private void updatePayment(String id, String s) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PendingBookingsActivity.this);
        View LabelView = getLayoutInflater().inflate(R.layout.alert_label_editor, null);
        alertDialog.setView(LabelView);
        alertDialog.setTitle("Update Payment");

        final TextInputEditText amounttv = (TextInputEditText) LabelView.findViewById(R.id.amounttv);

        // Passing null still creates the button, so getButton can return it after show. The real
        // click handler is attached below.
        alertDialog.setPositiveButton("Submit", null);

            final AlertDialog dialog = alertDialog.create();
            dialog.show();
            // Set after show(), so that the button no longer closes the dialog by itself.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        String amount = amounttv.getText().toString();
                        // Only emptiness is checked, so a value such as " " passes and is sent as
                        // it is.
                        if (TextUtils.isEmpty(amount)) {
                            amounttv.setError("Enter amount");
                            amounttv.requestFocus();

                        } else {
                            UpdatePayment(id,s, amount);
                            dialog.dismiss();

                        }
                        }
                }


            );

        }

    /**
     * Sends userid and type "1" to AppUtils.MyBooking, then rebuilds homeModels from the "data"
     * array of the response.
     */
    private void FetchHomeData() {
        progress.setVisibility(View.VISIBLE);


        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppPreferences.getID(PendingBookingsActivity.this));
            jsonObject.put("type", "1");


            String JsonData = jsonObject.toString();


            ServerConnector serverConnector = new ServerConnector(PendingBookingsActivity.this, JsonData);
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    progress.setVisibility(View.GONE);

                    // The list is emptied and redrawn before the response is parsed. A response
                    // with a non-200 code or that cannot be parsed therefore leaves an empty list
                    // rather than the previous rows.
                    homeModels.clear();
                    if (homeAdapter != null) {
                        homeAdapter.notifyDataSetChanged();
                    }

                    try {
                        JSONObject jobj = new JSONObject(result);


                        // getInt throws if "code" is missing or not numeric. The catch below then
                        // only prints the trace, so the list stays empty and the progress bar
                        // stays hidden.
                        int code = jobj.getInt("code");
                        if (code == 200) {
                            JSONArray array = jobj.getJSONArray("data");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // Every field is read with getString, which throws if the key
                                    // is absent. A missing key in any item ends the loop through
                                    // the catch. Items added before it stay in homeModels, but the
                                    // adapter is not told about them.
                                    String Id = array.getJSONObject(i).getString("id");
                                    String Name = array.getJSONObject(i).getString("UserName");
                                    String Slot = array.getJSONObject(i).getString("Slot");
                                    String type = array.getJSONObject(i).getString("BookType");
                                    String address = array.getJSONObject(i).getString("address");
                                    String latitude = array.getJSONObject(i).getString("latitude");
                                    String longitude = array.getJSONObject(i).getString("longitude");
                                    String Price = array.getJSONObject(i).getString("Price");
                                    String status = array.getJSONObject(i).getString("Status");
                                    String Mobile = array.getJSONObject(i).getString("Mobile");
                                    String CrDate = array.getJSONObject(i).getString("CrDate");
                                    String startDate = array.getJSONObject(i).getString("startdate");
                                    String endDate = array.getJSONObject(i).getString("enddate");
                                    String isActive = array.getJSONObject(i).getString("isActive");
                                    String paidamount = array.getJSONObject(i).getString("paidamount");

                                    MyBookings home = new MyBookings();
                                    home.BookType = type;
                                    home.Slot = Slot;
                                    home.paidamount = paidamount;
                                    home.Price = Price;
                                    home.CrDate = CrDate;
                                    home.Status = status;
                                    home.Mobile = Mobile;
                                    home.latitude = latitude;
                                    home.longitude = longitude;
                                    home.address = address;
                                    home.UserName = Name;
                                    home.id = Id;
                                    home.startdate=startDate;
                                    home.enddate=endDate;
                                    home.isActive=isActive;
                                    // userid is read straight from the item, without a local
                                    // variable.
                                    home.userid = array.getJSONObject(i).getString("userid");

                                    homeModels.add(home);


                                }

                                // The adapter is notified once, after the whole array has been
                                // added.
                                if (homeAdapter != null) {
                                    homeAdapter.notifyDataSetChanged();
                                }
                            } else {
                                nodata.setText("No Pending booking found");
                                nodata.setVisibility(View.VISIBLE);

                            }

                        } else {


                            // A non-200 code shows the server's message in the empty-state view.
                            // If "message" is missing, getString throws and nothing is shown.
                            String message = jobj.getString("message");

                            nodata.setText(message);
                            nodata.setVisibility(View.VISIBLE);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

            // The listener is registered before the task is started, so it is in place when the
            // response arrives.
            serverConnector.execute(AppUtils.MyBooking);


        } catch (Exception e) {
            // This catch covers building the body and starting the connector. If an exception
            // lands here, the progress bar stays visible, because only the callback hides it.
            e.printStackTrace();
        }


    }

    /**
     * Sends userid, bookingid and the given status string to AppUtils.UPDATEBooking. Success leads
     * to a full reload rather than a change to the single row.
     */
    private void UpdateStatus(String id, String status) {
        progress.setVisibility(View.VISIBLE);


        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppPreferences.getID(PendingBookingsActivity.this));
            jsonObject.put("bookingid", id);
            jsonObject.put("status", status);


            String JsonData = jsonObject.toString();


            ServerConnector serverConnector = new ServerConnector(PendingBookingsActivity.this, JsonData);
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    progress.setVisibility(View.GONE);

                    try {
                        JSONObject jobj = new JSONObject(result);


                        int code = jobj.getInt("code");
                        if (code == 200) {
                            // FetchHomeData shows the progress bar again and replaces every row,
                            // so the changed booking shows whatever status the server now reports.
                            FetchHomeData();

                        } else {

                            String message = jobj.getString("message");
                            // Non-200 responses are shown as an alert, not in the empty-state
                            // view, and the list stays as it is.
                            AppUtils.showalert(PendingBookingsActivity.this,message);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

            serverConnector.execute(AppUtils.UPDATEBooking);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Does the same as UpdateStatus, plus a "payment" field holding the amount text from the
     * dialog, and sends it to AppUtils.UPDATEPayment. It differs from updatePayment only in case:
     * that method shows the dialog, while this one sends the request.
     */
    private void UpdatePayment(String id, String status, String amount) {
        progress.setVisibility(View.VISIBLE);


        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppPreferences.getID(PendingBookingsActivity.this));
            jsonObject.put("bookingid", id);
            jsonObject.put("status", status);
            jsonObject.put("payment", amount);


            String JsonData = jsonObject.toString();


            ServerConnector serverConnector = new ServerConnector(PendingBookingsActivity.this, JsonData);
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    progress.setVisibility(View.GONE);

                    try {
                        JSONObject jobj = new JSONObject(result);


                        int code = jobj.getInt("code");
                        if (code == 200) {
                            // As with status changes, a payment the server accepts reloads the
                            // whole list.
                            FetchHomeData();

                        } else {

                            String message = jobj.getString("message");
                            // A rejected payment shows the server's message as an alert and leaves
                            // the list unchanged.
                            AppUtils.showalert(PendingBookingsActivity.this,message);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

            // The callback is set before execute, as in the other two requests.
            serverConnector.execute(AppUtils.UPDATEPayment);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
