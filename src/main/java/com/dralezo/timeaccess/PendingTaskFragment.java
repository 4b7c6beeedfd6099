/*
 * Shows tasks that have no status yet as a vertical list, loaded from the server. onCreateView
 * attaches the adapter and calls getCredit, and onResume and setUserVisibleHint call it again
 * whenever the fragment becomes visible, so the list reloads each time it is shown. getCredit
 * decodes the "data" array of a 200 reply whose "ok" is true, keeps the entries with a null status
 * in reverse order, and notifies the adapter, which reads pendingTasks directly.
 */
package com.dralezo.timeaccess;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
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
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.content.Context.MODE_PRIVATE;

public class PendingTaskFragment extends Fragment {

    RecyclerView rvRegs;
    CreditAdapter creditAdapter;
    NetworkController networkController;
    private static final String TAG = "rejectedRequestFragment";
    View v;
    /**
     * All tasks from the last accepted reply; pendingTasks holds the undecided ones in reverse
     * order and is the adapter's data.
     */
    List<GetTask> request = new ArrayList<>();
    List<GetTask> pendingTasks = new ArrayList<>();
    Gson gson = new Gson();
    private SharedPreferences prefs;


    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.rejected_credit_fragment,container,false);
        creditAdapter = new CreditAdapter();
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);


        rvRegs = v.findViewById(R.id.rejected_rv);
        // The adapter is attached before any data arrives, so the list is empty until the first
        // reply.
        rvRegs.setAdapter(creditAdapter);
        rvRegs.setLayoutManager(new LinearLayoutManager(getContext()));
        // onResume can also load right after this, which means two calls; both clear their lists
        // before refilling, so the second reply just replaces the first.
        getCredit();

        return v;
    }



    @Override
    public void setUserVisibleHint(boolean isUserVisible) {

        super.setUserVisibleHint(isUserVisible);
        if (isUserVisible) {
            // Before the view exists, prefs is still unset, so reloading then would fail; the hint
            // is acted on only after onCreateView has run.
            if (v != null) {
                onResume();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // A page that is resumed but not visible skips the network call.
        if (!getUserVisibleHint()) {
            return;
        }
        getCredit();
    }

    private void getCredit() {
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        Call<JsonObject> call = networkController.get_task( "Bearer " + prefs.getString("token",null),prefs.getString("email",null));
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse( Call<JsonObject> call,  Response<JsonObject> response) {

                if (response.code() == 200){
                    // A 200 reply with "ok" false leaves the list as it is and logs nothing.
                    if(response.body().get("ok").getAsBoolean()){
                        Log.d(TAG, "response: "+ response.body() );

                        JsonArray data = response.body().getAsJsonArray("data");
                        System.out.println(data);

                        request.clear();
                        for (JsonElement e : data) {
                            request.add(gson.fromJson(e, GetTask.class));
                        }
                        pendingTasks.clear();
                        for(GetTask getTask : request){
                            // A null status means the task is still pending.
                            if(getTask.getStatus() == null){
                                pendingTasks.add(getTask);
                            }

                        }
                        // Reversal shows the reply's last pending task first.
                        Collections.reverse(pendingTasks);
                        creditAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Log.d(TAG, "onResponse: "+ "Unsuccessful" + response.errorBody() );
                }
            }

            @Override
            public void onFailure( Call<JsonObject> call,  Throwable t) {

                Log.d(TAG, "onFailure: " + t.getMessage());
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                Log.d(TAG, "onFailure: " + t.getLocalizedMessage());

            }
        });



    }


    class CreditAdapter extends RecyclerView.Adapter<CreditAdapter.VH> {


        @Override
        public VH onCreateViewHolder( ViewGroup viewGroup, int i) {
            return new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_task, viewGroup, false));
        }

        public class VH extends RecyclerView.ViewHolder {
            TextView userName, userCode, amount, remark, userDept,userDeptHeader;
            Button btnApprove,btnReject;
            ConstraintLayout constraintLayout;
            public VH( View itemView) {
                super(itemView);
                constraintLayout  = itemView.findViewById(R.id.cl);
                userCode = itemView.findViewById(R.id.userCode);
                userName = itemView.findViewById(R.id.userName);
                amount = itemView.findViewById(R.id.amount);
                remark = itemView.findViewById(R.id.remark);
                userDept = itemView.findViewById(R.id.userDept);
                userDeptHeader = itemView.findViewById(R.id.userDeptHeader);

            }

        }

        @Override
        public void onBindViewHolder( final VH vh, int i) {

            final GetTask getTask = pendingTasks.get(i);
            vh.userName.setText(getTask.getName());
            // The deadline is parsed with single-digit fields and written back out with two-digit
            // fields, so day 5 and month 3 become "05/03"; text that fails to parse is shown as it
            // is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy");
            SimpleDateFormat oldDate = new SimpleDateFormat("dd/MM/yyyy");
            Date date =null;

            try {
                date = dateFormat.parse(getTask.getDeadline());
                String newDate = oldDate.format(date);
                vh.amount.setText(newDate);


            } catch (ParseException e) {
                vh.amount.setText(getTask.getDeadline());
            }

            vh.remark.setText(getTask.getDetails());
            // Shows the second hyphen-separated part of the user id; an id without a hyphen throws
            // ArrayIndexOutOfBoundsException.
            String userid= (getTask.getUserId().split("-"))[1];
            vh.userCode.setText(userid);

            // Both branches set visibility because row views are recycled; otherwise a hidden row
            // could stay hidden for a task that has an assigned-on value.
            if(getTask.getAssignedon() !=null && !StringUtils.isEmpty(getTask.getAssignedon())) {
                vh.userDept.setText(getTask.getAssignedon());
                vh.userDeptHeader.setVisibility(View.VISIBLE);
                vh.userDept.setVisibility(View.VISIBLE);
            }else{
                vh.userDeptHeader.setVisibility(View.GONE);
                vh.userDept.setVisibility(View.GONE);

            }

        }

        @Override
        public int getItemCount() {

            // The count tracks pendingTasks, so it changes only after getCredit refills that list
            // and notifies the adapter.
            return pendingTasks.size();
        }

    }
}
