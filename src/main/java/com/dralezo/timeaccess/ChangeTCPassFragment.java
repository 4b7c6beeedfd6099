/*
 * Sends a value typed by the user to the server's Setdefault endpoint as def_pass, authorised with
 * the stored bearer token and email. When the server answers 201 it shows a success toast and goes
 * back to the previous screen. Any other code, or a network failure, shows a short Failed toast.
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
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeTCPassFragment extends Fragment {
    /**
     * Input for the value sent as def_pass.
     */
    EditText defPass;
    /**
     * Created again on each click, just before the request is sent.
     */
    NetworkController networkController;
    SharedPreferences prefs;
    Button btnsetdef;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_changetc,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view=getView();
        defPass=view.findViewById(R.id.etsetdef);
        btnsetdef=view.findViewById(R.id.btnsetpass);
        prefs=getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        btnsetdef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a toast and sends nothing; otherwise the trimmed text is
                // what gets sent.
                if(defPass.getText().toString().isEmpty()){
                    Toast.makeText(getContext(),"Field blank",Toast.LENGTH_SHORT).show();
                }
                else {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("def_pass", new JsonPrimitive(defPass.getText().toString().trim()));
                    networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                    // The token and email are read from preferences at click time.
                    networkController.Setdefault("Bearer " + prefs.getString("token", null), prefs.getString("email", null), jsonObject).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // The user may have left the screen before the reply came.
                            if (!isAdded()) return;
                            Log.d("TAG", "onResponse: " + response.body());
                            Log.d("TAG", "onResponse: " + response.code());
                            // Only 201 counts as success here, unlike the 200 the password-change
                            // screen expects.
                            if (response.code() == 201) {
                                Toast.makeText(getContext(), "Password changed successfully", Toast.LENGTH_SHORT).show();
                                // Pops back only when there is a back-stack entry; otherwise this
                                // screen stays in place.
                                if (getFragmentManager().getBackStackEntryCount() > 0) {
                                    getFragmentManager().popBackStack();
                                }
                            } else {
                                Toast.makeText(getContext(), "Failed", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A network failure gives the same Failed toast as a rejected reply.
                            Toast.makeText(getContext(), "Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
