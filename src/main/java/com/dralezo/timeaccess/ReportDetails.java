/*
 * Builds the report screen: a list of earlier reports plus four buttons, two opening other screens
 * and two opening Material date pickers. The days chosen in the pickers are posted as dd/MM/yyyy
 * strings. Every request carries the stored token as a Bearer header and the stored email.
 * getReports refills reportList, shows a notice that must be closed with OK when the reply's last
 * report is Failed or Processing, then reverses the list for display. It runs on create, after
 * each answered report request and on restart. ReportAdapter reads reportList directly and makes
 * only Processed rows clickable.
 */
package com.dralezo.timeaccess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists generated reports and lets the user ask for a daily or a date-range report. The reply to a
 * request is only a "Check Mail" toast (or the server's error) and a fresh history list.
 */
public class ReportDetails extends AppCompatActivity {
    NetworkController networkController;
    RecyclerView reportsrv;
    Gson gson = new Gson();
    /**
     * Filled by getReports in reply order and then reversed in place, so the adapter always sees
     * the reversed list.
     */
    List<Report> reportList = new ArrayList<>();
    ReportAdapter reportAdapter = new ReportAdapter();
    /**
     * Schedule and Rotation open other activities; daily opens a single-day picker and Monthly a
     * range picker.
     */
    MaterialCardView btnRotation, btndaily, btnSchedule, buttonMonthly;
    /**
     * Kept so onDestroy can dismiss the notice that getReports may show.
     */
    AlertDialog alertDialog;
    JsonObject client;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    /**
     * True when the last report of the latest reply was Failed or Processing; reset at the start
     * of each successful load.
     */
    boolean statusMessed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_details);
        MaterialProgressBar progressBar = findViewById(R.id.progressBar);
        // Starts hidden; the picker handlers below turn it on while a report request is in flight.
        progressBar.setVisibility(View.INVISIBLE);
        statusMessed = false;
        editor = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE).edit();
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        // Report calls go through the client built by RetrofitClientInstanceDO, while error text
        // for a failed reply comes from RetrofitClientInstance.errorMessage.
        networkController = RetrofitClientInstanceDO.getRetrofitInstance().create(NetworkController.class);
        reportsrv = findViewById(R.id.reportsrv);
        reportsrv.setLayoutManager(new LinearLayoutManager(this));
        reportsrv.setAdapter(reportAdapter);
        btnRotation = findViewById(R.id.btnRotation);
        btndaily = findViewById(R.id.btndaily);
        buttonMonthly = findViewById(R.id.btnMonthly);
        btnSchedule = findViewById(R.id.btnSchedule);
        // The first list load is started here, before the button listeners are attached; its reply
        // arrives asynchronously.
        getReports();
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ReportDetails.this, SchedulerActivity.class));
            }
        });

        btnRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ReportDetails.this, AssignRShift.class);
                startActivity(i);
            }
        });

        // Shared by both pickers, so daily and range requests send the same two-digit day and
        // month with a four-digit year, e.g. day 5 of month 3 gives 05/03/yyyy.
        final SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
        // The pickers give the chosen days as UTC midnight.
        simpleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        MaterialDatePicker.Builder<Long> materialDateBuilder = MaterialDatePicker.Builder.datePicker();
        materialDateBuilder.setTitleText("SELECT A DATE");
        // Built once and reused on every click, so the single positive-button listener added below
        // fires for each confirmed pick.
        final MaterialDatePicker materialDatePicker = materialDateBuilder.build();
        btndaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDatePicker.show(getSupportFragmentManager(), "MATERIAL_DATE_PICKER");
            }
        });
        materialDatePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                // selection is the chosen day in milliseconds since the epoch.
                Date date = new Date(selection);
                String selectedDate = simpleFormat.format(date);
                // Hidden again when the reply or the failure arrives.
                progressBar.setVisibility(View.VISIBLE);
                JsonObject params = new JsonObject();
                // The request body is a JSON object whose only key is date.
                params.add("date", new JsonPrimitive(selectedDate));
                networkController.dailyRep("Bearer " + prefs.getString("token", null), prefs.getString("email", null), params).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // The history is fetched again so the new entry can appear.
                        if (response.code() == 200)
                            Toast.makeText(ReportDetails.this, "Check Mail", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(ReportDetails.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        // The refresh runs after any HTTP answer, whether success or error, but
                        // not after a network failure.
                        getReports();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // No refresh follows a failure; the list stays as last loaded.
                        Toast.makeText(ReportDetails.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker();
        builder.setTheme(R.style.ThemeOverlay_MaterialComponents_MaterialCalendar);
        builder.setTitleText("SELECT A DATE");

// Now use the builder to build the dialog
        final MaterialDatePicker materialDateRangePicker = builder.build();
        buttonMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDateRangePicker.show(getSupportFragmentManager(), "MATERIAL_DATE_PICKER");
            }
        });
        materialDateRangePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Object selection) {
                // The Pair is read back from the picker rather than from the callback argument.
                // Both ends must be millisecond Longs, or the casts on the next line throw.
                Pair selectedDates = (Pair) materialDateRangePicker.getSelection();
                final Pair<Date, Date> rangeDate = new Pair<>(new Date((Long) selectedDates.first), new Date((Long) selectedDates.second));
                Date startDate = rangeDate.first;
                Date endDate = rangeDate.second;
                progressBar.setVisibility(View.VISIBLE);
                JsonObject params = new JsonObject();
                params.add("start", new JsonPrimitive(simpleFormat.format(startDate)));
                // Start and end go out as two keys in the shared format; a one-day range sends the
                // same text for both.
                params.add("end", new JsonPrimitive(simpleFormat.format(endDate)));
                networkController.MonthlyRep("Bearer " + prefs.getString("token", null), prefs.getString("email", null), params).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // The refresh is started before the toast is shown; neither depends on the
                        // other.
                        getReports();
                        if (response.code() == 200)
                            Toast.makeText(ReportDetails.this, "Check Mail", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(ReportDetails.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(ReportDetails.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the notice here keeps its window from outliving the activity.
        if (alertDialog != null)
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the list on returning from a screen opened here, such as a report's files or the
        // scheduler.
        getReports();
    }

    public void getReports() {

        networkController.getReports("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Non-200 answers change nothing: the list, the flag and any notice stay as they
                // were.
                if (response.code() == 200) {
                    Log.d("TAG", "onResponse: " + response.body());
                    reportList.clear();
                    statusMessed = false;
                    for (JsonElement jsonElement : response.body().getAsJsonArray("data")) {
                        reportList.add(gson.fromJson(jsonElement, Report.class));

                    }
                    try {
                        // Only the reply's last element is checked, before the reversal. Each
                        // report must have a non-null status. An empty reply makes get(-1) throw,
                        // and the catch then shows the no-history toast.
                        if (reportList.get(reportList.size() - 1).getStatus().equals("Failed") || reportList.get(reportList.size() - 1).getStatus().equals("Processing")) {
                            statusMessed = true;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        if (reportList.size() == 0) {
                            Toast.makeText(ReportDetails.this, "No report history", Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (statusMessed) {
                        // No dialog is built once the activity is finishing.
                        if (!isFinishing()) {
                            // Each load that sets the flag builds a new dialog and stores it in
                            // alertDialog.
                            alertDialog = new AlertDialog.Builder(ReportDetails.this).create();
                            alertDialog.setTitle("Reports");
                            alertDialog.setMessage("If you see 'Processing' for more than 15 minutes or your report generation 'Failed', please contact the customer support");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.setCanceledOnTouchOutside(false);
                            // With both cancel paths off, the notice closes only through its OK
                            // button.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }

                    }
                    // After reversal, the report that was checked above is the top row.
                    Collections.reverse(reportList);
                    reportAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.report_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final VH holder, int position) {
            final Report report = reportList.get(position);
            // Made visible first because the catch below may have hidden it on a recycled holder.
            holder.tvReportDate.setVisibility(View.VISIBLE);
            try {
                // The name is split on the case-sensitive text For, e.g. "Attendance For March"
                // gives "Attendance " and " March", and only the first two pieces are used. A name
                // without For yields one piece, index 1 throws, and the catch shows the whole name
                // with the date hidden.
                String date = report.getName().split("For")[1];
                String name = report.getName().split("For")[0];
                holder.tvReportName.setText(name);
                holder.tvReportDate.setText(date);
            } catch (Exception e) {
                holder.tvReportName.setText(report.getName());
                holder.tvReportDate.setVisibility(View.GONE);
            }

            holder.tvReportStatus.setText(report.getStatus());
            // The default icon and no click listener are set before the status checks, so a
            // recycled holder does not keep the icon or the listener of an earlier row.
            holder.statusImg.setImageResource(R.drawable.ic_access_time);
            holder.itemView.setOnClickListener(null);
            // Status must not be null. Processed rows show a tick and, on click, open
            // FilesActivity with the report serialized to JSON under the key data.
            if (report.getStatus().equals("Processed")) {
                holder.statusImg.setImageResource(R.drawable.checked);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(ReportDetails.this, FilesActivity.class);
                        i.putExtra("data", gson.toJson(report, Report.class));
                        startActivity(i);
                    }
                });
            }
            // Failed rows get the del icon and stay unclickable; any other status keeps the clock
            // icon set above.
            if (report.getStatus().equals("Failed")) {
                holder.statusImg.setImageResource(R.drawable.del);
            }
        }

        @Override
        public int getItemCount() {
            return reportList.size();
        }

        public class VH extends RecyclerView.ViewHolder {
            ImageView statusImg;
            TextView tvReportName;
            TextView tvReportDate;
            TextView tvReportStatus;

            public VH(@NonNull final View itemView) {
                super(itemView);
                statusImg = itemView.findViewById(R.id.statusImg);
                tvReportName = itemView.findViewById(R.id.tvReportName);
                tvReportDate = itemView.findViewById(R.id.tvReportDate);
                tvReportStatus = itemView.findViewById(R.id.tvReportStatus);

            }
        }
    }
}
