/*
 * Keeps a list of location names in step with the server. getLocations replaces the whole list
 * from the reply's "data" array, an add reloads it after a successful post, and a confirmed swipe
 * deletes one name and removes only that row. Every request carries the bearer token and email
 * read from the shared preferences at the time of the call. locList is the one store the adapter
 * reads, so each change to it is followed by a notify call.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;


import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the account's locations. The button adds one, swiping a row asks to delete it. Started with
 * a "res" extra, a tap returns that location under "loc" and closes the screen.
 * Uses the departments layouts (same ids).
 */
public class LocationsActivity extends AppCompatActivity implements DeletionSwipeHelper.OnSwipeListener {

    public static final String TAG = "LocationsActivity";
    private SharedPreferences prefs;
    private NetworkController networkController;
    /**
     * Set once in onCreate from whether the "res" extra exists, whatever its value. The adapter
     * checks it on every bind to decide whether rows become clickable.
     */
    boolean res;
    RecyclerView rvLoc;
    View myView;
    /**
     * Location names in display order, taken straight from the server's "data" array; adapter
     * positions index into it.
     */
    List<String> locList = new ArrayList<>();
    LocAdapter locAdapter = new LocAdapter();
    /**
     * Used only for the first load; reloads after an add run without showing it, and its later
     * dismiss calls have nothing to close.
     */
    ProgressDialog pd;
    AlertDialog alertDialog;
    /**
     * Kept in a field because the Save listener is built before the dialog it must close; by the
     * time of a click the field holds it.
     */
    CFAlertDialog save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departments);
        ((Toolbar) findViewById(R.id.toolbar)).setTitle("Locations");

        res = getIntent().hasExtra("res");

        rvLoc = findViewById(R.id.rvDep);
        rvLoc.setLayoutManager(new LinearLayoutManager(this));
        rvLoc.setAdapter(locAdapter);
        myView = findViewById(R.id.myLL);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        // The shared client posts callbacks on the main thread, so the callbacks below can touch
        // views and the list directly.
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        pd = new ProgressDialog(this);
        pd.setMessage("Getting locations");
        pd.show();
        // getLocations dismisses pd in both its success and failure callbacks, so the dialog stays
        // up exactly until the first reply.
        getLocations();

        findViewById(R.id.add_fab).setOnClickListener(v -> showSaveAlert());

        // The activity is handed to the helper as its OnSwipeListener; 0 and START are the drag
        // and swipe directions given to the helper.
        new ItemTouchHelper(new DeletionSwipeHelper(0, ItemTouchHelper.START, this, this)).attachToRecyclerView(rvLoc);
    }

    /**
     * Read on every call rather than cached; with no stored token the header becomes "Bearer
     * null".
     */
    private String token() {
        return "Bearer " + prefs.getString("token", null);
    }

    private String email() {
        return prefs.getString("email", null);
    }

    private void getLocations() {
        networkController.getLocations(token(), email()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();
                // Only a 200 reply replaces the list. Any other status keeps the old rows and
                // shows the reply's "message", or "Request failed (code)" when it has none.
                if (response.code() == 200) {
                    // Cleared before refilling so a reload after an add does not repeat the names
                    // already shown.
                    locList.clear();
                    for (JsonElement e : response.body().getAsJsonArray("data")) {
                        locList.add(e.getAsString());
                    }
                    locAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(LocationsActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(LocationsActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSaveAlert() {
        // Inflated without a parent because the dialog's footer, not a layout, becomes its
        // container.
        View view = LayoutInflater.from(this).inflate(R.layout.add_layout, null);
        TextInputEditText name = view.findViewById(R.id.etFile);
        view.findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Trimmed so a name of only spaces counts as empty and is refused before any request
            // is made.
            String loc = name.getText().toString().trim();
            if (loc.isEmpty()) {
                Toast.makeText(this, "Location name cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            JsonObject body = new JsonObject();
            body.add("location", new JsonPrimitive(loc));
            networkController.postLocation(token(), email(), body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.code() == 200) {
                        Toast.makeText(LocationsActivity.this, "Location added successfully", Toast.LENGTH_SHORT).show();
                        // Reloads the full list instead of inserting locally, so the rows match
                        // what the server returns after the add.
                        getLocations();
                    } else {
                        Toast.makeText(LocationsActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Toast.makeText(LocationsActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                }
            });
            // Closed as soon as the request is queued, not when it answers; the outcome arrives
            // later as a toast.
            save.dismiss();
        });

        save = new CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .setTitle("Add Location")
                .setMessage("Please enter the name of the location.")
                .setFooterView(view)
                .create();
        save.show();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        // The name is captured now, because positions can shift before the user answers;
        // deleteLocation later finds the row again by name.
        String loc = locList.get(position);
        // A swiped row stays off screen until the adapter redraws it, so No and every failed
        // delete call notifyDataSetChanged. setCancelable(false) forces one of the two buttons to
        // be chosen.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage("Do you really want to delete this location?")
                .setIcon(android.R.drawable.ic_delete)
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> deleteLocation(loc))
                .setNegativeButton("No", (dialog, which) -> locAdapter.notifyDataSetChanged())
                .show();
    }

    private void deleteLocation(String loc) {
        JsonObject body = new JsonObject();
        // The delete call names the location under "loc_name", while the add uses the key
        // "location".
        body.add("loc_name", new JsonPrimitive(loc));
        ProgressDialog dpd = new ProgressDialog(this);
        dpd.setMessage("Just a moment");
        dpd.show();
        networkController.deleteLoc(token(), email(), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dpd.dismiss();
                if (response.code() == 200) {
                    // Looked up by name again because a reload may have changed positions while
                    // the request was in flight. If the name is gone, nothing is removed; with
                    // duplicate names, indexOf removes the first one.
                    int i = locList.indexOf(loc);
                    if (i >= 0) {
                        locList.remove(i);
                        locAdapter.notifyItemRemoved(i);
                    }
                    Snackbar.make(myView, "Location deleted", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                    // Redraws the list so the row that was swiped away comes back after a refused
                    // delete.
                    locAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dpd.dismiss();
                Log.d(TAG, "onFailure: " + t.getMessage());
                Snackbar.make(myView, "Could not reach the server", Snackbar.LENGTH_LONG).show();
                locAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a loading dialog still showing when the screen goes away mid-request.
        if (pd != null && pd.isShowing()) pd.dismiss();
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
    }

    class LocAdapter extends RecyclerView.Adapter<LocAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.dep_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            String loc = locList.get(position);
            holder.locName.setText(loc);
            // Because res never changes for this screen, either every bind sets this listener or
            // none does, so a recycled holder never carries a stale one.
            if (res) {
                holder.itemView.setOnClickListener(v -> {
                    // Returns the tapped name under "loc" with RESULT_OK, and finish closes the
                    // picker at once.
                    setResult(RESULT_OK, new Intent().putExtra("loc", loc));
                    finish();
                });
            }
        }

        @Override
        public int getItemCount() {
            return locList.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView locName;

            VH(@NonNull View itemView) {
                super(itemView);
                // Reuses the departments row layout, so the name goes into its department-name
                // view.
                locName = itemView.findViewById(R.id.tvDepName);
            }
        }
    }
}
