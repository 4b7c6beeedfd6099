/*
 * Lists the user's shifts from the server in a RecyclerView and lets each one be edited, picked or
 * deleted. onCreate fetches the shifts into shiftList, which the inner ShiftAdapter reads
 * directly, so that shared list is the only source of rows. A row click opens CreateShiftActivity
 * with the shift as JSON. If the activity was started with a "res" extra, a row click instead
 * returns the shift's name and id to the caller and finishes. A swipe toward the start edge goes
 * through DeletionSwipeHelper to onSwiped, which asks for confirmation and posts the delete.
 * onRestart recreates the activity, so the list is fetched again after returning from another
 * screen.
 */
package com.dralezo.timeaccess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class ShiftsActivity extends AppCompatActivity implements DeletionSwipeHelper.OnSwipeListener{

    public static final String TAG = "ShiftsActivity";

    private NetworkController networkController;
    private SharedPreferences prefs;
    /**
     * Rows shown by the adapter. The fetch in onCreate fills it and a confirmed delete shrinks it,
     * so its indexes match adapter positions.
     */
    List<Shift> shiftList = new ArrayList<>();
    FloatingActionButton btnCShift;
    /**
     * Kept as a field so that onDestroy can dismiss a delete confirmation that is still showing.
     */
    AlertDialog alertDialog;
    Gson gson = new Gson();
    ShiftAdapter shiftAdapter = new ShiftAdapter();
    RecyclerView rvShifts;
    View myView;
    /**
     * Set when the launching intent has a "res" extra, whatever its value. It switches row clicks
     * from editing a shift to returning a choice.
     */
    boolean res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shifts);
        btnCShift = findViewById(R.id.add_fab);
        rvShifts = findViewById(R.id.rvShifts);
        rvShifts.setLayoutManager(new LinearLayoutManager(this));
        rvShifts.setAdapter(shiftAdapter);
        myView = findViewById(R.id.myLL);
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        if(getIntent().hasExtra("res")){
            res = true;
        }

        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        // The call is asynchronous: onCreate returns before any rows exist, and the list stays
        // empty until onResponse adds them and calls notifyDataSetChanged. Non-200 replies and
        // failures leave it empty.
        networkController.getShifts("Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                Log.d(TAG, "onResponse: " + response.code());
                if(response.code() == 200) {
                    Log.d(TAG, "onResponse: " + response.body());
                    // Expects the body's "data" member to be an array. JSON null entries are
                    // skipped, so the adapter never receives a null Shift.
                    for (JsonElement el : response.body().getAsJsonArray("data")) {
                        if (!el.isJsonNull()) {
                            Shift sObj = gson.fromJson(el, Shift.class);
                            shiftList.add(sObj);
                        }
                    }
                    shiftAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

        btnCShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ShiftsActivity.this, CreateShiftActivity.class));
            }
        });

        // Drag directions 0 and swipe direction START mean rows cannot be moved, only swiped
        // toward the start edge. This activity receives the swipe callback.
        DeletionSwipeHelper deletionSwipeHelper = new DeletionSwipeHelper(0, ItemTouchHelper.START, this, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(deletionSwipeHelper);
        itemTouchHelper.attachToRecyclerView(rvShifts);

    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from ShiftAdapter, so the cast holds. The confirmation and delete
        // logic lives on the holder.
        ShiftAdapter.VH sVH = (ShiftAdapter.VH) viewHolder;
        sVH.removeItem(position);
    }

    public class ShiftAdapter extends RecyclerView.Adapter<ShiftAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shift_listitem, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ShiftAdapter.VH holder, int position) {
            Log.d(TAG, "onBindViewHolder: " + position);
            final Shift shift = shiftList.get(position);
            Log.d(TAG, "onBindViewHolder: " + shift);
            String shiftName = shift.getName();
            // Capitalizes only the first letter, so "night shift" shows as "Night shift". The name
            // must not be empty, since substring(0,1) throws on an empty string.
            String shiftNameS = shiftName.substring(0,1).toUpperCase() + shiftName.substring(1);
            holder.tvShiftName.setText(shiftNameS);
            holder.tvshiftduration.setText(shift.getDurationHrs().toString());

            // Default click opens the editor with the shift serialized by Gson and an "edit" flag
            // set to true.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shiftObj = gson.toJson(shift, Shift.class);
                    Intent i = new Intent(ShiftsActivity.this, CreateShiftActivity.class);
                    i.putExtra("data", shiftObj);
                    i.putExtra("edit", true);
                    startActivity(i);
                }
            });

            // setOnClickListener replaces the listener set above. In picker mode a click therefore
            // sends back the shift name and id as the result instead of opening the editor.
            if(res) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("shift", shift.getName());
                        i.putExtra("id", shift.getId());
                        setResult(Activity.RESULT_OK, i);
                        Log.d(TAG, "onClick:Setting "+shift.getName());
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return shiftList.size();
        }

        public class VH extends RecyclerView.ViewHolder {

            TextView tvShiftName, tvshiftduration;

            public VH(final View itemView) {
                super(itemView);

                tvShiftName = itemView.findViewById(R.id.tvShiftName);
                tvshiftduration = itemView.findViewById(R.id.tvShiftduation);
            }

            /**
             * Called after the row has already slid away. Each outcome either removes the item
             * from shiftList with notifyItemRemoved, or calls notifyDataSetChanged, which redraws
             * the swiped row back in place.
             */
            public void removeItem(final int position) {

                alertDialog = new AlertDialog.Builder(ShiftsActivity.this)
                        //set icon
                        .setIcon(android.R.drawable.ic_delete)
                        //set title
                        .setTitle("Delete")
                        //set message
                        .setMessage("Do you really want to delete this shift?")
                        //set positive button
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {

                                JsonObject post = new JsonObject();
                                // Uses the position captured at swipe time to pick the shift id.
                                // On success the same index is later removed from shiftList.
                                post.add("id", new JsonPrimitive(shiftList.get(position).getId()));
                                Log.d(TAG, "onClick: "+post);
                                //set what would happen when positive button is clicked

                                final ProgressDialog pd = new ProgressDialog(ShiftsActivity.this);
                                pd.setMessage("Just a moment");
                                // The progress dialog stays up until a reply or failure arrives.
                                // Each callback branch dismisses it.
                                pd.show();

                                RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class).deleteShift("Bearer " + prefs.getString("token", null), prefs.getString("email", null), post).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                                        if(response.code()==200){
                                            // The row is removed only when "ok" reads as the
                                            // string "true". Any other 200 reply keeps the shift
                                            // and brings its row back, as a refusal does.
                                            if(response.body().get("ok").getAsString().equals("true")){
                                                // Removing by index and notifying the same position
                                                // keeps the list and adapter in step, and later rows
                                                // shift up by one.
                                                shiftList.remove(position);
                                                notifyItemRemoved(position);
                                                Snackbar.make(myView, "Shift deleted", Snackbar.LENGTH_LONG).show();
                                                pd.dismiss();
                                            }else{
                                                Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                                pd.dismiss();
                                                shiftAdapter.notifyDataSetChanged();
                                            }
                                        }else if(response.code()==400){
                                            try {
                                                // A 400 reply carries its reason in the error body's
                                                // "message" field. If that body cannot be read or
                                                // parsed as JSON with that key, the catch falls back
                                                // to the generic error text.
                                                JSONObject eBody = new JSONObject(response.errorBody().string());
                                                String message = eBody.getString("message");
                                                Snackbar.make(myView, message, Snackbar.LENGTH_LONG).show();
                                                pd.dismiss();
                                                shiftAdapter.notifyDataSetChanged();
                                            } catch (Exception e){
                                                Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                                pd.dismiss();
                                                shiftAdapter.notifyDataSetChanged();
                                            }
                                        }else{
                                            Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                            pd.dismiss();
                                            shiftAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        Log.d(TAG, "onFailure: " + t.getMessage());
                                        Snackbar.make(myView, "Could not reach the server", Snackbar.LENGTH_LONG).show();
                                        pd.dismiss();
                                        shiftAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        })
                        .setCancelable(false)
                        //set negative button
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // Declining redraws the swiped row without changing the list.
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //set what should happen when negative button is clicked
                               shiftAdapter.notifyDataSetChanged();
                            }
                        })
                        .show();

            }
        }
    }

    /**
     * Runs when the user comes back from another activity, such as CreateShiftActivity after a
     * create or edit. recreate reruns onCreate, which fetches the shifts again into a new list.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        //Rebuild the activity so the shift list is reloaded
        recreate();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a confirmation that is still visible, so its window does not outlive the
        // activity.
        if(alertDialog!=null){
            if(alertDialog.isShowing()){
                alertDialog.dismiss();
            }
        }
    }
}
