/*
 * Lists user feedback entries from a UserReviews list, each row showing email, name, mobile
 * number, feedback text, creation date and a circular profile photo. onCreateViewHolder inflates a
 * userfeedbacksadapterlayout row and stores the parent's context. onBindViewHolder fills the text
 * fields and hands that stored context to Glide to load or clear the photo. Item ids are positions
 * and there is a single view type.
 */
package com.zennevio.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennevio.android.Models.UserReviews;
import com.zennevio.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserFeedbackAdapter extends RecyclerView.Adapter<UserFeedbackAdapter.ViewHolder> {
    Context context;

    private static final int TYPE_ITEM = 1;
    Resources resources;
    LayoutInflater inflater;
    Activity activity;
    /**
     * Stored by reference, so the row count follows later changes to the caller's list once the
     * adapter is notified.
     */
    ArrayList<UserReviews> data;
    boolean isedit;
    Onclick listner;

    public UserFeedbackAdapter(Activity activity, ArrayList<UserReviews> data) {

        this.data = data;

        this.activity = activity;

    }

    public void setIsedit(boolean isedit) {

        this.isedit = isedit;

    }

    public void setListner(Onclick listner) {

        this.listner = listner;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup
                                                 parent, final int type) {
        // Has to be set before any bind, because the Glide calls in onBindViewHolder use this
        // field; RecyclerView creates a holder before it binds it.
        context = parent.getContext();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        switch (type) {
            case TYPE_ITEM:
                final View itemView = LayoutInflater.from(context).inflate(R.layout.userfeedbacksadapterlayout, parent, false);
                final ViewHolder viewHolder = new ViewHolder(itemView);
                return viewHolder;
            default:
                throw new RuntimeException("There is no type that matches the type "
                        + type + " + make sure your using types correctly");
        }


    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        try {

            // A bad index or another exception while binding is caught and printed, so the reused
            // row keeps whatever later fields showed before.
            final UserReviews bean = data.get(position);
            if (bean != null) {
                viewHolder.useremail.setText(bean.email);
                viewHolder.username.setText(bean.UserName);
                viewHolder.userphn.setText(bean.Mobile);
                viewHolder.feedbacktv.setText(bean.feedback);
                viewHolder.crdate.setText(bean.CrDate);
                // With no photo a reused holder drops the image it last showed and shows the
                // placeholder.
                if (!TextUtils.isEmpty(bean.photo))
                    Glide.with(context).load(bean.photo).into(viewHolder.profile_image);
                else {
                    // Clearing also cancels a load still pending for this view, so a late result
                    // meant for an earlier row does not replace the placeholder.
                    Glide.with(context).clear(viewHolder.profile_image);
                    // The placeholder is a color resource drawn as the image.
                    viewHolder.profile_image.setImageResource(R.color.layout_placeholder);
                }

            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        TextView crdate, useremail, userphn, username, feedbacktv;
        CircleImageView profile_image;

        public ViewHolder(View convertView) {
            super(convertView);

            crdate = (TextView) convertView.findViewById(R.id.crdate);
            useremail = (TextView) convertView.findViewById(R.id.useremail);
            userphn = (TextView) convertView.findViewById(R.id.userphn);
            username = (TextView) convertView.findViewById(R.id.username);
            feedbacktv = (TextView) convertView.findViewById(R.id.feedbacktv);
            profile_image = (CircleImageView) convertView.findViewById(R.id.profile_image);

        }
    }

    public int getBasicItemCount() {
        // Read on each call, so the count matches the shared list after it changes and the adapter
        // is notified.
        return data.size();
    }

    @Override
    public int getItemCount() {
        return getBasicItemCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and change when rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The only type this adapter returns, so the default branch in onCreateViewHolder is not
        // reached from here.
        return TYPE_ITEM;
    }

    public interface Onclick {

        /**
         * Receives the clicked view and its row position.
         */
        public void onclick(View view, int position);
    }


}
