/*
 * Shows a library's profile as a form that starts read-only, fills it from the server's LIBDETAILS
 * reply when the screen is created, and lets the user edit it and resend it to UPDATELibrary. The
 * edit icon calls updateui(true) to unlock the fields. Tapping the fetch text runs askPermission,
 * then fetchLocation and the FetchLocation task, which fill the address and city from the
 * tracker's coordinates. Tapping signup validates every field in execute before Register posts
 * them as JSON and, on code 200, locks the form again. The latitude and longitude fields are
 * shared: FetchHomeData and fetchLocation write them and Register sends them, while images picked
 * through openimage and onActivityResult are kept in urls and drawn by addlay but not sent by
 * Register.
 */
package com.zennevio.android.Activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;
import com.zennevio.android.utils.LocationTrack;
import com.zennevio.android.utils.PathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LibraryProfileActivity extends AppCompatActivity {

    public static final int PICK_IMAGE = 1;
    /**
     * Request code that ties askPermission's request to its case in onRequestPermissionsResult; it
     * is reused when the rejected permissions are asked for again.
     */
    private static final int ALL_PERMISSIONS_RESULT = 101;

    Toolbar toolbar;
    TextView fetchtv;
    EditText seatstv, faclitiestv, bookingpricetv, descriptiontv, opentimetv, closetimetv, address, mobile, username, email, city;
    RelativeLayout signup;
    Button btnimglib, images;
    ImageView editprofile;

    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Set by askPermission to the permissions still missing; onRequestPermissionsResult rechecks
     * this list, so askPermission must run before any result with ALL_PERMISSIONS_RESULT arrives.
     */
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected = new ArrayList<>();

    /**
     * Paths of the chosen images in the order they were added; openimage, onActivityResult and
     * addlay together hold it to at most five entries.
     */
    ArrayList<String> urls = new ArrayList<>();

    LinearLayout libraryimglay, btmlay;

    /**
     * Mirrors the last mode given to updateui; the open and close time fields read it to decide
     * whether a tap opens the time picker.
     */
    boolean isedit = false;

    LocationTrack locationTrack;

    /**
     * Last known position. FetchHomeData sets it from the stored profile, fetchLocation overwrites
     * it with the tracker's coordinates, and Register sends whichever was written last; both stay
     * 0.0 until one of them runs.
     */
    double latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_profile);

        // init must come first, because FetchHomeData's reply writes into the views that init
        // looks up, and init also locks the form through updateui(false).
        init();
        FetchHomeData();
    }

    /**
     * Switches the whole form between viewing and editing. In edit mode every input is enabled,
     * the fetch-location text and the bottom bar appear and the edit icon hides; viewing mode
     * reverses all three. Leaving edit mode does not restore earlier values, so text typed before
     * the bottom bar is tapped stays in the fields.
     */
    void updateui(boolean isedit) {
        this.isedit = isedit;

        username.setEnabled(isedit);
        mobile.setEnabled(isedit);
        address.setEnabled(isedit);
        email.setEnabled(isedit);
        city.setEnabled(isedit);
        seatstv.setEnabled(isedit);
        faclitiestv.setEnabled(isedit);
        bookingpricetv.setEnabled(isedit);
        descriptiontv.setEnabled(isedit);
        opentimetv.setEnabled(isedit);
        closetimetv.setEnabled(isedit);

        if (isedit) {
            fetchtv.setVisibility(View.VISIBLE);
            btmlay.setVisibility(View.VISIBLE);
            editprofile.setVisibility(View.GONE);
        } else {
            fetchtv.setVisibility(View.GONE);
            btmlay.setVisibility(View.GONE);
            editprofile.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds the list of location and storage permissions, keeps those not yet granted, and
     * requests them together. When nothing is missing, or on API levels below 23 where no runtime
     * request exists, it goes straight to fetchLocation; fetchLocation is reached only from here
     * or from the permission result.
     */
    private void askPermission() {
        permissions.add(ACCESS_FINE_LOCATION);
        permissions.add(ACCESS_COARSE_LOCATION);
        permissions.add(READ_EXTERNAL_STORAGE);
        permissions.add(WRITE_EXTERNAL_STORAGE);

        permissionsToRequest = findUnAskedPermissions(permissions);
        if (Build.VERSION.SDK_INT >= 23 && permissionsToRequest.size() > 0) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
        } else fetchLocation();
    }


    /**
     * Filters wanted down to the entries hasPermission reports as not granted, keeping their
     * order; an empty list means everything is already granted.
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
     * Below API 23 permissions are granted at install, so the method answers true there and only
     * asks checkSelfPermission on newer versions.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * True from API 23 upward, the first level with runtime permissions.
     */
    private boolean canMakeSmores() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Works from permissionsToRequest, the list that was asked for, rechecking each entry
            // with hasPermission rather than reading the grantResults array.
            case ALL_PERMISSIONS_RESULT:
                // Only this answer's rejections count, so a permission granted on a later request
                // no longer blocks the location.
                permissionsRejected.clear();
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    }
                }

                // Any rejection stops the flow here, so location is fetched only when every asked
                // permission is granted. If the system says a rationale is due for the first
                // rejected one, a dialog offers to ask again with the same request code, which
                // brings the answer back into this case. Otherwise nothing more happens until the
                // user taps the fetch text again.
                if (permissionsRejected.size() > 0) {


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                            }
                                        }
                                    });
                            return;
                        }
                    }

                } else {
                    fetchLocation();
                }

                break;
        }

    }

    /**
     * The positive button runs okListener; Cancel has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LibraryProfileActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tracker exists only after fetchLocation has run, hence the null check before
        // stopping it.
        if (locationTrack != null) {
            locationTrack.stopListener();
        }
    }


    /**
     * Geocoder can block on a lookup, so this runs from FetchLocation.doInBackground. It asks for
     * at most one result and returns null if the lookup throws IOException; the error's toast is
     * then posted to the UI thread.
     */
    public List<Address> getAddress(double latitude, double longitude) {
        List<Address> addresses = null;
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        try {
            addresses = geoCoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
            final String message = e.getMessage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LibraryProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // A null return, or an empty list when nothing matches, leaves the form unchanged in
        // onPostExecute.
        return addresses;
    }

    private void fetchLocation() {
        // A repeated tap replaces the tracker, so the earlier one stops listening first.
        if (locationTrack != null) {
            locationTrack.stopListener();
        }
        locationTrack = new LocationTrack(LibraryProfileActivity.this);


        // The coordinates are copied into the fields before the task starts, because
        // doInBackground reads the fields rather than taking parameters. When canGetLocation
        // returns false, showSettingsAlert is called instead and latitude and longitude keep their
        // earlier values.
        if (locationTrack.canGetLocation()) {


            longitude = locationTrack.getLongitude();
            latitude = locationTrack.getLatitude();

            // execute queues the task; its result arrives in onPostExecute on the UI thread.
            new FetchLocation().execute();

        } else {

            locationTrack.showSettingsAlert();
        }
    }

    /**
     * Reverse-geocodes the current latitude and longitude off the UI thread, with a progress
     * dialog shown from onPreExecute until onPostExecute, then writes the first match's street
     * line and locality into the form.
     */
    class FetchLocation extends AsyncTask<Void, Void, List<Address>> {

        /**
         * Created in the constructor when fetchLocation builds the task on the UI thread, so the
         * dialog exists before onPreExecute shows it.
         */
        ProgressDialog dialog;

        public FetchLocation() {
            dialog = new ProgressDialog(LibraryProfileActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Fetching Location Please wait...");
            // Only a touch outside is blocked; the back key can still close the dialog while the
            // lookup runs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected List<Address> doInBackground(Void... voids) {
            return getAddress(latitude, longitude);
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);
            dialog.dismiss();
            if (addresses != null && !addresses.isEmpty()) {
                Address fetchedAddress = addresses.get(0);

                // Collects every part of the address for the log only; an absent part appears as
                // "null" in the string, since the getters return null for missing parts and string
                // concatenation prints that.
                String dart = "";
                dart += fetchedAddress.getAddressLine(0) + "\n";
                dart += fetchedAddress.getCountryName() + "\n";
                dart += fetchedAddress.getCountryCode() + "\n";
                dart += fetchedAddress.getAdminArea() + "\n";
                dart += fetchedAddress.getPostalCode() + "\n";
                dart += fetchedAddress.getSubAdminArea() + "\n";
                dart += fetchedAddress.getLocality() + "\n";
                dart += fetchedAddress.getSubThoroughfare();

                Log.v("IGA", "Address" + dart);

                address.setText(fetchedAddress.getAddressLine(0));
                city.setText(fetchedAddress.getLocality());
            }
        }
    }

    /**
     * Opens the system image chooser with request code 7, which onActivityResult matches, capping
     * the list at five images by checking urls. Without read storage permission it asks for it
     * with request code 100, which has no case in onRequestPermissionsResult, so after granting
     * the user taps the button again.
     */
    private void openimage() {


        if (urls.size() < 5) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 7);
            } else {
                ActivityCompat.requestPermissions(LibraryProfileActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Only 5 images allowed", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Looks up each view and attaches its click handlers; the open and close time fields get
     * picker handlers so their values are chosen rather than typed.
     */
    private void init() {

        images = findViewById(R.id.images);
        images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LibraryProfileActivity.this, LibraryImagesActivity.class);
                startActivity(intent);
            }
        });

        // Tapping the bottom bar leaves edit mode without saving.
        btmlay = (LinearLayout) findViewById(R.id.btmlay);
        btmlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateui(false);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("My Profile");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        // The navigation arrow closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        fetchtv = (TextView) findViewById(R.id.fetchtv);
        // Starts the permission and location chain that ends with FetchLocation filling the
        // address and city.
        fetchtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askPermission();
            }
        });

        btnimglib = (Button) findViewById(R.id.btnimglib);
        btnimglib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openimage();
            }
        });

        editprofile = (ImageView) findViewById(R.id.editprofile);
        editprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateui(true);
            }
        }); 

        libraryimglay = (LinearLayout) findViewById(R.id.libraryimglay);

        seatstv = (EditText) findViewById(R.id.seatstv);
        faclitiestv = (EditText) findViewById(R.id.faclitiestv);
        bookingpricetv = (EditText) findViewById(R.id.bookingpricetv);
        descriptiontv = (EditText) findViewById(R.id.descriptiontv);
        opentimetv = (EditText) findViewById(R.id.opentimetv);
        closetimetv = (EditText) findViewById(R.id.closetimetv);

        address = (EditText) findViewById(R.id.address);
        username = (EditText) findViewById(R.id.username);
        mobile = (EditText) findViewById(R.id.mobile);
        email = (EditText) findViewById(R.id.email);
        city = (EditText) findViewById(R.id.city);
        signup = (RelativeLayout) findViewById(R.id.signup);

        // The signup layout acts as the save button: execute validates the form and then calls
        // Register.
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execute();
            }
        });

        // The picker opens only while editing. It starts at the current hour and minute and uses
        // the 12-hour display, since the last constructor argument is false.
        opentimetv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isedit) {


                    // Get Current Time
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(LibraryProfileActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {



                            // The suffix is taken from the 24-hour value before the hour is
                            // changed. The hour then maps to the 12-hour clock: 13 to 23 lose
                            // twelve, 12 stays 12 and 0 becomes 12. Example: 15:05 gives "PM" and
                            // hour 3, so the field reads "03:05 PM"; 00:30 gives "12:30 AM".
                            String AM_PM = getAM_PM(selectedHour, selectedMinute);


                            if(selectedHour >= 12) {
                                if (selectedHour >= 13 && selectedHour < 24)
                                    selectedHour -= 12;
                                else
                                    selectedHour = 12;
                            }
                            else if(selectedHour == 0) {
                                selectedHour = 12;
                            }
                            String time = formatime(selectedHour, selectedMinute)+" "+AM_PM;

                            opentimetv.setText(time);



                        }
                    }, hour, minute, false);
                    mTimePicker.setTitle("Select Time");

                    mTimePicker.show();

                }
            }
        });

        closetimetv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isedit) {

                    // Get Current Time
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(LibraryProfileActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                            // Same conversion as for the open time: 12:00 keeps hour 12 with "PM",
                            // giving "12:00 PM", and 09:15 stays hour 9, giving "09:15 AM".
                            String AM_PM = getAM_PM(selectedHour, selectedMinute);


                            if(selectedHour >= 12) {
                                if (selectedHour >= 13 && selectedHour < 24)
                                    selectedHour -= 12;
                                else
                                    selectedHour = 12;
                            }
                            else if(selectedHour == 0) {
                                selectedHour = 12;
                            }
                            String time = formatime(selectedHour, selectedMinute)+" "+AM_PM;

                            closetimetv.setText(time);



                        }
                    }, hour, minute, false);
                    mTimePicker.setTitle("Select Time");

                    mTimePicker.show();
                }

            }
        });

        // Runs last so every view updateui touches has already been looked up.
        updateui(false);
    }

    /**
     * Lets Calendar decide the half of the day: after HOUR_OF_DAY is set on today's date, AM_PM
     * reads AM for hours 0 to 11 and PM for 12 to 23.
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
     * Pads hours and minutes to two digits each with a leading zero below ten; for example (3, 5)
     * gives "03:05" and (12, 30) gives "12:30".
     */
    private String formatime(int hrs,int min){

        String gethour = hrs < 10 ? ("0" + hrs) : hrs + "";
        String getmin = min < 10 ? ("0" + min) : min + "";
        String time = gethour + ":" + getmin;
        return time;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only answers from openimage's chooser count; a cancelled pick or a missing intent is
        // ignored.
        if (requestCode == 7 && resultCode == RESULT_OK && null != data) {
            try {
                // The extension is read from the resolved file path, and only jpeg, jpg or png
                // pass, in any letter case. An accepted path is added while urls holds fewer than
                // five, then addlay redraws the list; any other extension brings an alert. An
                // exception while resolving the path is printed and the pick dropped.
                String path = PathUtil.getPath(getApplicationContext(), data.getData());
                String type = MimeTypeMap.getFileExtensionFromUrl(path);
                if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg"))) {
                    if (!TextUtils.isEmpty(path) && urls.size() < 5) {
                        urls.add(path);
                        addlay();
                    }
                } else {
                    AppUtils.showalert(LibraryProfileActivity.this, "Invalid image format");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads every field, then checks them in a fixed order and stops at the first failure, putting
     * an error on that field and focusing it. The mobile number must be exactly ten characters and
     * the email must pass AppUtils.emailValidator. Only when all pass is the keyboard hidden, and
     * Register runs only if a connection is reported; otherwise the no-internet alert shows.
     */
    private void execute() {
        String username_str = username.getText().toString();
        String mobile_str = mobile.getText().toString();
        String email_str = email.getText().toString();
        String statestr = city.getText().toString();
        String address_str = address.getText().toString();
        String seats = seatstv.getText().toString();
        String faclities = faclitiestv.getText().toString();
        String bkngprice = bookingpricetv.getText().toString();
        String desc = descriptiontv.getText().toString();
        String otime = opentimetv.getText().toString();
        String ctime = closetimetv.getText().toString();

        if (TextUtils.isEmpty(username_str)) {
            username.setError("Enter username");
            username.requestFocus();
        } else if (TextUtils.isEmpty(mobile_str)) {
            mobile.setError("Enter mobile number");
            mobile.requestFocus();
        } else if (mobile_str.length() != 10) {
            mobile.setError("Enter valid mobile number");
            mobile.requestFocus();
        } else if (TextUtils.isEmpty(email_str)) {
            email.setError("Enter email");
            email.requestFocus();
        } else if (!AppUtils.emailValidator(email_str)) {
            email.setError("Enter valid email");
            email.requestFocus();
        } else if (TextUtils.isEmpty(address_str)) {
            address.setError("Enter address");
            address.requestFocus();
        } else if (TextUtils.isEmpty(statestr)) {
            city.setError("Enter city");
            city.requestFocus();
        } else if (TextUtils.isEmpty(seats)) {
            seatstv.setError("Enter seats");
            seatstv.requestFocus();
        } else if (TextUtils.isEmpty(faclities)) {
            faclitiestv.setError("Enter Facilitates");
            faclitiestv.requestFocus();
        } else if (TextUtils.isEmpty(bkngprice)) {
            bookingpricetv.setError("Enter Booking Price");
            bookingpricetv.requestFocus();

        } else if (TextUtils.isEmpty(desc)) {
            descriptiontv.setError("Enter Description");
            descriptiontv.requestFocus();

        } else if (TextUtils.isEmpty(otime)) {
            opentimetv.setError("Choose Open Time");
            opentimetv.requestFocus();

        } else if (TextUtils.isEmpty(ctime)) {
            closetimetv.setError("Choose close time");
            closetimetv.requestFocus();

        } else {

            AppUtils.hidekeyboard(LibraryProfileActivity.this, closetimetv);
            if (AppUtils.isConnectingToInternet(getApplicationContext())) {
                Register(username_str, mobile_str, email_str, statestr, desc, seats, otime, ctime, faclities, bkngprice);
            } else {
                AppUtils.Nointernetalert(LibraryProfileActivity.this);
            }
        }

    }

    /**
     * The dialog cannot be cancelled and closes when the server replies. Address is read straight
     * from its field. Latitude and longitude are the last fetched values, or else those LIBDETAILS
     * gave.
     */
    private void Register(String username_str, String mobile_str, String email_str, String statestr, String desc, String seats, String opentime, String closetime, String faclities, String bkngprice) {

        final ProgressDialog pd = new ProgressDialog(LibraryProfileActivity.this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();

        try {
            JSONObject json = new JSONObject();
            // The library's id comes from the stored preferences, the same id FetchHomeData sends.
            json.put("id", AppPreferences.getID(getApplicationContext()));
            json.put("name", username_str);
            json.put("mobile", mobile_str);
            json.put("email", email_str);
            json.put("address", address.getText().toString());
            json.put("city", statestr);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("description", desc);
            json.put("seats", seats);
            json.put("opentime", opentime);
            json.put("closetime", closetime);
            json.put("facilities", faclities);
            json.put("bookingprice", bkngprice);


            ServerConnector serverConnector = new ServerConnector(LibraryProfileActivity.this, json.toString());
            // The listener runs when the server answers; the dialog is closed before parsing, so a
            // reply that fails to parse still frees the screen.
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {

                    if (pd != null) {
                        pd.dismiss();
                    }

                    try {
                        JSONObject jobj = new JSONObject(result);
                        int code = jobj.getInt("code");
                        String message = jobj.getString("message");
                        // Code 200 means saved: the form locks again and the server's message
                        // shows as a toast. Any other code shows the message in an alert and
                        // leaves edit mode on.
                        if (code == 200) {


                            updateui(false);

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        } else {
                            AppUtils.showalert(LibraryProfileActivity.this, message);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            serverConnector.execute(AppUtils.UPDATELibrary);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Rebuilds the image list from urls each time, so every row's tag equals its current index.
     * Deleting a row removes that index from urls and calls addlay again, which renumbers the
     * rows; the size check skips a stale tag. The add button is enabled while fewer than five
     * images are listed and disabled and dimmed at five.
     */
    private void addlay() {

        libraryimglay.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < urls.size(); i++) {

            View v;

            v = inflater.inflate(R.layout.tshirtimglay, null);

            TextView filename = (TextView) v.findViewById(R.id.tshirtfilename);
            // For a path ending in /Pictures/shelf.jpg the row shows shelf.jpg; a path with no
            // slash shows whole, since lastIndexOf gives -1 and the substring starts at 0.
            filename.setText(urls.get(i).substring(urls.get(i).lastIndexOf("/") + 1));

            ImageView delete = (ImageView) v.findViewById(R.id.delete);
            delete.setTag(i);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is unboxed to an int, so urls.remove takes it as an index rather
                    // than as an object to find.
                    int pos = (int) view.getTag();
                    if (urls.size() > pos) {
                        urls.remove(pos);
                        addlay();
                    }
                }
            });

            libraryimglay.addView(v);

            if (urls.size() < 5) {
                btnimglib.setEnabled(true);
                btnimglib.setAlpha(1f);
            } else {
                btnimglib.setEnabled(false);
                btnimglib.setAlpha(0.5f);
            }

        }


    }

    /**
     * Asks LIBDETAILS for the stored profile, sending the saved id as both the user id and the
     * library id. On code 200 it copies the data object into the form; any other code shows the
     * server's message in an alert.
     */
    private void FetchHomeData() {

        try {
            JSONObject json = new JSONObject();
            json.put("userid", AppPreferences.getID(LibraryProfileActivity.this));
            json.put("libid", AppPreferences.getID(LibraryProfileActivity.this));

            ServerConnector serverConnector = new ServerConnector(LibraryProfileActivity.this, json.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {

                    try {
                        JSONObject jobj = new JSONObject(result);
                        int code = jobj.getInt("code");
                        if (code == 200) {
                            JSONObject jsonObject = jobj.getJSONObject("data");
                            // Each getString throws when its key is absent, so these reads still
                            // require their keys although the values are unused. All reads happen
                            // before any setText, so one missing key skips the whole fill and the
                            // error is only printed.
                            jsonObject.getString("id");
                            String UserName = jsonObject.getString("UserName");
                            jsonObject.getString("photo");
                            jsonObject.getString("distance");
                            String strAddress = jsonObject.getString("address");
                            jsonObject.getString("latitude");
                            jsonObject.getString("longitude");
                            String city = jsonObject.getString("city");
                            String email = jsonObject.getString("email");
                            String mobile = jsonObject.getString("mobile");
                            String Description = jsonObject.getString("Description");
                            String Facilities = jsonObject.getString("Facilities");
                            String BookingPrice = jsonObject.getString("BookingPrice");
                            String OpenTime = jsonObject.getString("OpenTime");
                            String CloseTime = jsonObject.getString("CloseTime");
                            String Seats = jsonObject.getString("Seats");

                            username.setText(UserName);
                            address.setText(strAddress);
                            LibraryProfileActivity.this.email.setText(email);
                            LibraryProfileActivity.this.mobile.setText(mobile);

                            descriptiontv.setText(Description);
                            faclitiestv.setText(Facilities);
                            bookingpricetv.setText(BookingPrice);
                            opentimetv.setText(OpenTime);
                            closetimetv.setText(CloseTime);
                            seatstv.setText(Seats);
                            LibraryProfileActivity.this.city.setText(city);
                            // Kept so that saving the form sends the stored location back.
                            latitude = jsonObject.optDouble("latitude", 0.0);
                            // optDouble accepts a number or a numeric string and gives 0.0 when
                            // the value is missing or not numeric.
                            longitude = jsonObject.optDouble("longitude", 0.0);



                        } else {
                            String message = jobj.getString("message");
                            AppUtils.showalert(LibraryProfileActivity.this, message);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            serverConnector.execute(AppUtils.LIBDETAILS);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
