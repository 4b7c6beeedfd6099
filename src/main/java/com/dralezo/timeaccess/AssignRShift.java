/*
 * Fetches the registered users from the server, shows them as cards, and lets the user pick some
 * by tapping cards or a select-all box before handing them to RotationShiftActivity. onCreate
 * starts the request and wires the select-all box and the choose-shift button. The inner adapter
 * draws each user and toggles its selection, and a search narrows the list. Selection lives in the
 * activity's userIDs list of user_id strings: the adapter reads it at bind time to colour cards,
 * and both the adapter and the checkbox listener edit it. On the button tap, the selected user_ids
 * are mapped to each user's getId value before the next screen starts.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public class AssignRShift extends AppCompatActivity{

    public static final String TAG = "RegisteredUsersActivity";
    Gson gson = new Gson();
    /**
     * Filled from the response. Once the adapter is built, it is the very list the adapter shows,
     * so a search rewrites it in place.
     */
    List<RegisteredUser> registeredUsers = new ArrayList<>();
    ArrayList<String> cphLessUsers = new ArrayList<>();
    /**
     * user_id strings of the currently selected users. onBindViewHolder reads it to colour cards,
     * and the choose-shift button is enabled only while it is non-empty.
     */
    ArrayList<String> userIDs = new ArrayList<>();
    /**
     * Every fetched user_id in response order. Select-all copies it, and comparing its size with
     * userIDs tells whether every user is selected.
     */
    ArrayList<String> tempUserIDs = new ArrayList<>();
    /**
     * getId values of the selected users, built only when the choose-shift button is tapped.
     */
    ArrayList<String>userobjectid = new ArrayList<>();
    //adapter
    RegUserAdapter regUserAdapter;
    String cph;
    //recyclerview
    RecyclerView rvRegs;
    ProgressDialog pd;
    CheckBox selectAll;
    boolean res;
    AlertDialog cphErrorDialog;
    EditText edittext;
    Button btnChooseShift;
    AlertDialog alert;
    private SharedPreferences prefs;
    View myView;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.example_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint is passed as HTML so it renders in white on the toolbar.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + "Search by name or ID" + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filter on every keystroke. Submit does nothing extra. The adapter exists only
                // once the user list has loaded, so typing earlier is ignored.
                if (regUserAdapter != null) {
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
        setContentView(R.layout.activity_assign_rshift);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        selectAll = findViewById(R.id.checkBox);

        rvRegs = findViewById(R.id.rvRegs);
        rvRegs.setLayoutManager(new LinearLayoutManager(this));

        btnChooseShift = findViewById(R.id.btnChooseShift);
        myView  = findViewById(R.id.myLL);


        pd = new ProgressDialog(this);
        pd.setMessage("Getting user details");
        pd.setCancelable(false);
        // The dialog cannot be cancelled, so it stays up until the request callback dismisses it.
        pd.show();
        selectAll.setEnabled(false);
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);

        selectAll.setEnabled(true);
        NetworkController service = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        // Authenticates with the stored token as a Bearer header and identifies the caller by the
        // stored email.
        Call<JsonObject> call = service.getRegisteredUser("Bearer " + prefs.getString("token", null), prefs.getString("email", null));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                selectAll.setEnabled(true);
                // The progress dialog is not cancelable, so every outcome of this call dismisses
                // it.
                if (response.code() == 200) {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    // The data array is walked twice, once for the raw user_id strings and once to
                    // map each entry to a RegisteredUser, so both lists share the same order.
                    JsonArray data = response.body().getAsJsonArray("data");
                    for(int i=0 ; i<data.size() ; i++) {
                        JsonElement elements = data.get(i);
                        JsonObject o = elements.getAsJsonObject();
                        tempUserIDs.add(o.get("user_id").getAsString());
                    }


                    for (JsonElement obj : data) {
                        RegisteredUser registeredUser = gson.fromJson(obj, RegisteredUser.class);
                        registeredUsers.add(registeredUser);

                    }
                    // The adapter is created only here, which is why the search and select-all
                    // code check it for null first.
                    regUserAdapter = new RegUserAdapter(registeredUsers);
                    rvRegs.setAdapter(regUserAdapter);
                    regUserAdapter.notifyDataSetChanged();
                } else {
                    pd.dismiss();
                    Toast.makeText(AssignRShift.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                pd.dismiss();
                Toast.makeText(AssignRShift.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });

        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged:  called");
                Log.d(TAG, "onCheckedChanged: "+tempUserIDs);
                if(isChecked){
                    // Copies rather than aliases tempUserIDs, so later taps that remove an ID
                    // leave the full list intact.
                    userIDs = (ArrayList<String>) tempUserIDs.clone();
                    if (regUserAdapter != null) {
                        regUserAdapter.notifyDataSetChanged();
                    }
                }else{
                    // Clears only when every user is selected. Tapping a card to deselect calls
                    // setChecked(false), which lands here. With 5 users all selected, one tap
                    // leaves 4, and 4 is not 5, so the other four stay selected.
                    if(userIDs.size() == tempUserIDs.size()){
                        userIDs.clear();
                    }
                    if (regUserAdapter != null) {
                        regUserAdapter.notifyDataSetChanged();
                    }
                }

                // Grey and disabled means nothing is selected; the primary colour marks the button
                // as usable.
                if(userIDs.size() ==0) {
                    btnChooseShift.setEnabled(false);
                    btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                }else{
                    btnChooseShift.setEnabled(true);
                    btnChooseShift.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });

        btnChooseShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AssignRShift.this,RotationShiftActivity.class);
                intent.putStringArrayListExtra("userid",userIDs);
                List<RegisteredUser> registeredUsers = regUserAdapter.regUserListFull; // the full list: a search filters the field in place
                // Maps each selected user_id to its user's getId. A user is added once for each
                // matching entry in userIDs.
                for (int i=0;i<registeredUsers.size();i++){
                    for (int j=0;j<userIDs.size();j++){
                        if(registeredUsers.get(i).getUserId().equals(userIDs.get(j))){
                                    userobjectid.add(registeredUsers.get(i).getId());
                        }
                    }
                }
                // Reuses the userid key, so this list of getId values replaces the user_id list
                // put above and is what the next screen receives.
                intent.putStringArrayListExtra("userid",userobjectid);
                startActivity(intent);
                // Finishing removes this screen, so going back from the shift screen does not
                // return here.
                finish();
            }
        });


        // The button starts disabled and grey until a card tap or select-all picks someone.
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
        // Dismisses any dialog still showing so it is not left attached to a destroyed activity's
        // window.
        if(pd != null && pd.isShowing()){
            pd.dismiss();
        }
        if(cphErrorDialog != null && cphErrorDialog.isShowing()) {
            cphErrorDialog.dismiss();
        }
        if(alert != null && alert.isShowing()){
            alert.dismiss();
        }
    }


    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> implements Filterable {
        /**
         * Holds the same list object passed in, so filtering changes the caller's list too.
         */
        private List<RegisteredUser> regUserList;
        /**
         * Copy taken once at construction. Every filter starts from it, so clearing the search
         * brings back all users.
         */
        private List<RegisteredUser> regUserListFull;

        public RegUserAdapter(List<RegisteredUser> regUserList) {
            this.regUserList = regUserList;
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
            // Views are recycled, so the colour is reset to white before selection is applied.
            // Otherwise a reused card could keep another row's highlight.
            holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
            if(userIDs.contains(r.getUserId())){
                holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
            }
            holder.etFN.setText(r.getName());
            holder.etnm.setText(r.getDepName());
            holder.etUserID.setText(r.getUserId());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the tapped user. Deselecting also unticks select-all, since not
                    // everyone remains selected.
                    if(userIDs.contains(r.getUserId())){
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
                        userIDs.remove(r.getUserId());
                        selectAll.setChecked(false);

                        if(userIDs.size() ==0) {
                            btnChooseShift.setEnabled(false);
                            btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                        }
                    }
                    else{
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
                        // Adds the ID and turns the button on, since at least one user is now
                        // selected.
                        userIDs.add(r.getUserId());
                        if(userIDs.size() >0){
                        btnChooseShift.setEnabled(true);
                        btnChooseShift.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    }
                        Log.d(TAG, "onClick: "+userIDs);
                    }

                }
            });


        }

        @Override
        public int getItemCount() {
            return regUserList.size();
        }

        public class VH extends RecyclerView.ViewHolder {
            MaterialCardView LL;
            TextView etFN, etnm,etnm1,etUserID;

            public VH(@NonNull View itemView) {
                super(itemView);
                etFN = itemView.findViewById(R.id.etFN);
                etnm = itemView.findViewById(R.id.etnm);
                LL = itemView.findViewById(R.id.LL);
                etUserID = itemView.findViewById(R.id.etuserid);
            }
        }

        @Override
        public Filter getFilter() {
            return exampleFilter;
        }

        private Filter exampleFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<RegisteredUser> filteredList = new ArrayList<>();

                // A null or empty query shows the full list.
                if (charSequence == null || charSequence.length() == 0) {
                    filteredList.addAll(regUserListFull);
                } else {
                    // Lowercased and trimmed so matching ignores case and surrounding spaces.
                    String filterpattern = charSequence.toString().toLowerCase().trim();

                    for (RegisteredUser item : regUserListFull) {
                        // A digits-only query must equal the second hyphen-separated segment of
                        // user_id: with user_id EMP-42, typing 42 keeps it and 4 does not. Any
                        // other text matches as a case-insensitive substring of the name.
                        if (TextUtils.isDigitsOnly(charSequence)) {
                            if (item.getUserId().split("-")[1].toLowerCase().equals(filterpattern)) {
                                filteredList.add(item);
                            }
                        } else {
                            if (item.getName().toLowerCase().contains(filterpattern)) {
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
                // Runs on the main thread and refills the shown list in place, which is also the
                // activity's registeredUsers list. Cards repaint from userIDs, so selections
                // survive a search.
                regUserList.clear();
                regUserList.addAll((List) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }
}
