/*
 * Lists payments as rows built from MyBookings records, showing who booked, the booking period and
 * the paid amount. No view in the row is given a click handler, so binding only sets text. The
 * adapter reads the caller's list by reference, so the caller edits it and then notifies the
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Models.MyBookings;
import com.zennevio.android.R;

import java.util.ArrayList;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    Activity activity;
    LayoutInflater inflater;
    Context context;
    Resources resources;
    ArrayList<MyBookings> data;

    public interface Onclick {
        void onclick(View v, int position);
    }

    public void setIsedit(boolean isedit) {
        this.isedit = isedit;
    }

    boolean isedit;

    public PaymentsAdapter(Activity activity, ArrayList<MyBookings> data) {
        this.data = data;
        this.activity = activity;

    }

    Onclick listner;

    public void setListner(Onclick listner) {
        this.listner = listner;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView bookingfrom;
        TextView bookingdate, paidtv;

        public ViewHolder(View itemView) {
            super(itemView);
            bookingfrom = itemView.findViewById(R.id.bookingfrom);
            bookingdate = itemView.findViewById(R.id.bookingdate);
            paidtv = itemView.findViewById(R.id.paidtv);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        context = parent.getContext();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.paymentsadapterlayout, parent, false);
            return new ViewHolder(itemView);
        } else {
            throw new RuntimeException("There is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Positions index the caller's list directly; a null entry skips binding and leaves
            // the recycled holder's old text.
            final MyBookings bean = data.get(position);
            if (bean != null) {
                holder.bookingfrom.setText(bean.UserName);
                holder.bookingdate.setText(bean.CrDate);

                // Same rule as the booking rows: null, empty or the text "null" in any case shows
                // "0", so "NULL" becomes "0" and "120" stays "120".
                if (!TextUtils.isEmpty(bean.paidamount) && !bean.paidamount.equalsIgnoreCase("null")) {
                    holder.paidtv.setText(bean.paidamount);
                } else {
                    holder.paidtv.setText("0");
                }

                // This replaces the CrDate written to bookingdate above, so the row shows the
                // period; a start of "A" and an end of "B" give "A - B".
                holder.bookingdate.setText(bean.startdate + " - " + bean.enddate);
            }
        } catch (Exception e) {
            // An exception during binding is printed, and binding of that row stops at the failing
            // step.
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
