/*
 * Lets the user pick registered users from a searchable list and assign them all one shift chosen
 * in ShiftsActivity. onCreate first fetches the valid shift IDs and only then calls
 * getRegisteredUsers. That method loads the users, warns in a dialog about anyone whose shift is
 * missing or unknown, and builds the adapter. The current selection lives in userIDs, which the
 * row click handler, the select-all checkbox and onActivityResult all share. onActivityResult
 * posts that selection with the chosen shift ID and, on success, returns to HomeActivity.
 */
package com.dralezo.timeaccess;

import android.app.Activity;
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

public class AssignShiftActivity extends AppCompatActivity {

    /**
     * Assigned by getRegisteredUsers and onActivityResult; onCreate uses its own local variable of
     * the same name instead.
     */
    NetworkController networkController;
    Gson gson = new Gson();
    /**
     * The adapter displays this same list object, so the search filter's clear and refill also
     * change its contents.
     */
    List<RegisteredUser> registeredUsers = new ArrayList<>();
    RegUserAdapter regUserAdapter;
    CheckBox selectAll;
    ProgressDialog pd;
    public static final String TAG = "RegisteredUsersActivity";
    private SharedPreferences prefs;
    Button btnChooseShift;
    boolean res;
    View myView;
    RecyclerView rvRegs;
    /**
     * Names of users whose shift is absent, JSON null or not among the IDs in shiftList; they are
     * listed in the warning dialog.
     */
    ArrayList<String> shiftLessUsers = new ArrayList<>();
    /**
     * Shift IDs from the getShifts response, filled before getRegisteredUsers runs so every user's
     * shift can be checked against it.
     */
    ArrayList<String> shiftList = new ArrayList<>();
    /**
     * The current selection of user IDs, sent as the "user_id" array when a shift is assigned;
     * onBindViewHolder tints cards by membership in it.
     */
    ArrayList<String> userIDs = new ArrayList<>();
    /**
     * Every user ID from the response, in response order; select-all copies it into userIDs.
     */
    ArrayList<String> tempUserIDs = new ArrayList<>();
    AlertDialog alertDialog;
    AlertDialog shiftErrorDialog;
    /**
     * Request code for the ShiftsActivity launch, matched again in onActivityResult.
     */
    public static final int GET_SHIFT = 11;

