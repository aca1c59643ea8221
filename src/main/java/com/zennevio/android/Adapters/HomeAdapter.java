/*
 * Shows places from a HomeModel list and filters them by name. getFilter keeps the rows whose name
 * contains the search text, ignoring case, and publishResults swaps that result into dataFiltered.
 * Every bind, item count and getItem call reads dataFiltered. dataFiltered starts empty, so rows
 * appear only after a filter result has been published; filtering with an empty string shows all
 * of data. Role ID "1" also sees a star and an enable/disable control on each row, and all
 * tappable views report to one Onclick listener with the row position.
 */
package com.zennevio.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennevio.android.Models.HomeModel;
import com.zennevio.android.R;
import com.zennevio.android.utils.AppPreferences;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> implements Filterable {
    private static final int TYPE_ITEM = 1;
    Activity activity;
    LayoutInflater inflater;
    Context context;
    Resources resources;
    int height;
    ArrayList<HomeModel> data;

    public interface Onclick {
        void onclick(View v, int position);
    }

    public void setIsedit(boolean isedit) {
        this.isedit = isedit;
    }

    boolean isedit;

    /**
     * Keeps the caller's list, unfiltered, as the source for every filter pass; rows are never
     * bound from it directly.
     */
    public HomeAdapter(Activity activity, ArrayList<HomeModel> data) {
        this.data = data;
        this.activity = activity;

    }

    Onclick listner;

    public void setListner(Onclick listner) {
        this.listner = listner;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout lay;

        TextView distance;
        TextView title;
        ImageView previewimg;
        ImageView starimg;
        TextView address;
        TextView delete;


        public ViewHolder(View itemView) {
            super(itemView);
            starimg = itemView.findViewById(R.id.starimg);
            address = itemView.findViewById(R.id.address);
            distance = itemView.findViewById(R.id.distance);
            lay = itemView.findViewById(R.id.lay);
            previewimg = itemView.findViewById(R.id.previewimg);
            title = itemView.findViewById(R.id.title);
            delete = itemView.findViewById(R.id.delete);


        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Stored for the role lookup in onBindViewHolder; image loads use the Activity passed to
        // the constructor instead.
        context = parent.getContext();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homeadapterlayout, parent, false);
            return new ViewHolder(itemView);
        } else {
            throw new RuntimeException("There is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Reads dataFiltered, not data, so a position here is a position in the current
            // filtered view.
            final HomeModel bean = dataFiltered.get(position);
            if (bean != null) {
                holder.title.setText(bean.getName());
                // No space is added, so a distance of 3 shows as "3Km".
                holder.distance.setText(bean.getDistance() + "Km");
                holder.previewimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });


                holder.address.setText(bean.getAddress());

                // When the image URL is empty, what the recycled holder last loaded is cleared.
                if (!TextUtils.isEmpty(bean.getImg())) {
                    Glide.with(activity).load(bean.getImg()).into(holder.previewimg);
                } else {
                    Glide.with(activity).clear(holder.previewimg);
                }

                // For role "1" the delete label reflects the row's state: an isActive of "1"
                // offers DISABLE and any other value offers ENABLE. Both views are set visible or
                // gone on every bind.
                if (AppPreferences.getRoleID(context).equalsIgnoreCase("1")) {
                    if (bean.isActive.equalsIgnoreCase("1"))
                        holder.delete.setText("DISABLE");
                    else
                        holder.delete.setText("ENABLE");

                    holder.delete.setVisibility(View.VISIBLE);
                    holder.starimg.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.GONE);
                    holder.starimg.setVisibility(View.GONE);
                }


                // The drawable is picked even when starimg is hidden: star_h when getIsstar() is
                // 1, and star for any other value.
                if (bean.getIsstar() == 1) {
                    holder.starimg.setImageResource(R.drawable.star_h);
                } else {
                    holder.starimg.setImageResource(R.drawable.star);
                }

                // Star and delete forward the same position as the preview image, so the listener
                // separates them by the view passed in.
                holder.starimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });

                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ArrayList<HomeModel> dataFiltered = new ArrayList<>();

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A row is kept when its getName() contains the search text, ignoring case, so
                // "lib" keeps "City Library" and drops "Harbour Park"; a row whose name is null
                // makes this loop throw.
                String charString = constraint.toString();
                // Kept local on this worker thread; publishResults swaps it in on the main thread.
                ArrayList<HomeModel> filtered;
                if (charString.isEmpty()) {
                    // An empty constraint hands back data itself, not a copy, so while that result
                    // is shown dataFiltered and data are the same list object.
                    filtered = data;
                } else {
                    ArrayList<HomeModel> filteredList = new ArrayList<>();
                    for (HomeModel row : data) {
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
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
                // performFiltering runs on a worker thread and leaves dataFiltered alone. This
                // main-thread assignment is what the list shows afterwards.
                dataFiltered = (ArrayList<HomeModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /** The row at a position the listener reports, which indexes the filtered list. */
    public HomeModel getItem(int position) {
        return dataFiltered.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    /**
     * Zero until the first publishResults, because dataFiltered starts as an empty list.
     */
    public int getBasicItemCount() {
        return dataFiltered.size();
    }

    @Override
    public int getItemCount() {
        return getBasicItemCount();
    }

    /**
     * IDs equal filtered positions, so the same place can get a different ID after the filter
     * changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
