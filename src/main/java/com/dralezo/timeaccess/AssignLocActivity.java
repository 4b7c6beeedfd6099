/*
 * Lets the user select registered users and assign all of them to one location chosen in another
 * screen. onCreate fetches the location names, and only after that succeeds does
 * getRegisteredUsers fetch the users, warn about any whose location is missing or unknown, and
 * fill the RecyclerView. The selected IDs live in userIDs, which the row clicks, the select-all
 * checkbox and onActivityResult all read and change. The choose button opens LocationsActivity for
 * a result, and a successful return posts the selected IDs with the chosen location. Search text
 * filters the adapter's rows in place.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignLocActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the location picker's reply.
     */
    public static final int GET_LOC = 11;
    public static final String TAG = "RegisteredUsersActivity";
    AlertDialog alertDialog;
    Button btnChooseShift;
    AlertDialog locErrorDialog;
    View myView;
    /**
     * Only onActivityResult assigns this field; onCreate and getRegisteredUsers create local
     * instances that shadow it.
     */
    NetworkController networkController;
    ProgressDialog pd;
    private SharedPreferences prefs;
    RegUserAdapter regUserAdapter;
    boolean res;
    RecyclerView rvRegs;
    CheckBox selectAll;

    Gson gson = new Gson();
    /**
     * The adapter keeps this same list object as its visible rows, so filtering clears and refills
     * this list too.
     */
    List<RegisteredUser> registeredUsers = new ArrayList<>();
    /**
     * Display names of users whose location is absent, JSON null or not among locList; they are
     * shown in the warning dialog.
     */
    ArrayList<String> locLessUsers = new ArrayList<>();
    /**
     * Location names from getLocations; it must be complete before users are checked, because
     * membership here decides which users get flagged.
     */
    ArrayList<String> locList = new ArrayList<>();
    /**
     * IDs currently selected; select-all replaces this reference with a clone, so code must always
     * read the field rather than keep a copy.
     */
    ArrayList<String> userIDs = new ArrayList<>();
    /**
     * Every user_id from the users response, whatever the current search filter; select-all copies
     * it wholesale.
     */
    ArrayList<String> tempUserIDs = new ArrayList<>();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.example_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        // The hint is HTML so it renders in white on the toolbar.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>Search by name or ID</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default handling; filtering
                // already happens on each keystroke below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs in the background. publishResults then replaces the visible rows.
                // The adapter exists only once the user list has loaded, so typing earlier is
                // ignored.
                if (regUserAdapter != null) {
                    regUserAdapter.getFilter().filter(s);
                }
                return false;
            }
        });
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_loc);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        selectAll = findViewById(R.id.checkBox);

        rvRegs = findViewById(R.id.rvRegs);
        rvRegs.setLayoutManager(new LinearLayoutManager(this));
        btnChooseShift = findViewById(R.id.btnChooseShift);
        myView = findViewById(R.id.myLL);
        pd = new ProgressDialog(this);
        pd.setMessage("Getting user details");
        // Non-cancellable so the user waits for the first request.
        pd.setCancelable(false);
        pd.show();
        // Stays disabled until the users response arrives in getRegisteredUsers.
        selectAll.setEnabled(false);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);

        NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        // Token and email come from the shared preferences; a missing token yields the header text
        // "Bearer null".
        networkController.getLocations("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    // The progress dialog is dismissed here, before the users load.
                    // getRegisteredUsers checks isShowing before dismissing again.
                    pd.dismiss();
                    Log.d(TAG, "onResponse: " + response.body());
                    // The body must hold a "data" array of plain strings, each read with
                    // getAsString.
                    JsonArray jsonArray = response.body().getAsJsonArray("data");
                    for (JsonElement e : jsonArray) {
                        locList.add(e.getAsString());
                    }
                    // Chained here so locList is fully filled before users are compared against
                    // it.
                    getRegisteredUsers();
                } else {
                    // On failure the users are never requested, so regUserAdapter stays null and
                    // select-all stays disabled.
                    pd.dismiss();
                    Toast.makeText(AssignLocActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AssignLocActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });


        // Checking selects every loaded user; unchecking clears the selection only if it is
        // complete, because a row deselect also unchecks this box. Example: 5 users all selected,
        // one row tapped, userIDs drops to 4, setChecked(false) fires this listener, 4 is not 5,
        // so the other 4 stay selected.
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged:  called");
                Log.d(TAG, "onCheckedChanged: " + tempUserIDs);
                if (isChecked) {
                    // Cloned so later row clicks that add or remove IDs do not change tempUserIDs.
                    userIDs = (ArrayList<String>) tempUserIDs.clone();
                    if (regUserAdapter != null) {
                        // Rebinding every row redraws the highlight from the new userIDs.
                        regUserAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (userIDs.size() == tempUserIDs.size()) {
                        userIDs.clear();
                    }
                    if (regUserAdapter != null) {
                        regUserAdapter.notifyDataSetChanged();
                    }
                }
                // The button is usable only while at least one user is selected.
                if (userIDs.size() == 0) {
                    btnChooseShift.setEnabled(false);
                    btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                } else {
                    btnChooseShift.setEnabled(true);
                    btnChooseShift.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });

        btnChooseShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AssignLocActivity.this, LocationsActivity.class);
                i.putExtra("res", true);
                startActivityForResult(i, GET_LOC);
            }
        });

        // default deactivate
        btnChooseShift.setEnabled(false);
        btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));

    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs still showing at destroy time are dismissed so their windows are not left
        // attached to a destroyed activity.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (locErrorDialog != null && locErrorDialog.isShowing()) {
            locErrorDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_LOC) {
            if (resultCode == RESULT_OK) {
                // The picker is expected to return the chosen location name in the "loc" extra.
                Toast.makeText(this, "Location set to " + data.getStringExtra("loc"), Toast.LENGTH_SHORT).show();
                String loc = data.getStringExtra("loc");
                Log.d(TAG, "onActivityResult: " + userIDs.toString());
                Gson gson = new Gson();
                // Gson turns the ID list into JSON text, which is parsed back to a JsonArray.
                // Example: ["A-1","B-2"] with loc "X" gives
                // {"user_id":["A-1","B-2"],"loc_name":"X"}.
                String userString = gson.toJson(userIDs);
                JsonArray userArray = new JsonParser().parse(userString).getAsJsonArray();
                JsonObject payload = new JsonObject();
                payload.add("user_id", userArray);
                payload.add("loc_name", new JsonPrimitive(loc));
                networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                networkController.assignLoc("Bearer " + prefs.getString("token", null), prefs.getString("email", null), payload).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.code() == 200) {
                            Toast.makeText(AssignLocActivity.this, "Done", Toast.LENGTH_SHORT).show();
                            // On success this screen closes and HomeActivity opens in its place.
                            AssignLocActivity.this.finish();
                            startActivity(new Intent(AssignLocActivity.this, HomeActivity.class));
                        } else {
                            Toast.makeText(AssignLocActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t.getMessage());
                        Toast.makeText(AssignLocActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Any result other than RESULT_OK lands here, including a back press in the
                // picker.
                Toast.makeText(this, "Back key pressed", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Loads the users, fills tempUserIDs and locLessUsers, warns about users without a valid
     * location, then builds the adapter over registeredUsers.
     */
    private void getRegisteredUsers() {
        NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        networkController.getRegisteredUser("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Enabled whatever the response code, once any reply arrives.
                selectAll.setEnabled(true);
                if (response.code() == 200) {
                    // onCreate normally dismissed the dialog already, so it is checked before
                    // dismissing again.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    JsonArray jsonArray = response.body().getAsJsonArray("data");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonElement je = jsonArray.get(i);
                        // Every user's ID is recorded here so select-all covers the whole list
                        // even while a search hides rows.
                        tempUserIDs.add(je.getAsJsonObject().get("user_id").getAsString());
                        // A user is flagged if loc_name is absent, JSON null, or not in locList.
                        // Example: locList ["Office"] and loc_name "Warehouse" gives a flag, while
                        // "Office" gives none.
                        if (!je.getAsJsonObject().has("loc_name")) {
                            locLessUsers.add(je.getAsJsonObject().get("name").getAsString());
                        } else {
                            if (je.getAsJsonObject().get("loc_name").isJsonNull()
                                    || !locList.contains(je.getAsJsonObject().get("loc_name").getAsString())) {
                                locLessUsers.add(je.getAsJsonObject().get("name").getAsString());
                            }
                        }
                    }
                    if (locLessUsers.size() > 0) {
                        String msg = "";
                        for (int i = 0; i < locLessUsers.size(); i++) {
                            // Each flagged name gets its own bulleted line ahead of the closing
                            // sentence.
                            msg += "\u25CF " + locLessUsers.get(i) + "\n";
                        }
                        msg += "do not have valid 'Location' assigned, reports may be inaccurate, Please fix this by re-assigning the 'Location' to the above said user(s)";
                        // The callback can arrive after the user has left, and a dialog is not
                        // shown on a finishing activity.
                        if (!isFinishing()) {
                            locErrorDialog = new AlertDialog.Builder(AssignLocActivity.this).create();
                            locErrorDialog.setTitle("Error");
                            locErrorDialog.setMessage(msg);
                            locErrorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            // Only the Ok button closes the warning.
                            locErrorDialog.setCancelable(false);
                            locErrorDialog.show();
                        }
                    }
                    Log.d(TAG, "onResponse: " + locLessUsers);
                    Log.d(TAG, "onResponse: " + jsonArray);

                    // Each element of the same data array is deserialized by Gson into a
                    // RegisteredUser for display.
                    for (JsonElement je : jsonArray) {
                        registeredUsers.add(gson.fromJson(je, RegisteredUser.class));
                    }
                    // The adapter exists only from here on, which is why the listeners check
                    // regUserAdapter for null.
                    regUserAdapter = new RegUserAdapter(registeredUsers);
                    rvRegs.setAdapter(regUserAdapter);
                    regUserAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "onResponse: Unsuccessful" + response.errorBody());
                    Toast.makeText(AssignLocActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                Toast.makeText(AssignLocActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Binds RegisteredUser rows, toggles selection in the activity's userIDs on tap, and filters
     * by name or ID number.
     */
    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> implements Filterable {

        /**
         * The list being shown, which is the activity's registeredUsers object, changed in place
         * by publishResults.
         */
        private List<RegisteredUser> regUserList;
        /**
         * Copy taken at construction; every filter pass reads from it, so rows removed by an
         * earlier search can come back.
         */
        private List<RegisteredUser> regUserListFull;

        public RegUserAdapter(List<RegisteredUser> regUserList) {
            this.regUserList = regUserList;
            regUserListFull = new ArrayList<>(regUserList);
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.registereduser_listitem, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final VH vh, int i) {
            final RegisteredUser r = regUserList.get(i);
            // The background is reset first because a recycled view may still carry a previous
            // row's highlight.
            vh.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
            if (userIDs.contains(r.getUserId()))
                vh.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));

            vh.etUserID.setText(r.getUserId());
            vh.etFN.setText(r.getName());
            vh.etnm.setText(r.getDepName());
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping toggles this user in userIDs and repaints only this card.
                    if (userIDs.contains(r.getUserId())) {
                        vh.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
                        userIDs.remove(r.getUserId());
                        // Unchecking select-all fires its listener, whose size check keeps the
                        // remaining selection.
                        selectAll.setChecked(false);
                        if (userIDs.size() == 0) {
                            btnChooseShift.setEnabled(false);
                            btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                        }

                    } else {
                        vh.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
                        userIDs.add(r.getUserId());
                        if (userIDs.size() > 0) {
                            btnChooseShift.setEnabled(true);
                            btnChooseShift.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        Log.d(TAG, "onClick: " + userIDs);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return regUserList.size();
        }

        private Filter exampleFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<RegisteredUser> filteredList = new ArrayList<>();
                // An empty or null query restores the full list.
                if (charSequence == null || charSequence.length() == 0) {
                    filteredList.addAll(regUserListFull);
                } else {
                    String filterPattern = charSequence.toString().toLowerCase().trim();
                    for (RegisteredUser item : regUserListFull) {
                        // A digits-only query must exactly equal the part of the user ID after its
                        // first hyphen; other text matches any part of the name, ignoring case.
                        // Example: "42" matches "AB-42" but not "AB-420", and "ann" matches
                        // "Joanne".
                        if (TextUtils.isDigitsOnly(charSequence)) {
                            if (item.getUserId().split("-")[1].toLowerCase().equals(filterPattern)) {
                                filteredList.add(item);
                            }
                        } else {
                            if (item.getName().toLowerCase().contains(filterPattern)) {
                                filteredList.add(item);
                            }
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the main thread; clearing and refilling keeps the same
                // list object the activity shares.
                regUserList.clear();
                regUserList.addAll((List) filterResults.values);
                notifyDataSetChanged();
            }
        };

        @Override
        public Filter getFilter() {
            return exampleFilter;
        }

        public class VH extends RecyclerView.ViewHolder {
            TextView etnm1, etFN, etnm, etUserID;
            MaterialCardView LL;

            /**
             * Looks up the card and the three text views that onBindViewHolder fills.
             */
            public VH(@NonNull View itemView) {
                super(itemView);
                etFN = itemView.findViewById(R.id.etFN);
                etnm = itemView.findViewById(R.id.etnm);
                etUserID = itemView.findViewById(R.id.etuserid);
                LL = itemView.findViewById(R.id.LL);
            }
        }
    }
}
