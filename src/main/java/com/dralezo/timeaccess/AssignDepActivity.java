/*
 * Lets the user pick registered users and assign them all to one department on the server.
 * onCreate first fetches the department names, and only on success calls getRegisteredUsers. That
 * method fetches the users, warns about any whose department is missing or unknown, and then
 * builds RegUserAdapter. The selected IDs in userIDs are shared by the row clicks, the select-all
 * checkbox and onActivityResult. The button opens DepartmentsActivity, and the department it
 * returns is posted together with userIDs.
 */
package com.dralezo.timeaccess;

import android.annotation.SuppressLint;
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

public class AssignDepActivity extends AppCompatActivity {


    /**
     * Request code for the department picker; onActivityResult acts only on results that carry it.
     */
    public static final int GET_DEP = 11;
    Button btnChooseShift;
    View myView;
    RecyclerView rvRegs;
    RegUserAdapter regUserAdapter;
    NetworkController networkController;
    Gson gson = new Gson();
    /**
     * Passed to the adapter as its live list, so filtering clears and refills this same list in
     * place.
     */
    List<RegisteredUser> registeredUsers = new ArrayList<>();
    public static final String TAG = "RegisteredUsersActivity";
    /**
     * Names of users whose department is absent, null or not among depList; these make up the
     * warning dialog.
     */
    ArrayList<String> depLessUsers = new ArrayList<>();
    /**
     * Department names from the first request. getRegisteredUsers checks each user's dep_name
     * against these, so it must run after they have loaded.
     */
    ArrayList<String> depList = new ArrayList<>();
    CheckBox selectAll;
    /**
     * IDs the user has picked. onBindViewHolder reads it to highlight cards, and it becomes the
     * user_id array sent to the server.
     */
    ArrayList<String> userIDs = new ArrayList<>();
    /**
     * Every user ID from the user response, in response order; select-all copies it whole,
     * including rows hidden by a search filter.
     */
    ArrayList<String> tempUserIDs = new ArrayList<>();
    AlertDialog depErrorDialog;
    private SharedPreferences prefs;
    ProgressDialog pd;

    AlertDialog alertDialog;

    boolean res;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.example_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint is HTML so it shows in white on the toolbar.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>Search by name or ID</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Nothing extra happens on submit, because onQueryTextChange already filters on
                // every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change in the query text re-filters the list. Returning false keeps the
                // SearchView's default handling. The adapter exists only once the user list has
                // loaded, so typing earlier is ignored.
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
        setContentView(R.layout.activity_assign_dep);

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
        pd.setCancelable(false);
        // The dialog can't be cancelled, so the screen stays blocked until the department request
        // answers.
        pd.show();

