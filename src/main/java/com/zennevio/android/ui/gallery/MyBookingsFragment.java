/*
 * Shows the bookings for the user id stored in AppPreferences in a RecyclerView, and lets each row
 * change its booking on the server. onCreateView inflates the layout and wires the adapter and
 * click handler in init, then starts the list fetch. Each status or payment update that the server
 * accepts with code 200 runs the same fetch again, so the list is rebuilt from the server. Row
 * buttons lead to a status update, a payment dialog, a phone call, the review screen or map
 * directions. Calling needs CALL_PHONE at runtime, so askPermission and onRequestPermissionsResult
 * share the permission lists kept in fields.
 */
package com.zennevio.android.ui.gallery;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.zennevio.android.Activities.ReviewSubmitActivity;
import com.zennevio.android.Adapters.BookingsAdapter;
import com.zennevio.android.MainActivity;
import com.zennevio.android.Models.MyBookings;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookingsFragment extends Fragment {

    /**
     * init sets these views and the adapter, and onCreateView runs it before FetchHomeData, so the
     * response callbacks below can use them.
     */
    RecyclerView rvhomes;
    BookingsAdapter homeAdapter;
    ProgressBar progress;
    /**
     * Rows in display order; the click handler reads homeModels.get(pos), so pos must index this
     * same list.
     */
    ArrayList<MyBookings> homeModels = new ArrayList<>();
    TextView nodata;
    /**
     * Permissions still denied after a request result; entries are only added here, so later
     * results keep earlier denials.
     */
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Set by askPermission and read in onRequestPermissionsResult, so a result is checked against
     * the last request made.
     */
    private ArrayList<String> permissionsToRequest;
    private final static int ALL_PERMISSIONS_RESULT = 101;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // init needs rvhomes, progress and nodata from this layout; rvhomes is used at once, so a
        // missing id fails there.
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        init(root);
        FetchHomeData();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity)getActivity();
        activity.setActionBarTitle("Bookings");
    }

    private void init(View root) {
        rvhomes = root.findViewById(R.id.rvhomes);
        progress = root.findViewById(R.id.progress);
        nodata = root.findViewById(R.id.nodata);
        rvhomes.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeAdapter = new BookingsAdapter(getActivity(),homeModels);
        homeAdapter.setListner(new BookingsAdapter.Onclick() {
            @Override
            public void onclick(View v, int pos) {
                // Each button id picks one action; cancel, accept and completebtn send the status
                // strings 2, 3 and 5 at once, while updatebtn sends 4 only after the amount
                // dialog.
                switch (v.getId())
                {
                    case R.id.cancel:
                        UpdateStatus(homeModels.get(pos).id,"2");
                        break;
                    case R.id.accept:
                        UpdateStatus(homeModels.get(pos).id,"3");
                        break;
                    case R.id.completebtn:
                        UpdateStatus(homeModels.get(pos).id,"5");
                        break;
                    case R.id.updatebtn:
                        updatePayment(homeModels.get(pos).id,"4");
                        break;
                    case R.id.calllay:
                        askPermission(homeModels.get(pos).Mobile);
                        break;
                    case R.id.feedback:
                        // Opens the review screen with this row's id passed as the vendorid extra.
                        Intent k = new Intent(getActivity(), ReviewSubmitActivity.class);
                        k.putExtra("vendorid",homeModels.get(pos).id);
                        startActivity(k);
                        break;
                    case R.id.navigate:
                        try {
                            // Example: latitude 12.9, longitude 77.6 and UserName Ann give the
                            // destination 12.9,77.6 (Ann), with the name as the label.
                            String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s,%s (%s)", homeModels.get(pos).latitude, homeModels.get(pos).longitude,homeModels.get(pos).UserName);
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            // Limiting the intent to the Google Maps package makes startActivity
                            // throw when that app is absent, and the catch turns that into the
                            // install hint.
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(getActivity(),"Please install a maps application",Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
        rvhomes.setAdapter(homeAdapter);
    }

    /**
     * Only a non-empty amount is sent, exactly as typed, and closes the dialog. An empty field
     * only gets an error message and the dialog stays open.
     */
    private void updatePayment(final String id, String status) {
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.alert_label_editor,null);
        build.setView(view);
        build.setTitle("Update Payment");
        final TextInputEditText editText = view.findViewById(R.id.amounttv);
        build.setPositiveButton("Submit", null);
        final AlertDialog dialog = build.create();
        dialog.show();
        // Set after show(), so that the button no longer closes the dialog by itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = editText.getText().toString();
                // Only a zero-length string counts as empty, so a single space passes and is sent
                // as the amount.
                if(TextUtils.isEmpty(amount))
                {
                    editText.setError("Enter amount");
                    editText.requestFocus();
                }
                else {
                    UpdatePayment(id,status,amount);
                    dialog.dismiss();
                }
            }
        });
    }
    /**
     * Requests the bookings with type 0 and the stored user id, then rebuilds homeModels from the
     * response.
     */
    private void FetchHomeData() {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject params = new JSONObject();
            params.put("userid", AppPreferences.getID(getActivity()));
            params.put("type", "0");
            String msg = params.toString();
            ServerConnector serverConnector = new ServerConnector(getActivity(), msg);
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    progress.setVisibility(View.GONE);
                    // Old rows are dropped and the adapter notified before parsing, so a failed or
                    // empty response leaves an empty list instead of stale bookings.
                    homeModels.clear();
                    if (homeAdapter != null) {
                        homeAdapter.notifyDataSetChanged();
                    }
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        // getInt throws if code is missing or not a number; the catch below only
                        // logs it, and the screen keeps the cleared list.
                        int code = obj_obj.getInt("code");
                        if (code == 200) {
                            JSONArray array = obj_obj.getJSONArray("data");
                            if(array.length() > 0)
                            {
                                // Each element must carry all 16 keys read below; a missing key
                                // throws JSONException, and parsing stops at that row.
                                for (int i = 0; i < array.length(); i++) {
                                    String id = array.getJSONObject(i).getString("id");
                                    String UserName = array.getJSONObject(i).getString("UserName");
                                    String Slot = array.getJSONObject(i).getString("Slot");
                                    String BookType = array.getJSONObject(i).getString("BookType");
                                    String address = array.getJSONObject(i).getString("address");
                                    String latitude = array.getJSONObject(i).getString("latitude");
                                    String longitude = array.getJSONObject(i).getString("longitude");
                                    String Price = array.getJSONObject(i).getString("Price");
                                    String Status = array.getJSONObject(i).getString("Status");
                                    String Mobile = array.getJSONObject(i).getString("Mobile");
                                    String CrDate = array.getJSONObject(i).getString("CrDate");
                                    String startdate = array.getJSONObject(i).getString("startdate");
                                    String enddate = array.getJSONObject(i).getString("enddate");
                                    String isActive = array.getJSONObject(i).getString("isActive");
                                    String paidamount = array.getJSONObject(i).getString("paidamount");
                                    String userid = array.getJSONObject(i).getString("userid");

                                    MyBookings model = new MyBookings();
                                    model.BookType = BookType;
                                    model.userid = userid;
                                    model.Slot = Slot;
                                    model.paidamount = paidamount;
                                    model.Price = Price;
                                    model.CrDate = CrDate;
                                    model.Status = Status;
                                    model.Mobile = Mobile;
                                    model.latitude = latitude;
                                    model.longitude = longitude;
                                    model.address = address;
                                    model.UserName = UserName;
                                    model.id = id;
                                    model.startdate = startdate;
                                    model.enddate = enddate;
                                    model.isActive = isActive;
                                    homeModels.add(model);
                                }
                                if (homeAdapter != null) {
                                    homeAdapter.notifyDataSetChanged();
                                }
                            }else {
                                // Code 200 with an empty data array shows this fixed text.
                                nodata.setText("No booking found");
                                nodata.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // For any code other than 200 the server's message takes the
                            // empty-list slot; if message is missing it throws and nothing is
                            // shown.
                            String message = obj_obj.getString("message");
                            nodata.setText(message);
                            nodata.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The request goes to the URL in AppUtils.MyBooking; progress is hidden only when
            // OnSucess fires.
            serverConnector.execute(AppUtils.MyBooking);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends one status change for a booking. On code 200 the whole list is fetched again.
     * Otherwise the server's message is shown in an alert and the list stays as it is.
     */
    private void UpdateStatus(String id, String status) {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject params = new JSONObject();
            params.put("userid", AppPreferences.getID(getActivity()));
            params.put("bookingid", id);
            params.put("status", status);
            String msg = params.toString();
            ServerConnector serverConnector = new ServerConnector(getActivity(), msg);
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    progress.setVisibility(View.GONE);
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        int code = obj_obj.getInt("code");
                        if (code == 200) {
                            // FetchHomeData shows progress again and replaces every row, so the
                            // new status appears only after this second response.
                            FetchHomeData();
                        } else {
                            String message = obj_obj.getString("message");
                            AppUtils.showalert(getActivity(),message);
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
     * Same flow as UpdateStatus, with the typed amount added as payment; status is the 4 passed
     * from the row click.
     */
    private void UpdatePayment(String id, String status, String amount) {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject params = new JSONObject();
            params.put("userid", AppPreferences.getID(getActivity()));
            params.put("bookingid", id);
            params.put("status", status);
            params.put("payment", amount);
            String msg = params.toString();
            ServerConnector serverConnector = new ServerConnector(getActivity(), msg);
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    progress.setVisibility(View.GONE);
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        int code = obj_obj.getInt("code");
                        if (code == 200) {
                            FetchHomeData();
                        } else {
                            String message = obj_obj.getString("message");
                            AppUtils.showalert(getActivity(),message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            serverConnector.execute(AppUtils.UPDATEPayment);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void calluser(String Mobile) {
        try {
            // ACTION_CALL places the call without showing the dialer and needs CALL_PHONE; for
            // Mobile 5551234 the URI is tel:5551234. A SecurityException or a missing phone app is
            // caught and only logged.
            Intent nearPlace = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Mobile));
            startActivity(nearPlace);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Calls straight away when CALL_PHONE is held, as it always is below API 23. Otherwise it
     * requests the permission, and the number is dialled only when the row is tapped again.
     */
    private void askPermission(String s) {
        // The permission is appended on each call, so the list can hold repeats;
        // findUnAskedPermissions then returns one entry for each copy that is not granted.
        permissions.add(Manifest.permission.CALL_PHONE);
        permissionsToRequest = findUnAskedPermissions(permissions);
        // The SDK check keeps requestPermissions, which exists from API 23, off older devices.
        if (Build.VERSION.SDK_INT >= 23 && permissionsToRequest.size() > 0) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
        }
        else {
            calluser(s);
        }
    }
    /**
     * Returns, in order, each entry of wanted that hasPermission reports as not granted; an empty
     * result means the call can go ahead.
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
     * Below API 23 runtime grants do not exist, so this returns true; from 23 on it asks the
     * activity for the grant state.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            return (Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }
    private boolean canMakeSmores() {
        // True from API 23 on, since LOLLIPOP_MR1 is API 22.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read; each requested permission is checked again through
        // hasPermission instead.
        if (requestCode == ALL_PERMISSIONS_RESULT) {
            for (String perms : permissionsToRequest) {
                if (!hasPermission(perms)) {
                    permissionsRejected.add(perms);
                }
            }
            if (permissionsRejected.size() > 0) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // The dialog appears only when the system says an explanation is due for the
                    // first rejected permission; when it returns false, as after the user chose
                    // not to be asked again, nothing is shown and no call is placed.
                    if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                        showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",

                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            // OK requests the whole rejected list again with the
                                            // same request code, so its result comes back through
                                            // this method.
                                            requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }
    /**
     * Cancel has no listener and only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
