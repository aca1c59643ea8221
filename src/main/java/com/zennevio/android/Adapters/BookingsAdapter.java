/*
 * Binds a list of MyBookings records into booking rows whose visible actions depend on the
 * signed-in role ID and on each record's isActive and Status values. onCreateViewHolder inflates
 * the row and captures the parent Context. onBindViewHolder later uses that Context for the role
 * lookup through AppPreferences and for starting UserIdActivity. Each tappable control forwards
 * the clicked view and the row position to the one Onclick listener set through setListner, so the
 * listener tells actions apart by the view it receives. The adapter reads the caller's list
 * itself, so the caller changes that list and then notifies the adapter.
 */
package com.zennevio.android.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Activities.UserIdActivity;
import com.zennevio.android.Models.MyBookings;
import com.zennevio.android.R;
import com.zennevio.android.utils.AppPreferences;

import java.util.ArrayList;

public class BookingsAdapter extends RecyclerView.Adapter<BookingsAdapter.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    Activity activity;
    LayoutInflater inflater;
    Context context;
    Resources resources;
    ArrayList<MyBookings> data;

    /**
     * Receives every row action. The position is the one captured when the row was bound, and v is
     * the tapped control, which is the only way to tell navigate, call, feedback, accept, cancel,
     * update and complete apart.
     */
    public interface Onclick {
        void onclick(View v, int position);
    }

    public void setIsedit(boolean isedit) {
        this.isedit = isedit;
    }

    boolean isedit;

    /**
     * Keeps the given list reference rather than a copy, so additions or removals the caller makes
     * appear after the caller notifies the adapter.
     */
    public BookingsAdapter(Activity activity, ArrayList<MyBookings> data) {
        this.data = data;
        this.activity = activity;

    }

    /**
     * Null until setListner is called; every click handler checks for null first, so taps before
     * then do nothing.
     */
    Onclick listner;

    public void setListner(Onclick listner) {
        this.listner = listner;
    }


    /**
     * Looks up every view a row needs once per inflated layout, so binding a recycled row does no
     * further lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView mobile;
        TextView address;
        TextView slot;
        TextView bookingdate;
        RelativeLayout navigate;
        RelativeLayout calllay;
        RelativeLayout updatebtn, completebtn;
        LinearLayout actionlay;
        LinearLayout actionlayvendor;
        TextView Status, paidtv;
        TextView booktype, bookingdateslot;
        RelativeLayout feedback, accept, cancel;
        TextView userIdCard;

        public ViewHolder(View itemView) {
            super(itemView);
            userIdCard = itemView.findViewById(R.id.userIdCard);
            booktype = itemView.findViewById(R.id.booktype);
            feedback = itemView.findViewById(R.id.feedback);
            bookingdateslot = itemView.findViewById(R.id.bookingdateslot);
            accept = itemView.findViewById(R.id.accept);
            cancel = itemView.findViewById(R.id.cancel);
            actionlayvendor = itemView.findViewById(R.id.actionlayvendor);
            actionlay = itemView.findViewById(R.id.actionlay);
            address = itemView.findViewById(R.id.address);
            Status = itemView.findViewById(R.id.Status);
            title = itemView.findViewById(R.id.title);
            calllay = itemView.findViewById(R.id.calllay);
            navigate = itemView.findViewById(R.id.navigate);
            bookingdate = itemView.findViewById(R.id.bookingdate);
            mobile = itemView.findViewById(R.id.mobile);
            slot = itemView.findViewById(R.id.slot);
            paidtv = itemView.findViewById(R.id.paidtv);
            updatebtn = itemView.findViewById(R.id.updatebtn);
            completebtn = itemView.findViewById(R.id.completebtn);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Stores the parent's Context for onBindViewHolder, which needs it for the role lookup and
        // to start UserIdActivity; RecyclerView creates a holder before it binds one, so the field
        // is set by then.
        context = parent.getContext();
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getItemViewType returns TYPE_ITEM for every position, so the exception branch is only
        // reached by a view type this adapter does not produce.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mybookingsadapterlayout, parent, false);
            return new ViewHolder(itemView);
        } else {
            throw new RuntimeException("There is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Any exception while binding, such as a null isActive or Status, is printed and stops
        // binding of this row at that step; fields after it keep what the recycled holder last
        // showed.
        try {
            final MyBookings bean = data.get(position);
            if (bean != null) {
                holder.title.setText(bean.UserName);
                holder.address.setText(bean.address);
                holder.mobile.setText(bean.Mobile);
                holder.slot.setText(bean.Slot);
                holder.bookingdate.setText(bean.CrDate);
                holder.navigate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
                holder.calllay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
                // An isActive of "1" in any case counts as active and shows the record's own
                // Status text; every other value falls to the completed branch below.
                if (bean.isActive.equalsIgnoreCase("1")) {
                    holder.Status.setText(bean.Status);
                    holder.feedback.setVisibility(View.GONE);
                    // Role "3" gets the actionlay group and none of the per-status buttons; every
                    // other role gets at most one control chosen from Status.
                    if (AppPreferences.getRoleID(context).equalsIgnoreCase("3")) {
                        holder.actionlay.setVisibility(View.VISIBLE);
                        holder.actionlayvendor.setVisibility(View.GONE);
                        holder.completebtn.setVisibility(View.GONE);
                        holder.updatebtn.setVisibility(View.GONE);
                    } else {
                        // All vendor controls are hidden first so a recycled holder never keeps a
                        // button from its previous row. The chain then turns on at most one:
                        // "Pending" shows actionlayvendor, "Payment Pending" shows updatebtn,
                        // "Reserved" shows completebtn, and any other status shows none.
                        holder.actionlay.setVisibility(View.GONE);
                        holder.completebtn.setVisibility(View.GONE);
                        holder.updatebtn.setVisibility(View.GONE);
                        holder.actionlayvendor.setVisibility(View.GONE);
                        if (bean.Status.equalsIgnoreCase("Pending")) {
                            holder.actionlayvendor.setVisibility(View.VISIBLE);
                        } else if (bean.Status.equalsIgnoreCase("Payment Pending")) {
                            holder.updatebtn.setVisibility(View.VISIBLE);
                        } else if (bean.Status.equalsIgnoreCase("Reserved")) {
                            holder.completebtn.setVisibility(View.VISIBLE);
                        } else {
                            holder.actionlayvendor.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Feedback is shown only here, only for role "3"; active rows hide it above.
                    holder.actionlay.setVisibility(View.GONE);
                    holder.actionlayvendor.setVisibility(View.GONE);
                    // The label is fixed here whatever Status holds; Status is still read below,
                    // matched against "completed" in any case, to decide on feedback.
                    holder.Status.setText("Completed");
                    holder.completebtn.setVisibility(View.GONE);
                    holder.updatebtn.setVisibility(View.GONE);
                    if (AppPreferences.getRoleID(context).equalsIgnoreCase("3")) {
                        if (bean.Status.equalsIgnoreCase("completed")) {
                            holder.feedback.setVisibility(View.VISIBLE);
                        } else {
                            holder.feedback.setVisibility(View.GONE);
                        }
                    }
                }
                // Listeners are set on every bind, whether or not the control is visible,
                // replacing the handler from the holder's previous row so a tap reports this row's
                // position.
                holder.feedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
                holder.accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
                holder.updatebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
                holder.completebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listner != null) {
                            listner.onclick(v, position);
                        }
                    }
                });
                // Shows the paid amount, or "0" when it is null, empty or the text "null" in any
                // case; for example "250" shows as "250" and "NULL" shows as "0".
                if (!TextUtils.isEmpty(bean.paidamount) && !bean.paidamount.equalsIgnoreCase("null")) {
                    holder.paidtv.setText(bean.paidamount);
                } else {
                    holder.paidtv.setText("0");
                }
                holder.booktype.setText(bean.BookType);
                // This is plain string concatenation, so a start of "A" and an end of "B" give "A
                // - B", and a null end gives "A - null".
                holder.bookingdateslot.setText(bean.startdate + " - " + bean.enddate);

                // Wraps the text already in userIdCard in one ClickableSpan that runs from index 0
                // to its length. Tapping anywhere on the text opens UserIdActivity with this
                // booking's userid under the "userid" extra.
                Spannable spannable = new SpannableString(holder.userIdCard.getText().toString());
                spannable.setSpan(
                        new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(context, UserIdActivity.class);
                                intent.putExtra("userid", bean.userid);
                                context.startActivity(intent);
                            }
                        }, 0, holder.userIdCard.getText().toString().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.userIdCard.setText(spannable);
                // Without LinkMovementMethod the TextView does not pass touches on to the
                // ClickableSpan, and the tap would do nothing.
                holder.userIdCard.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public int getBasicItemCount() {
        // Counts the whole caller list; there is no filtering here, so positions passed to the
        // listener index data directly.
        return data.size();
    }

    @Override
    public int getItemCount() {
        return getBasicItemCount();
    }

    /**
     * Row IDs equal positions, so an ID names a slot in the list, not a particular booking.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
