/*
 * Shows a list of the manual punch requests with status 0 for the signed-in user. Each fetch sends
 * the stored token as a Bearer header and the stored email, parses the reply's "data" array into
 * PunchRequest objects, and keeps those with status 0 in reverse reply order. It then tells the
 * adapter to redraw. A fetch runs when the view is created and again whenever the fragment resumes
 * while marked visible. The network callback and the rows share state only through rejectedPunch,
 * which the adapter reads directly.
 */
package com.dralezo.timeaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RejectedManualPunchFragment extends Fragment {
    RecyclerView rvRegs;
    View rootView;
    CreditAdapter creditAdapter;
    NetworkController networkController;
    private SharedPreferences prefs;
    /**
     * Holds every parsed record of the latest reply and is cleared before each refill, so repeated
     * fetches do not pile up duplicates.
     */
    List<PunchRequest> request = new ArrayList<>();
    /**
     * Backing list of the adapter, holding only status-0 records in reverse reply order. It is
     * refilled in place and never reassigned, so the adapter always reads the same list object.
     */
    List<PunchRequest> rejectedPunch = new ArrayList<>();
    Gson gson = new Gson();
    private static final String TAG = "rejectedPunchFragment";
    /**
     * A request's selfie is loaded from this prefix with its id appended, e.g. an id of 42 gives a
     * path ending in client/get_selfie/42.
     */
    private String BASE_URL = RetrofitClientInstance.baseUrl() + "client/get_selfie/" ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rejected_credit_fragment, container, false);
        creditAdapter = new CreditAdapter();
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        // getCredit reads the token and email from prefs, so prefs must be assigned before the
        // first fetch below.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        rvRegs = rootView.findViewById(R.id.rejected_rv);
        rvRegs.setAdapter(creditAdapter);
        rvRegs.setLayoutManager(new LinearLayoutManager(getContext()));
        getCredit();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible) {

        super.setUserVisibleHint(isUserVisible);

        // rootView stays null until onCreateView has run, so a visibility change that comes
        // earlier starts no fetch. A later one goes through onResume and its visibility check.
        if (isUserVisible && rootView != null) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that resumes while not marked visible skips the fetch.
        if (!getUserVisibleHint()) {
            return;
        }
        getCredit();
    }

    private void getCredit() {

        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        networkController.getPunch("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Only code 200 changes the list, and any other code is just logged with the rows
                // left as they were. A 200 body must carry a "data" array.
                if (response.code() == 200) {


                    JsonArray data = response.body().getAsJsonArray("data");
                    System.out.println(data);
                    request.clear();
                    for (JsonElement jsonElement : data) {
                        request.add(gson.fromJson(jsonElement, PunchRequest.class));
                    }
                    rejectedPunch.clear();
                    for (PunchRequest punchRequest : request) {
                        // Records with no status are skipped, and only status 0 is kept.
                        if (punchRequest.getStatus() != null) {
                            if (punchRequest.getStatus() == 0) {
                                rejectedPunch.add(punchRequest);
                            }
                        }
                    }
                    // After this the reply's last record is the first row.
                    Collections.reverse(rejectedPunch);
                    creditAdapter.notifyDataSetChanged();


                } else {
                    Log.d(TAG, "onResponse: " + "Unsuccessful" + response.errorBody());


                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                Log.d(TAG, "onFailure: " + t.getLocalizedMessage());

            }
        });

    }


    class CreditAdapter extends RecyclerView.Adapter<CreditAdapter.VH> {


        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            VH vh = new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.punch_request_app_rej, viewGroup, false));

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull final VH vh, int position) {


            PunchRequest punchRequest = rejectedPunch.get(position);

            Picasso.with(getContext()).load(BASE_URL+punchRequest.getId()).into(vh.userImage);
            // The timestamp string loses its last two characters before it is parsed as whole
            // seconds, e.g. "1700000000.0" becomes 1700000000. A value that is not a number once
            // trimmed throws NumberFormatException.
            String timestampSeconds = punchRequest.getTimestamp().substring(0, punchRequest.getTimestamp().length() - 2);


            long unix_seconds = Long.parseLong(timestampSeconds);
            // Seconds are multiplied by 1000 because Date takes milliseconds.
            Date date = new Date(unix_seconds * 1000L);
            // format of the date
            SimpleDateFormat jdf = new SimpleDateFormat("hh:mm a dd-MM-yyyy");
            jdf.setTimeZone(TimeZone.getDefault());
            // Formatted in the device time zone; lowercase am or pm markers from the locale are
            // raised to AM or PM.
            String java_date = jdf.format(date).replace("am","AM").replace("pm","PM");
            vh.userDept.setText(java_date);
            vh.userName.setText(punchRequest.getUserName());
            vh.amount.setText(punchRequest.getLoc());
            // The user id must contain a hyphen, and the piece after the first one is shown, e.g.
            // "EMP-17" shows 17. An id with no hyphen throws.
            vh.userCode.setText(punchRequest.getUserId().split("-")[1]);


        }

        @Override
        public int getItemCount() {
            return rejectedPunch.size();
        }

        public class VH extends RecyclerView.ViewHolder {
            TextView userCode;
            TextView userName;
            TextView amount;
            TextView remark;
            TextView userDept;
            ImageView userImage;

            public VH(@NonNull View v) {
                super(v);

                userCode = v.findViewById(R.id.userCode);
                userName = v.findViewById(R.id.userName);
                amount = v.findViewById(R.id.amount);
                remark = v.findViewById(R.id.remark);
                userDept = v.findViewById(R.id.userDept);
                userImage = v.findViewById(R.id.userImage);
            }
        }
    }
}
