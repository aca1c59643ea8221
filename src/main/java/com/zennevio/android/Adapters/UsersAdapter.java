/*
 * Lists users with name, address, email and mobile number, and supports filtering by name through
 * Filterable. Rows are bound from dataFiltered, not from the full list, so the list shows nothing
 * until a filter result has been published. getFilter builds that list on a worker thread and
 * swaps it in on the main thread. Each row has a call button that dials the user's number after
 * checking the phone permission. A delete control, shown only when the stored role ID is "1",
 * reports its row position to the Onclick listener, which getItem turns back into a user.
 */
package com.zennevio.android.Adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Models.UserModel;
import com.zennevio.android.R;
import com.zennevio.android.utils.AppPreferences;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> implements Filterable {
    Context context;
    private static final int TYPE_ITEM = 1;
    Resources resources;
    LayoutInflater inflater;
    Activity activity;
    /**
     * The full list as passed in, stored by reference; filtering reads it and an empty query
     * republishes this same list.
     */
    ArrayList<UserModel> data;
    /**
     * Starts empty, so getItemCount is 0 until getFilter().filter(...) has published a result.
     */
    ArrayList<UserModel> dataFiltered = new ArrayList<>();

    Onclick listner;

    public UsersAdapter(Activity activity, ArrayList<UserModel> data) {

        this.data = data;

        this.activity = activity;

    }


    public void setListner(Onclick listner) {

        this.listner = listner;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup
                                                 parent, int type) {
        context = parent.getContext();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        switch (type) {
            case TYPE_ITEM:
                View itemView = LayoutInflater.from(context).inflate(R.layout.usersltem, parent, false);
                ViewHolder viewHolder = new ViewHolder(itemView);
                return viewHolder;
            default:
                throw new RuntimeException("There is no type that matches the type "
                        + type + " + make sure your using types correctly");
        }


    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        try {
            // Positions index dataFiltered, matching getItemCount and getItem. A failure here or
            // below is caught and printed, leaving later fields as the reused row last showed
            // them.
            final UserModel bean = dataFiltered.get(position);
            if (bean != null) {
                viewHolder.name.setText(bean.name);
                viewHolder.aadress.setText(bean.address);
                viewHolder.callbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no mobile number the tap does nothing.
                        if (!TextUtils.isEmpty(bean.mobile)) {
                            // From API 23 the call permission is granted at runtime, so it is
                            // checked before dialing; on older versions it is granted with the
                            // install and the call goes straight through.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    // Dials directly, for example "tel:9876543210", without first
                                    // showing the dialer.
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + bean.mobile));
                                    activity.startActivity(intent);
                                } else {
                                    // Asks for the permission with request code 100; this tap
                                    // places no call, so a later tap after the grant does.
                                    activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + bean.mobile));
                                activity.startActivity(intent);
                            }
                        }
                    }
                });
                // isActive "1", case ignored, offers DISABLE; any other value offers ENABLE.
                if (bean.isActive.equalsIgnoreCase("1")) {
                    viewHolder.delete.setText("DISABLE");
                } else {
                    viewHolder.delete.setText("ENABLE");

                }
                viewHolder.email.setText(bean.email);
                viewHolder.mobile.setText(bean.mobile);
                // Only role ID "1" sees the control; GONE removes it from the layout for all other
                // roles.
                if (AppPreferences.getRoleID(activity).equalsIgnoreCase("1")) {
                    viewHolder.delete.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.delete.setVisibility(View.GONE);

                }

                viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listner != null) {
                            // position indexes dataFiltered and is captured at bind time, so
                            // callers should resolve it with getItem, not against the full list.
                            listner.onclick(view, position);
                        }
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mobile, email, delete, aadress, name;
        Button callbtn;

        public ViewHolder(View convertView) {
            super(convertView);
            mobile = (TextView) convertView.findViewById(R.id.mobile);
            email = (TextView) convertView.findViewById(R.id.email);
            delete = (TextView) convertView.findViewById(R.id.delete);
            callbtn = (Button) convertView.findViewById(R.id.callbtn);
            aadress = (TextView) convertView.findViewById(R.id.aadress);
            name = (TextView) convertView.findViewById(R.id.name);

        }
    }

    /** The row at a position the listener reports, which indexes the filtered list. */
    public UserModel getItem(int position) {
        return dataFiltered.get(position);
    }

    public int getBasicItemCount() {
        // Counts the filtered list, so the row count follows the last published filter, not the
        // full list.
        return dataFiltered.size();
    }

    @Override
    public int getItemCount() {
        return getBasicItemCount();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSeq) {
                // A case-insensitive substring match on name: the query "an" keeps "Anita" and
                // "Rohan".
                String charString = charSeq.toString();
                // Kept local on this worker thread; publishResults swaps it in on the main thread.
                ArrayList<UserModel> filtered;
                if (charString.isEmpty()) {
                    // An empty query keeps every user by reusing the full list itself, not a copy.
                    filtered = data;
                } else {
                    ArrayList<UserModel> filteredList = new ArrayList<>();
                    for (UserModel row : data) {

                        if (row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    filtered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, so swapping the list and notifying cannot race with
                // binding; positions given out earlier point into the old list.
                dataFiltered = (ArrayList<UserModel>) results.values;

                notifyDataSetChanged();
            }
        };
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions in the filtered list and change after each filter.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public interface Onclick {

        /**
         * position is an index into the filtered list.
         */
        public void onclick(View view, int position);
    }

}
