/*
 * Shows the users registered to the signed-in account and sends a chosen "cost per hour" value to
 * the server for a selected group of them. onCreate fetches the users, warns about any without a
 * value, and fills a searchable list. Tapping rows or the select-all box edits the shared userIDs
 * selection. The adapter reads that selection to colour cards, and the choose button is enabled
 * only while it is non-empty. The dialog opened by that button posts the IDs and the typed value,
 * then returns to HomeActivity on success.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

public class AssignCphActivity extends AppCompatActivity {
    public static final String TAG = "RegisteredUsersActivity";
    Gson gson = new Gson();
    CheckBox selectAll;
    /**
     * Handed to the adapter as its working list, so filtering clears and refills this same list in
     * place.
     */
    List<RegisteredUser> registeredUsers = new ArrayList<>();
    RegUserAdapter regUserAdapter;
    RecyclerView rvRegs;

    /**
     * Names of users whose record has no "cph" key or a JSON null there, collected to build the
     * warning dialog.
     */
    ArrayList<String> cphLessUsers = new
            ArrayList<>();

    Button btnChooseShift;

    boolean res;

    /**
     * Current selection, in the order rows were picked, sent as the "user_id" array. Select-all
     * swaps in a new list object, so code that reads it always goes through this field.
     */
    ArrayList<String> userIDs = new ArrayList<>();
    /**
     * Every loaded user ID in response order; the source that select-all copies.
     */
    ArrayList<String> tempUserIDs = new ArrayList<>();

    ProgressDialog pd;
    AlertDialog cphErrorDialog;

    View myView;

    private SharedPreferences prefs;

    EditText edittext;


    /**
     * The value exactly as typed in the dialog, sent to the server as a JSON string.
     */
    String cph;

    AlertDialog alert;

    //1. Inflate Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.example_menu, menu);

        //2. Get Searchview object
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint is rendered as HTML so it shows in white.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>Search by name or ID</font>"));

        //3. Config Search view

        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, so submitting adds nothing. Returning false leaves
                // SearchView's own handling in place. The adapter exists only once the user list
                // has loaded, so typing earlier is ignored.
                if (regUserAdapter != null) regUserAdapter.getFilter().filter(newText);

                return false;
            }
        });


        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_cph);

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

        // The token and email are stored by the sign-in flow under these keys and go on every
        // request here.
        prefs = this.getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        String token = "Bearer " + prefs.getString("token", null);
        String email = prefs.getString("email", null);

        NetworkController cr = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        Call<JsonObject> call = cr.getRegisteredUser(token, email);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Enabled on any response, including non-200 ones, whether or not the list has
                // been filled.
                selectAll.setEnabled(true);
                if (response.code() == 200) {
                    // The progress dialog is not cancelable, so every outcome of this call
                    // dismisses it.
                    if (pd != null && pd.isShowing()) pd.dismiss();
                    JsonObject jsonObject = response.body();
                    // The body must carry a "data" array whose elements each have a "user_id". The
                    // first pass only gathers IDs and missing-value names; the objects are built
                    // in the second loop below.
                    JsonArray arr = jsonObject.getAsJsonArray("data");

                    for (int i = 0; i < arr.size(); i++) {
                        JsonElement element = arr.get(i);
                        tempUserIDs.add(element.getAsJsonObject().get("user_id").getAsString());

                        // A missing key and an explicit JSON null both count as no value; a
                        // present non-null value of any type does not.
                        if (!element.getAsJsonObject().has("cph")) {
                            cphLessUsers.add(element.getAsJsonObject().get("name").getAsString());
                        } else {
                            if (element.getAsJsonObject().get("cph").isJsonNull()) {
                                cphLessUsers.add(element.getAsJsonObject().get("name").getAsString());
                            }
                        }


                    }

                    //Show error
                    if (cphLessUsers.size() > 0) {
                        // For users "A" and "B" this builds "● A\n● B\n" followed by the
                        // explanatory sentence.
                        String dialogMessage = "";

                        for (int i = 0; i < cphLessUsers.size(); i++) {
                            dialogMessage += "\u25CF " + cphLessUsers.get(i) + "\n";

                        }

                        dialogMessage += "do not have 'Cost per hour' value assigned, reports may be inaccurate, Please fix this by re-assigning the 'Cost per hour' value to the above said user(s)";

                        // The response can arrive after the user has left; showing a dialog on a
                        // finishing activity would fail to attach a window.
                        if (!isFinishing()) {
                            cphErrorDialog = new AlertDialog.Builder(AssignCphActivity.this).create();
                            cphErrorDialog.setTitle("Error");
                            cphErrorDialog.setMessage(dialogMessage);
                            cphErrorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            cphErrorDialog.setCancelable(false);
                            cphErrorDialog.show();
                        }


                    }


                    Log.d(TAG, "onResponse: " + cphLessUsers);
                    Log.d(TAG, "onResponse: " + arr);

                    // Each element is mapped to a RegisteredUser by Gson field names.
                    for (JsonElement j : arr) {
                        RegisteredUser registeredUser;
                        registeredUser = gson.fromJson(j, RegisteredUser.class);
                        registeredUsers.add(registeredUser);
                    }
                    // Built only after every user is added, because the adapter constructor copies
                    // the list as its unfiltered set. Until this point the search and select-all
                    // listeners find the adapter null.
                    regUserAdapter = new RegUserAdapter(registeredUsers);
                    rvRegs.setAdapter(regUserAdapter);
                    regUserAdapter.notifyDataSetChanged();


                } else {
                    Log.d(TAG, "onResponse: Unsuccessful" + (response.errorBody()));
                    // Dismissed here as well as on success, since the dialog cannot be cancelled
                    // by the user.
                    pd.dismiss();
                    Toast.makeText(AssignCphActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                pd.dismiss();
                Toast.makeText(AssignCphActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });


        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged:  called");
                Log.d(TAG, "onCheckedChanged: " + tempUserIDs);

                if (isChecked) {
                    // A clone, so later single-row deselections do not remove IDs from the full
                    // list.
                    userIDs = (ArrayList<String>) tempUserIDs.clone();
                    if (regUserAdapter != null) regUserAdapter.notifyDataSetChanged();
                } else {
                    // Tapping off one row while all are selected unchecks this box from code,
                    // which calls this listener. The size check then keeps the rest. With 5 users
                    // all selected, tapping one leaves 4; 4 differs from 5, so nothing is cleared.
                    // Unchecking the box by hand with all 5 selected clears them all.
                    if (userIDs.size() == tempUserIDs.size()) userIDs.clear();
                    if (regUserAdapter != null) regUserAdapter.notifyDataSetChanged();
                }

                // Keeps the button state in step with the selection after either branch.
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
                // A fresh dialog and layout on every tap; the field holds the latest one so
                // onDestroy can dismiss it.
                alert = new AlertDialog.Builder(AssignCphActivity.this).create();
                LayoutInflater inflater = LayoutInflater.from(AssignCphActivity.this);
                View dialogLayout = inflater.inflate(R.layout.cphinput, null);
                edittext = dialogLayout.findViewById(R.id.cphvalue);
                Button btnSet = dialogLayout.findViewById(R.id.btnSet);
                btnSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cph = edittext.getText().toString();
                        Toast.makeText(AssignCphActivity.this, "Cost Per Hour set to " + cph,
                                Toast.LENGTH_SHORT).show();

                        // The selection is serialised and parsed back to get a JsonArray. IDs
                        // ["X-1","X-2"] with value "12" give {"user_id":["X-1","X-2"],"cph":"12"}.
                        String output = new Gson().toJson(userIDs);

                        JsonParser jsonParser = new JsonParser();

                        JsonArray jsonArray = jsonParser.parse(output).getAsJsonArray();
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.add("user_id", jsonArray);
                        jsonObject.add("cph", new JsonPrimitive(cph));

                        NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                        Call<JsonObject> callShift = networkController.assignCPH("Bearer " + prefs.getString("token", null), prefs.getString("email", null), jsonObject);
                        callShift.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() == 200) {
                                    Toast.makeText(AssignCphActivity.this, "Done", Toast.LENGTH_SHORT).show();
                                    // The activity is closed before HomeActivity is started, so
                                    // back navigation does not return here.
                                    AssignCphActivity.this.finish();
                                    startActivity(new Intent(AssignCphActivity.this, HomeActivity.class));
                                } else {
                                    Toast.makeText(AssignCphActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Log.d(TAG, "onFailure: " + t.getMessage());
                                Toast.makeText(AssignCphActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }
                });
                Button btnCancel = dialogLayout.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                alert.setView(dialogLayout);
                alert.show();
            }
        });

        // Starts disabled because nothing is selected until rows are tapped or select-all is
        // checked.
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
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        if (cphErrorDialog != null && cphErrorDialog.isShowing()) {
            cphErrorDialog.dismiss();
        }

        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }


    /**
     * Binds users to cards and filters them by the search text. regUserList is the activity's own
     * list and is rewritten by each filter result. regUserListFull is a private copy taken at
     * construction and is the source every filter pass reads.
     */
    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> implements Filterable {

        private List<RegisteredUser> regUserListFull;

        private List<RegisteredUser> regUserList;

        public RegUserAdapter(List<RegisteredUser> regUserList) {
            this.regUserList = regUserList;
            regUserListFull = new ArrayList<>(regUserList);

        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.registereduser_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final VH holder, int position) {
            // Position indexes the filtered list, not the full one.
            final RegisteredUser r = regUserList.get(position);

            //Set item color
            holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
            if (userIDs.contains(r.getUserId())) {
                holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
            }

            holder.etFN.setText(r.getName());
            holder.etnm.setText(r.getDepName());
            holder.etUserID.setText(r.getUserId());


            // The listener captures this row's user and holder, so it is replaced on every bind of
            // a recycled holder.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (userIDs.contains(r.getUserId())) {
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
                        userIDs.remove(r.getUserId());
                        // Unchecking from code fires the select-all listener, whose size check
                        // stops it from wiping the remaining selection.
                        selectAll.setChecked(false);

                        if (userIDs.size() == 0) {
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

        public class VH extends RecyclerView.ViewHolder {
            TextView etFN, etnm, etUserID, etnm1;
            MaterialCardView LL;

            public VH(@NonNull View itemView) {
                super(itemView);

                etFN = itemView.findViewById(R.id.etFN);
                etnm = itemView.findViewById(R.id.etnm);
                LL = itemView.findViewById(R.id.LL);
                etUserID = itemView.findViewById(R.id.etuserid);

            }
        }


        private Filter exampleFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<RegisteredUser> filteredList = new ArrayList<>();
                // A null or empty query restores every user loaded at construction.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(regUserListFull);
                } else {
                    // Lowercased and trimmed for the comparisons below, while the digits-only test
                    // runs on the raw text. So " 42" is treated as a name search.
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    for (RegisteredUser regUser : regUserListFull) {
                        if (TextUtils.isDigitsOnly(constraint)) {

                            // A digits-only query must equal the part of the ID after the first
                            // hyphen: for ID "AB-42", "42" matches but "4" does not.
                            if ((regUser.getUserId().split("-")[1].toLowerCase()).equals(filterPattern)) {
                                filteredList.add(regUser);
                            }

                        } else {
                            // Name search is a case-insensitive substring match, so "ann" finds
                            // "Joanne".
                            if (regUser.getName().toLowerCase().contains(filterPattern)) {
                                filteredList.add(regUser);
                            }

                        }

                    }
                }

                // Filter runs this method on a worker thread and publishResults on the main
                // thread, so only publishResults touches the list the RecyclerView reads.
                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clearing and refilling in place also changes the activity's registeredUsers, the
                // same list object.
                regUserList.clear();
                regUserList.addAll((List) results.values);
                notifyDataSetChanged();
            }
        };

        @Override
        public Filter getFilter() {
            // The same Filter instance is returned every time, so a new query replaces any pending
            // one.
            return exampleFilter;
        }

    }


}
