/*
 * Loads the registered users for the signed-in account from the server, shows them in a searchable
 * list, and lets the user pick some of them and declare a holiday for them on chosen days.
 * onCreate starts the user request, and its reply fills both the user list and tempUserIDs, the
 * pool that select-all copies from. Tapping a card or the select-all box updates userIDs, which
 * decides card colours and whether the choose button is enabled. That button opens a multi-day
 * picker; a same-month selection leads to a message dialog whose Set button sends user IDs, dates
 * and message in one request, then returns to HomeActivity on success.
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

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.builders.DatePickerBuilder;
import com.applandeo.materialcalendarview.listeners.OnSelectDateListener;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignHolidayActivity extends AppCompatActivity {
    RecyclerView rvRegs;
    CheckBox selectAll;
    RegUserAdapter regUserAdapter;
    /**
     * IDs of the users currently selected; every card highlight, the enabled state of the choose
     * button and the request body are read from this list.
     */
    ArrayList<String> userIDs;
    /**
     * Formatted days of the latest picker selection, cleared and rebuilt on each selection before
     * being copied into the request body.
     */
    ArrayList<String> dates;
    List<RegisteredUser> registeredUsers;
    /**
     * Every user ID from the server reply, in reply order, kept apart from the selection so
     * select-all can copy it whole and unchecking can tell whether everything was selected.
     */
    ArrayList<String> tempUserIDs;
    Gson gson;
    public static final String TAG = "RegisteredUsersActivity";
    ProgressDialog pd;
    Button btnChooseShift;
    /**
     * Lower bound for the date picker, fixed once in onCreate, so a screen left open overnight
     * keeps the earlier bound.
     */
    Calendar cal;
    View myView;
    String holidayMessage;
    EditText edittext;
    private SharedPreferences prefs;
    AlertDialog alert;


    /**
     * The lists are created with the activity rather than in onCreate, so listeners and the
     * adapter can read them before the server reply arrives.
     */
    public AssignHolidayActivity(){
        this.gson = new Gson();
        this.registeredUsers = new ArrayList<>();
        this.userIDs = new ArrayList<>();
        this.dates = new ArrayList<>();
        this.tempUserIDs = new ArrayList<>();
    }


    /**
     * RecyclerView adapter that draws one card per user, toggles selection on tap and narrows its
     * rows through a Filter driven by the search box.
     */
    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> implements Filterable {
        private List<RegisteredUser> regUserList;
        private List<RegisteredUser> regUserListFull;

        /**
         * The list passed in stays the live backing list and is cleared and refilled by filtering;
         * the copy made here is the unfiltered source each new search starts from.
         */
        public RegUserAdapter(List<RegisteredUser> regUserList){
            this.regUserList = regUserList;
            regUserListFull = new ArrayList<>(regUserList);
        }

        public class VH extends RecyclerView.ViewHolder{
            TextView etnm1;
            TextView etUserID;
            TextView etFN;
            TextView etnm;
            MaterialCardView LL;

            public VH(View itemView){
                super(itemView);
                etFN = itemView.findViewById(R.id.etFN);

                etnm = itemView.findViewById(R.id.etnm);
                LL = itemView.findViewById(R.id.LL);
                etUserID = itemView.findViewById(R.id.etuserid);

            }
        }

        /**
         * Rebuilds the visible rows from the full copy on every query, so narrowing and widening a
         * search both work without reloading from the server.
         */
        private Filter exampleFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<RegisteredUser> filteredList = new ArrayList<>();

                // A null or empty query, such as a cleared search box, restores every user.
                if(charSequence == null || charSequence.length() == 0){
                    filteredList.addAll(regUserListFull);
                } else {
                    String filterPattern = charSequence.toString().toLowerCase().trim();

                    for(RegisteredUser regUser : regUserListFull){
                        // Digits-only queries match the numeric part of the user ID
                        if(TextUtils.isDigitsOnly(charSequence)){
                            // Takes the second hyphen-separated part of the ID and requires exact
                            // equality, so for an ID like "EMP-42" the query "42" matches but "4"
                            // does not.
                            String finUID = regUser.getUserId().split("-")[1].toLowerCase();
                            if(finUID.equals(filterPattern)){
                                filteredList.add(regUser);
                            }
                        }
                        else {
                            // Any other query matches when the lower-cased name contains the
                            // trimmed, lower-cased query anywhere in it.
                            if(regUser.getName().toLowerCase().contains(filterPattern)){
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
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Clears and refills the adapter's own list, which is the activity's
                // registeredUsers list, so that list only holds the filtered rows until the search
                // is cleared.
                regUserList.clear();
                regUserList.addAll((List)filterResults.values);
                notifyDataSetChanged();
            }
        };

        @NonNull
        @Override
        public RegUserAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.registereduser_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final VH holder, int position) {
            final RegisteredUser r = regUserList.get(position);

            // The colour is reset first because recycled holders keep the colour of the row they
            // showed before; the selection colour then applies only to users in userIDs.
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
                    // Deselecting also unchecks select-all, so the box never stays ticked when
                    // someone is left out; with nothing left selected the choose button is
                    // disabled and greyed.
                    if (userIDs.contains(r.getUserId())) {
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
                        userIDs.remove(r.getUserId());
                        selectAll.setChecked(false);
                        if (userIDs.size() == 0){
                            btnChooseShift.setEnabled(false);
                            btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));
                        }

                    }
                    else {
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
                        userIDs.add(r.getUserId());
                        if (userIDs.size() > 0){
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
    }

    /**
     * Adds the search action, whose every keystroke feeds the adapter filter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.example_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // The hint is wrapped in an HTML font tag so it shows in white on the toolbar.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + "Search by name or ID" + "</font>"));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter is only created when the user list arrives, so typing before then
                // filters nothing.
                if (regUserAdapter != null) {
                    regUserAdapter.getFilter().filter(newText);
                }

                // Returning false leaves the SearchView's default handling in place after the
                // filter runs.
                return false;
            }
        });

        return true;
    }

    /**
     * Wires the screen in order: views, the date bound, a blocking progress dialog, the user
     * request, the select-all listener and the choose button, which starts disabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_holiday);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        selectAll = findViewById(R.id.checkBox);



        rvRegs = findViewById(R.id.rvRegs);
        rvRegs.setLayoutManager(new LinearLayoutManager(this));
        btnChooseShift = findViewById(R.id.btnChooseShift);
        myView = findViewById(R.id.myLL);
        // Earliest selectable date is yesterday
        cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);

        pd = new ProgressDialog(this);
        pd.setMessage("Getting user details");
        pd.setCancelable(false);
        // Not cancelable, so the screen stays blocked until the reply or failure dismisses it.
        pd.show();

        selectAll.setEnabled(false);

        // The token and email read from these preferences authenticate both server requests made
        // by this screen.
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        selectAll.setEnabled(true);


        RetrofitClientInstance.getRetrofitInstance()
                .create(NetworkController.class)
                .getRegisteredUser("Bearer " + prefs.getString("token", null), prefs.getString("email", null))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        selectAll.setEnabled(true);
                        // Only status 200 is treated as success; any other status dismisses the
                        // progress dialog and shows a toast built from the response.
                        if(response.code() == 200){
                            if (pd != null && pd.isShowing()){
                                pd.dismiss();
                            }
                            JsonArray jsonA = response.body().getAsJsonArray("data");

                            // The IDs are read from the raw JSON while the same array is parsed
                            // into RegisteredUser objects below, so tempUserIDs and the list stay
                            // in the same order.
                            for(int x = 0; x < jsonA.size(); x++) {
                                JsonElement JE = jsonA.get(x);
                                JsonObject JO = JE.getAsJsonObject();
                                tempUserIDs.add(JO.get("user_id").getAsString());

                            }

                            for(JsonElement JE : jsonA){
                                RegisteredUser r = gson.fromJson(JE, RegisteredUser.class);
                                registeredUsers.add(r);
                            }
                            // The adapter is created only now, once the data exists; until then
                            // the list is empty and the search and select-all null checks skip it.
                            regUserAdapter = new RegUserAdapter(registeredUsers);
                            rvRegs.setAdapter(regUserAdapter);
                            regUserAdapter.notifyDataSetChanged();


                        }
                        else {
                            Log.d(TAG, "onResponse: " + "Unsuccessful" + response.errorBody());
                            pd.dismiss();
                            Toast.makeText(AssignHolidayActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t.getMessage());
                        Log.d(TAG, "onFailure: " + t.getStackTrace());
                        Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                        pd.dismiss();
                        Toast.makeText(AssignHolidayActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                    }
                });

        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged: " + " called");

                Log.d(TAG, "onCheckedChanged: "+tempUserIDs);
                // Checking replaces the selection with a copy of every loaded ID, so later taps on
                // cards do not alter tempUserIDs.
                if (isChecked){
                    userIDs = (ArrayList<String>) tempUserIDs.clone();
                    if (regUserAdapter != null) {
                        regUserAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Unchecking clears the selection only when everyone was selected. When a card
                    // tap unchecks the box, the sizes differ and the rest stays selected: with 5
                    // users all chosen, tapping one leaves 4, the sizes are 4 and 5, and those 4
                    // remain.
                    if (userIDs.size() == tempUserIDs.size()){
                        userIDs.clear();
                    }
                    if (regUserAdapter != null) {
                        regUserAdapter.notifyDataSetChanged();
                    }

                }
                // Whatever path ran above, the button state follows the resulting selection size.
                if (userIDs.size() == 0){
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
                // The picker's callback gets every chosen day and builds the request only when all
                // of them share a month.
                DatePickerBuilder builder = new DatePickerBuilder(AssignHolidayActivity.this, new OnSelectDateListener() {
                    @Override
                    public void onSelect(List<Calendar> calendar) {
                        // All selected days must fall in the same month
                        int prevMonth = calendar.get(0).get(Calendar.MONTH);
                        // Each later day's month is compared with the first day's month; a single
                        // differing day sets the flag and sends the user to the toast below.
                        int flag =0;
                        for(int i = 1; i<calendar.size(); i++){
                            if(calendar.get(i).get(Calendar.MONTH) != prevMonth){
                                flag = 1;
                            }
                        }
                        if(flag == 0){

                            Gson gson = new Gson();
                            // The selected IDs are turned into JSON text and parsed back to get a
                            // Gson JsonArray for the body's user_id field.
                            String json = gson.toJson(userIDs);
                            Log.d(TAG, "onSelect: " + json);

                            JsonArray userId = new JsonParser().parse(json).getAsJsonArray();
                            JsonObject body = new JsonObject();
                            body.add("user_id", userId);
                            dates.clear();
                            for(int i =0; i<calendar.size(); i++){
                                // Calendar.MONTH counts from zero, hence the +1; days are written
                                // without padding, so 5 March 2024 becomes "5/3/2024".
                                dates.add(calendar.get(i).get(Calendar.DATE)
                                        +"/"+ (calendar.get(i).get(Calendar.MONTH) + 1)
                                        +"/"+calendar.get(i).get(Calendar.YEAR)
                                );
                            }

                            json = gson.toJson(dates);
                            Log.d(TAG, "onSelect: " + json);
                            JsonArray date = new JsonParser().parse(json).getAsJsonArray();
                            body.add("date", date);
                            // The dialog is kept in a field so onDestroy can close it if the
                            // activity ends while it is open.
                            alert = new AlertDialog.Builder(AssignHolidayActivity.this).create();
                            View view = LayoutInflater.from(AssignHolidayActivity.this).inflate(R.layout.holiday_message, null);

                            edittext = view.findViewById(R.id.cphvalue);
                            TextView tv = view.findViewById(R.id.textView7);

                            view.findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    holidayMessage = edittext.getText().toString();
                                    // An empty message sends nothing and turns the dialog label
                                    // red instead.
                                    if (!holidayMessage.equals("")) {
                                        // Only the first character is upper-cased, so "diwali
                                        // leave" is sent as "Diwali leave".
                                        holidayMessage = holidayMessage.substring(0, 1).toUpperCase() +holidayMessage.substring(1);
                                        body.add("msg", new JsonPrimitive(holidayMessage));
                                        RetrofitClientInstance.getRetrofitInstance()
                                                .create(NetworkController.class)
                                                .declareHoliday("Bearer " + prefs.getString("token", null), prefs.getString("email", null), body)
                                                .enqueue(new Callback<JsonObject>() {
                                                    @Override
                                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                        // On 200 the activity finishes and opens
                                                        // HomeActivity; any other status and any failure
                                                        // leave the dialog open with no message to the user.
                                                        if (response.code() == 200) {
                                                            Toast.makeText(AssignHolidayActivity.this, "Holiday declared", Toast.LENGTH_SHORT).show();
                                                            finish();
                                                            startActivity(new Intent(AssignHolidayActivity.this, HomeActivity.class));


                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                                        Log.d(TAG, "onFailure: " + t.getMessage());
                                                    }
                                                });


                                    } else {
                                        tv.setTextColor(Color.RED);
                                    }

                                }
                            });
                            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert.dismiss();
                                }
                            });
                            alert.setView(view);
                            alert.show();


                        }
                        else{
                            Toast.makeText(AssignHolidayActivity.this, "Declaring holiday from multiple months is not supported, declare two holidays to achieve the same", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // The picker allows many days, starting no earlier than the bound set in onCreate
                // and spanning at most 28 days.
                builder.pickerType(CalendarView.MANY_DAYS_PICKER);
                builder.setHeaderColor(R.color.colorPrimaryDark);
                builder.setSelectionColor(R.color.colorPrimary);
                builder.setMinimumDate(cal);
                builder.setMaximumDaysRange(28);
                builder.setTodayLabelColor(R.color.colorPrimaryDark);
                com.applandeo.materialcalendarview.DatePicker datePicker = builder.build();
                datePicker.show();

            }
        });

        // The choose button starts disabled and grey and is only enabled once at least one user is
        // selected.
        btnChooseShift.setEnabled(false);
        btnChooseShift.setBackgroundColor(Color.parseColor("#9E9E9E"));



    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Open dialogs are dismissed here so they are not left attached to the window of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (alert != null && alert.isShowing()){
            alert.dismiss();
        }

    }
}
