/*
 * Loads the user accounts into a RecyclerView, with a search box that feeds the adapter's filter.
 * Tapping a row flips that user's active state through UpdateStatus, which on a code of 200
 * reloads the whole list with FetchHomeData. The search text is reapplied after each reload so the
 * list stays narrowed.
 */
package com.zennevio.android.ui.users;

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

import com.zennevio.android.Adapters.UsersAdapter;
import com.zennevio.android.MainActivity;
import com.zennevio.android.Models.UserModel;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The admin's users list with a name search; each user can be enabled or disabled. */
public class UsersFragment extends Fragment {

    RecyclerView rvhomes;
    UsersAdapter homeAdapter;
    ProgressBar progress;
    /**
     * This is the list given to the adapter; each reload clears and refills this instance in
     * place.
     */
    ArrayList<UserModel> homeModels = new ArrayList<>();
    TextView nodata;
    EditText search;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_users, container, false);
        init(root);
        FetchHomeData();
        return root;
    }

    /**
     * This assumes the host is MainActivity; under any other activity the cast fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle("Users");
    }

    private void init(View root) {
        rvhomes = root.findViewById(R.id.rvhomes);
        progress = root.findViewById(R.id.progress);
        nodata = root.findViewById(R.id.nodata);
        search = root.findViewById(R.id.search);
        rvhomes.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeAdapter = new UsersAdapter(getActivity(), homeModels);
        homeAdapter.setListner(new UsersAdapter.Onclick() {
            @Override
            public void onclick(View view, int position) {
                UserModel model = homeAdapter.getItem(position);
                // isActive "1" sends "0", while any other value, null included, sends "1", so an
                // unknown state is treated as inactive.
                UpdateStatus(model.id, "1".equals(model.isActive) ? "0" : "1");
            }
        });
        rvhomes.setAdapter(homeAdapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the list using the whole current text.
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
            // The body carries the signed-in id as "userid".
            params.put("userid", AppPreferences.getID(getActivity()));
            ServerConnector serverConnector = new ServerConnector(getActivity(), params.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    progress.setVisibility(View.GONE);
                    // The empty-state label is hidden first and shown again only for an empty
                    // array or a non-200 reply.
                    nodata.setVisibility(View.GONE);
                    // Clearing the list before parsing means a failed or unparsable reply leaves
                    // no stale rows behind.
                    homeModels.clear();
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        // ServerConnector's network-failure reply has code 0, so it falls to the
                        // else branch and shows its message.
                        if (obj_obj.getInt("code") == 200) {
                            JSONArray array = obj_obj.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject row = array.getJSONObject(i);
                                UserModel model = new UserModel();
                                model.id = row.getString("id");
                                model.name = row.getString("name");
                                model.address = row.getString("address");
                                model.mobile = row.getString("mobile");
                                model.email = row.getString("email");
                                model.isActive = row.getString("isActive");
                                // A row missing any key throws a JSONException and ends the loop;
                                // rows parsed before it stay in the list.
                                homeModels.add(model);
                            }
                            if (array.length() == 0) {
                                nodata.setText("No user found");
                                nodata.setVisibility(View.VISIBLE);
                            }
                        } else {
                            nodata.setText(obj_obj.getString("message"));
                            nodata.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs on every outcome, so the view reflects homeModels even after a
                    // parse failure.
                    homeAdapter.notifyDataSetChanged();
                    // This re-filters the refreshed list with the text still in the search box.
                    homeAdapter.getFilter().filter(search.getText().toString());
                }
            });
            serverConnector.execute(AppUtils.USERS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the signed-in id as "userid", the target user as "id", and the new status. On code 200
     * it refetches the whole list instead of editing the row; any other code shows the server's
     * message in an alert.
     */
    private void UpdateStatus(String id, String status) {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject params = new JSONObject();
            params.put("userid", AppPreferences.getID(getActivity()));
            params.put("id", id);
            params.put("status", status);
            ServerConnector serverConnector = new ServerConnector(getActivity(), params.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    // Only the progress bar is hidden here; FetchHomeData shows it again during
                    // the reload.
                    progress.setVisibility(View.GONE);
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        if (obj_obj.getInt("code") == 200) {
                            FetchHomeData();
                        } else {
                            // A reply that fails to parse is only printed, and the list stays as
                            // it was.
                            AppUtils.showalert(getActivity(), obj_obj.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            serverConnector.execute(AppUtils.USERSTATUS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
