/*
 * Shows the registered users in a list that can be searched and swiped to delete, and warns about
 * users whose shift, department or location is not among those the server returns. onCreate chains
 * four authenticated requests (shifts, departments, locations, then users), each using the stored
 * bearer token and email, and builds the adapter only when the last one succeeds. The nested
 * RegUserAdapter holds the activity's own registeredUsers list: its filter rewrites that list in
 * place from a full snapshot, and its view holder deletes from it by position once the server
 * confirms. When the activity is opened with a "res" extra, tapping a row returns that user's ID
 * to the caller; otherwise it opens RegisterUnregisteredUser to edit the user. A failed or
 * unreachable request stops the shimmer and shows a toast through loadFailed.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the swipe listener so the ItemTouchHelper set up in onCreate can report swiped rows
 * back to this activity.
 */
public class RegisteredUsersActivity extends AppCompatActivity implements DeletionSwipeHelper.OnSwipeListener {
    public static final String TAG = "RegisteredUsersActivity";
    RecyclerView rvRegs;
    SwipeRefreshLayout swipeLayout;
    RegUserAdapter regUserAdapter;
    private SharedPreferences prefs;
    ProgressDialog pd;
    /**
     * alertDialog is the delete confirmation and shiftErrorDialog is the validation warning; they
     * are kept as fields so onDestroy can dismiss whichever is still showing.
     */
    AlertDialog alertDialog, shiftErrorDialog;
    View myView;
    ShimmerFrameLayout containerNew;
    /**
     * Set when the launching intent carries a "res" extra; it switches row taps from opening the
     * editor to returning the chosen user.
     */
    boolean res;
    Gson gson = new Gson();
    /**
     * The adapter receives this same list object, so search filtering and deletions inside the
     * adapter change it directly.
     */
    List<RegisteredUser> registeredUsers = new ArrayList<>();
    /**
     * Holds the "_id" values of the server's shifts; a user's getShift() is checked against them.
     */
    ArrayList<String> shiftList = new ArrayList<>();
    /**
     * Department and location names exactly as the server returns them; users are checked against
     * these by string equality.
     */
    ArrayList<String> depList = new ArrayList<>();
    ArrayList<String> locList = new ArrayList<>();
    /**
     * These three lists collect the names of users that fail the shift, department and location
     * checks in getRegisteredUsers.
     */
    ArrayList<String> shiftLessUsers = new ArrayList<>();
    ArrayList<String> depLessUsers = new ArrayList<>();
    ArrayList<String> locLessUsers = new ArrayList<>();
    ArrayList<String> cphLessUsers = new ArrayList<>();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.example_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        // The hint is passed as HTML so its font colour renders white on the toolbar.
        searchView.setQueryHint(
                Html.fromHtml("<font color = #ffffff>Search by name or ID</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves the default submit behaviour to the SearchView; filtering
                // already happens on each keystroke below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // the adapter exists only once the user list has loaded
                if (regUserAdapter != null) {
                    // Filtering runs on every change of the query, so the list narrows while the
                    // user types.
                    regUserAdapter.getFilter().filter(newText);
                }
                return false;

            }
        });


        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerd_useres);

        // Only the presence of the extra is checked, not its value.
        if (getIntent().hasExtra("res")) {
            res = true;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The empty title keeps the toolbar from showing the activity label next to the search
        // action.
        getSupportActionBar().setTitle("");

        rvRegs = findViewById(R.id.rvRegs);
        rvRegs.setLayoutManager(new LinearLayoutManager(this));
        containerNew = findViewById(R.id.shimmerLayout);
        // The shimmer placeholder runs until locations have loaded or any request fails.
        containerNew.startShimmer();
        myView = findViewById(R.id.myLL);
        // These preferences supply the token and email sent with every request in this activity.
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);

        // shifts, departments and locations are loaded in turn before the users
        NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        // Each request is sent only after the previous one returns 200. A non-200 reply or a
        // failure at any step ends the chain with a message, so the users are fetched only once
        // shifts, departments and locations have all loaded.
        networkController.getShifts("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d(TAG, "onResponse: " + response.code());
                if (response.code() == 200) {
                    JsonObject jsonObject = response.body();
                    JsonArray jsonArray = jsonObject.getAsJsonArray("data");
                    for (JsonElement obj : jsonArray) {
                        // Null entries in the shift array are skipped; other entries must be
                        // objects with an "_id".
                        if (!obj.isJsonNull()) {
                            JsonObject shift = obj.getAsJsonObject();
                            shiftList.add(shift.get("_id").getAsString());
                        }

                    }
                    networkController.getDepartments("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (response.code() == 200) {
                                Log.d(TAG, "onResponse: " + response.body());
                                JsonObject jsonObject = response.body();
                                JsonArray jsonArray = jsonObject.getAsJsonArray("data");
                                for (JsonElement obj : jsonArray) {

                                    // Department entries are plain strings here, not objects as in
                                    // the shift response.
                                    depList.add(obj.getAsString());
                                }
                                networkController.getLocations("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (response.code() == 200) {
                                            Log.d(TAG, "onResponse: " + response.body());
                                            JsonObject jsonObject = response.body();
                                            JsonArray jsonArray = jsonObject.getAsJsonArray("data");
                                            for (JsonElement obj : jsonArray) {

                                                locList.add(obj.getAsString());
                                            }
                                            // The shimmer stops before the user request is sent,
                                            // so the list area stays empty until the users arrive.
                                            containerNew.stopShimmer();
                                            containerNew.setVisibility(View.INVISIBLE);
                                            getRegisteredUsers();
                                        } else {
                                            loadFailed(RetrofitClientInstance.errorMessage(response));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        loadFailed("Could not reach the server");
                                    }
                                });

                            } else {
                                loadFailed(RetrofitClientInstance.errorMessage(response));
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            loadFailed("Could not reach the server");
                        }
                    });
                } else {
                    loadFailed(RetrofitClientInstance.errorMessage(response));
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                loadFailed("Could not reach the server");
            }
        });
        // This runs right after the first request is queued, before any callback has filled the
        // lists.
        Log.d(TAG, "onCreate: " + shiftLessUsers.size());

        // The helper swipes toward the start edge and reports to this activity, which asks for
        // confirmation before anything is deleted.
        DeletionSwipeHelper deletionSwipeHelper = new DeletionSwipeHelper(0, ItemTouchHelper.START, this, this);
        new ItemTouchHelper(deletionSwipeHelper).attachToRecyclerView(rvRegs);

    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        // Rows come from RegUserAdapter, so the holder can be cast to its VH to open the delete
        // dialog.
        RegUserAdapter.VH vh = (RegUserAdapter.VH) viewHolder;
        vh.removeItem(position);
    }


    @Override
    public void onRestart() {
        super.onRestart();
        // Recreating the activity on return runs onCreate again on a new instance with empty
        // lists, so the whole request chain reloads, including changes made in the edit screen.
        recreate();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog is dismissed if still showing, since a dialog left open after its activity
        // is destroyed leaks its window.
        if (pd != null) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        if (shiftErrorDialog != null) {
            if (shiftErrorDialog.isShowing()) {
                shiftErrorDialog.dismiss();
            }
        }
    }

    /** Ends the loading shimmer and tells the user why no list follows. */
    private void loadFailed(String message) {
        // Used by every failing step so the placeholder never keeps running after the chain has
        // stopped.
        containerNew.stopShimmer();
        containerNew.setVisibility(View.INVISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called only after shifts, departments and locations have loaded, because the checks below
     * compare each user against those three lists.
     */
    private void getRegisteredUsers() {

        NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        networkController.getRegisteredUser("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d(TAG, "onResponsemmm: " + response);

                if (response.code() == 200) {
                    JsonObject jsonObject = response.body();
                    JsonArray jsonArray = jsonObject.getAsJsonArray("data");
                    for (JsonElement obj : jsonArray) {
                        // Gson maps each JSON object onto a RegisteredUser, one object per array
                        // element.
                        RegisteredUser registeredUser = gson.fromJson(obj, RegisteredUser.class);
                        registeredUsers.add(registeredUser);
                    }
                    // The adapter is created only here, which is why the search listener checks it
                    // for null.
                    regUserAdapter = new RegUserAdapter(registeredUsers);
                    rvRegs.setAdapter(regUserAdapter);
                    regUserAdapter.notifyDataSetChanged();
                    String errorString = "";
                    // A value that is null or missing from the matching server list counts as
                    // invalid. For example, a user "Ana" with shift "s9" when shiftList holds only
                    // "s1" and "s2" is added to shiftLessUsers.
                    for (int i = 0; i < registeredUsers.size(); i++) {
                        RegisteredUser registeredUser = registeredUsers.get(i);
                        if (registeredUser.getShift() == null || !shiftList.contains(registeredUser.getShift())) {
                            shiftLessUsers.add(registeredUser.getName());
                        }
                        if (registeredUser.getDepName() == null || !depList.contains(registeredUser.getDepName())) {
                            depLessUsers.add(registeredUser.getName());
                        }
                        if (registeredUser.getLoc_name() == null || !locList.contains(registeredUser.getLoc_name()))
                            locLessUsers.add(registeredUser.getName());
                    }

                    // The dialog is built only when at least one list has names in it.
                    if (shiftLessUsers.size() > 0 || depLessUsers.size() > 0 || locLessUsers.size() > 0 || cphLessUsers.size() > 0) {
                        if (shiftLessUsers.size() > 0) {
                            for (int i = 0; i < shiftLessUsers.size(); i++) {
                                String name = shiftLessUsers.get(i);
                                // Each name gets its own bullet line, and the shared warning for
                                // that field follows the block.
                                errorString += "\u25CF " + name + "\n";

                            }
                            errorString += "do not have valid 'Shift' assigned, reports may be inaccurate, Please fix this by re-assigning the 'Shift' to the above said user(s) " + "\n\n";
                        }
                        if (depLessUsers.size() > 0) {
                            for (int i = 0; i < depLessUsers.size(); i++) {
                                String name = depLessUsers.get(i);
                                errorString += "\u25CF " + name + "\n";

                            }
                            errorString += "do not have valid 'Department' assigned, reports may be inaccurate, Please fix this by re-assigning the 'Department' to the above said user(s) " + "\n\n";
                        }
                        if (locLessUsers.size() > 0) {
                            for (int i = 0; i < locLessUsers.size(); i++) {
                                String name = locLessUsers.get(i);
                                errorString += "\u25CF " + name + "\n";

                            }
                            errorString += "do not have valid 'Location' assigned, reports may be inaccurate, Please fix this by re-assigning the 'Location' to the above said user(s) " + "\n\n";
                        }
                        if (cphLessUsers.size() > 0) {
                            for (int i = 0; i < cphLessUsers.size(); i++) {
                                String name = cphLessUsers.get(i);
                                errorString += "\u25CF " + name + "\n";

                            }
                            errorString += "do not have valid 'Cost Per Hour' assigned, reports may be inaccurate, Please fix this by re-assigning the 'Cost Per Hour' to the above said user(s) " + "\n\n";
                        }

                        // An activity that is finishing cannot show a new dialog, so the warning
                        // is skipped in that case.
                        if (!isFinishing()) {
                            shiftErrorDialog = new AlertDialog.Builder(RegisteredUsersActivity.this).create();
                            shiftErrorDialog.setTitle("Error");
                            shiftErrorDialog.setMessage(errorString);
                            shiftErrorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            // Not cancelable, so only the Ok button closes the warning.
                            shiftErrorDialog.setCancelable(false);
                            shiftErrorDialog.show();
                        }
                    }


                } else {
                    loadFailed(RetrofitClientInstance.errorMessage(response));
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                loadFailed("Could not reach the server");
            }
        });
    }

    /**
     * Inner class so it can reach res, gson, prefs, registeredUsers and the activity's dialogs.
     */
    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> implements Filterable {

        /**
         * regUserList is what is displayed; regUserListFull is the unfiltered snapshot that every
         * search starts from.
         */
        private List<RegisteredUser> regUserList;
        private List<RegisteredUser> regUserListFull;


        public class VH extends RecyclerView.ViewHolder {
            TextView etFN, etnm, etUserID;

            public VH(@NonNull View itemView) {
                super(itemView);
                etFN = itemView.findViewById(R.id.etFN);
                etnm = itemView.findViewById(R.id.etnm);
                etUserID = itemView.findViewById(R.id.etuserid);
            }

            /**
             * position is the adapter position at swipe time, and it indexes registeredUsers
             * because that is the list being displayed.
             */
            public void removeItem(final int position) {

                alertDialog = new AlertDialog.Builder(RegisteredUsersActivity.this)
                        .setTitle("Delete")
                        .setMessage("Do you really want to delete this user?")
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                JsonObject jsonObject = new JsonObject();
                                // The request body carries only the user ID, read before any list
                                // changes.
                                jsonObject.add("user_id", new JsonPrimitive(registeredUsers.get(position).getUserId()));
                                NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                                networkController.deleteRegistered("Bearer " + prefs.getString("token", null), prefs.getString("email", null), jsonObject).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (response.code() == 200) {
                                            JsonObject jsonObject = response.body();
                                            // The server's "ok" field is compared as text, so only
                                            // the exact string "true" counts as success.
                                            if (jsonObject.get("ok").getAsString().equals("true")) {

                                                // Removal happens only after the server confirms.
                                                // The remaining users are then written to TinyDB
                                                // under "users" before the row is animated out.
                                                // Out of the search snapshot too, or it comes back.
                                                regUserListFull.remove(registeredUsers.get(position));
                                                registeredUsers.remove(position);
                                                TinyDB tinyDB = new TinyDB(getApplicationContext());
                                                ArrayList<RegisteredUser> objects = new ArrayList<>();
                                                objects.addAll(registeredUsers);
                                                tinyDB.putListObjectR("users", objects);
                                                // Notified after the list removal so the adapter's
                                                // item count already matches when the row animates
                                                // out.
                                                notifyItemRemoved(position);
                                                Snackbar.make(myView, "User deleted", Snackbar.LENGTH_LONG).show();
                                            } else {
                                                Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                                // A refusal leaves the list unchanged, and the full
                                                // redraw brings the swiped row back into place.
                                                regUserAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            // The user stays; a redraw brings the swiped row back.
                                            Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                            regUserAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        Log.d(TAG, "onFailure: " + t.getMessage());
                                        Log.d(TAG, "onFailure: " + t.getStackTrace());
                                        Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                                        Snackbar.make(myView, "Could not reach the server", Snackbar.LENGTH_LONG).show();
                                        // On a network failure nothing was removed, so the redraw
                                        // restores the row.
                                        regUserAdapter.notifyDataSetChanged();
                                    }
                                });

                            }})
                        .setCancelable(false)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining redraws the list, which restores the swiped row.
                                regUserAdapter.notifyDataSetChanged();
                            }})
                        .show();


            }

        }


        public RegUserAdapter(List<RegisteredUser> regUserList) {
            this.regUserList = regUserList;
            // The snapshot is a new list holding the same user objects, so removing by object from
            // it also finds the deleted user.
            regUserListFull = new ArrayList<>(regUserList);
        }

        @NonNull
        @Override
        public RegUserAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.registereduser_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RegUserAdapter.VH holder, int position) {


            // The row shows the name, department name and user ID of the user at this position in
            // the current, possibly filtered, list.
            RegisteredUser r = regUserList.get(position);
            holder.etFN.setText(r.getName());
            holder.etnm.setText(r.getDepName());
            holder.etUserID.setText(r.getUserId());

            // The click handler is chosen per bind, so which one is set depends on how this
            // activity was launched.
            if (res) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The caller reads the chosen user's ID under "ruser" from the RESULT_OK
                        // intent.
                        intent.putExtra("ruser", r.getUserId());
                        setResult(RESULT_OK, intent);
                        Log.d(TAG, "Returning back");
                        finish();
                    }
                });

            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RegisteredUsersActivity.this, RegisterUnregisteredUser.class);
                        intent.putExtra("patch", true);
                        // The edit screen receives the whole user as JSON together with the
                        // "patch" flag.
                        intent.putExtra("data", gson.toJson(r, RegisteredUser.class));
                        Log.d(TAG, "res = " + res);
                        Log.d(TAG, "Registered user view");
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return regUserList.size();
        }

        /**
         * Android runs performFiltering on a worker thread and publishResults on the main thread,
         * so the shared list is only changed on the main thread.
         */
        private Filter exampleFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RegisteredUser> filteredList = new ArrayList<>();
                // An empty or null query restores every user from the snapshot.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(regUserListFull);
                } else {
                    // The pattern is lowercased and trimmed; the digit test below uses the raw
                    // query, so "12 " with a trailing space is treated as a name search.
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    for (RegisteredUser regUser : regUserListFull) {
                        // digits match the number part of the user ID, anything else the name
                        if (TextUtils.isDigitsOnly(constraint)) {
                            // A digit-only query must equal the part of the ID after the first
                            // "-". For example, "EMP-42" matches "42" but not "4".
                            String userid = regUser.getUserId().split("-")[1];
                            if (userid.toLowerCase().equals(filterPattern)) {
                                filteredList.add(regUser);
                            }
                        } else {
                            // Other queries match case-insensitively anywhere in the name, so "an"
                            // matches "Ana" and "Johan".
                            if (regUser.getName().toLowerCase().contains(filterPattern)) {
                                filteredList.add(regUser);
                            }
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // regUserList is the activity's registeredUsers, so clearing and refilling it also
                // changes what deletion and row taps index into.
                regUserList.clear();
                regUserList.addAll((List) results.values);
                notifyDataSetChanged();
            }
        };

        @Override
        public Filter getFilter() {
            return exampleFilter;
        }


    }
}
