/*
 * Loads one library's details from the server using the intent's "id" extra, fills the screen,
 * then chains a second request for that library's reviews into a list shared with the review
 * adapter. onCreate runs init, which binds views and click handlers, before FetchHomeData, whose
 * callback writes into those views. Location updates take two paths that both end in
 * UpdateLocation. The current-location path goes askPermission, then onRequestPermissionsResult,
 * then fetchLocation, then the FetchLocation geocoding task. The search path starts
 * SearchPlaceActivity with request code 200 and reads the result in onActivityResult. The fields
 * address and city are shared state: each path sets them just before UpdateLocation reads and
 * sends them.
 */
package com.zennevio.android.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zennevio.android.Adapters.SlidingImageAdapter;
import com.zennevio.android.Adapters.UserReviewsAdapter;
import com.zennevio.android.Models.UserReviews;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;
import com.zennevio.android.utils.LocationTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Shows one library's details, images and reviews, and routes to booking or login. A library
 * viewing its own details can also send the device's current or searched location to the server
 * when the stored coordinates are both zero.
 */
public class LibraryDetailsActivity extends AppCompatActivity {

    RecyclerView rvhomes;
    /**
     * The adapter holds this same list object, so FetchReviewData changes it in place and notifies
     * the adapter instead of replacing it.
     */
    ArrayList<UserReviews> homeModels=new ArrayList<>();
    UserReviewsAdapter adapter;
    ProgressBar progress;
    TextView title;
    RelativeLayout bookseat,cancel;
    ViewPager mPager;
    CircleIndicator indicator;
    TextView mobiletv;
    TextView emailtv;
    TextView addresstv;
    TextView facilty;
    TextView descritiontv;
    TextView distancetv;

    /**
     * Created anew on each fetchLocation call and stopped in onDestroy; null until the first
     * current-location tap.
     */
    LocationTrack locationTrack;
    /**
     * Last device fix, written by fetchLocation on the UI thread and read by
     * FetchLocation.doInBackground on a worker thread.
     */
    double latitude;
    double longitude;
    /**
     * Filled by onActivityResult or FetchLocation right before UpdateLocation, which puts both
     * into its request body.
     */
    String address;
    String city;

    /**
     * One request code covers both the first request and the retry after the rationale dialog, so
     * onRequestPermissionsResult handles both the same way.
     */
    private static final int ALL_PERMISSIONS_RESULT = 101;
    /**
     * Null until askPermission runs; onRequestPermissionsResult walks this list, not the arrays
     * the system passes in.
     */
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    TextView pricetv;
    TextView seatstv;
    TextView opentimetv;
    TextView closetimetv;
    TextView averagetv;
    TextView totalratingtv;
    RelativeLayout currentocation,updatelocation;
    RelativeLayout locationupdatelay;

