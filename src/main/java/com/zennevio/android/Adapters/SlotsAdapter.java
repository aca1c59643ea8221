/*
 * Shows booking slots as rows, each with start and end time, a price prefixed with "Rs. ", a Daily
 * or Monthly label and an active switch. RecyclerView calls onCreateViewHolder to inflate a
 * slotsadapter row, then onBindViewHolder to fill it from the BookingSlots list at that position.
 * Taps on the delete icon and on the switch are not acted on here. They are passed, with the row
 * position and a status code, to the Onclick listener set through setListner, and nothing is
 * reported while no listener is set.
 */
package com.zennevio.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Models.BookingSlots;
import com.zennevio.android.R;

import java.util.ArrayList;

public class SlotsAdapter extends RecyclerView.Adapter<SlotsAdapter.ViewHolder> {
    Context context;
    int height;
    private static final int TYPE_ITEM = 1;
    Resources resources;
    LayoutInflater inflater;
    Activity activity;
    /**
     * The list given to the constructor is stored by reference, so counts and bindings follow
     * later changes to it once the adapter is notified.
     */
    ArrayList<BookingSlots> data;
    boolean isedit;
    Onclick listner;

    public SlotsAdapter(Activity activity, ArrayList<BookingSlots> data) {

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
                                                 parent, int type) {
        // Context, resources and inflater are refreshed from the parent each time a holder is
        // created; binding in this class does not read them.
        context = parent.getContext();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        switch (type) {
            case TYPE_ITEM:
                View itemView = LayoutInflater.from(context).inflate(R.layout.slotsadapter, parent, false);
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

            // An index past the end, or a null isActive or BookType, throws; the catch below only
            // prints it, so fields after the failing step keep what the reused row showed before.
            final BookingSlots bean = data.get(position);
            if (bean != null) {
                viewHolder.starttime.setText(bean.StartTime);
                viewHolder.endtime.setText(bean.EndTime);
                viewHolder.pricetv.setText("Rs. " + bean.Price);

                // a status of -1 asks for the slot to be deleted
                viewHolder.deleteslot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the value captured when this row was bound, so it goes stale
                        // if rows move without a rebind.
                        if (listner != null) {
                            listner.onclick(viewHolder.delete, position, -1);
                        }
                    }
                });
                viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listner != null) {
                            // Reports the opposite of the stored state: isActive "1" gives status
                            // 0 and any other value gives 1. It reads the bean, not the switch, so
                            // repeated taps report the same status until the data changes and the
                            // row is rebound.
                            int status = 1;
                            if (bean.isActive.equalsIgnoreCase("1")) {
                                status = 0;
                            }
                            listner.onclick(viewHolder.delete, position, status);
                        }
                    }
                });

                // setChecked does not trigger the click listener above, so binding never reports a
                // toggle.
                viewHolder.delete.setChecked(bean.isActive.equalsIgnoreCase("1"));

                // Only "1", case ignored, shows Daily; any other value, such as "2", shows
                // Monthly.
                viewHolder.booktype.setText(bean.BookType.equalsIgnoreCase("1") ? "Daily" : "Monthly");

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        TextView pricetv, starttime, endtime, booktype;
        ImageView deleteslot;
        LinearLayout lay;
        SwitchCompat delete;


        public ViewHolder(View convertView) {
            super(convertView);

            booktype = (TextView) convertView.findViewById(R.id.booktype);
            deleteslot = (ImageView) convertView.findViewById(R.id.deleteslot);
            pricetv = (TextView) convertView.findViewById(R.id.pricetv);
            delete = (SwitchCompat) convertView.findViewById(R.id.delete);
            endtime = (TextView) convertView.findViewById(R.id.endtime);
            lay = (LinearLayout) convertView.findViewById(R.id.lay);
            starttime = (TextView) convertView.findViewById(R.id.starttime);
        }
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
        // Ids equal positions, so an item's id changes whenever rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is the same kind, so onCreateViewHolder only ever receives TYPE_ITEM from this
        // adapter.
        return TYPE_ITEM;
    }

    public interface Onclick {

        /**
         * status is -1 from the delete icon, and 0 or 1 from the switch, naming the state the slot
         * should move to.
         */
        public void onclick(View view, int position, int status);
    }

}
