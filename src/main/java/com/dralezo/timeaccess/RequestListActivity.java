/*
 * Drives every request-list screen through the abstract calls below. load fetches the entries,
 * keeps the undecided ones and redraws the list. The card buttons call send, which reloads on
 * success. One non-cancelable ProgressDialog covers both calls and is closed only through dismiss.
 * Entries stay raw JsonObjects, and text turns any field into display text, so subclasses only
 * name the keys to show.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the pending requests of one kind as cards; Approve or Reject sends {"_id", "status"} and
 * reloads the list. Subclasses give the title, the two calls and the fields shown.
 */
public abstract class RequestListActivity extends AppCompatActivity {

    NetworkController networkController;
    SharedPreferences prefs;
    ProgressDialog pd;
    /**
     * Raw entries as the server sent them, already filtered by load; adapter positions index into
     * this list.
     */
    List<JsonObject> requests = new ArrayList<>();
    RequestAdapter requestAdapter = new RequestAdapter();

    /**
     * Set on the layout's own title view, not on an action bar.
     */
    protected abstract String title();

    /**
     * Must return a new, not yet enqueued call each time, because load enqueues whatever comes
     * back and a Retrofit call runs only once.
     */
    protected abstract Call<JsonObject> getRequests(NetworkController nc, String authorization, String email);

    /**
     * body comes from send: the entry's "_id" element as received, plus "status" as text.
     */
    protected abstract Call<JsonObject> updateRequest(NetworkController nc, String authorization, String email, JsonObject body);

    /** Label and key pairs of the request's fields shown under the user: {"Label", "key", ...}. */
    protected abstract String[] fields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_list);

        ((TextView) findViewById(R.id.tvTitle)).setText(title());
        RecyclerView rv = findViewById(R.id.rvRequests);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(requestAdapter);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        pd = new ProgressDialog(this);
        // Not cancelable, so the dialog cannot be backed out of while a request is running.
        pd.setCancelable(false);
        load();
    }

    void load() {
        // The same dialog serves both load and send, so its message is reset on each use.
        pd.setMessage("Loading requests");
        pd.show();
        getRequests(networkController, "Bearer " + prefs.getString("token", null), prefs.getString("email", null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismiss();
                // A 200 reply without a body counts as an error and leaves the old list showing;
                // errorMessage then finds no error body and shows "Request failed (200)".
                if (response.code() != 200 || response.body() == null) {
                    Toast.makeText(RequestListActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                    return;
                }
                requests.clear();
                for (JsonElement e : response.body().getAsJsonArray("data")) {
                    JsonObject request = e.getAsJsonObject();
                    String status = text(request, "status");
                    // Example: a status of null, missing, "" or "pending" keeps the entry, while
                    // "approved" drops it. The comparison is case-sensitive, so "Pending" is
                    // dropped too.
                    if (status.isEmpty() || status.equals("pending")) {
                        requests.add(request);
                    }
                }
                requestAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismiss();
                Toast.makeText(RequestListActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void send(JsonObject request, final String status) {
        JsonObject body = new JsonObject();
        // Copies the "_id" value as received, whether a number or a string; JsonObject.add stores
        // a missing one as JSON null.
        body.add("_id", request.get("_id"));
        body.add("status", new JsonPrimitive(status));
        pd.setMessage("Sending");
        pd.show();
        updateRequest(networkController, "Bearer " + prefs.getString("token", null), prefs.getString("email", null), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismiss();
                if (response.code() == 200) {
                    // The toast reads, for example, "Request approved", and load then fetches the
                    // list again so it shows the server's state after the change.
                    Toast.makeText(RequestListActivity.this, "Request " + status, Toast.LENGTH_SHORT).show();
                    load();
                } else {
                    Toast.makeText(RequestListActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismiss();
                Toast.makeText(RequestListActivity.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void dismiss() {
        // Guarded so a later call, for example from onDestroy after a reply has already closed the
        // dialog, does nothing.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismiss();
        super.onDestroy();
    }

    /** The value of key as text; "" when missing or null. */
    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Example: {"status": null} and {} both give "", and a number 3 gives "3"; a nested object
        // value throws from getAsString.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.VH> {

        class VH extends RecyclerView.ViewHolder {
            TextView tvUser, tvDetails;
            Button btnApprove, btnReject;

            VH(@NonNull View itemView) {
                super(itemView);
                tvUser = itemView.findViewById(R.id.tvUser);
                tvDetails = itemView.findViewById(R.id.tvDetails);
                btnApprove = itemView.findViewById(R.id.btnApprove);
                btnReject = itemView.findViewById(R.id.btnReject);
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.request_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            final JsonObject request = requests.get(position);
            // Example: user_name "u1" and user_id "42" show "u1 (42)"; with both keys missing the
            // card shows " ()".
            holder.tvUser.setText(text(request, "user_name") + " (" + text(request, "user_id") + ")");
            String[] f = fields();
            StringBuilder details = new StringBuilder();
            // Steps by two through the label/key pairs, so fields() must have an even length,
            // since f[i + 1] is read for every label.
            for (int i = 0; i < f.length; i += 2) {
                // Puts a newline before every line except the first, so the text has no trailing
                // newline.
                if (details.length() > 0) {
                    details.append('\n');
                }
                details.append(f[i]).append(": ").append(text(request, f[i + 1]));
            }
            holder.tvDetails.setText(details);
            // The listeners are set again on every bind, so a recycled card always acts on the
            // entry it now shows.
            holder.btnApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(request, "approved");
                }
            });
            holder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(request, "rejected");
                }
            });
        }

        @Override
        public int getItemCount() {
            return requests.size();
        }
    }
}
