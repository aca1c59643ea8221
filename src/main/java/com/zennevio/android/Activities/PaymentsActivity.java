/*
 * Shows the signed-in user's bookings in a RecyclerView whose adapter shares the homeModels list.
 * init sets up the toolbar and list and then calls FetchHomeData. FetchHomeData's response
 * callback refills that list and notifies the adapter. The nodata text is used for both an empty
 * result and a server error.
 */
package com.zennevio.android.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Adapters.PaymentsAdapter;
import com.zennevio.android.Models.MyBookings;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the current user's bookings under the title "Payments", fetched from
 * AppUtils.MyBooking with type "0".
 */
public class PaymentsActivity extends AppCompatActivity {
    PaymentsAdapter homeAdapter;
    RecyclerView rvhomes;
    ProgressBar progress;
    /**
     * The same list instance is handed to the adapter, so rows appear only after it is mutated and
     * notifyDataSetChanged is called.
     */
    ArrayList<MyBookings> homeModels=new ArrayList<>();
    TextView nodata;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        init();
    }

    private void init(){
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Payments");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        // The toolbar's up arrow simply finishes the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentsActivity.this.finish();
            }
        });
        rvhomes=findViewById(R.id.rvhomes);
        progress=findViewById(R.id.progress);
        nodata=findViewById(R.id.nodata);
        rvhomes.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before the fetch starts, so the list is empty until the response
        // arrives.
        homeAdapter=new PaymentsAdapter(this,homeModels);
        rvhomes.setAdapter(homeAdapter);
        FetchHomeData();
    }

    /**
     * Sends {userid, type "0"} to AppUtils.MyBooking, with the user id read from AppPreferences.
     * The progress bar stays visible until the response callback runs.
     */
    private void FetchHomeData(){
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject json = new JSONObject();
            json.put("userid", AppPreferences.getID(this));
            json.put("type",  "0");
            final String body = json.toString();
            ServerConnector loginTask;
            loginTask=new ServerConnector(PaymentsActivity.this,body);
            loginTask.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    // The old rows are cleared and the adapter notified before parsing, so a
                    // failed parse leaves an empty list rather than stale data.
                    progress.setVisibility(View.GONE);
                    homeModels.clear();
                    if(homeAdapter!=null){
                        homeAdapter.notifyDataSetChanged();
                    }
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        int code=jsonObject.getInt("code");
                        if(code==200){
                            JSONArray jsonArray=jsonObject.getJSONArray("data");
                            // With code 200, an empty data array shows "No payments found". Any
                            // other code shows the server's message instead. This code only makes
                            // nodata visible; it never hides it again.
                            if(jsonArray.length()>0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each field is read with getString, so a row missing any of
                                    // these keys throws a JSONException. The catch below only
                                    // prints it, and parsing stops at that row.
                                    String id = jsonArray.getJSONObject(i).getString("id");
                                    String UserName = jsonArray.getJSONObject(i).getString("UserName");
                                    String Slot = jsonArray.getJSONObject(i).getString("Slot");
                                    String BookType = jsonArray.getJSONObject(i).getString("BookType");
                                    String address = jsonArray.getJSONObject(i).getString("address");
                                    String latitude = jsonArray.getJSONObject(i).getString("latitude");
                                    String longitude = jsonArray.getJSONObject(i).getString("longitude");
                                    String Price = jsonArray.getJSONObject(i).getString("Price");
                                    String Status = jsonArray.getJSONObject(i).getString("Status");
                                    String Mobile = jsonArray.getJSONObject(i).getString("Mobile");
                                    String CrDate = jsonArray.getJSONObject(i).getString("CrDate");
                                    String startdate = jsonArray.getJSONObject(i).getString("startdate");
                                    String enddate = jsonArray.getJSONObject(i).getString("enddate");
                                    String isActive = jsonArray.getJSONObject(i).getString("isActive");
                                    String paidamount = jsonArray.getJSONObject(i).getString("paidamount");

                                    MyBookings homeModel=new MyBookings();
                                    homeModel.BookType=BookType;
                                    homeModel.Slot=Slot;
                                    homeModel.paidamount=paidamount;
                                    homeModel.Price=Price;
                                    homeModel.CrDate=CrDate;
                                    homeModel.Status=Status;
                                    homeModel.Mobile=Mobile;
                                    homeModel.latitude=latitude;
                                    homeModel.longitude=longitude;
                                    homeModel.address=address;
                                    homeModel.UserName=UserName;
                                    homeModel.id=id;
                                    homeModel.startdate=startdate;
                                    homeModel.enddate=enddate;
                                    homeModel.isActive=isActive;
                                    homeModels.add(homeModel);

                                }
                                // One notify after the whole loop redraws all parsed rows at once.
                                if(homeAdapter!=null){
                                    homeAdapter.notifyDataSetChanged();
                                }
                            }else {
                                nodata.setText("No payments found");
                                nodata.setVisibility(View.VISIBLE);
                            }
                        }else{
                            String message=jsonObject.getString("message");
                            nodata.setText(message);
                            nodata.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            loginTask.execute(AppUtils.MyBooking);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
