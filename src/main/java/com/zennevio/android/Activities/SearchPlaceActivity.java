/*
 * Lets the user type a place, looks it up with Geocoder and returns the chosen match to the
 * calling screen. The search button checks the text and starts a new FetchPlaces task. The task
 * shows a dialog, geocodes off the main thread, then refills the addresses and names lists. Those
 * two lists are filled together in the same order, so a tapped row's position picks both its
 * display name and its coordinates. The pick is returned with RESULT_OK in the extras "placename",
 * "lat" and "lng", with the coordinates as strings.
 */
package com.zennevio.android.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennevio.android.R;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Searches places with the platform Geocoder and returns the picked one's name, lat and lng. */
public class SearchPlaceActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText search;
    RelativeLayout searchbtn;
    ListView places;
    /**
     * Kept index-aligned with names: the adapter shows names, while row clicks read coordinates
     * from here.
     */
    ArrayList<Address> addresses = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayAdapter<String> placesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place);
        init();
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Search Place");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchPlaceActivity.this.finish();
            }
        });
        search = findViewById(R.id.search);
        searchbtn = findViewById(R.id.searchbtn);
        places = findViewById(R.id.places);
        placesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        places.setAdapter(placesAdapter);
        searchbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = search.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    search.setError("Enter a place");
                    search.requestFocus();
                } else {
                    AppUtils.hidekeyboard(SearchPlaceActivity.this, search);
                    // A new task is created for each search because an AsyncTask instance can be
                    // executed only once. This also means each search starts with error set to
                    // null.
                    new FetchPlaces().execute(text);
                }
            }
        });
        places.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address address = addresses.get(position);
                Intent intent = new Intent();
                intent.putExtra("placename", names.get(position));
                intent.putExtra("lat", String.valueOf(address.getLatitude()));
                intent.putExtra("lng", String.valueOf(address.getLongitude()));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and touch the dialog and the lists;
     * only the Geocoder call runs in doInBackground.
     */
    class FetchPlaces extends AsyncTask<String, Void, List<Address>> {
        ProgressDialog dialog = new ProgressDialog(SearchPlaceActivity.this);
        String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Searching Please wait...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected List<Address> doInBackground(String... texts) {
            try {
                // Asks for at most 5 matches for the text in the device's locale. Any exception is
                // caught, its message is kept in error, and null is returned.
                return new Geocoder(SearchPlaceActivity.this, Locale.getDefault()).getFromLocationName(texts[0], 5);
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Address> list) {
            super.onPostExecute(list);
            dialog.dismiss();
            // Earlier results are cleared even when this search fails, so the list empties instead
            // of showing places from an earlier search.
            addresses.clear();
            names.clear();
            if (list != null) {
                for (Address address : list) {
                    // getMaxAddressLineIndex is -1 when the address has no lines; in that case the
                    // feature name is shown instead of the first line.
                    String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                    addresses.add(address);
                    names.add(name);
                }
            }
            placesAdapter.notifyDataSetChanged();
            // A captured error message takes precedence. Otherwise, an empty result shows "No
            // place found".
            if (error != null) {
                Toast.makeText(SearchPlaceActivity.this, error, Toast.LENGTH_SHORT).show();
            } else if (addresses.isEmpty()) {
                Toast.makeText(SearchPlaceActivity.this, "No place found", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
