/*
 * Shows an ID card made of profile text fields and a photo. If the fragment's arguments contain a
 * "userid" key, it posts a JSON body with the stored account ID and that user id through
 * ServerConnector and fills the views from the response's "data" object. Otherwise it fills them
 * straight from AppPreferences. The views are bound in onCreateView, before either path writes to
 * them, and onResume titles the action bar according to the host activity.
 */
package com.zennevio.android.ui.share;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zennevio.android.Activities.UserIdActivity;
import com.zennevio.android.MainActivity;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ShareFragment extends Fragment {

    /**
     * Bound in onCreateView; both the local path and the server callback write into these views.
     */
    CircleImageView steemLogo;
    TextView emailtv, id_number, username, location, mobiletv, date;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share, container, false);
        steemLogo = root.findViewById(R.id.user_profile_img);
        emailtv = root.findViewById(R.id.emailtv);
        id_number = root.findViewById(R.id.id_number);
        username = root.findViewById(R.id.username);
        location = root.findViewById(R.id.location);
        mobiletv = root.findViewById(R.id.mobiletv);
        date = root.findViewById(R.id.date);

        // Only the key's presence picks the server path. GetInfo reads its value later, and
        // getArguments is non-null there because this check passed.
        if (getArguments() != null && getArguments().containsKey("userid")) {
            GetInfo();
        } else {
            emailtv.setText(AppPreferences.getEmail(getActivity()));
            id_number.setText(AppPreferences.getID(getActivity()));
            username.setText(AppPreferences.getName(getActivity()));
            location.setText(AppPreferences.getCity(getActivity()));
            mobiletv.setText(AppPreferences.getMobile(getActivity()));
            date.setText(AppPreferences.getAddress(getActivity()));
            // A photo is loaded only for a non-empty stored URL; otherwise the view keeps the
            // image the layout gave it.
            if (!TextUtils.isEmpty(AppPreferences.getImage(getActivity())))
                Glide.with(this).load(AppPreferences.getImage(getActivity())).into(steemLogo);
        }


        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only these two hosts get a title; under any other activity the title is left as it was.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setActionBarTitle("My ID Card");
        } else if (getActivity() instanceof UserIdActivity) {
            ((UserIdActivity) getActivity()).setActionBarTitle("User ID Card");
        }
    }

    /**
     * Shows a progress dialog that touches outside cannot close, sends the request to
     * GETUSERSINFO, and handles the reply in the listener after the request returns.
     */
    private void GetInfo() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        try {
            JSONObject object = new JSONObject();
            // The body pairs the logged-in account's stored ID with the user id taken from the
            // arguments.
            object.put("vednorid", AppPreferences.getID(getActivity()));
            object.put("userid", getArguments().getString("userid"));
            String data = object.toString();
            ServerConnector obj = new ServerConnector(getActivity(), data);
            obj.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    // Dismissed before parsing so the dialog closes even when the response fails
                    // to parse. Once the screen is gone its window went with it, so there is
                    // nothing left to dismiss.
                    if (isAdded()) pd.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // If "code" is missing, getInt throws and the catch below only logs it, so
                        // the views keep their layout contents.
                        int code = jsonObject.getInt("code");
                        if (code == 200) {

                            // Every field is read before any view is set, so one missing key
                            // throws before any setText runs and leaves the whole card unchanged.
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            String id = jsonObject1.getString("id");
                            String name = jsonObject1.getString("name");
                            String address = jsonObject1.getString("address");
                            String mobile = jsonObject1.getString("mobile");
                            String email = jsonObject1.getString("email");
                            String image = jsonObject1.getString("photo");
                            String createddate = jsonObject1.getString("CrDate");
                            id_number.setText(id);
                            username.setText(name);
                            location.setText(address);
                            mobiletv.setText(mobile);
                            emailtv.setText(email);
                            date.setText(createddate);
                            if (!TextUtils.isEmpty(image))
                                Glide.with(getActivity()).load(image).into(steemLogo);

                        } else {
                            // For any code other than 200 the server's "message" is shown in an
                            // alert and the card is not filled.
                            String message = jsonObject.getString("message");
                            AppUtils.showalert(getActivity(), message);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // execute starts the request; OnSucess is called later with the response text.
            obj.execute(AppUtils.GETUSERSINFO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
