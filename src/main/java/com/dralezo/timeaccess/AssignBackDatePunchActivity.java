/*
 * Lets the user pick registered users, a date, an in time and an out time, and posts them in one
 * request. onCreate wires the widgets and fetches the user list. The select-all box and the row
 * taps both edit the shared userIDs list, and updateButton keeps the assign button in step with
 * it. assign refuses to send until the date and both times are picked, builds the JSON body from
 * userIDs and those strings, and on a 200 closes this screen and opens HomeActivity. On any other
 * reply or a failure it restores the button through updateButton.
 */
package com.dralezo.timeaccess;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Records one attendance (a past date with in and out times) for the selected users through
 * /massassign/attendance. Users are picked one by one or all at once, as in the other assign screens.
 */
public class AssignBackDatePunchActivity extends AppCompatActivity {

    public static final String TAG = "AssignBackDatePunch";
    private SharedPreferences prefs;
    ProgressDialog pd;
    CheckBox selectAll;
    Button btnAssign;
    TextView tvDate, tvInTime, tvOutTime;
    /**
     * Filled once from the getRegisteredUser reply, in reply order; adapter positions index
     * straight into it.
     */
    List<RegisteredUser> registeredUsers = new ArrayList<>();
    /**
     * Ids of the selected users, shared by the select-all listener, the row clicks, updateButton
     * and assign; select-all clears before refilling and a row tap either removes or adds one id,
     * so neither path adds an id twice.
     */
    ArrayList<String> userIDs = new ArrayList<>();
    RegUserAdapter regUserAdapter = new RegUserAdapter();
    /** "d/M/yyyy" and "HH:mm" once picked, else null. */
    String date, inTime, outTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_back_date);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Back Date Punch");

        selectAll = findViewById(R.id.checkBox);
        RecyclerView rvRegs = findViewById(R.id.rvRegs);
        rvRegs.setLayoutManager(new LinearLayoutManager(this));
        rvRegs.setAdapter(regUserAdapter);
        btnAssign = findViewById(R.id.btnAssign);
        tvDate = findViewById(R.id.tvDate);
        tvInTime = findViewById(R.id.tvInTime);
        tvOutTime = findViewById(R.id.tvOutTime);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);

        // Kept off until the user list has loaded, so ticking it always fills userIDs from the
        // full list rather than from an empty one.
        selectAll.setEnabled(false);
        selectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking replaces any earlier selection with every loaded user; for example, 5
            // loaded users give 5 ids whatever was picked before.
            if (isChecked) {
                userIDs.clear();
                for (RegisteredUser r : registeredUsers) userIDs.add(r.getUserId());
            } else if (userIDs.size() == registeredUsers.size()) {
                // A row tap that deselects one user also unchecks this box; keep the others then.
                userIDs.clear();
            }
            // Every row is redrawn because any number of card colours may have changed.
            regUserAdapter.notifyDataSetChanged();
            updateButton();
        });
        // userIDs is still empty here, so the button starts disabled and grey.
        updateButton();

        tvDate.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // The picker's month is zero-based, hence the +1, and nothing is zero-padded: day 5
            // with month index 2 gives "5/3/" followed by the year.
            DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, day) -> {
                date = day + "/" + (month + 1) + "/" + year;
                tvDate.setText(date);
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        });
        tvInTime.setOnClickListener(v -> pickTime(true));
        tvOutTime.setOnClickListener(v -> pickTime(false));
        btnAssign.setOnClickListener(v -> assign());

        pd = new ProgressDialog(this);
        pd.setMessage("Getting user details");
        pd.setCancelable(false);
        // The dialog cannot be cancelled, so it blocks the screen until the user fetch calls back;
        // onDestroy dismisses it if the activity goes first.
        pd.show();
        RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class)
                .getRegisteredUser(token(), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    // Each element of the "data" array becomes one RegisteredUser through Gson.
                    for (JsonElement e : response.body().getAsJsonArray("data")) {
                        registeredUsers.add(gson.fromJson(e, RegisteredUser.class));
                    }
                    regUserAdapter.notifyDataSetChanged();
                    // Select-all is enabled only here, once the list has loaded and the rows are
                    // refreshed.
                    selectAll.setEnabled(true);
                } else {
                    // On a non-200 reply the list stays empty and select-all stays disabled, so no
                    // user can be selected and assign stays unavailable.
                    Toast.makeText(AssignBackDatePunchActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(AssignBackDatePunchActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the Authorization header from the stored token; with no stored token, string
     * concatenation gives "Bearer null".
     */
    private String token() {
        return "Bearer " + prefs.getString("token", null);
    }

    /**
     * The in flag chooses which field and label receive the picked time; the 24-hour value is
     * zero-padded, so hour 9 and minute 5 become "09:05".
     */
    private void pickTime(boolean in) {
        new TimePickerDialog(this, (view, hour, minute) -> {
            String t = String.format(Locale.US, "%02d:%02d", hour, minute);
            if (in) {
                inTime = t;
                tvInTime.setText(t);
            } else {
                outTime = t;
                tvOutTime.setText(t);
            }
        }, in ? 9 : 18, 0, true).show();
    }

    /** Enabled and coloured only while at least one user is selected. */
    private void updateButton() {
        // This runs after every change to userIDs and after a failed assign, so the button's state
        // always follows the current selection.
        btnAssign.setEnabled(!userIDs.isEmpty());
        btnAssign.setBackgroundColor(userIDs.isEmpty() ? Color.parseColor("#9E9E9E")
                : getResources().getColor(R.color.colorPrimary));
    }

    private void assign() {
        // userIDs is not checked here because the button can be pressed only while it holds at
        // least one id.
        if (date == null || inTime == null || outTime == null) {
            Toast.makeText(this, "Please pick the date, in time and out time", Toast.LENGTH_SHORT).show();
            return;
        }
        // The body takes the form {"user_id":[ids], "date":"d/M/yyyy", "in_time":"HH:mm",
        // "out_time":"HH:mm"}.
        JsonArray ids = new JsonArray();
        for (String id : userIDs) ids.add(id);
        JsonObject body = new JsonObject();
        body.add("user_id", ids);
        body.add("date", new JsonPrimitive(date));
        body.add("in_time", new JsonPrimitive(inTime));
        body.add("out_time", new JsonPrimitive(outTime));
        // Disabled while the request runs to block a second submit; both failure paths turn it
        // back on through updateButton.
        btnAssign.setEnabled(false);
        RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class)
                .assignBackDatePunch(token(), prefs.getString("email", null), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    Toast.makeText(AssignBackDatePunchActivity.this, "Done", Toast.LENGTH_SHORT).show();
                    // This screen is finished and HomeActivity is started in its place.
                    finish();
                    startActivity(new Intent(AssignBackDatePunchActivity.this, HomeActivity.class));
                } else {
                    updateButton();
                    Toast.makeText(AssignBackDatePunchActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                updateButton();
                Toast.makeText(AssignBackDatePunchActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog if the activity is destroyed before the user fetch answers.
        if (pd != null && pd.isShowing()) pd.dismiss();
    }

    class RegUserAdapter extends RecyclerView.Adapter<RegUserAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.registereduser_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // A row's card is highlighted exactly when its user's id is in userIDs.
            RegisteredUser r = registeredUsers.get(position);
            holder.etFN.setText(r.getName());
            holder.etUserID.setText(r.getUserId());
            holder.etnm.setText(r.getDepName());
            holder.LL.setCardBackgroundColor(getResources().getColor(
                    userIDs.contains(r.getUserId()) ? R.color.selection : R.color.white));
            holder.itemView.setOnClickListener(v -> {
                // remove returns true when the id was selected; select-all is then unchecked, and
                // since userIDs is now one short of the full list, its listener leaves the other
                // ids in place.
                if (userIDs.remove(r.getUserId())) {
                    selectAll.setChecked(false);
                } else {
                    userIDs.add(r.getUserId());
                }
                // getAdapterPosition gives the row's current position, which can differ from the
                // position it was bound at.
                notifyItemChanged(holder.getAdapterPosition());
                updateButton();
            });
        }

        @Override
        public int getItemCount() {
            return registeredUsers.size();
        }

        /**
         * Looks the row's views up once so that binding only sets text and colour.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView etFN, etnm, etUserID;
            MaterialCardView LL;

            VH(@NonNull View itemView) {
                super(itemView);
                etFN = itemView.findViewById(R.id.etFN);
                etnm = itemView.findViewById(R.id.etnm);
                etUserID = itemView.findViewById(R.id.etuserid);
                LL = itemView.findViewById(R.id.LL);
            }
        }
    }
}
