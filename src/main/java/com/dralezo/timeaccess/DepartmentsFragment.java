/*
 * Fragment form of the departments screen, hosted by HomeActivity: it lists the user's departments
 * from the server, adds one through a bottom-sheet form, and deletes one after a swipe and a
 * yes/no confirmation. onActivityCreated wires the toolbar, status bar, add button and list, then
 * calls getDepartment, which clears depList and refills it. The inner DepAdapter draws depList by
 * position. Each request carries the token and email from shared preferences. After a confirmed
 * delete, the remaining names are also saved to TinyDB under "departments". If the host activity
 * was started with a "res" extra, tapping a row returns that name to the activity's caller.
 */
package com.dralezo.timeaccess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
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

public class DepartmentsFragment extends Fragment implements DeletionSwipeHelper.OnSwipeListener {

    /**
     * Log lines from here carry the same tag as DepartmentsActivity.
     */
    public static final String TAG = "DepartmentsActivity";
    private SharedPreferences prefs;
    FloatingActionButton mAddFab;
    boolean res;
    RecyclerView rvDep;
    /**
     * Held by the fragment instance, so it outlives a detach and reattach of the view;
     * getDepartment clears it before each reload.
     */
    List<String> depList = new ArrayList<>();
    DepAdapter depAdapter = new DepAdapter();
    View myView;
    AlertDialog alertDialog;

    /**
     * Set in getDepartment and reused by showSaveAlert, so the list must have been requested once
     * before a save.
     */
    private NetworkController networkController;

    CFAlertDialog save;
    /**
     * When true, the next onResume rebuilds this fragment's view once and resets the flag.
     */
    boolean allowRefresh = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the activity's layout, so ids such as rvDep, add_fab, myLL and toolbar are found in
        // the inflated view.
        return inflater.inflate(R.layout.activity_departments, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up in the fragment's own view, which exists here because onCreateView
        // has already returned.
        View view = getView();

        ((HomeActivity) getActivity()).getSupportActionBar().hide();

        // The host must be a HomeActivity; its action bar is hidden and this layout's toolbar is
        // handed to it instead.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((HomeActivity) getActivity()).setToolbar(toolbar);

        // setStatusBarColor needs API 21. The flag lets the window draw its own status bar
        // background. The second setStatusBarColor call replaces the white, so only the dark primary
        // colour is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(Color.WHITE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        mAddFab = view.findViewById(R.id.add_fab);

        mAddFab.setOnClickListener(v -> showSaveAlert());

        depList.clear();

        // Picker mode is decided by the host activity's intent, not by fragment arguments, and
        // only the key's presence matters.
        if (getActivity().getIntent().hasExtra("res")) {
            res = true;
        }

        rvDep = view.findViewById(R.id.rvDep);
        rvDep.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDep.setAdapter(depAdapter);

        myView = view.findViewById(R.id.myLL);

        // Must be read before getDepartment below, which builds its request headers from these
        // preferences.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);

        getDepartment();

        // The fragment is the swipe listener, so a completed swipe on a row reaches onSwiped.
        DeletionSwipeHelper deletionSwipeHelper = new DeletionSwipeHelper(0, ItemTouchHelper.START, getContext(), DepartmentsFragment.this);

        ItemTouchHelper deleteItemTouchHelper = new ItemTouchHelper(deletionSwipeHelper);
        deleteItemTouchHelper.attachToRecyclerView(rvDep);
    }

