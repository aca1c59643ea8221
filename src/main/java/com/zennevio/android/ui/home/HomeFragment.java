/*
 * Loads the libraries into a RecyclerView and narrows them with a search box through the adapter's
 * filter. A row tap opens the library's details, toggles its star, or toggles its active state.
 * Each toggle posts the new value through UpdateLibrary and, on a code of 200, reloads the whole
 * list with FetchHomeData so the rows show the server's state. The current search text is
 * reapplied after every reload.
 */
package com.zennevio.android.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Activities.LibraryDetailsActivity;
import com.zennevio.android.Adapters.HomeAdapter;
import com.zennevio.android.MainActivity;
import com.zennevio.android.Models.HomeModel;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the libraries with a name search; an admin can star and enable/disable each one. */
public class HomeFragment extends Fragment {

    RecyclerView rvhomes;
    HomeAdapter homeAdapter;
    ProgressBar progress;
    /**
     * This is the list given to the adapter; each reload clears and refills this same instance.
     */
    ArrayList<HomeModel> homeModels = new ArrayList<>();
    TextView nodata;
    EditText search;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_libraries, container, false);
        init(root);
        FetchHomeData();
        return root;
    }

    /**
     * This assumes the host is MainActivity; under any other host the cast fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle("Libraries");
    }

    private void init(View root) {
        rvhomes = root.findViewById(R.id.rvhomes);
        progress = root.findViewById(R.id.progress);
        nodata = root.findViewById(R.id.nodata);
        search = root.findViewById(R.id.search);
        rvhomes.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeAdapter = new HomeAdapter(getActivity(), homeModels);
        homeAdapter.setListner(new HomeAdapter.Onclick() {
            @Override
            public void onclick(View v, int pos) {
                HomeModel model = homeAdapter.getItem(pos);
                // The tapped view's id picks the action: the previewimg, starimg and delete views
                // each map to one branch, and other views do nothing.
                switch (v.getId()) {
                    case R.id.previewimg:
                        Intent intent = new Intent(getActivity(), LibraryDetailsActivity.class);
                        // The details screen receives the library id under the "id" extra.
                        intent.putExtra("id", model.id);
                        startActivity(intent);
                        break;
                    case R.id.starimg:
                        // This sends the opposite star value: isstar 1 sends "0", while 0 or any
                        // other number sends "1".
                        UpdateLibrary(AppUtils.STARLIBRARY, model.id, "isstar", model.isstar == 1 ? "0" : "1");
                        break;
                    case R.id.delete:
                        // The "delete" view toggles activity rather than removing anything.
                        // isActive "1" sends status "0", and any other value, null included, sends
                        // "1".
                        UpdateLibrary(AppUtils.LIBSTATUS, model.id, "status", "1".equals(model.isActive) ? "0" : "1");
                        break;
                }
            }
        });
        rvhomes.setAdapter(homeAdapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is filtered on each keystroke using the full current text.
                homeAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void FetchHomeData() {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject params = new JSONObject();
            // The signed-in id goes in the body under "userid".
            params.put("userid", AppPreferences.getID(getActivity()));
            ServerConnector serverConnector = new ServerConnector(getActivity(), params.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    progress.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    homeModels.clear();
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        // A reply without code 200, including ServerConnector's code 0 on a
                        // network failure, shows the server's message instead of rows.
                        if (obj_obj.getInt("code") == 200) {
                            JSONArray array = obj_obj.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject row = array.getJSONObject(i);
                                HomeModel model = new HomeModel();
                                model.id = row.getString("id");
                                // The row's display name comes from its "UserName" key, and the
                                // image comes from "photo".
                                model.name = row.getString("UserName");
                                model.address = row.getString("address");
                                model.distance = row.getString("distance");
                                model.img = row.getString("photo");
                                model.isActive = row.getString("isActive");
                                // isstar arrives as a string. A non-numeric value throws a
                                // NumberFormatException, caught below, which ends the loop with
                                // the rows parsed so far.
                                model.isstar = Integer.parseInt(row.getString("isstar"));
                                homeModels.add(model);
                            }
                            if (array.length() == 0) {
                                nodata.setText("No library found");
                                nodata.setVisibility(View.VISIBLE);
                            }
                        } else {
                            nodata.setText(obj_obj.getString("message"));
                            nodata.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    homeAdapter.notifyDataSetChanged();
                    // This reapplies the search text to the reloaded list, so a reload after a
                    // toggle keeps the list narrowed to what the user typed.
                    homeAdapter.getFilter().filter(search.getText().toString());
                }
            });
            // AppUtils.HOME is the list request; the toggle requests use the URL passed in to
            // UpdateLibrary.
            serverConnector.execute(AppUtils.HOME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts userid, libid and one key/value pair to url, where key is "isstar" or "status" as the
     * callers choose. On code 200 it refetches the whole list rather than patching the row; any
     * other code shows the server's message in an alert.
     */
    private void UpdateLibrary(String url, String libid, String key, String value) {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject params = new JSONObject();
            params.put("userid", AppPreferences.getID(getActivity()));
            params.put("libid", libid);
            params.put(key, value);
            ServerConnector serverConnector = new ServerConnector(getActivity(), params.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    // Only the progress bar is hidden here; FetchHomeData shows it again for the
                    // reload.
                    progress.setVisibility(View.GONE);
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        if (obj_obj.getInt("code") == 200) {
                            FetchHomeData();
                        } else {
                            AppUtils.showalert(getActivity(), obj_obj.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            serverConnector.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