        // Select-all stays off until the user list response arrives, because it copies
        // tempUserIDs, which is empty before then.
        selectAll.setEnabled(false);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);

        RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class).getDepartments(
                "Bearer " + prefs.getString("token", null),
                prefs.getString("email", null)
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // Only HTTP 200 counts as success; any other code shows the server's error text
                // and loads no users.
                if (response.code() == 200) {

                    // The dialog closes here, so the user request started below runs without it,
                    // and the isShowing check in getRegisteredUsers then finds it already closed.
                    pd.dismiss();
                    Log.d(TAG, "onResponse: " + response.body());
                    JsonArray depArr = response.body().getAsJsonArray("data");
                    for (JsonElement j : depArr) {
                        depList.add(j.getAsString());
                    }

                    // Chained inside this callback so that depList is full before the users'
                    // departments are checked.
                    getRegisteredUsers();


                } else {
                    pd.dismiss();
                    Toast.makeText(AssignDepActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AssignDepActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });


        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.d(TAG, "onCheckedChanged:  called");
                Log.d(TAG, "onCheckedChanged: " + tempUserIDs);
                if (isChecked) {
                    // A clone, so later row taps that add to or remove from userIDs leave the full
                    // ID list in tempUserIDs intact.
                    userIDs = (ArrayList<String>) tempUserIDs.clone();
                    if (regUserAdapter != null) {
                        regUserAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Clears only when everything was selected. A row tap removes one ID and then
                    // unchecks this box, so with 5 users the size is 4, not 5, and the other four
                    // stay selected.
                    if (userIDs.size() == tempUserIDs.size()) {
                        userIDs.clear();
                    }
                    if (regUserAdapter != null) {
                        regUserAdapter.notifyDataSetChanged();
                    }
                }

                // The button's enabled state and grey or primary colour follow the selection count
                // after every toggle.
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
            public void onClick(View v) {

                Intent intent = new Intent(AssignDepActivity.this, DepartmentsActivity.class);
                intent.putExtra("res", true);
                startActivityForResult(intent, GET_DEP);


            }
        });

        // Starts disabled and grey because nothing is selected yet.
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
        // Open dialogs are dismissed so that none stays attached to a window that is being
        // destroyed.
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
        if (depErrorDialog != null) {
            if (depErrorDialog.isShowing()) {
                depErrorDialog.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GET_DEP) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen department name in the "dep" extra.
                Toast.makeText(this, "Department set to " + data.getStringExtra("dep"), Toast.LENGTH_SHORT).show();
                String dep_name = data.getStringExtra("dep");
                Log.d(TAG, "onActivityResult: " + userIDs.toString());
                Gson gson = new Gson();
                // The ID list goes through Gson to a JSON string and back into a JsonArray; for
                // example ["A-1","B-2"] yields {"user_id":["A-1","B-2"],"dep_name":"Sales"}.
                String jArr = gson.toJson(userIDs);
                JsonArray jUserArr = new JsonParser().parse(jArr).getAsJsonArray();

                JsonObject assignDep = new JsonObject();
                assignDep.add("user_id", jUserArr);
                assignDep.add("dep_name", new JsonPrimitive(dep_name));
                networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                networkController.assignDep("Bearer " + prefs.getString("token", null),
                        prefs.getString("email", null),
                        assignDep).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        if (response.code() == 200) {
                            Toast.makeText(AssignDepActivity.this, "Done", Toast.LENGTH_SHORT).show();
                            // On success this screen closes and the home screen opens; on failure
                            // the screen and the selection stay as they were.
                            finish();
                            startActivity(new Intent(AssignDepActivity.this, HomeActivity.class));
                        } else {
                            Toast.makeText(AssignDepActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t.getMessage());
                        Toast.makeText(AssignDepActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                // Any result other than RESULT_OK, such as leaving the picker with back, sends
                // nothing to the server.
                Toast.makeText(this, "Back key pressed", Toast.LENGTH_SHORT).show();

            }
        }
    }


    private void getRegisteredUsers() {
        RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class)
                .getRegisteredUser("Bearer " + prefs.getString("token", null),
                prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // Enabled before the status code is checked, so it turns on even when the request
                // is refused.
                selectAll.setEnabled(true);
                if (response.code() == 200) {
                    if (pd != null) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                    JsonArray jsonArray = response.body().getAsJsonArray("data");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonElement jsonElement = jsonArray.get(i);
                        // Each user's ID is collected whatever their department, so select-all
                        // covers everyone.
                        tempUserIDs.add(jsonElement.getAsJsonObject().get("user_id").getAsString());
                        // A user is flagged when dep_name is missing, JSON null, or not a known
                        // name; with depList ["Sales"], a user whose dep_name is "Ops" is flagged.
                        if (!jsonElement.getAsJsonObject().has("dep_name")) {
                            depLessUsers.add(jsonElement.getAsJsonObject().get("name").getAsString());
                        } else {
                            // The null test comes first, so getAsString is never called on a JSON
                            // null.
                            if (jsonElement.getAsJsonObject().get("dep_name").isJsonNull() ||
                                    !depList.contains(jsonElement.getAsJsonObject().get("dep_name").getAsString())
                            )
                                depLessUsers.add(jsonElement.getAsJsonObject().get("name").getAsString());
                        }
                    }
                    // Each flagged name becomes a bulleted line, and the explanation follows once
                    // at the end.
                    if (depLessUsers.size() > 0) {
                        String errStr = "";
                        for (int i = 0; i < depLessUsers.size(); i++) {
                            errStr += "\u25CF " + depLessUsers.get(i) + "\n";
                        }

                        errStr += "do not have valid 'Department' assigned, reports may be inaccurate, Please fix this by re-assigning the 'Department' to the above said user(s)";

                        // Skipped if the activity is already closing, since a dialog can't be
                        // shown for a finishing activity.
                        if (!isFinishing()) {
                            depErrorDialog = new AlertDialog.Builder(AssignDepActivity.this).create();
                            depErrorDialog.setTitle("Error");
                            depErrorDialog.setMessage(errStr);
                            depErrorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            depErrorDialog.setCancelable(false);
                            depErrorDialog.show();
                        }
                    }

                    Log.d(TAG, "onResponse: " + depLessUsers);
                    Log.d(TAG, "onResponse: " + jsonArray);
                    // A second pass over the same array maps each element to a RegisteredUser with
                    // Gson.
                    for (JsonElement j : jsonArray) {
                        registeredUsers.add(gson.fromJson(j, RegisteredUser.class));
                    }

                    // The adapter exists only after a successful response, which is why the search
                    // and select-all code check it for null.
                    regUserAdapter = new RegUserAdapter(registeredUsers);
                    rvRegs.setAdapter(regUserAdapter);
                    regUserAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "onResponse: " + "Unsuccessful" + response.errorBody());
                    Toast.makeText(AssignDepActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                Toast.makeText(AssignDepActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });


    }


    /**
     * Shows each user as a card that is highlighted when its ID is in userIDs, toggles selection
     * on tap, and filters by name or ID number.
     */
    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> implements Filterable {

        private List<RegisteredUser> regUserList;

        /**
         * A copy of the complete list made at construction; filtering always starts from it,
         * because regUserList is overwritten with each filter result.
         */
        private List<RegisteredUser> regUserListFull;


        public RegUserAdapter(List<RegisteredUser> ls) {
            regUserList = ls;
            regUserListFull = new ArrayList<>(regUserList);
        }


        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.registereduser_listitem, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final VH holder, int position) {


            final RegisteredUser r = regUserList.get(position);
            // Holders are recycled, so the colour is reset first; without it a card reused for an
            // unselected user would keep the highlight.
            holder.LL.setCardBackgroundColor(AssignDepActivity.this.getResources().getColor(R.color.white));
            if (userIDs.contains(r.getUserId())) {
                holder.LL.setCardBackgroundColor(AssignDepActivity.this.getResources().getColor(R.color.selection));
            }

            holder.etFN.setText(r.getName());
            holder.etnm.setText(r.getDepName());
            holder.etUserID.setText(r.getUserId());


            // Each tap toggles the ID captured for this bound row and repaints only this card,
            // without rebinding.
            holder.itemView.setOnClickListener(v -> {

                if (userIDs.contains(r.getUserId())) {
                    holder.LL.setCardBackgroundColor(AssignDepActivity.this.getResources().getColor(R.color.white));
                    userIDs.remove(r.getUserId());
                    // Unchecking select-all runs its listener, whose size test keeps the remaining
                    // selection.
                    selectAll.setChecked(false);
                    if (userIDs.size() == 0) {
                        btnChooseShift.setEnabled(false);
                        btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                    }
                } else {
                    holder.LL.setCardBackgroundColor(AssignDepActivity.this.getResources().getColor(R.color.selection));
                    userIDs.add(r.getUserId());
                    if (userIDs.size() > 0) {
                        btnChooseShift.setEnabled(true);
                        btnChooseShift.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    }
                    Log.d(TAG, "onClick: " + userIDs);
                }

            });

        }


        @Override
        public int getItemCount() {
            return regUserList.size();
        }

        @Override
        public Filter getFilter() {
            return exampleFilter;
        }

        private Filter exampleFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RegisteredUser> filteredList = new ArrayList<>();

                // A null or empty query restores every user from the full copy.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(regUserListFull);
                } else {
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    for (RegisteredUser item : regUserListFull) {
                        // A digits-only query must equal the part after the first hyphen of the
                        // user ID: "42" matches "EMP-42" but not "EMP-420". The test uses the raw
                        // query, so " 42" becomes a name search.
                        if (TextUtils.isDigitsOnly(constraint)) {
                            if (item.getUserId().split("-")[1].toLowerCase().equals(filterPattern)) {
                                filteredList.add(item);
                            }
                        } else {
                            // Name queries match any case-insensitive substring, so "ann" matches
                            // "Joanne".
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
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after the background filtering step; the list is
                // refilled in place, so registeredUsers also holds only the filtered rows.
                regUserList.clear();
                regUserList.addAll((List) results.values);
                notifyDataSetChanged();
            }
        };


        /**
         * Caches the card and its text views once per inflated row, so binding doesn't search the
         * layout again.
         */
        public class VH extends RecyclerView.ViewHolder {

            MaterialCardView LL;

            TextView etFN, etUserID, etnm1, etnm;

            public VH(View itemView) {
                super(itemView);

                etFN = itemView.findViewById(R.id.etFN);
                etnm = itemView.findViewById(R.id.etnm);
                LL = itemView.findViewById(R.id.LL);
                etUserID = itemView.findViewById(R.id.etuserid);
            }
        }
    }


}
