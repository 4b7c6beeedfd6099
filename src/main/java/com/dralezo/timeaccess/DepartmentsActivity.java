/*
 * Shows the signed-in user's departments in a list fetched from the server, lets them add one
 * through a bottom-sheet form, and lets them delete one by swiping a row and confirming. Each
 * request sends the token and email kept in the app's shared preferences. getDepartments clears
 * depList and refills it from the response, and the inner DepAdapter draws whatever depList holds.
 * A successful add reruns getDepartments, while a successful delete removes only the swiped entry.
 * When started with a "res" extra, the screen works as a picker: tapping a row returns that
 * department to the caller and closes.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class DepartmentsActivity extends AppCompatActivity implements DeletionSwipeHelper.OnSwipeListener {

    public static final String TAG = "DepartmentsActivity";
    private SharedPreferences prefs;
    FloatingActionButton mAddFab;
    /**
     * Picker-mode flag; it stays false unless the launching intent carries "res", and every row
     * bind reads it.
     */
    boolean res;
    RecyclerView rvDep;
    /**
     * Department names in server order; the adapter reads it by position, so every change must be
     * followed by an adapter notify.
     */
    List<String> depList = new ArrayList<>();
    DepAdapter depAdapter = new DepAdapter();
    View myView;
    Button btnCDep;
    AlertDialog alertDialog;

    /**
     * Created in getDepartments and reused by showSaveAlert, so getDepartments must have run once
     * before a department can be added.
     */
    private NetworkController networkController;

    CFAlertDialog save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departments);

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("res")) {
            res = true;
        }

        rvDep = findViewById(R.id.rvDep);
        rvDep.setLayoutManager(new LinearLayoutManager(this));
        rvDep.setAdapter(depAdapter);

        myView = findViewById(R.id.myLL);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);

        // Runs before the add button gets its listener, so networkController exists by the time
        // the form can be opened.
        getDepartments();

        mAddFab = findViewById(R.id.add_fab);

        mAddFab.setOnClickListener(v -> showSaveAlert());

        // The activity is passed as the listener, so a finished swipe on a row arrives in onSwiped
        // below.
        DeletionSwipeHelper deletionSwipeHelper = new DeletionSwipeHelper(0, ItemTouchHelper.START, DepartmentsActivity.this, DepartmentsActivity.this);

        ItemTouchHelper deleteItemTouchHelper = new ItemTouchHelper(deletionSwipeHelper);
        deleteItemTouchHelper.attachToRecyclerView(rvDep);
    }

    /**
     * Builds a fresh form each time the add button is tapped; on save it posts the name and, on a
     * 200 reply, reloads the whole list.
     */
    private void showSaveAlert() {
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_layout, null);
        TextInputEditText name = view.findViewById(R.id.etFile);
        view.findViewById(R.id.btnSave).setOnClickListener(view1 -> {
            // The check is made on the raw text while the name sent is trimmed, so " Sales " is
            // posted as "Sales".
            if (name.getText().toString().isEmpty())
                Toast.makeText(this, "Department name cannot be empty", Toast.LENGTH_SHORT).show();
            else {

                JsonObject jsonObject = new JsonObject();
                jsonObject.add("department", new JsonPrimitive(name.getText().toString().trim()));

                networkController.postDepartment("Bearer " + prefs.getString("token", null),
                        prefs.getString("email", null), jsonObject).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        // Only a 200 reply refreshes the list and confirms; other status codes and
                        // network failures show no message and leave the list as it was.
                        if (response.code() == 200) {
                            getDepartments();
                            Toast.makeText(DepartmentsActivity.this, "Department added successfully", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
            }
            // Runs in both branches, so the sheet also closes after the empty-name toast.
            save.dismiss();
        });

        // The save handler above reads this field only when tapped, and by then this assignment
        // has run.
        save = new CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .setTitle("Add Department")
                .setMessage("Please enter the name of the department.")
                .setFooterView(view)
                .create();

        save.show();
    }

    /**
     * Empties the list first so stale rows vanish while the request is in flight; the same method
     * runs at start and after each successful add.
     */
    private void getDepartments() {

        depList.clear();
        depAdapter.notifyDataSetChanged();

        // Also sets the field that showSaveAlert depends on.
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        networkController.getDepartments("Bearer " + prefs.getString("token", null),
                prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                if (response.code() == 200) {
                    Log.d(TAG, "onResponse: " + response.body());
                    // Expects the body to hold a "data" array of plain strings, e.g.
                    // {"data":["hr","sales"]} gives two rows shown as "Hr" and "Sales"; any other
                    // status leaves the list empty.
                    for (JsonElement e : response.body().getAsJsonArray("data")) {
                        depList.add(e.getAsString());
                    }
                    depAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

    }

    /**
     * Hands the swipe to the row's holder, which asks for confirmation before anything is removed.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        DepAdapter.VH vh = (DepAdapter.VH) viewHolder;
        vh.removeItem(position);
    }

    class DepAdapter extends RecyclerView.Adapter<DepAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.dep_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            String d = depList.get(position);
            // Upper-cases only the first character for display, so "sales" shows as "Sales"; each
            // name needs at least one character.
            String ss = d.substring(0, 1).toUpperCase() + d.substring(1);
            holder.depName.setText(ss);

            // In picker mode the name goes back under "dep" exactly as stored in depList, so the
            // caller gets "sales" rather than "Sales".
            if (res) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("dep", d);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return depList.size();
        }

        public class VH extends RecyclerView.ViewHolder {

            TextView depName;

            public VH(@NonNull View itemView) {
                super(itemView);
                this.depName = itemView.findViewById(R.id.tvDepName);
            }

            /**
             * Shows a non-cancellable yes/no dialog, and only "Yes" sends the delete; every
             * outcome except a confirmed delete ends with a full notify, which rebinds the
             * swiped-away row back into place.
             */
            public void removeItem(int position) {

                // Kept in the activity field so onDestroy can close it if it is still open.
                alertDialog = new AlertDialog.Builder(DepartmentsActivity.this)
                        .setTitle("Delete")
                        .setMessage("Do you really want to delete this department?")
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                JsonObject payload = new JsonObject();
                                // The name at the swiped position is read when Yes is tapped and
                                // sent as "dep_name".
                                payload.add("dep_name", new JsonPrimitive(depList.get(position)));

                                ProgressDialog pd = new ProgressDialog(DepartmentsActivity.this);
                                pd.setMessage("Just a moment");
                                pd.show();

                                NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

                                networkController.deleteDept("Bearer " + prefs.getString("token", null), prefs.getString("email", null), payload).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                                        if (response.code() == 200) {
                                            // getAsString turns both a JSON true and the string
                                            // "true" into "true", so either form counts as
                                            // success.
                                            if (response.body().get("ok").getAsString().equals("true")) {
                                                depList.remove(position);
                                                // depList is already one shorter here, as
                                                // notifyItemRemoved requires, and the single-item
                                                // notify lets the row animate out instead of
                                                // redrawing every row.
                                                notifyItemRemoved(position);

                                                Snackbar.make(myView, "Department deleted", Snackbar.LENGTH_LONG).show();

                                                pd.dismiss();
                                            } else {
                                                Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                                pd.dismiss();
                                                depAdapter.notifyDataSetChanged();
                                            }
                                        } else if (response.code() == 400) {
                                            try {
                                                // Reads the 400 body as JSON and shows its
                                                // "message"; an unreadable body or a missing key
                                                // falls through to the catch, which shows the
                                                // generic error text instead.
                                                JSONObject jObjError = new JSONObject(response.errorBody().string());

                                                Snackbar.make(myView, jObjError.getString("message"), Snackbar.LENGTH_LONG).show();

                                                pd.dismiss();

                                                depAdapter.notifyDataSetChanged();

                                            } catch (Exception e) {
                                                Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                                pd.dismiss();
                                                depAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                                            pd.dismiss();
                                            depAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        // Reached when no reply arrives at all, as opposed to an
                                        // error status; the row is restored and a fixed message is
                                        // shown.
                                        Log.d(TAG, "onFailure: " + t.getMessage());
                                        Snackbar.make(myView, "Could not reach the server", Snackbar.LENGTH_LONG).show();
                                        pd.dismiss();
                                        depAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        })
                        .setCancelable(false)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Undoes the swipe visually by rebinding all rows; the list itself
                                // is untouched.
                                depAdapter.notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Rebuilds the activity whenever it returns from being stopped, which reruns onCreate and
     * fetches the list again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        recreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the delete dialog here keeps it from outliving the activity's window.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
