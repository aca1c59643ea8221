/*
 * Fetches the feedback list for the signed-in account and shows it in a RecyclerView. onCreateView
 * builds the views and starts the request, and the callback rebuilds homeModels from the reply and
 * notifies the adapter. The nodata label carries either the empty-list text or, when the reply
 * code isn't 200, the server's message.
 */
package com.zennevio.android.ui.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Adapters.UserFeedbackAdapter;
import com.zennevio.android.MainActivity;
import com.zennevio.android.Models.UserReviews;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the feedback the signed-in library has received. */
public class FeedbackFragment extends Fragment {

    RecyclerView rvhomes;
    UserFeedbackAdapter homeAdapter;
    ProgressBar progress;
    /**
     * This is the list object handed to the adapter; each reply clears and refills this same
     * instance rather than replacing it.
     */
    ArrayList<UserReviews> homeModels = new ArrayList<>();
    TextView nodata;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_feedback, container, false);
        init(root);
        FetchHomeData();
        return root;
    }

    /**
     * The title is set on every resume, and the code assumes the host is MainActivity; under any
     * other host the cast fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle("Feedback");
    }

    private void init(View root) {
        rvhomes = root.findViewById(R.id.rvhomes);
        progress = root.findViewById(R.id.progress);
        nodata = root.findViewById(R.id.nodata);
        rvhomes.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeAdapter = new UserFeedbackAdapter(getActivity(), homeModels);
        rvhomes.setAdapter(homeAdapter);
    }

    private void FetchHomeData() {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject params = new JSONObject();
            // The request body holds only the stored account id under "userid".
            params.put("userid", AppPreferences.getID(getActivity()));
            ServerConnector serverConnector = new ServerConnector(getActivity(), params.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String data) {
                    progress.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    // The list is cleared before parsing, so a failed request leaves an empty list
                    // rather than stale rows.
                    homeModels.clear();
                    try {
                        JSONObject obj_obj = new JSONObject(data);
                        // A reply such as ServerConnector's code 0 failure answer lands in the
                        // else branch and shows its message. An unparsable reply throws instead,
                        // leaving the list empty and nodata hidden.
                        if (obj_obj.getInt("code") == 200) {
                            JSONArray array = obj_obj.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject row = array.getJSONObject(i);
                                UserReviews model = new UserReviews();
                                model.id = row.getString("id");
                                model.UserName = row.getString("UserName");
                                model.email = row.getString("email");
                                model.Mobile = row.getString("Mobile");
                                model.feedback = row.getString("feedback");
                                model.CrDate = row.getString("CrDate");
                                // Any missing key throws out of the loop; rows already added stay
                                // in the list and are still shown.
                                model.photo = row.getString("photo");
                                homeModels.add(model);
                            }
                            if (array.length() == 0) {
                                nodata.setText("No feedback found");
                                nodata.setVisibility(View.VISIBLE);
                            }
                        } else {
                            nodata.setText(obj_obj.getString("message"));
                            nodata.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs after success, error and parse failure alike, so the view always
                    // matches homeModels.
                    homeAdapter.notifyDataSetChanged();
                }
            });
            // The request runs asynchronously, and the progress bar stays visible until the
            // callback fires.
            serverConnector.execute(AppUtils.FEEDBACKS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