    /**
     * Empties the list and redraws before the request so old rows disappear while it runs; on a
     * 200 reply it fills depList from the "data" string array, e.g. {"data":["hr"]} gives one row
     * shown as "Hr", while other codes and failures leave it empty.
     */
    private void getDepartment() {
        depList.clear();
        depAdapter.notifyDataSetChanged();

        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        networkController.getDepartments("Bearer " + prefs.getString("token", null),
                prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                if (response.code() == 200) {
                    Log.d(TAG, "onResponse: " + response.body());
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
     * Builds a new form on each tap; on save it posts the trimmed name, e.g. " Sales " becomes
     * "Sales", and a 200 reply triggers a full reload through getDepartment.
     */
    private void showSaveAlert() {
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_layout, null);
        TextInputEditText name = view.findViewById(R.id.etFile);
        view.findViewById(R.id.btnSave).setOnClickListener(view1 -> {
            if (name.getText().toString().isEmpty())
                Toast.makeText(getContext(), "Department name cannot be empty", Toast.LENGTH_SHORT).show();
            else {

                JsonObject jsonObject = new JsonObject();
                jsonObject.add("department", new JsonPrimitive(name.getText().toString().trim()));

                networkController.postDepartment("Bearer " + prefs.getString("token", null),
                        prefs.getString("email", null), jsonObject).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        // Only a 200 reply reloads and shows a toast; any other outcome is silent.
                        if (response.code() == 200) {
                            getDepartment();
                            Toast.makeText(getContext(), "Department added successfully", Toast.LENGTH_SHORT).show();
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

        // The handler above reads save only when the button is tapped, after this assignment has
        // run.
        save = new CFAlertDialog.Builder(getContext())
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .setTitle("Add Department")
                .setMessage("Please enter the name of the department.")
                .setFooterView(view)
                .create();

        save.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the detach and attach so the rebuild happens once;
        // reattaching recreates the view and reruns onActivityCreated, which fetches the list
        // again.
        if (allowRefresh) {
            allowRefresh = false;
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    /**
     * Forwards the swipe to the holder, which confirms before deleting anything.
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
            // Capitalises only the first letter for display ("sales" shows as "Sales"), so each
            // name needs at least one character.
            String ss = d.substring(0, 1).toUpperCase() + d.substring(1);
            holder.depName.setText(ss);

            // In picker mode the stored, uncapitalised name is set as the "dep" result on the host
            // activity, which then finishes.
            if (res) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("dep", d);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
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
             * Opens a non-cancellable confirmation; "No" and every failed or rejected delete end
             * with a full notify, which rebinds the swiped row back into view.
             */
            public void removeItem(int position) {

                // Stored in the fragment's alertDialog field.
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle("Delete")
                        .setMessage("Do you really want to delete this department?")
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                JsonObject payload = new JsonObject();
                                // The name at the swiped position, read when Yes is tapped, is
                                // sent as "dep_name".
                                payload.add("dep_name", new JsonPrimitive(depList.get(position)));

                                ProgressDialog pd = new ProgressDialog(getContext());
                                pd.setMessage("Just a moment");
                                pd.show();

                                NetworkController networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

                                networkController.deleteDept("Bearer " + prefs.getString("token", null), prefs.getString("email", null), payload).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                                        if (response.code() == 200) {
                                            // getAsString gives "true" for both a JSON true and
                                            // the string "true", so either counts as success.
                                            if (response.body().get("ok").getAsString().equals("true")) {

                                                // On success the swiped entry is removed, the rest
                                                // are copied into an ArrayList and saved to TinyDB
                                                // under "departments", and then the row is animated
                                                // out.
                                                TinyDB tinyDB = new TinyDB(getContext());

                                                depList.remove(position);

                                                ArrayList<String> departments = new ArrayList<>();
                                                departments.addAll(depList);

                                                tinyDB.putListString("departments", departments);

                                                // depList must already be shorter here, because the
                                                // adapter counts it while animating the removal.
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
                                                // Parses the 400 body and shows its "message"; if
                                                // the body cannot be read or lacks the key, the
                                                // catch shows the text from
                                                // RetrofitClientInstance.errorMessage instead.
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
                                        // Runs when no reply arrives; the row is restored and a
                                        // fixed message is shown.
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
                                // Only restores the swiped row; nothing is sent or removed.
                                depAdapter.notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        }
    }
}
