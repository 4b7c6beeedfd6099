/*
 * Loads holidays from the server through Retrofit and shows them in a swipeable RecyclerView. The
 * request carries the bearer token and email stored in the app's shared preferences; each element
 * of the response's "data" array becomes a Holiday. A holiday is dropped if any of its date
 * strings contains "-", and the rest are shown in reverse order. Each row shows the message, a
 * month-and-year heading, day chips and user names, with chips capped at six and names at three
 * behind toggles. Swiping a row asks for confirmation and then sends a delete request, the
 * floating button opens AssignHolidayActivity, and returning to this screen recreates it so the
 * list is fetched again.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HolidaysActivity extends AppCompatActivity implements DeletionSwipeHelper.OnSwipeListener {

    public static final String TAG = "LocationsActivity";
    RecyclerView rvLoc;

    FloatingActionButton btnAddNewHoliday;

    /**
     * Every holiday parsed from the response, before filtering; only onResponse reads it.
     */
    List<Holiday> holidayList = new ArrayList<>();
    /**
     * The filtered, reversed list the adapter binds from and the delete flow removes from by
     * adapter position.
     */
    List<Holiday> listHoliday = new ArrayList<>();
    Gson gson = new Gson();
    LocAdapter locAdapter = new LocAdapter();
    AlertDialog alertDialog;
    /**
     * Root view used as the anchor for every Snackbar in the delete flow.
     */
    View myView;

    private NetworkController networkController;
    boolean res;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holidays);

        btnAddNewHoliday = findViewById(R.id.add_fab);
        // The same preferences file supplies the token and email for both the fetch and the delete
        // request.
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);

        myView = findViewById(R.id.myLL);

        rvLoc = findViewById(R.id.rvHolidays);
        rvLoc.setLayoutManager(new LinearLayoutManager(this));
        rvLoc.setAdapter(locAdapter);

        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        // The list is fetched once per activity instance, here in onCreate; onRestart's recreate()
        // is what triggers a fresh fetch.
        Call<JsonObject> call = networkController.getHolidays("Bearer " + prefs.getString("token", null), prefs.getString("email", null));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any code other than 200, and any transport failure, leaves the list empty with
                // no message.
                if (response.code() == 200) {
                    Log.d(TAG, "onResponse: " + response.body());
                    // Assumes the body holds a "data" array; each element is mapped to Holiday by
                    // Gson field names.
                    for (JsonElement json : response.body().getAsJsonArray("data")) {
                        Holiday holiday = gson.fromJson(json, Holiday.class);
                        holidayList.add(holiday);
                    }
                    // A holiday is kept only if none of its date strings has a "-". For example,
                    // one with three slash-style dates and one dash-style date is dropped
                    // entirely.
                    for (int i = 0; i < holidayList.size(); i++) {
                        boolean res = false;
                        for (int j = 0; j < holidayList.get(i).getDate().size(); j++) {
                            if (holidayList.get(i).getDate().get(j).contains("-")) {
                                res = true;
                            }
                        }
                        if (!res) {
                            listHoliday.add(holidayList.get(i));
                        }
                    }

                    // Reverses the server's order, so the last holiday returned appears at the
                    // top.
                    Collections.reverse(listHoliday);
                    // The adapter reads listHoliday directly, so filling it in place and then
                    // signalling a full change is enough to show the rows.
                    locAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

        btnAddNewHoliday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HolidaysActivity.this, AssignHolidayActivity.class);
                startActivity(intent);
            }
        });

        // Attaching the helper to the list routes swipe gestures to onSwiped below.
        DeletionSwipeHelper swipeHelper = new DeletionSwipeHelper(0, ItemTouchHelper.START, this, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHelper);
        itemTouchHelper.attachToRecyclerView(rvLoc);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        LocAdapter.VH holder = (LocAdapter.VH) viewHolder;
        holder.removeItem(position);
    }

    /**
     * Binds listHoliday rows into holiday_item views; toggle state for chips and names lives in
     * the toggle labels themselves.
     */
    class LocAdapter extends RecyclerView.Adapter<LocAdapter.VH> {


        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new VH(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.holiday_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH viewHolder, int position) {
            // Holders are recycled, so every toggle, listener and chip from a previous binding is
            // reset below before this holiday is drawn.
            final Holiday l = listHoliday.get(position);
            Log.d(TAG, "onBindViewHolder: " + l.getId());

            viewHolder.viewAll.setVisibility(View.GONE);
            viewHolder.viewAllDate.setVisibility(View.GONE);

            viewHolder.viewAll.setOnClickListener(null);
            viewHolder.viewAllDate.setOnClickListener(null);

            viewHolder.tvLoc.setText(l.getMsg());

            // Three columns, so the six chips shown while collapsed fill two rows.
            viewHolder.linearLayout.setColumnCount(3);
            // Clears chips left by whatever holiday this holder showed before.
            viewHolder.linearLayout.removeAllViewsInLayout();

            Log.d(TAG, "onBindViewHolder: ");
            //dd/mm/yyyy
            String date = "";
            String month = "";
            // Takes the month from the first date, read as day/month/year. A second slash part of
            // "03" parses to 3 and gives "March". The date list must be non-empty, and a value
            // outside 1 to 12 leaves the month empty.
            int mon = Integer.parseInt(l.getDate().get(0).toString().split("/")[1]);
            switch (mon) {
                case 1:
                    month = "January";
                    break;
                case 2:
                    month = "February";
                    break;
                case 3:
                    month = "March";
                    break;
                case 4:
                    month = "April";
                    break;
                case 5:
                    month = "May";
                    break;
                case 6:
                    month = "June";
                    break;
                case 7:
                    month = "July";
                    break;
                case 8:
                    month = "August";
                    break;
                case 9:
                    month = "September";
                    break;
                case 10:
                    month = "October";
                    break;
                case 11:
                    month = "November";
                    break;
                case 12:
                    month = "December";
                    break;
                default:
                    System.out.println("Not a month!");
                    break;
            }
            // The heading is the first date's month name and year, so a holiday whose dates span
            // several months still shows only the first month.
            date += month + ", " + l.getDate().get(0).toString().split("/")[2];

            // Holds the day part, before the first slash, of each date in order; the toggle
            // handler below reuses it.
            ArrayList dates = new ArrayList();
            for (int j = 0; j < l.getDate().size(); j++) {
                dates.add(l.getDate().get(j).split("/")[0]);
            }
            viewHolder.tvDate.setText(date);
            TextView tv[] = new TextView[dates.size()];
            TextView tvRes[] = new TextView[tv.length];
            for (int k = 0; k < tv.length; k++) {
                tv[k] = new TextView(HolidaysActivity.this);
                TextView copy = new TextView(HolidaysActivity.this);
                copy.setText(String.valueOf(dates.get(k)));
                copy.setBackgroundResource(R.drawable.rounded_tv);
                copy.setPadding(10, 10, 10, 10);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.setMargins(5, 0, 5, 3);
                copy.setLayoutParams(param);
                copy.setTextColor(Color.WHITE);
                copy.setGravity(Gravity.CENTER);

                tv[k].setText(String.valueOf(dates.get(k)));
                tv[k].setBackgroundResource(R.drawable.rounded_tv);
                tv[k].setPadding(10, 10, 10, 10);
                param.setMargins(5, 0, 5, 3);
                tv[k].setLayoutParams(param);
                tv[k].setTextColor(Color.WHITE);
                tv[k].setGravity(Gravity.CENTER);
                // Only the first six chips go into the grid. With eight dates, chips 0 to 5 are
                // added and the toggle appears.
                if (k < 6) {
                    viewHolder.linearLayout.addView(tv[k]);
                }
                tvRes[k] = tv[k];
            }
            Log.d(TAG, "onBindViewHolder: " + tvRes.length);
            // The toggle is shown only when there are more than six chips. Its label, not a field,
            // records whether the grid is collapsed ("View All") or expanded ("View Less").
            if (tv.length > 6) {
                viewHolder.viewAllDate.setVisibility(View.VISIBLE);
                viewHolder.viewAllDate.setText("View All");
            } else {
                viewHolder.viewAllDate.setText("View Less");
                viewHolder.viewAllDate.setVisibility(View.GONE);
            }

            String var = "";
            // Names work the same way with a cap of three. Five names show the first three, one
            // per line, with a "View All" toggle; three or fewer are shown in full and the toggle
            // stays hidden.
            if (l.getNames().size() > 3) {
                viewHolder.viewAll.setVisibility(View.VISIBLE);
                viewHolder.viewAll.setText("View All");
                for (int k = 0; k < 3; k++) {
                    var = var + l.getNames().get(k) + "\n";
                }
            } else {
                viewHolder.viewAll.setText("View Less");
                for (int k = 0; k < l.getNames().size(); k++) {
                    var = var + l.getNames().get(k) + "\n";
                }
            }
            viewHolder.tvUser.setText(var);

            // Rebuilds the grid from scratch on each tap. It reads the current label, adds all
            // chips or only the first six, and then flips the label. It captures this binding's
            // holiday and day list, so it is replaced on every rebind.
            viewHolder.viewAllDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes all current chips so neither branch adds duplicates.
                    viewHolder.linearLayout.removeAllViews();

                    TextView tv[] = new TextView[l.getDate().size()];
                    TextView tvRes[] = new TextView[tv.length];
                    // "View All" means collapsed: expand to every chip and relabel to "View Less".
                    if (viewHolder.viewAllDate.getText().equals("View All")) {
                        viewHolder.viewAllDate.setText("View Less");
                        for (int k = 0; k < tv.length; k++) {
                            tv[k] = new TextView(HolidaysActivity.this);
                            TextView copy = new TextView(HolidaysActivity.this);
                            copy.setText(String.valueOf(dates.get(k)));
                            copy.setBackgroundResource(R.drawable.rounded_tv);
                            copy.setPadding(10, 10, 10, 10);
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            param.setMargins(5, 0, 5, 3);
                            copy.setLayoutParams(param);
                            copy.setTextColor(Color.WHITE);
                            copy.setGravity(Gravity.CENTER);

                            tv[k].setText(String.valueOf(dates.get(k)));
                            tv[k].setBackgroundResource(R.drawable.rounded_tv);
                            tv[k].setPadding(10, 10, 10, 10);
                            param.setMargins(5, 0, 5, 3);
                            tv[k].setLayoutParams(param);
                            tv[k].setTextColor(Color.WHITE);
                            tv[k].setGravity(Gravity.CENTER);
                            viewHolder.linearLayout.addView(tv[k]);
                            tvRes[k] = tv[k];
                        }
                    } else if (viewHolder.viewAllDate.getText().equals("View Less")) {
                        viewHolder.viewAllDate.setText("View All");
                        for (int k = 0; k < tv.length; k++) {
                            tv[k] = new TextView(HolidaysActivity.this);
                            TextView copy = new TextView(HolidaysActivity.this);
                            copy.setText(String.valueOf(dates.get(k)));
                            copy.setBackgroundResource(R.drawable.rounded_tv);
                            copy.setPadding(10, 10, 10, 10);
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            param.setMargins(5, 0, 5, 3);
                            copy.setLayoutParams(param);
                            copy.setTextColor(Color.WHITE);
                            copy.setGravity(Gravity.CENTER);

                            tv[k].setText(String.valueOf(dates.get(k)));
                            tv[k].setBackgroundResource(R.drawable.rounded_tv);
                            tv[k].setPadding(10, 10, 10, 10);
                            param.setMargins(5, 0, 5, 3);
                            tv[k].setLayoutParams(param);
                            tv[k].setTextColor(Color.WHITE);
                            tv[k].setGravity(Gravity.CENTER);
                            if (k < 6) {
                                viewHolder.linearLayout.addView(tv[k]);
                            }
                            tvRes[k] = tv[k];
                        }
                    }

                }
            });

            // Rewrites the names text from the label's state. Expanding lists every name, and
            // collapsing lists the first three again. It is reachable only while the toggle is
            // visible, which requires more than three names.
            viewHolder.viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String var = "";
                    if (viewHolder.viewAll.getText().equals("View All")) {
                        viewHolder.viewAll.setText("View Less");
                        for (int k = 0; k < l.getNames().size(); k++) {
                            var = var + l.getNames().get(k) + "\n";
                        }
                    } else if (viewHolder.viewAll.getText().equals("View Less")) {
                        viewHolder.viewAll.setText("View All");
                        for (int k = 0; k < 3; k++) {
                            var = var + l.getNames().get(k) + "\n";
                        }
                    }
                    viewHolder.tvUser.setText(var);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the filtered list, not the raw holidayList.
            return listHoliday.size();
        }


        /**
         * Caches the row's subviews; the chip container is a GridLayout despite its field name.
         */
        public class VH extends RecyclerView.ViewHolder {
            TextView tvLoc, tvDate, tvUser, viewAll, viewAllDate;
            GridLayout linearLayout;

            public VH(@NonNull View itemView) {
                super(itemView);
                viewAll = itemView.findViewById(R.id.tvViewAll);
                viewAllDate = itemView.findViewById(R.id.tvViewDateAll);
                linearLayout = itemView.findViewById(R.id.linearLayout2);
                tvUser = itemView.findViewById(R.id.tvUsers);
                tvLoc = itemView.findViewById(R.id.tvLoc);
                tvDate = itemView.findViewById(R.id.tvDate);
            }

            /**
             * Shows a confirmation that cannot be dismissed by tapping outside, so the swiped row
             * is settled only through Yes or No.
             */
            public void removeItem(int position) {
                alertDialog = new AlertDialog.Builder(HolidaysActivity.this)
                        .setTitle("Delete")
                        .setMessage("Do you really want to delete this holiday?")
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            // Sends {"id": <holiday id>} for the row at the swiped position, with
                            // a progress dialog until the server answers.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                JsonObject js = new JsonObject();
                                js.add("id", new JsonPrimitive(listHoliday.get(position).getId()));
                                ProgressDialog progressDialog = new ProgressDialog(HolidaysActivity.this);
                                progressDialog.setMessage("Just a moment");
                                progressDialog.show();
                                NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                                Call<JsonObject> call = networkController.deleteHoliday("Bearer " + prefs.getString("token", null), prefs.getString("email", null), js);
                                call.enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        Log.d(TAG, "onResponse: " + response);
                                        if (response.code() == 200) {
                                            // The row is removed only when the body's "ok" field
                                            // reads as the string "true"; otherwise it comes back.
                                            if (response.body().get("ok").getAsString().equals("true")) {
                                                // Removes from the backing list first and then
                                                // reports the single removal, so the adapter's count
                                                // and animation stay in step.
                                                listHoliday.remove(position);
                                                LocAdapter.this.notifyItemRemoved(position);
                                                Snackbar.make(myView, "Holiday deleted", Snackbar.LENGTH_LONG).show();
                                                progressDialog.dismiss();
                                            } else {
                                                Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                                progressDialog.dismiss();
                                                // Rebinding every row makes the adapter redraw the
                                                // swiped-away row in place, since the item was not
                                                // removed.
                                                locAdapter.notifyDataSetChanged();
                                            }
                                        } else if (response.code() == 400) {
                                            // For 400, the error body's JSON "message" is shown;
                                            // if it cannot be read or parsed, the generic message
                                            // from RetrofitClientInstance is shown instead.
                                            try {
                                                JSONObject jsonObj = new JSONObject(response.errorBody().string());
                                                String msg = jsonObj.getString("message");
                                                Snackbar.make(myView, msg, Snackbar.LENGTH_LONG).show();
                                                progressDialog.dismiss();
                                                locAdapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                                Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                                progressDialog.dismiss();
                                                locAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                            progressDialog.dismiss();
                                            locAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        Log.d(TAG, "onFailure: " + t.getMessage());
                                        Snackbar.make(myView, "Could not reach the server", Snackbar.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                        locAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        })
                        .setCancelable(false)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // Choosing No only rebinds the list, which brings the swiped row back.
                            public void onClick(DialogInterface dialog, int which) {
                                locAdapter.notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        recreate();
    }
}
