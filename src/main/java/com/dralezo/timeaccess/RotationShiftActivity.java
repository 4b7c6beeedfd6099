/*
 * Lets the user pick two or three shifts from a server-loaded list and passes those shifts to the
 * date-setting screen. onCreate reads the selected user IDs from the intent and binds an adapter
 * to the shared shiftList. It then requests the shifts asynchronously and refreshes the adapter
 * when they arrive. Tapping a row toggles its ID in tempShiftIDs, which holds at most three
 * entries and drops the oldest when a fourth is added. It also turns the choose-dates button on
 * only for two or three picks. On click, the button resolves the picked IDs back to Shift objects
 * and forwards them with the user IDs.
 */
package com.dralezo.timeaccess;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RotationShiftActivity extends AppCompatActivity {

    public static final String TAG = "RotationShiftActivity";

    TextView btnCShift;
    RecyclerView rvShifts;
    /**
     * Holds the list shown by the RecyclerView; it fills only from the getShifts response.
     */
    boolean res;
    View myView;
    Button btnChooseDates;
    List<Shift> shiftList = new ArrayList<>();
    /**
     * Rebuilt on every choose-dates click; onRestart empties it so a return to this screen does
     * not send the shifts from the earlier click again.
     */
    ArrayList<Shift> shiftListPass = new ArrayList<>();
    Gson gson = new Gson();
    ArrayList<String> userIds = new ArrayList<>();
    ShiftAdapter shiftAdapter = new ShiftAdapter();
    /**
     * IDs of the selected shifts in the order they were picked. Index 0 is the oldest pick, which
     * is the one dropped once a fourth shift is selected.
     */
    ArrayList<String> tempShiftIDs=new ArrayList<>();
    AlertDialog alertDialog;
    private NetworkController networkController;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotation_shift);
        userIds = getIntent().getStringArrayListExtra("userid");
        btnCShift = findViewById(R.id.btnCShift);
        rvShifts = findViewById(R.id.rvShifts);
        rvShifts.setLayoutManager(new LinearLayoutManager(this));
        rvShifts.setAdapter(shiftAdapter);

        myView =  findViewById(R.id.myLL);

        btnChooseDates=findViewById(R.id.button4);
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        // Authenticates with the stored token as a Bearer header plus the stored email. The list
        // stays empty if the call fails or the response code is not 200.
        networkController.getShifts("Bearer " + prefs.getString("token", null),
                prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                Log.d(TAG, "onResponse: shifts"+response.code());
                if (response.code() == 200) {
                    Log.d(TAG, "onResponse: " + response.body());
                    // Each element of the "data" array is mapped to a Shift by Gson, then the
                    // adapter is told to redraw the whole list.
                    for (JsonElement element : response.body().getAsJsonArray("data")) {
                        if (element != null) {
                            shiftList.add(gson.fromJson(element, Shift.class));
                        }
                    }
                    shiftAdapter.notifyDataSetChanged();
            }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });

        // The button starts grey and disabled, because no shift is selected until the user taps at
        // least two rows.
        btnChooseDates.setBackgroundColor(Color.parseColor("#9E9E9E"));
        btnChooseDates.setEnabled(false);
        btnChooseDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(RotationShiftActivity.this,SetRotationDatesActivity.class);
                // The outer loop runs over the picked IDs, so shiftListPass follows selection
                // order rather than list order. For example, picks [B, A] produce shifts in the
                // order B, A.
                for(int a = 0; a<tempShiftIDs.size(); a++) {


                    for (int b = 0; b < shiftList.size(); b++) {

                        if(tempShiftIDs.get(a).equals(shiftList.get(b).getId())) {

                            shiftListPass.add(shiftList.get(b));
                        }
                    }
                }
                // Shift must be Parcelable for putParcelableArrayListExtra. finish() removes this
                // screen, so back from the dates screen skips the shift picker.
                i.putParcelableArrayListExtra("shifts",shiftListPass);
                i.putStringArrayListExtra("userid",userIds);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses alertDialog if it is showing, so it is not left attached to a destroyed
        // activity window.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        shiftListPass.clear();

    }


    /**
     * Inner class so it can read shiftList and tempShiftIDs and update btnChooseDates directly.
     */
    public class ShiftAdapter extends RecyclerView.Adapter<ShiftAdapter.VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shift_listitem, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int i) {
            Log.d(TAG, "onBindViewHolder: "+i);
            Shift shift = shiftList.get(i);
            // Recycled holders keep their old colour, so every bind first resets the card to white
            // and then re-applies the selection colour if this shift's ID is picked.
            holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));

                if(tempShiftIDs.contains(shift.getId())){
                    holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));

                }

            Log.d(TAG, "onBindViewHolder: "+shift);
            String shiftname = shift.getName();
            // Capitalises only the first character, for example "night" becomes "Night". This
            // assumes a name of at least one character.
            shiftname = shiftname.substring(0,1).toUpperCase() + shiftname.substring(1);
            holder.tvShiftName.setText(shiftname);
            holder.tvshiftduration.setText(shift.getDurationHrs().toString());
            // The listener captures this bind's shift and holder. Each bind replaces it, so a
            // recycled row always toggles the shift it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tempShiftIDs.contains(shift.getId())) {
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.white));
                        tempShiftIDs.remove(shift.getId());
                        Log.d(TAG, "onClick: "+tempShiftIDs.toString());
                        // This early enable or disable is superseded by the size check below,
                        // which runs on every tap.
                        if (tempShiftIDs.size() == 0) {
                            btnChooseDates.setEnabled(false);
                            btnChooseDates.setBackgroundColor(Color.parseColor("#9E9E9E"));
                        }
                    } else {
                        holder.LL.setCardBackgroundColor(getResources().getColor(R.color.selection));
                        tempShiftIDs.add(shift.getId());
                        Log.d(TAG, "onClick: "+tempShiftIDs.toString());
                        if (tempShiftIDs.size() > 0) {
                            btnChooseDates.setEnabled(true);
                            btnChooseDates.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                    }


                    // Caps the selection at three. With picks [A, B, C], tapping D gives [A, B, C,
                    // D] and then removes A. The full refresh is needed because A's row is not the
                    // one tapped and would otherwise stay highlighted.
                    if (tempShiftIDs.size() > 3) {
                        Log.d(TAG, "onClick: "+tempShiftIDs.toString());
                        tempShiftIDs.remove(0);
                        Log.d(TAG, "onClick: "+tempShiftIDs.toString());
                        shiftAdapter.notifyDataSetChanged();
                    }

                    // Final button state: enabled only for two or three picks. One pick leaves it
                    // grey even though the branch above had enabled it.
                    if (tempShiftIDs.size()<2) {

                        btnChooseDates.setBackgroundColor(Color.parseColor("#9E9E9E"));
                        btnChooseDates.setEnabled(false);
                    } else {
                        btnChooseDates.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        btnChooseDates.setEnabled(true);
                    }

                    }


            });

        }

        @Override
        public int getItemCount() {
            return shiftList.size();
        }

        /**
         * Caches the name label, the duration label and the card whose background colour marks
         * selection.
         */
        public class VH extends RecyclerView.ViewHolder {
            TextView tvShiftName, tvshiftduration;
            MaterialCardView LL;


            public VH(@NonNull final View itemView) {
                super(itemView);
                tvShiftName = itemView.findViewById(R.id.tvShiftName);
                tvshiftduration = itemView.findViewById(R.id.tvShiftduation);
                LL = itemView.findViewById(R.id.LL);


            }
        }


    }
}
