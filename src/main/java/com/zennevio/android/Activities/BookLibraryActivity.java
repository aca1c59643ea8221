/*
 * Lets a user book a seat at one library whose id, name, distance and address arrive as intent
 * extras. The booking type spinner sets type ("1" daily, "2" monthly), and the two date fields
 * fill startdate and endate. The view-slot button posts these to the slot endpoint. The returned
 * slots fill list and are drawn as tappable labels in the flow layout; tapping one stores its id,
 * its text and the computed price. The book button then posts a booking with a generated
 * transaction id and, on code 200, opens the confirmation screen. Changing the booking type clears
 * the slots, the chosen slot and the price, so the type has to be chosen before dates and slots.
 */
package com.zennevio.android.Activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.zennevio.android.Models.BookingSlots;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;
import com.nex3z.flowlayout.FlowLayout;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers as the payment checkout library's result listener; only the error callback acts, by
 * showing the returned message.
 */
public class BookLibraryActivity extends AppCompatActivity implements PaymentResultListener {

    TextView selectdslot,distance,address,title,price;
    FlowLayout flowLayout;
    /**
     * Slots from the last availability response; a slot's index here is also the view id of its
     * label, which is how a tap finds its slot.
     */
    ArrayList<BookingSlots> list = new ArrayList<>();
    /**
     * Label text of the tapped slot in the form "start - end"; while it is empty the book button
     * refuses to proceed.
     */
    String selectedslot="";
    String selectedslotid="";
    Toolbar toolbar;
    RelativeLayout bookseat,viewslot;
    AppCompatSpinner slot;

