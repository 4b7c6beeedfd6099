/*
 * Lists unregistered users fetched from the server with the session token and email kept in
 * preferences, and deletes them through a swipe confirmed in a dialog. The users list is the one
 * state shared by the fetch callback, the delete callback and UserAdapter, which reads it directly
 * for its count and rows. getUsers replaces the list's contents wholesale, while a confirmed
 * delete removes only the matching entry once the server accepts it. Every path that leaves a
 * swiped row in place, a No answer or a failed delete, redraws the whole list so the row comes
 * back.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Users seen by a device but not registered yet. A tap opens RegisterUnregisteredUser for that
 * user; swiping a row asks to delete it. The list is reloaded on every resume, so a user registered
 * meanwhile is gone.
 */
public class UnregisteredUsersActivity extends AppCompatActivity implements DeletionSwipeHelper.OnSwipeListener {

    public static final String TAG = "UnregisteredUsers";
    private SharedPreferences prefs;
    private NetworkController networkController;
    /**
     * Used both ways: to parse each row of the reply and to turn a tapped user back into JSON for
     * the next screen.
     */
    Gson gson = new Gson();
    /**
     * Owned by this activity and read by UserAdapter without a copy, so any change here must be
     * followed by an adapter notify call.
     */
    List<UnregisteredUser> users = new ArrayList<>();
    UserAdapter userAdapter = new UserAdapter();
    /**
     * Anchor view for every snackbar the delete path shows.
     */
    View myView;
    ProgressDialog pd;
    /**
     * Kept in a field only so onDestroy can dismiss a confirmation still on screen.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unregistered_users);

        RecyclerView rvUnreg = findViewById(R.id.rvUnreg);
        rvUnreg.setLayoutManager(new LinearLayoutManager(this));
        rvUnreg.setAdapter(userAdapter);
        myView = findViewById(R.id.myLL);

        // The same preferences file from which token() and the email arguments of both calls are
        // read.
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        pd = new ProgressDialog(this);
        pd.setMessage("Getting users");

        // No drag directions, only swipes toward the start; the activity, which implements
        // OnSwipeListener, receives them in onSwiped.
        new ItemTouchHelper(new DeletionSwipeHelper(0, ItemTouchHelper.START, this, this)).attachToRecyclerView(rvUnreg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the rows whenever the user comes back
        // from RegisterUnregisteredUser.
        getUsers();
    }

    private String token() {
        return "Bearer " + prefs.getString("token", null);
    }

    private void getUsers() {
        // Shown before the call and dismissed in both callbacks, so it never stays up after a
        // reply or a failure.
        pd.show();
        networkController.getUnregisteredUser(token(), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();
                // Only 200 counts as success; any other code shows the server's error and leaves
                // the current rows untouched.
                if (response.code() == 200) {
                    // Cleared before refilling so repeated resumes do not pile up duplicates.
                    users.clear();
                    for (JsonElement e : response.body().getAsJsonArray("data")) {
                        users.add(gson.fromJson(e, UnregisteredUser.class));
                    }
                    userAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(UnregisteredUsersActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(UnregisteredUsersActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        // Captured now because the dialog is answered later, when position may no longer point at
        // this user.
        UnregisteredUser u = users.get(position);
        // Not cancelable, so the dialog ends only through Yes or No; No redraws the list, which
        // rebinds and shows the swiped row again.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage("Do you really want to delete this user?")
                .setIcon(android.R.drawable.ic_delete)
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> deleteUser(u))
                .setNegativeButton("No", (dialog, which) -> userAdapter.notifyDataSetChanged())
                .show();
    }

    private void deleteUser(UnregisteredUser u) {
        JsonObject body = new JsonObject();
        body.add("user_id", new JsonPrimitive(u.getUserId()));
        // A separate local dialog, so a delete's progress never collides with pd of a concurrent
        // reload.
        ProgressDialog dpd = new ProgressDialog(this);
        dpd.setMessage("Just a moment");
        dpd.show();
        networkController.deleteUnregistered(token(), prefs.getString("email", null), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dpd.dismiss();
                if (response.code() == 200) {
                    // The index is looked up again instead of using the swipe position, since a
                    // resume may have reloaded the list meanwhile. UnregisteredUser does not
                    // override equals, so indexOf matches by identity: after a reload u is no
                    // longer in the list, i is -1 and nothing is removed.
                    int i = users.indexOf(u);
                    if (i >= 0) {
                        users.remove(i);
                        userAdapter.notifyItemRemoved(i);
                    }
                    Snackbar.make(myView, "User deleted", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(myView, RetrofitClientInstance.errorMessage(response), Snackbar.LENGTH_LONG).show();
                    // Redrawing puts the swiped row back because the user is still in the list.
                    userAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dpd.dismiss();
                Log.d(TAG, "onFailure: " + t.getMessage());
                Snackbar.make(myView, "Could not reach the server", Snackbar.LENGTH_LONG).show();
                // Same redraw as a refused delete, so the row reappears when the server cannot be
                // reached.
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialogs here keeps them from outliving the activity's window.
        if (pd != null && pd.isShowing()) pd.dismiss();
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
    }

    class UserAdapter extends RecyclerView.Adapter<UserAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.registereduser_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            UnregisteredUser u = users.get(position);
            holder.etFN.setText(u.getUserName());
            holder.etUserID.setText(u.getUserId());
            // The listener is set on each bind so it always captures the user now at this
            // position, not one from a recycled row.
            holder.itemView.setOnClickListener(v -> {
                Intent i = new Intent(UnregisteredUsersActivity.this, RegisterUnregisteredUser.class);
                // The whole user goes to the next screen as JSON under the "data" extra.
                i.putExtra("data", gson.toJson(u));
                startActivity(i);
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView etFN, etUserID;

            VH(@NonNull View itemView) {
                super(itemView);
                etFN = itemView.findViewById(R.id.etFN);
                etUserID = itemView.findViewById(R.id.etuserid);
                // This layout's etnm view is hidden for these rows, which show only name and id.
                itemView.findViewById(R.id.etnm).setVisibility(View.GONE);
            }
        }
    }
}
