/*
 * Lists the user's booking slots in a RecyclerView loaded from the SLOTS endpoint, and lets the
 * user remove a slot after confirming or add one through AddSlotsActivity. homeModels is the
 * adapter's own list and is cleared and refilled in place on each fetch. list gathers every
 * fetched slot and is the source for filter, which copies the slots whose BookType matches type. A
 * confirmed add (request 100 returning RESULT_OK) or a successful removal starts a fresh fetch.
 * init binds the views and adapter and must run first, because the fetch callbacks write to
 * progress, nodata and the adapter.
 */
package com.zennevio.android.ui.slideshow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Activities.AddSlotsActivity;
import com.zennevio.android.Adapters.SlotsAdapter;
import com.zennevio.android.MainActivity;
import com.zennevio.android.Models.BookingSlots;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideshowFragment extends Fragment {

    RecyclerView rvhomes;
    SlotsAdapter homeAdapter;
    /**
     * The adapter holds this same instance, so the code changes it in place and then calls
     * notifyDataSetChanged instead of replacing it.
     */
    ArrayList<BookingSlots> homeModels = new ArrayList<>();
    ProgressBar progress;
    TextView nodata;
    AppCompatSpinner spinner;
    /**
     * The BookType value filter keeps, compared ignoring case.
     */
    String type = "1";
    /**
     * Appended to on every successful fetch and not cleared anywhere in this class.
     */
    ArrayList<BookingSlots> list = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_slideshow, container, false);
        init(root);
        return root;
    }

    /**
     * Rebuilds the shown rows from list. For example, with type "1", slots whose BookType is "1"
     * are kept, and if none match the "No slot found" text is shown.
     */
    private void filter() {
        homeModels.clear();
        nodata.setText("");
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).BookType.equalsIgnoreCase(type)) {
                homeModels.add(list.get(i));
            }
        }

        if (homeAdapter != null)
            homeAdapter.notifyDataSetChanged();

        if (homeModels.size() == 0) {
            nodata.setText("No slot found");
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle("My Slots");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used when AddSlotsActivity is launched from init. Only RESULT_OK
        // refetches, so backing out leaves the rows as they are.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                FetchHomeData();
            }
        }
    }

    /**
     * Yes closes the dialog and removes the slot by id, passing through the flag the adapter
     * reported. No only redraws the rows and leaves the data unchanged.
     */
    public void showalert(String id, String time, int flag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure to remove this slot " + time).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id1) {

                dialog.dismiss();
                RemoveSlot(id, flag);

            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                homeAdapter.notifyDataSetChanged();
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void init(View v) {
        rvhomes = v.findViewById(R.id.rvhomes);
        progress = v.findViewById(R.id.progress);
        nodata = v.findViewById(R.id.nodata);
        rvhomes.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeAdapter = new SlotsAdapter(getActivity(), homeModels);
        rvhomes.setAdapter(homeAdapter);

        homeAdapter.setListner(new SlotsAdapter.Onclick() {
            @Override
            public void onclick(View view, int pos, int flag) {
                // pos indexes homeModels, the adapter's list, so the id and label come from the
                // tapped row. For example, StartTime "10:00" and EndTime "11:00" give the label
                // "10:00-11:00".
                showalert(homeModels.get(pos).id, homeModels.get(pos).StartTime + "-" + homeModels.get(pos).EndTime, flag);
            }
        });

        rvhomes.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        spinner = v.findViewById(R.id.spinner);
        RelativeLayout addslot = v.findViewById(R.id.addslot);
        addslot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddSlotsActivity.class);
                // The result comes back to onActivityResult under request code 100.
                startActivityForResult(intent, 100);

            }
        });


        // Three fixed labels for the spinner; in this class type keeps its initial value "1"
        // whichever label is chosen.
        List<String> categories = new ArrayList<String>();
        categories.add("Daily");
        categories.add("Weekly");
        categories.add("Monthly");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        // The first fetch runs once the views, adapter and click handlers are in place.
        FetchHomeData();


    }

    /**
     * Posts the stored user ID to SLOTS with the progress bar showing. The reply replaces the
     * shown rows, shows a message, or for an unparsable reply is only logged.
     */
    private void FetchHomeData() {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject object = new JSONObject();
            object.put("userid", AppPreferences.getID(getActivity()));
            String data = object.toString();
            ServerConnector obj = new ServerConnector(getActivity(), data);
            obj.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    // The message is cleared and the progress bar hidden before parsing, so both
                    // are reset even when parsing fails.
                    nodata.setText("");
                    progress.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code == 200) {


                            // A missing "slots" key throws here and is caught below, which leaves
                            // the previous rows shown.
                            JSONArray jsonArray = jsonObject.getJSONArray("slots");
                            // An empty array clears the rows shown and adds the message.
                            if (jsonArray != null && jsonArray.length() > 0) {

                                // Old rows are dropped and the adapter told before the new ones
                                // are added, so no stale entry remains once the loop ends.
                                homeModels.clear();
                                if (homeAdapter != null)
                                    homeAdapter.notifyDataSetChanged();


                                for (int i = 0; i < jsonArray.length(); i++) {


                                    String price = jsonArray.getJSONObject(i).getString("Price");
                                    String isActive = jsonArray.getJSONObject(i).getString("isActive");
                                    String bookType = jsonArray.getJSONObject(i).getString("BookType");
                                    String starttime = jsonArray.getJSONObject(i).getString("StartTime");
                                    String endtime = jsonArray.getJSONObject(i).getString("EndTime");

                                    // Id is optional; a slot without it keeps an empty id, and
                                    // that empty id is what RemoveSlot would send for it.
                                    String Id = "";

                                    if(jsonArray.getJSONObject(i).has("Id"))
                                    {
                                        Id = jsonArray.getJSONObject(i).getString("Id");
                                    }

                                    BookingSlots homeModel = new BookingSlots();
                                    homeModel.EndTime  = endtime;
                                    homeModel.isActive =isActive;
                                    homeModel.Price = price;
                                    homeModel.id = Id;
                                    homeModel.StartTime= starttime;
                                    homeModel.BookType = bookType;



                                    // Each slot goes both to the shown rows and to list, the
                                    // source that filter uses.
                                    homeModels.add(homeModel);
                                    list.add(homeModel);


                                }
                                if (homeAdapter != null)
                                    homeAdapter.notifyDataSetChanged();


                            } else {
                                homeModels.clear();
                                if (homeAdapter != null)
                                    homeAdapter.notifyDataSetChanged();
                                nodata.setText("No slots found");
                                nodata.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // For a non-200 code the server's "message" replaces the hint text and
                            // the current rows are left as they were.
                            String message = jsonObject.getString("message");
                            nodata.setText(message);
                            nodata.setVisibility(View.VISIBLE);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            obj.execute(AppUtils.SLOTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the user ID, slot id and flag. On code 200 it refetches the whole list rather than
     * removing the row locally; any other code shows the server's message in an alert.
     */
    private void RemoveSlot(String id, int flag) {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject object = new JSONObject();
            object.put("userid", AppPreferences.getID(getActivity()));
            object.put("id", id);
            // The flag is sent as a string, so 1 becomes "1" in the body.
            object.put("flag", String.valueOf(flag));
            String data = object.toString();
            ServerConnector obj = new ServerConnector(getActivity(), data);
            obj.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    progress.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            FetchHomeData();

                        } else {
                            String message = jsonObject.getString("message");
                            AppUtils.showalert(getActivity(), message);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            obj.execute(AppUtils.REMOVESLOT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