    /**
     * Asks for fine and coarse location plus storage read/write. On API 23 and up with any of them
     * missing, it requests them and continues in onRequestPermissionsResult; otherwise it goes
     * straight to fetchLocation.
     */
    private void askPermission(){

        permissions.add(ACCESS_FINE_LOCATION);
        permissions.add(ACCESS_COARSE_LOCATION);
        permissions.add(READ_EXTERNAL_STORAGE);
        permissions.add(WRITE_EXTERNAL_STORAGE);

        // Despite the helper's name, this keeps every permission that is not currently granted,
        // whether or not it was asked before.
        permissionsToRequest = findUnAskedPermissions(permissions);
        //get the permissions we have asked for before but are not granted..
        //we will store this in a global list to access later.
        if(Build.VERSION.SDK_INT >= 23 && permissionsToRequest.size() > 0)//we need to ask for permissions
            {
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
            }
            else{
                fetchLocation();
            }

    }
    /**
     * init must run first because the network callbacks started by FetchHomeData write into the
     * views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_details);
        init();
        FetchHomeData();
    }

    private void init() {
        currentocation=findViewById(R.id.currentocation);
        currentocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askPermission();
            }
        });
        updatelocation=findViewById(R.id.updatelocation);
        updatelocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 200 is the value onActivityResult checks to read the chosen place.
                Intent intent=new Intent(LibraryDetailsActivity.this,SearchPlaceActivity.class);
                startActivityForResult(intent,200);
            }
        });
        locationupdatelay=findViewById(R.id.locationupdatelay);
        cancel=findViewById(R.id.cancel);
        mPager=findViewById(R.id.pager);
        indicator=findViewById(R.id.indicator);
        facilty=findViewById(R.id.facilty);
        descritiontv=findViewById(R.id.descritiontv);
        bookseat=findViewById(R.id.bookseat);
        progress=findViewById(R.id.progress);
        title=findViewById(R.id.title);
        distancetv=findViewById(R.id.distance);
        pricetv=findViewById(R.id.pricetv);
        seatstv=findViewById(R.id.seatstv);
        opentimetv=findViewById(R.id.opentimetv);
        closetimetv=findViewById(R.id.closetimetv);
        mobiletv=findViewById(R.id.mobiletv);
        emailtv=findViewById(R.id.emailtv);
        addresstv=findViewById(R.id.address);
        averagetv=findViewById(R.id.averagetv);
        totalratingtv=findViewById(R.id.totalratingtv);
        bookseat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-in user goes to booking with the name, distance and address copied from
                // the displayed text, so a tap before the details arrive sends empty strings.
                // Otherwise the login screen opens with a "from" extra.
                if(AppPreferences.isUserLoggedIn(getApplicationContext())) {
                    Intent intent = new Intent(LibraryDetailsActivity.this, BookLibraryActivity.class);
                    intent.putExtra("id", getIntent().getStringExtra("id"));
                    intent.putExtra("name",title.getText().toString());
                    intent.putExtra("distance",distancetv.getText().toString());
                    intent.putExtra("address",addresstv.getText().toString());
                    startActivity(intent);
                }else{
                    Intent intent=new Intent(LibraryDetailsActivity.this,LoginActivity.class);
                    intent.putExtra("from","librarydetail");
                    startActivity(intent);
                }
            }
        });
        rvhomes=findViewById(R.id.rvhomes);
        progress=findViewById(R.id.progress);
        rvhomes.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty shared list; reviews show up only after
        // FetchReviewData fills it.
        adapter =new UserReviewsAdapter(this,homeModels);
        rvhomes.setAdapter(adapter);
        // A true "show" extra hides both the booking button and the cancel bar. A later details
        // response with no slots still makes the cancel bar visible again.
        if(getIntent().hasExtra("show") && getIntent().getBooleanExtra("show",false)){
            bookseat.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
        }
    }
    /**
     * Posts {userid, libid} to LIBDETAILS. The response callback hides the spinner before parsing,
     * so a parse failure leaves the spinner hidden and the views blank, with only a stack trace
     * logged.
     */
    private void FetchHomeData() {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppPreferences.getID(this));
            jsonObject.put("libid", getIntent().getStringExtra("id"));
            String body =jsonObject.toString();
            ServerConnector connector=new ServerConnector(this,body);
            connector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    progress.setVisibility(View.GONE);
                    try{
                        JSONObject jobj=new JSONObject(result);
                        // Any code other than 200 shows the server's "message" in an alert and
                        // skips the reviews request.
                        if( jobj.getInt("code")==200){
                            JSONObject jsonObject=jobj.getJSONObject("data");
                            String id=jsonObject.getString("id");
                            String UserName=jsonObject.getString("UserName");
                            String photo=jsonObject.getString("photo");
                            String distance=jsonObject.getString("distance");
                            // The server can send the literal text "null" in any letter case, for
                            // example "NULL", which becomes "" so the view never shows it.
                            if(!TextUtils.isEmpty(distance)&&distance.equalsIgnoreCase("null")){
                                distance="";
                            }
                            String address=jsonObject.getString("address");
                            String latitude=jsonObject.getString("latitude");
                            String longitude=jsonObject.getString("longitude");
                            String city=jsonObject.getString("city");
                            String email=jsonObject.getString("email");
                            String mobile=jsonObject.getString("mobile");
                            String Description=jsonObject.getString("Description");
                            String Facilities=jsonObject.getString("Facilities");
                            String BookingPrice=jsonObject.getString("BookingPrice");
                            String OpenTime=jsonObject.getString("OpenTime");
                            String CloseTime=jsonObject.getString("CloseTime");
                            String Seats=jsonObject.getString("Seats");

                            // The location prompt shows only to the library viewing its own
                            // details (UpdateLocation sends the signed-in id), and only when both
                            // coordinates are exactly "0.0". A value of "0" or "0.00" hides it.
                            if(id.equals(AppPreferences.getID(LibraryDetailsActivity.this))&&latitude.equalsIgnoreCase("0.0")&&longitude.equalsIgnoreCase("0.0")){
                                locationupdatelay.setVisibility(View.VISIBLE);
                            }else{
                                locationupdatelay.setVisibility(View.GONE);
                            }
                            title.setText(UserName);
                            distancetv.setText(distance);
                            addresstv.setText(address);
                            emailtv.setText(email);
                            mobiletv.setText(mobile);
                            descritiontv.setText(Description);
                            facilty.setText(Facilities);
                            // A price of "500" is shown as "500/m".
                            pricetv.setText(BookingPrice+"/m");
                            opentimetv.setText(OpenTime);
                            closetimetv.setText(CloseTime);
                            seatstv.setText(Seats);
                            // getJSONArray throws when "imageurl" is absent or not an array.
                            // Control then jumps to the catch, and slots and reviews are never
                            // processed.
                            JSONArray  jarr=jsonObject.getJSONArray("imageurl");
                            if(jarr!=null){
                                SlidingImageAdapter adapter=new SlidingImageAdapter(getApplicationContext(),jarr);
                                mPager.setAdapter(adapter);
                                indicator.setViewPager(mPager);
                            }
                            // An empty "slots" array means nothing can be booked, so the booking
                            // button is replaced by the cancel bar.
                            JSONArray jarry=jsonObject.getJSONArray("slots");
                            if(jarry!=null){
                                if(jarry.length()==0){
                                    cancel.setVisibility(View.VISIBLE);
                                    bookseat.setVisibility(View.GONE);
                                }
                            }
                            // Reviews are requested only after a successful details response, so
                            // the two requests never run against a failed details load.
                            FetchReviewData(id);
                        }else {
                            String message=jobj.getString("message");
                            AppUtils.showalert(LibraryDetailsActivity.this,message);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            connector.execute(AppUtils.LIBDETAILS);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts {userid, vendorid} to GETUSERREVIEW, with vendorid taken from the intent's "id" extra
     * rather than the argument.
     */
    private void FetchReviewData(String id) {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppPreferences.getID(this));
            jsonObject.put("vendorid", getIntent().getStringExtra("id"));
            String body =jsonObject.toString();
            ServerConnector connector=new ServerConnector(this,body);
            connector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    progress.setVisibility(View.GONE);
                    try{
                        JSONObject jobj=new JSONObject(result);
                        if( jobj.getInt("code")==200){
                            JSONArray jarry=jobj.getJSONArray("reviews");
                            // An empty reviews array leaves the current list and adapter
                            // untouched, so earlier reviews stay on screen.
                            if(jarry.length()>0){
                                // Clearing first means a repeated call replaces the reviews
                                // instead of appending duplicates; the adapter is told at once so
                                // it never indexes into the old items.
                                homeModels.clear();
                                if (adapter!=null)
                                    adapter.notifyDataSetChanged();
                                for ( int i=0;i<jarry.length();i++) {
                                    String id=jarry.getJSONObject(i).getString("id");
                                    String UserName=jarry.getJSONObject(i).getString("UserName");
                                    String feedback=jarry.getJSONObject(i).getString("feedback");
                                    String photo=jarry.getJSONObject(i).getString("photo");
                                    String CrDate=jarry.getJSONObject(i).getString("CrDate");

                                    String ratings=jarry.getJSONObject(i).getString("ratings");

                                    UserReviews model=new UserReviews();
                                    model.photo=photo;
                                    model.ratings=ratings;
                                    model.feedback=feedback;
                                    model.CrDate=CrDate;
                                    model.UserName=UserName;
                                    model.id=id;
                                    homeModels.add(model);
                                }
                                if (adapter!=null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            connector.execute(AppUtils.GETUSERREVIEW);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts only on request 200 with RESULT_OK and non-null data. The place name becomes address,
     * and city is blanked because the search result carries none. The update is sent only when
     * both "lat" and "lng" are non-empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==200){
            if(resultCode==RESULT_OK){
                if(data!=null){
                    address=data.getStringExtra("placename");
                    city="";
                    String latitute=data.getStringExtra("lat");
                    String longitude=data.getStringExtra("lng");
                    if(!TextUtils.isEmpty(latitute)&&!TextUtils.isEmpty(longitude)){
                        UpdateLocation(latitute,longitude);
                    }
                }
            }
        }


    }

    /**
     * Returns the subset of wanted that hasPermission reports as not granted, in the same order;
     * it is empty when all are granted.
     */
    private ArrayList findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList result = new ArrayList();

        for (String perm : wanted) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }
    /**
     * Before API 23, canMakeSmores is false and this returns true, since those versions grant
     * permissions at install time.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            return (Build.VERSION.SDK_INT <Build.VERSION_CODES.M|| (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
        }
        return true;
    }

    /**
     * Posts the signed-in id, the current address and city fields, and the coordinates as strings
     * to updatevendoraddress. Only code 200 hides the prompt; any other reply or error leaves it
     * visible with no message shown.
     */
    private void UpdateLocation(String latitute,String longitude) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Id", AppPreferences.getID(this));
            jsonObject.put("address", address);
            jsonObject.put("city", city);
            jsonObject.put("lat", latitute);
            jsonObject.put("lng", longitude);
            String body = jsonObject.toString();
            ServerConnector connector = new ServerConnector(this, body);
            connector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        if (jobj.getInt("code") == 200) {
                            locationupdatelay.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connector.execute(AppUtils.updatevendoraddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True from API 23 upward, meaning greater than API 22, where runtime permission checks apply.
     */
    private boolean canMakeSmores() {
        return(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }
    /**
     * Handles the answer to askPermission's request, and to its own retry, since both use
     * ALL_PERMISSIONS_RESULT.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case ALL_PERMISSIONS_RESULT:

                // Each permission is checked again rather than read from grantResults, and only
                // this answer's rejections count.
                permissionsRejected.clear();
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    }
                }

                // If even one permission is refused, for example storage denied while location is
                // granted, location is not fetched. The rationale dialog appears only when the
                // system allows a rationale for the first refused permission; otherwise nothing
                // further happens.
                if (permissionsRejected.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // The retry asks only for the refused permissions,
                                                // and its answer comes back through this same
                                                // method.
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                            }
                                        }
                                    });
                            return;
                        }
                    }
                } else {

                    // Reached only when every permission in permissionsToRequest is now granted.
                    fetchLocation();

                }

                break;
        }

    }
    /**
     * OK runs the given listener; Cancel just closes the dialog with no further action.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LibraryDetailsActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * Stops the tracker's location updates when the screen goes away; nothing else is released
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationTrack!=null){
            locationTrack.stopListener();
        }
    }



/*Fetch Location*/
public List<Address> getAddress(double latitude,double longitude) {

    // Runs on FetchLocation's worker thread and asks Geocoder for at most one address. It returns
    // null on IOException and may return an empty list when nothing matches.
    Geocoder geocoder;
    List<Address> addresses=null;
    geocoder = new Geocoder(this, Locale.getDefault());
    try {
        addresses = geocoder.getFromLocation(latitude, longitude, 1);
    } catch (IOException e) {
        e.printStackTrace();
        // called from a background thread, so the toast is posted to the UI thread
        final String message = e.getMessage();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LibraryDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    return addresses;
}


    /**
     * If the tracker cannot supply a location, it shows its settings alert and nothing is geocoded
     * or sent. Otherwise the fix is copied into fields that the async task reads.
     */
    private void fetchLocation() {
    // A repeated tap replaces the tracker, so the earlier one stops listening first.
    if (locationTrack!=null){
        locationTrack.stopListener();
    }
    locationTrack = new LocationTrack( LibraryDetailsActivity.this);


    if (locationTrack.canGetLocation()) {


         longitude =  locationTrack.getLongitude();
         latitude =  locationTrack.getLatitude();


        new FetchLocation().execute();
    } else {

        locationTrack.showSettingsAlert();
    }
}
    /*Fetch Location*/
    class FetchLocation extends AsyncTask<Void,Void,List<Address>>{
        /**
         * Reverse-geocodes the stored fix off the UI thread and, on success, sends it through
         * UpdateLocation. The dialog is created when the task is constructed, so the task must be
         * built on the UI thread, as fetchLocation does.
         */
        ProgressDialog dialog=new ProgressDialog(LibraryDetailsActivity.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Fetching Location Please wait...");
            // A touch outside does not close the dialog, so it stays until onPostExecute dismisses
            // it; the back key is not blocked here.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Reads the latitude and longitude fields as they stand when the worker runs.
         */
        @Override
        protected List<Address> doInBackground(Void... voids) {
            List<Address> list=null;
            list=getAddress(latitude,longitude);

            return list;
        }

        /**
         * Runs on the UI thread and always dismisses the dialog first. A null or empty result
         * sends nothing and leaves the prompt visible.
         */
        @Override
        protected void onPostExecute(List<Address> addressList) {
            super.onPostExecute(addressList);
            dialog.dismiss();
            if(addressList!=null){
                if(addressList.size()>0){
                    Address obj = addressList.get(0);
                    // This combined text is only logged; a missing part is concatenated as the
                    // text "null".
                    String add = obj.getAddressLine(0);
                    add = add + "\n" + obj.getCountryName();
                    add = add + "\n" + obj.getCountryCode();
                    add = add + "\n" + obj.getAdminArea();
                    add = add + "\n" + obj.getPostalCode();
                    add = add + "\n" + obj.getSubAdminArea();
                    add = add + "\n" + obj.getLocality();
                    add = add + "\n" + obj.getSubThoroughfare();

                    Log.v("IGA", "Address" + add);

                    address = obj.getAddressLine(0);

                    city = obj.getLocality();

                    // Only strictly positive coordinates are sent. A fix of 19.07, 72.87 is sent,
                    // but one of -33.86, 151.2, or a zero reading, is skipped and the prompt stays
                    // visible.
                    if(latitude>0&&longitude>0){
                        UpdateLocation(String.valueOf(latitude),String.valueOf(longitude));
                    }
                }
            }


        }
    }

}
