/*
 * Shows the signed-in library's images in a two-column grid and lets the user delete them. init
 * sets up the toolbar, grid and adapter, then starts FetchHomeData. FetchHomeData posts the user
 * id to LIBIMAGES and refills homeModels from the reply's data array. The adapter is built on that
 * same list, so the grid is refreshed by clearing and adding to it and then calling
 * notifyDataSetChanged. Tapping an item calls DeleteImage with that item's id, and a successful
 * delete triggers a fresh FetchHomeData instead of removing the item locally.
 */
package com.zennevio.android.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennevio.android.Adapters.LibraryImageAdapter;
import com.zennevio.android.Models.LibraryImagesModel;
import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the signed-in library's images; each one can be deleted. */
public class LibraryImagesActivity extends AppCompatActivity {
    LibraryImageAdapter homeAdapter;
    RecyclerView rvhomes;
    ProgressBar progress;
    /**
     * Passed to the adapter in init. Afterwards it is only cleared and refilled in place, never
     * reassigned.
     */
    ArrayList<LibraryImagesModel> homeModels = new ArrayList<>();
    TextView nodata;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_images);
        init();
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Library Images");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LibraryImagesActivity.this.finish();
            }
        });
        rvhomes = findViewById(R.id.rvhomes);
        progress = findViewById(R.id.progress);
        nodata = findViewById(R.id.nodata);
        rvhomes.setLayoutManager(new GridLayoutManager(this, 2));
        homeAdapter = new LibraryImageAdapter(this, homeModels);
        homeAdapter.setListner(new LibraryImageAdapter.Onclick() {
            @Override
            public void onclick(View v, int position) {
                // The position indexes homeModels, which the grid shows in the same order, so the
                // clicked image's server id is sent for deletion.
                DeleteImage(homeModels.get(position).id);
            }
        });
        rvhomes.setAdapter(homeAdapter);
        FetchHomeData();
    }

    private void FetchHomeData() {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject json = new JSONObject();
            json.put("userid", AppPreferences.getID(this));
            ServerConnector connector = new ServerConnector(LibraryImagesActivity.this, json.toString());
            connector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    // Each reply first resets the screen: it hides the spinner and the empty-state
                    // text and clears the old list before parsing. Images from an earlier fetch
                    // are therefore never mixed with new ones.
                    progress.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    homeModels.clear();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("code") == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                LibraryImagesModel model = new LibraryImagesModel();
                                model.id = jsonArray.getJSONObject(i).getString("id");
                                model.ImagePath = jsonArray.getJSONObject(i).getString("ImagePath");
                                homeModels.add(model);
                            }
                            // An empty array under code 200 shows "No images found"; a non-200
                            // code shows the server's message instead.
                            if (jsonArray.length() == 0) {
                                nodata.setText("No images found");
                                nodata.setVisibility(View.VISIBLE);
                            }
                        } else {
                            nodata.setText(jsonObject.getString("message"));
                            nodata.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs whether or not parsing succeeded. On a malformed reply the grid
                    // shows only what was added before the failure, possibly nothing.
                    homeAdapter.notifyDataSetChanged();
                }
            });
            connector.execute(AppUtils.LIBIMAGES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void DeleteImage(String id) {
        progress.setVisibility(View.VISIBLE);
        try {
            JSONObject json = new JSONObject();
            json.put("userid", AppPreferences.getID(this));
            // The request carries both the owner's user id and the id of the image to remove.
            json.put("id", id);
            ServerConnector connector = new ServerConnector(LibraryImagesActivity.this, json.toString());
            connector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    progress.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("code") == 200) {
                            // Success re-fetches the whole list, so the grid ends up matching what
                            // the server now holds.
                            FetchHomeData();
                        } else {
                            AppUtils.showalert(LibraryImagesActivity.this, jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connector.execute(AppUtils.DELETEIMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
