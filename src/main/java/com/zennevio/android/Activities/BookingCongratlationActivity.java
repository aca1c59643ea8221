/*
 * Confirmation screen shown after a booking succeeds: it appends the library name extra to the
 * layout's title, shows the amount extra as paid, and loads an interstitial ad. Both the done
 * button and Back start MainActivity with extra "from" set to "Log", clearing activities above it,
 * and then finish this screen.
 */
package com.zennevio.android.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zennevio.android.MainActivity;
import com.zennevio.android.R;

public class BookingCongratlationActivity extends AppCompatActivity {

    TextView titletv,bookingid,amountpaid;
    RelativeLayout done;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_booking_congratlation );

        titletv=findViewById( R.id.titletv );
        // Appends the name to the title text already set in the layout rather than replacing it.
        titletv.setText( titletv.getText().toString()+" "+getIntent().getStringExtra( "name" ) );
        bookingid=findViewById( R.id.bookingid );
        amountpaid=findViewById( R.id.amountpaid );
        amountpaid.setText( "Paid amount Rs."+getIntent().getStringExtra( "amount" ) );
        done=findViewById( R.id.done );
        done.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                Intent intent=new Intent( BookingCongratlationActivity.this,MainActivity.class );
                intent.putExtra( "from","Log" );
                // CLEAR_TOP closes any activities above a running MainActivity in the task, so the
                // booking screens are not left behind it.
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity( intent );
                finish();
            }
        } );

        // The ad is only requested here; loading runs asynchronously after onCreate.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent( BookingCongratlationActivity.this,MainActivity.class );
        intent.putExtra( "from","Log" );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity( intent );
        finish();

    }
}
