/*
 * Shows library images from LibraryImagesModel records, loading each ImagePath through Glide tied
 * to the Activity given at construction. The only row action is the delete icon, which reports the
 * tapped view and row position to the Onclick listener set by setListner; the adapter itself
 * removes nothing. The list is kept by reference, so the caller edits it and then notifies the
 * adapter.
 */
package com.zennevio.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennevio.android.Models.LibraryImagesModel;
import com.zennevio.android.R;

import java.util.ArrayList;

public class LibraryImageAdapter extends RecyclerView.Adapter<LibraryImageAdapter.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    Activity activity;
    LayoutInflater inflater;
    Context context;
    Resources resources;
    int height;
    ArrayList<LibraryImagesModel> data;

    public interface Onclick {
        void onclick(View v, int position);
    }

    public void setIsedit(boolean isedit) {
        this.isedit = isedit;
    }

    boolean isedit;

    public LibraryImageAdapter(Activity activity, ArrayList<LibraryImagesModel> data) {
        this.data = data;
        this.activity = activity;

    }

    Onclick listner;

    public void setListner(Onclick listner) {
        this.listner = listner;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView delete;
        ImageView previewimg;


        public ViewHolder(View itemView) {
            super(itemView);
            delete = itemView.findViewById(R.id.delete);
            previewimg = itemView.findViewById(R.id.previewimg);


        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The Context is kept here, but binding passes the constructor's Activity to Glide, so
        // image requests follow that Activity's lifecycle.
        context = parent.getContext();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.libraryimageadapterlayout, parent, false);
            return new ViewHolder(itemView);
        } else {
            throw new RuntimeException("There is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Positions index data directly, so the position the listener receives identifies an
            // entry of the caller's list.
            final LibraryImagesModel bean = data.get(position);
            if (bean != null) {
                // The handler is replaced on each bind so a recycled holder reports its current
                // position; with no listener set, a tap does nothing.
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });

                // An empty ImagePath clears what the recycled holder last loaded.
                if (!TextUtils.isEmpty(bean.ImagePath)) {
                    Glide.with(activity).load(bean.ImagePath).into(holder.previewimg);
                } else {
                    Glide.with(activity).clear(holder.previewimg);
                }
            }
        } catch (Exception e) {
            // Any exception while binding is printed, and the row keeps whatever it already
            // showed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public int getBasicItemCount() {
        return data.size();
    }

    @Override
    public int getItemCount() {
        return getBasicItemCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