    ProgressDialog pd;
    AppCompatSpinner booktype,spinner;
    EditText datetv;
    EditText enddatetv;
    /**
     * Booking type as a string, "1" for daily and "2" for monthly, taken from the spinner
     * position; it stays empty until a real type is picked.
     */
    String type="";
    LinearLayout slotslay,slotspinlay;
    /**
     * Set only inside the date pickers' callbacks, and read by the view-slot button, so both must
     * be picked (or, for monthly, derived) before slots are requested.
     */
    Calendar startdate,endate;
    String BookingPrice="";
    /**
     * Whole days between startdate and endate, computed when slots are requested and used later to
     * multiply a daily slot's price.
     */
    long elapsedDays;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_book_library );
        pd=new ProgressDialog( this );
        // Loads the payment checkout library's resources ahead of use.
        Checkout.preload(getApplicationContext());
        init();


    }

    /**
     * Rebuilds every slot label from list, so it runs both after a fetch and after each tap,
     * letting the highlight follow the selection; with an empty list it just clears the layout.
     */
    private void fillAutoSpacingLayout() {
        flowLayout.removeAllViewsInLayout();

        for (int x=0; x<list.size(); x++){
            TextView tv = buildLabel(list.get(x).StartTime+" - "+list.get( x ).EndTime,list.get( x ).isSelected);
            // The list index becomes the view id so the shared click logic can map the tapped view
            // back to its slot.
            tv.setId(x);
            tv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // v.getId() is the slot's index in list (set just above), so the id and the
                    // price come from the same slot as the tapped text.
                    selectedslotid=list.get( v.getId() ).id;
                    selectdslot.setText( tv.getText().toString() );
                    selectedslot=tv.getText().toString();
                    BookingPrice=list.get( v.getId() ).Price;

                    // A same-day range gives 0 days, and a daily total of price times 0 would be
                    // free, so at least one day is charged.
                    if(elapsedDays<=0)
                    {
                        elapsedDays=1;
                    }


                    String pri="";
                    // An empty price counts as 0; any other price must be a plain integer string
                    // for Integer.parseInt.
                    if(TextUtils.isEmpty( list.get( v.getId() ).Price ))
                    {
                        pri="0";
                    }
                    else
                    {
                        pri=list.get( v.getId() ).Price;
                    }

                    // Daily bookings charge the slot price per day. For example, Price "50" with
                    // elapsedDays 3 gives "150". Monthly bookings charge the slot price once.
                    if(type.equalsIgnoreCase( "1" ))
                    {
                        int pr=Integer.parseInt(pri)*(int)elapsedDays;
                        BookingPrice=String.valueOf( pr );
                    }
                    else
                    {
                        int pr=Integer.parseInt(pri);

                        BookingPrice=String.valueOf( pr );
                    }
                    price.setText( "Rs."+BookingPrice );


                    // Exactly one slot is marked "1" and all others "0"; the rebuild below then
                    // draws them with the highlighted or plain background.
                    for(int k=0;k<list.size();k++)
                    {
                        if(k==v.getId())
                        {
                            list.get( k ).isSelected="1";
                        }
                        else
                        {
                            list.get( k ).isSelected="0";
                        }
                    }
                    fillAutoSpacingLayout();
                }
            } );

            flowLayout.addView(tv);
        }
    }

    /**
     * Makes one padded slot label whose colours and background depend on isSelected: "1" in any
     * case gives white text on the highlighted background, anything else black on the plain one.
     */
    private TextView buildLabel(String text,String isSelected) {
        TextView label = new TextView( this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setPadding((int) dpToPx(16), (int) dpToPx(8), (int) dpToPx(16), (int) dpToPx(8));


        if(isSelected.equalsIgnoreCase( "1" ))
        {
           label.setTextColor(getResources().getColor( R.color.white) );
            label.setBackgroundResource(R.drawable.label_bg_h);
        }
        else
        {
            label.setTextColor(getResources().getColor( R.color.black) );
            label.setBackgroundResource(R.drawable.label_bg);
        }
        return label;
    }

    /**
     * Converts density-independent pixels to screen pixels for this display; for example, 16dp
     * becomes 32px at a density of 2.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    private void init()
    {
        booktype=findViewById( R.id.booktype );
        viewslot=findViewById( R.id.viewslot );
        slotslay=findViewById( R.id.slotslay );
        flowLayout= findViewById( R.id.flow );
        selectdslot= findViewById( R.id.selectdslot );
        // Captured once here, so both date pickers open on the day this screen was created.
        Calendar mcurrentDate = Calendar.getInstance();
        enddatetv= findViewById( R.id.enddatetv );
        datetv= findViewById( R.id.datetv );
        datetv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {

                // The type is needed first because a monthly start date also fills in the end
                // date.
                if(TextUtils.isEmpty( type ))
                {
                    AppUtils.showalert( BookLibraryActivity.this,"Please select booking type" );
                }
                else
                {
                    DatePickerDialog mDatePicker = new DatePickerDialog( BookLibraryActivity.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet( DatePicker datepicker , int selectedyear , int selectedmonth , int selectedday )
                        {
                            // Calendar.getInstance keeps the current time of day, and set only
                            // changes the date; that is why printDifference rounds rather than
                            // truncates.
                            startdate = Calendar.getInstance();
                            startdate.set(selectedyear,selectedmonth,selectedday);

                            datetv.setText( selectedday+ "-" + (selectedmonth + 1) + "-" + selectedyear );
                            // Monthly booking: end date is one month after the start date
                            if (type.equalsIgnoreCase( "2" ))
                            {
                                endate = Calendar.getInstance();
                                // Calendar.add clamps to the end of the shorter month, so starting
                                // on day 31 before a 30-day month ends on day 30.
                                endate.set(selectedyear,selectedmonth,selectedday);
                                endate.add(Calendar.MONTH, 1);

                                enddatetv.setText( endate.get( Calendar.DAY_OF_MONTH )+"-"+(endate.get( Calendar.MONTH )+1)+"-"+endate.get( Calendar.YEAR ) );


                            }

                        }
                    }, mcurrentDate.get( Calendar.YEAR ), mcurrentDate.get( Calendar.MONTH ), mcurrentDate.get( Calendar.DAY_OF_MONTH ) );


                    // Both pickers allow dates only from today up to one year ahead.
                    Calendar cal = Calendar.getInstance();
                    mDatePicker.getDatePicker().setMinDate( cal.getTimeInMillis());
                    cal.add(Calendar.YEAR, 1);
                    mDatePicker.getDatePicker().setMaxDate(cal.getTimeInMillis());
                    mDatePicker.show();
                }
            }
        } );
        enddatetv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {

                if(TextUtils.isEmpty( type ))
                {
                    AppUtils.showalert( BookLibraryActivity.this,"Please select booking type" );
                }
                else
                {
                    DatePickerDialog mDatePicker = new DatePickerDialog( BookLibraryActivity.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet( DatePicker datepicker , int selectedyear , int selectedmonth , int selectedday )
                        {
                            // The end date is picked by hand only for daily bookings; for monthly
                            // bookings the field is made non-clickable and filled from the start
                            // date.
                            endate = Calendar.getInstance();
                            endate.set(selectedyear,selectedmonth,selectedday);

                            enddatetv.setText( selectedday+ "-" + (selectedmonth + 1) + "-" + selectedyear );

                        }
                    }, mcurrentDate.get( Calendar.YEAR ), mcurrentDate.get( Calendar.MONTH ), mcurrentDate.get( Calendar.DAY_OF_MONTH ) );


                    Calendar cal = Calendar.getInstance();
                    mDatePicker.getDatePicker().setMinDate( cal.getTimeInMillis());
                    cal.add(Calendar.YEAR, 1);
                    mDatePicker.getDatePicker().setMaxDate(cal.getTimeInMillis());
                    mDatePicker.show();
                }
            }
        } );

        slotspinlay=findViewById( R.id.slotspinlay );
        bookseat=findViewById( R.id.bookseat );
        price=findViewById( R.id.price );
        slot=findViewById( R.id.slot );
        spinner=findViewById( R.id.spinner );
        title=findViewById( R.id.title );
        // Header text comes straight from the launching intent; the "id" extra is read later as
        // the library id in both requests.
        title.setText( getIntent().getStringExtra( "name" ) );
        distance=findViewById( R.id.distance );
        distance.setText( getIntent().getStringExtra( "distance" ) );
        address=findViewById( R.id.address );
        address.setText( getIntent().getStringExtra( "address" ) );

        toolbar=findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled( true );
            getSupportActionBar().setTitle("Book Library");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                finish();
            }
        } );
        viewslot.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // The date fields hold the text that the pickers wrote, in day-month-year order,
                // and both requests send these strings through parseDate.
                String start=  datetv.getText().toString();
                String end=  enddatetv.getText().toString();
                if(AppUtils.isConnectingToInternet(getApplicationContext()))
                {
                    if(TextUtils.isEmpty( type ))
                    {
                        AppUtils.showalert( BookLibraryActivity.this,"Please select booking type" );
                    }
                    else if(TextUtils.isEmpty( start ))
                    {
                        AppUtils.showalert( BookLibraryActivity.this,"Please select start date" );
                    }
                    else if(TextUtils.isEmpty( end ))
                    {
                        AppUtils.showalert( BookLibraryActivity.this,"Please select end date" );
                    }
                    else
                    {
                        // Computed here, before the fetch, because the slot tap handler prices
                        // daily bookings with this value.
                        elapsedDays= printDifference( startdate.getTime(),endate.getTime() );
                        if(AppUtils.isConnectingToInternet(getApplicationContext()))
                        {
                            FetchHomeData(start,end);
                        }
                        else
                        {
                            AppUtils.Nointernetalert( BookLibraryActivity.this );
                        }



                    }
                }
            }
        } );

        // Spinner positions double as booking type codes: position 1 is daily ("1") and 2 is
        // monthly ("2"); position 0 is a placeholder that leaves type unchanged.
        List<String> list = new ArrayList<String>();
        list.add("Select booking type");
        list.add("Daily");
        list.add("Monthly");


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        booktype.setAdapter(dataAdapter);
        booktype.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Any new choice clears the chosen slot text so booking is blocked until a slot
                // from the new list is tapped.
                selectedslot="";
                if(position>0)
                {
                    type=String.valueOf( position );
                    if(position==1)
                    {
                        // Setting clickable here, after the click listener was attached in init,
                        // is what makes the toggle stick, since attaching a listener makes a view
                        // clickable again.
                        enddatetv.setClickable( true );
                    }
                    else
                    {
                        enddatetv.setClickable( false );
                    }

                }
                // The qualified name is needed because the local list of spinner labels hides the
                // field inside init.
                BookLibraryActivity.this.list.clear();
                fillAutoSpacingLayout();
                selectdslot.setText( "" );
                price.setText( "" );

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        bookseat.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                String start=  datetv.getText().toString();
                String end=  enddatetv.getText().toString();
                if(AppUtils.isConnectingToInternet(getApplicationContext()))
                {
                    // Only the slot and the start date are checked here; the book button does not
                    // re-check the type or the end date.
                    if(TextUtils.isEmpty( selectedslot ))
                    {
                        AppUtils.showalert( BookLibraryActivity.this,"Please select slot" );
                    }
                    else if(TextUtils.isEmpty( start ))
                    {
                        AppUtils.showalert( BookLibraryActivity.this,"Please select date" );
                    }
                    else
                    {

                        // Block repeated taps for two seconds
                        bookseat.setEnabled( false );
                        bookseat.setAlpha( 0.5f );
                        new Handler().postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                bookseat.setEnabled( true );
                                bookseat.setAlpha( 1f );
                            }
                        }, 2000 );


                        // Transaction id is "BLIB", then the current time in milliseconds, then
                        // the stored user id.
                        String tra="BLIB"+System.currentTimeMillis()+AppPreferences.getID(getApplicationContext());
                        BookLibrary(tra,start,end);

                    }
                }
            }
        } );
    }

    // Returns the number of days between the two dates, rounded to whole days, so the time of
    // day at which each date was picked (or a clock change) does not change the count
    public long printDifference(Date startDate, Date endDate){

        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        // Debug printing of the two dates and their difference, in milliseconds.
        System.out.println("startDate : " + startDate);
        System.out.println("endDate : "+ endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // For example, a start at 10:00 and an end at 09:00 three days later differ by 71 hours;
        // 71/24 is about 2.96, which rounds to 3.
        long elapsedDays = Math.round((double) different / daysInMilli);

        return elapsedDays;

    }


    /**
     * Requests available slots for the library, the date range and the type, then rebuilds list
     * from the response. It hides the slot section until at least one slot arrives.
     */
    private void FetchHomeData(String start,String end)
    {
        slotslay.setVisibility( View.GONE );
        // This local dialog hides the pd field, and only the success callback dismisses it.
        final ProgressDialog pd=new ProgressDialog( this );
        pd.setMessage( "Please wait..." );
        pd.setCanceledOnTouchOutside( false );
        pd.show();
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid",AppPreferences.getID(this));
            jsonObject.put("libid",getIntent().getStringExtra( "id" ));
            // Dates go to the server in the parseDate output format, not as typed.
            jsonObject.put("startdate",parseDate(start));
            jsonObject.put("enddate",parseDate(end));
            jsonObject.put("type",type);

            String body=jsonObject.toString();
            ServerConnector sc = new ServerConnector( this,body );
            sc.setDataDowmloadListner( new ServerConnector.onAsyncTaskComplete()
            {
                @Override
                public void OnSucess(String result)
                {
                    pd.dismiss();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result);

                        int code = jsonObject.getInt("code");
                        // Old slots are cleared before the code is checked, so an error response
                        // also leaves the slot area empty.
                        list.clear();
                        fillAutoSpacingLayout();
                        if (code == 200)
                        {
                           JSONArray jsonArray = jsonObject.getJSONArray("slots");
                           if(jsonArray!=null)
                           {
                               if(jsonArray.length()>0)
                            {
                                slotslay.setVisibility( View.VISIBLE );
                                for( int i = 0 ; i < jsonArray.length() ; i++ ) {
                                    BookingSlots books = new BookingSlots();
                                    // Each slot needs all six string keys; a missing key throws,
                                    // and the catch below only prints it, leaving the slots added
                                    // so far in list but not drawn.
                                    books.id=(jsonArray.getJSONObject( i ).getString( "Id" ));
                                    books.StartTime=(jsonArray.getJSONObject( i ).getString( "StartTime" ));
                                    books.EndTime=(jsonArray.getJSONObject( i ).getString( "EndTime" ));
                                    books.BookType=(jsonArray.getJSONObject( i ).getString( "BookType" ));
                                    books.Price=(jsonArray.getJSONObject( i ).getString( "Price" ));
                                    books.isActive=(jsonArray.getJSONObject( i ).getString( "isActive" ));
                                    list.add( books );
                                }
                                    fillAutoSpacingLayout();



                            }
                           }


                        }
                        else
                        {
                            // On any code other than 200, the server's "message" is shown as an
                            // alert.
                            String message = jsonObject.getString("message");
                            AppUtils.showalert(BookLibraryActivity.this,message);
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            } );
            sc.execute( AppUtils.AVAILSLOTS );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reparses a "dd-MM-yyyy" string into a day, a three-letter English month abbreviation and a
     * four-digit year with no separators. Lenient parsing also accepts the single-digit days and
     * months the pickers write. It returns null when the text cannot be parsed.
     */
    public static String parseDate(String inputDate) {
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat inputFormat = new SimpleDateFormat("ddMMMyyyy", Locale.US);
        String outputDate = null;

        try {
            outputDate = inputFormat.format(outputFormat.parse(inputDate));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return outputDate;
    }

    /**
     * Posts the booking with the chosen slot, the price, the transaction id and the dates; on code
     * 200 it opens the confirmation screen with the library name and the amount.
     */
    private void BookLibrary(String tra,String start,String end)
    {
        final ProgressDialog pd=new ProgressDialog( this );
        pd.setMessage( "Please wait..." );
        pd.setCanceledOnTouchOutside( false );
        pd.show();
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserID",AppPreferences.getID(this));
            jsonObject.put("LibraryID",getIntent().getStringExtra( "id" ));
            jsonObject.put("BookType",type);
            jsonObject.put("Slot",selectedslot);
            // The slot text is split on "-" to recover its start and end times, so this split
            // holds only when neither time contains a hyphen itself.
            String parts[]=selectedslot.split( "-" );
            jsonObject.put("Slotstart",parts[0].trim());
            jsonObject.put("Slotend",parts[1].trim());
            jsonObject.put("SlotId",selectedslotid);
            // BookingPrice is the total worked out on the last slot tap, per day for daily
            // bookings.
            jsonObject.put("Price",BookingPrice);
            jsonObject.put("Transid",tra);
            jsonObject.put("startdate",parseDate(start));
            jsonObject.put("enddate",parseDate(end));

            String body=jsonObject.toString();
            ServerConnector sc = new ServerConnector( this,body );
            sc.setDataDowmloadListner( new ServerConnector.onAsyncTaskComplete()
            {
                @Override
                public void OnSucess(String result)
                {
                    pd.dismiss();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result);

                        int code = jsonObject.getInt("code");
                        if (code == 200)
                        {
                            // This activity is not finished, so it stays on the back stack beneath
                            // the confirmation screen.
                            Intent intent=new Intent( BookLibraryActivity.this,BookingCongratlationActivity.class );
                            intent.putExtra( "name", title.getText().toString() );
                            intent.putExtra( "amount", BookingPrice );

                            startActivity( intent );

                        }
                        else
                            {
                            String message = jsonObject.getString("message");
                            AppUtils.showalert(BookLibraryActivity.this,message);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            } );
            sc.execute( AppUtils.AddBooking );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentSuccess(String s) {

    }

    @Override
    public void onPaymentError(int i, String s) {
        // Shows the payment error text that the checkout library passes in.
        AppUtils.showalert( BookLibraryActivity.this,s);
    }
}
