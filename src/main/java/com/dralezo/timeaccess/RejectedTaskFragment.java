/*
 * Fetches the user's tasks with the stored token and email, keeps those with status 0 in reverse
 * reply order, and shows them in a list. A fetch runs when the view is created and each time the
 * fragment resumes while marked visible. A reply is used only when the HTTP code is 200 and the
 * body's "ok" field is true. rejectedRequest is the only state shared between the network callback
 * and the adapter.
 */
package com.dralezo.timeaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RejectedTaskFragment extends Fragment {

    RecyclerView rvRegs;
    View rootView;
    CreditAdapter creditAdapter;
    NetworkController networkController;
    private SharedPreferences prefs;
    /**
     * Every task parsed from the latest accepted reply; cleared before each refill so repeated
     * fetches do not duplicate entries.
     */
    List<GetTask> request = new ArrayList<>();
    /**
     * Backing list read by the adapter, refilled in place on each accepted reply and never
     * reassigned.
     */
    List<GetTask> rejectedRequest = new ArrayList<>();
    Gson gson = new Gson();
    private static final String TAG = "rejectedRequestFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rejected_credit_fragment, container, false);
        creditAdapter = new CreditAdapter();
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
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

        // rootView is null before onCreateView, so an early visibility change starts no fetch;
        // later ones go through onResume's visibility check.
        if (isUserVisible && rootView != null) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming while not marked visible skips the fetch.
        if (!getUserVisibleHint()) {
            return;
        }
        getCredit();
    }

    private void getCredit() {

        // A new service proxy is made from the shared Retrofit instance on each fetch.
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        networkController.get_task("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.code() == 200) {
                    // The body must contain an "ok" field. A 200 reply with ok false leaves the
                    // list unchanged and logs nothing.
                    if(response.body().get("ok").getAsBoolean()) {
                        Log.d(TAG, "hey: "+response.body());
                        JsonArray data = response.body().getAsJsonArray("data");
                        System.out.println(data);
                        request.clear();
                        for (JsonElement jsonElement : data) {
                            request.add(gson.fromJson(jsonElement, GetTask.class));
                        }

                        rejectedRequest.clear();
                        for (GetTask task : request) {
                            // Tasks with no status are skipped, and only status 0 is kept.
                            if (task.getStatus() != null) {
                                if (task.getStatus() == 0) {
                                    rejectedRequest.add(task);
                                }
                            }
                        }
                        // The reply's last task becomes the first row.
                        Collections.reverse(rejectedRequest);
                        creditAdapter.notifyDataSetChanged();
                    }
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
            VH vh = new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_task, viewGroup, false));

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull final VH vh, int position) {


            // Row positions index straight into rejectedRequest, so this list and getItemCount
            // must stay in step.
            final GetTask task = rejectedRequest.get(position);
            vh.userName.setText(task.getName());

            // Deadlines are read with one- or two-digit day and month and written with two digits
            // each, e.g. 5/3/yyyy becomes 05/03/yyyy. A string that does not parse is shown
            // unchanged by the catch.
            final SimpleDateFormat sdf1 = new SimpleDateFormat("d/M/yyyy");
            final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
            try {
                String time2 = sdf2.format(sdf1.parse(task.getDeadline()));
                vh.amount.setText(time2);
            } catch (ParseException e) {
                vh.amount.setText(task.getDeadline());
            }
            vh.remark.setText(task.getDetails());
            // The user id must contain a hyphen, and the piece after the first one is shown, e.g.
            // "EMP-17" shows 17; an id with no hyphen throws.
            vh.userCode.setText(task.getUserId().split("-")[1]);
            // Both branches set visibility because holders are recycled. A header hidden for one
            // row must be shown again when a later row has an assigned-on value.
            if (task.getAssignedon() != null && !StringUtils.isEmpty(task.getAssignedon())) {
                vh.userDept.setText(task.getAssignedon());
                vh.userDeptHeader.setVisibility(View.VISIBLE);
                vh.userDept.setVisibility(View.VISIBLE);
            } else {
                vh.userDeptHeader.setVisibility(View.GONE);
                vh.userDept.setVisibility(View.GONE);
            }


        }

        @Override
        public int getItemCount() {
            return rejectedRequest.size();
        }

        public class VH extends RecyclerView.ViewHolder {
            TextView userCode;
            TextView userName;
            TextView amount;
            TextView remark;
            TextView userDept;
            TextView userDeptHeader;
            Button btnApprove;
            Button btnReject;

            public VH(@NonNull View v) {
                super(v);

                userCode = v.findViewById(R.id.userCode);
                userName = v.findViewById(R.id.userName);
                amount = v.findViewById(R.id.amount);
                remark = v.findViewById(R.id.remark);
                userDept = v.findViewById(R.id.userDept);
                userDeptHeader = v.findViewById(R.id.userDeptHeader);
            }
        }
    }

}