    /**
     * Sets up the action bar search, whose text changes drive the adapter's filter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.example_menu, menu);

        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        SearchView searchViewAndroidActionBar = (SearchView) searchViewItem.getActionView();
        // The hint is wrapped in an HTML font tag so it renders in white on the toolbar.
        searchViewAndroidActionBar.setQueryHint(Html.fromHtml("<font color = #ffffff>Search by name or ID</font>"));
        searchViewAndroidActionBar.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke. Returning false leaves the SearchView's default
                // handling in place. The adapter exists only once the user list has loaded, so
                // typing earlier is ignored.
                if (regUserAdapter != null)
                    regUserAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    /**
     * Shows a blocking progress dialog and starts the shift request; the user request is chained
     * from its success callback, so users are never checked against a partial shift list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_shift);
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
        pd.show();
        // Stays disabled until the users request answers, since there is nothing to select before
        // then.
        selectAll.setEnabled(false);
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        // This local variable shadows the field, which stays unset until getRegisteredUsers
        // assigns it.
        NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        // Each request sends the stored token as a Bearer header plus the stored email.
        networkController.getShifts("Bearer " + prefs.getString("token", null), prefs.getString("email", null))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Log.d(TAG, "onResponse: " + response.code());
                        // On 200, the "_id" of each non-null element in "data" is collected as a
                        // valid shift ID.
                        if (response.code() == 200) {
                            pd.dismiss();
                            JsonArray shifts = response.body().getAsJsonArray("data");
                            for (JsonElement shift : shifts) {
                                if (shift != null) {
                                    JsonObject shiftObject = shift.getAsJsonObject();
                                    shiftList.add(shiftObject.get("_id").getAsString());
                                }
                            }
                            // Chained here so shiftList is complete before users are checked; if
                            // this request fails, the user list is never loaded.
                            getRegisteredUsers();
                        } else {
                            pd.dismiss();
                            Toast.makeText(AssignShiftActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        pd.dismiss();
                        Toast.makeText(AssignShiftActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                    }
                });
        // Always logs 0, because the callbacks above cannot run until onCreate has returned.
        Log.d(TAG, "onCreate: " + shiftLessUsers.size());
        // Checking copies the full ID list; clone keeps later edits to userIDs from changing
        // tempUserIDs. Unchecking clears the selection only when every user is selected. For
        // example, with 5 of 5 selected, tapping one row drops userIDs to 4 and calls
        // setChecked(false). The listener then sees 4 ≠ 5 and keeps those 4, whereas a manual
        // uncheck at 5 of 5 clears all of them.
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged:  called");
                Log.d(TAG, "onCheckedChanged: " + tempUserIDs);
                if (isChecked) {
                    userIDs = (ArrayList<String>) tempUserIDs.clone();
                    if (regUserAdapter != null) regUserAdapter.notifyDataSetChanged();
                }
                else {
                    if (userIDs.size() == tempUserIDs.size())
                        userIDs.clear();
                    if (regUserAdapter != null) regUserAdapter.notifyDataSetChanged();
                }
                // The button is enabled and coloured only while at least one user is selected.
                if (userIDs.size() == 0) {
                    btnChooseShift.setEnabled(false);
                    btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                }
                else {
                    btnChooseShift.setEnabled(true);
                    btnChooseShift.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }

            }
        });
        btnChooseShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "res" extra set to true asks ShiftsActivity to return a chosen shift through
                // the result.
                Intent i = new Intent(AssignShiftActivity.this, ShiftsActivity.class);
                i.putExtra("res", true);
                startActivityForResult(i, GET_SHIFT);
            }
        });
        // The button starts disabled and grey, since nothing is selected yet.
        btnChooseShift.setEnabled(false);
        btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Dismisses any dialog still showing so none is left attached to the destroyed activity's
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pd != null && pd.isShowing())
            pd.dismiss();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (shiftErrorDialog != null && shiftErrorDialog.isShowing())
            shiftErrorDialog.dismiss();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from ShiftsActivity triggers the assignment; any other result just
        // shows a toast, and the selection is kept.
        if (requestCode == GET_SHIFT) {
            if (resultCode == Activity.RESULT_OK) {
                // "shift" is the display name shown in the toast; "id" is what the server
                // receives.
                String result = data.getStringExtra("shift");
                Toast.makeText(this, "Shift set to " + result, Toast.LENGTH_SHORT).show();
                String shiftID = data.getStringExtra("id");
                Log.d(TAG, "onActivityResult: " + shiftID);
                Log.d(TAG, "onActivityResult: " + userIDs.toString());
                Gson gson = new Gson();
                // The list is serialized and parsed back to get a Gson JsonArray. For example,
                // ["A-1","A-2"] with shift X becomes {"user_id":["A-1","A-2"],"shift":"X"}.
                String json = gson.toJson(userIDs);
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(json);
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                JsonObject object = new JsonObject();
                object.add("user_id", jsonArray);
                object.add("shift", new JsonPrimitive(shiftID));
                networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                networkController.assignShift("Bearer " + prefs.getString("token", null),
                        prefs.getString("email", null), object)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() == 200) {
                                    Toast.makeText(AssignShiftActivity.this, "Done", Toast.LENGTH_SHORT).show();
                                    // The activity is finished before HomeActivity starts, so Back
                                    // does not return to this screen after a successful
                                    // assignment.
                                    finish();
                                    startActivity(new Intent(AssignShiftActivity.this, HomeActivity.class));
                                } else {
                                    Toast.makeText(AssignShiftActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Log.d(TAG, "onFailure: " + t.getMessage());
                                Toast.makeText(AssignShiftActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
            else {
                Toast.makeText(this, "Back key pressed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches all registered users and must run after shiftList is filled. Any response enables
     * select-all. On 200 it fills tempUserIDs and shiftLessUsers, shows the warning dialog and
     * installs the adapter. On failure the list stays empty.
     */
    private void getRegisteredUsers() {
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        networkController.getRegisteredUser("Bearer " + prefs.getString("token", null), prefs.getString("email", null))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        selectAll.setEnabled(true);
                        if (response.code() == 200) {
                            if (pd != null && pd.isShowing()) pd.dismiss();
                            JsonArray jsonArray = response.body().getAsJsonArray("data");
                            // A user is flagged when the "shift" key is missing, is JSON null or
                            // holds an ID not in shiftList. For example, with shiftList ["s1"], a
                            // user whose shift is "s2" is flagged.
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JsonElement regUser = jsonArray.get(i);
                                tempUserIDs.add(regUser.getAsJsonObject().get("user_id").getAsString());
                                if (!regUser.getAsJsonObject().has("shift"))
                                    shiftLessUsers.add(regUser.getAsJsonObject().get("name").getAsString());
                                else if (regUser.getAsJsonObject().get("shift").isJsonNull()) {
                                    shiftLessUsers.add(regUser.getAsJsonObject().get("name").getAsString());
                                }
                                else if (!shiftList.contains(regUser.getAsJsonObject().get("shift").getAsString())) {
                                    shiftLessUsers.add(regUser.getAsJsonObject().get("name").getAsString());
                                }
                            }
                            // Builds one bulleted line per flagged name, followed by the warning
                            // sentence.
                            if (shiftLessUsers.size() > 0) {
                                String s = "";
                                for (int k = 0; k < shiftLessUsers.size(); k++) {
                                    s = s + "\u25CF " + shiftLessUsers.get(k) + "\n";
                                }
                                String shiftError = s + "do not have valid 'Shift' assigned, reports may be inaccurate, " +
                                        "Please fix this by re-assigning the 'Shift' to the above said user(s)";
                                // Skips the dialog if the activity is already finishing, since
                                // showing it then would fail.
                                if (!isFinishing()) {
                                    shiftErrorDialog = new AlertDialog.Builder(AssignShiftActivity.this).create();
                                    shiftErrorDialog.setTitle("Error");
                                    shiftErrorDialog.setMessage(shiftError);
                                    shiftErrorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    shiftErrorDialog.setCancelable(false);
                                    shiftErrorDialog.show();
                                }
                            }
                            Log.d(TAG, "onResponse: " + shiftLessUsers);
                            Log.d(TAG, "onResponse: " + jsonArray);
                            // Each element is also mapped to a RegisteredUser with Gson, and these
                            // objects are what the list displays.
                            for (JsonElement users : jsonArray) {
                                RegisteredUser r = gson.fromJson(users, RegisteredUser.class);
                                registeredUsers.add(r);
                            }

                            // The adapter exists only from here on, which is why the search
                            // listener and the select-all listener check it for null.
                            regUserAdapter = new RegUserAdapter(registeredUsers);
                            rvRegs.setAdapter(regUserAdapter);
                            regUserAdapter.notifyDataSetChanged();
                        } else {
                            Log.d(TAG, "onResponse: Unsuccessful" + response.errorBody());
                            Toast.makeText(AssignShiftActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t.getMessage());
                        Log.d(TAG, "onFailure: " + t.getStackTrace());
                        Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                        Toast.makeText(AssignShiftActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows users as cards, toggles selection on tap and filters by name or ID. The displayed list
     * is edited in place, while a separate full copy serves as the filter's source.
     */
    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> implements Filterable {

        private List<RegisteredUser> regUserList;
        /**
         * Snapshot copy of all users taken at construction; filtering reads from it and never
         * changes it.
         */
        private List<RegisteredUser> regUserListFull;

        public class VH extends RecyclerView.ViewHolder {
            TextView etFN, etnm1, etnm, etUserID;
            MaterialCardView LL;

            public VH(@NonNull View itemView) {
                super(itemView);
                this.etFN = itemView.findViewById(R.id.etFN);
                this.etnm = itemView.findViewById(R.id.etnm);
                this.LL = itemView.findViewById(R.id.LL);
                this.etUserID = itemView.findViewById(R.id.etuserid);
            }
        }


        public RegUserAdapter(List<RegisteredUser> list) {
            regUserList = list;
            regUserListFull = new ArrayList<>(list);
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.registereduser_listitem, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(final VH holder, int position) {
            final RegisteredUser r = regUserList.get(position);
            // Holders are recycled, so the card is reset to white before the selection tint is
            // applied; otherwise it could keep the colour of a previously bound row.
            holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
            if (userIDs.contains(r.getUserId())) {
                holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
            }
            holder.etFN.setText(r.getName());
            holder.etnm.setText(r.getDepName());
            holder.etUserID.setText(r.getUserId());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a selected row deselects it; tapping any other row selects it.
                    if (userIDs.contains(r.getUserId())) {
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
                        userIDs.remove(r.getUserId());
                        // setChecked(false) fires the select-all listener only if the box was
                        // checked; since one ID is already removed, the sizes differ and the
                        // remaining selection is kept.
                        selectAll.setChecked(false);
                        if (userIDs.size() == 0){
                            btnChooseShift.setEnabled(false);
                            btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                        }
                    } else {
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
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

        @Override
        public Filter getFilter() {
            return exampleFilter;
        }

        /**
         * An empty query restores every user. A query of only digits matches the user ID segment
         * after the first hyphen exactly. Any other query matches names by case-insensitive
         * substring. For example, "12" matches ID "X-12" but not "X-123", and "an" matches the
         * name "Dan".
         */
        private Filter exampleFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RegisteredUser> filteredList = new ArrayList<>();

                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(regUserListFull);
                } else {
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    // The digits check uses the untrimmed text, so "12 " with a trailing space
                    // falls through to the name search.
                    if (TextUtils.isDigitsOnly(constraint))
                        for (RegisteredUser item : regUserListFull) {
                            if (item.getUserId().split("-")[1].toLowerCase().equals(filterPattern)) {
                                filteredList.add(item);
                            }
                        }
                    else
                        for (RegisteredUser item : regUserListFull) {
                            if (item.getName().toLowerCase().contains(filterPattern)) {
                                filteredList.add(item);
                            }
                        }
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;


                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The displayed list is replaced in place. Filtering leaves userIDs alone, so
                // users selected but hidden by a search are still included when the shift is
                // assigned.
                regUserList.clear();
                regUserList.addAll((List) results.values);
                notifyDataSetChanged();

            }
        };
    }
}
