/*
 * Changes the account email in two steps. This fragment checks the entered current and new
 * addresses, then asks the server to send a one-time code to the new address through sendEmailOTP.
 * On a 200 reply it swaps itself for EmailOTPFragment, passing the trimmed new address in an
 * "email" argument and adding the transaction to the back stack. Views and the network client are
 * set up in onActivityCreated, once the layout from onCreateView exists.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeEmailFragment extends Fragment {
    EditText newMail, oldMail;
    TextView txtNotFound;
    Button btnSend;
    NetworkController networkController;
    SharedPreferences prefs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_email_fragment, container, false);
    }


    /**
     * getView is non-null here because onCreateView has already returned the inflated layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        newMail = view.findViewById(R.id.editText2);
        oldMail = view.findViewById(R.id.editText);
        txtNotFound = view.findViewById(R.id.txtNotFound);
        btnSend = view.findViewById(R.id.btnSend);
        // Reads the same preferences file as the activities, which holds the "token" and "email"
        // used for authentication and for the old-address check.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The check order is fixed: the addresses must differ, then the old one must match
              // the stored email exactly, then the new one must be non-empty. Only the new address
              // is trimmed.
              if (!oldMail.getText().toString().equals(newMail.getText().toString().trim())){
                  // The current address must equal the stored email exactly without trimming, so a
                  // trailing space fails with "Incorrect email".
                  if (oldMail.getText().toString().equals(prefs.getString("email",null))){
                      final String mail = newMail.getText().toString().trim();
                      // An address that is empty after trimming is rejected here, before any
                      // request is made.
                      if (!mail.equals("")){
                          JsonObject emailObject = new JsonObject();
                          emailObject.add("email", new JsonPrimitive(mail));
                          // The body is {"email": newAddress}, and the stored token and current
                          // email authenticate the request.
                          networkController.sendEmailOTP("Bearer " + prefs.getString("token",null),
                                  prefs.getString("email",null), emailObject)
                                  .enqueue(new Callback<JsonObject>() {
                                      @Override
                                      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                          // The user may have left the screen before the reply came.
                                          if (!isAdded()) return;
                                          Log.d("TAG", "onResponse: " + response.code());
                                          Log.d("TAG", "onResponse: " + newMail.getText().toString());
                                          if (response.code() == 200){
                                              Fragment f = new EmailOTPFragment();
                                              Bundle bundle = new Bundle();
                                              // The code screen receives the trimmed address that
                                              // the code was sent to.
                                              bundle.putString("email",mail);
                                              f.setArguments(bundle);
                                              FragmentManager fm = getFragmentManager();
                                              FragmentTransaction transaction = fm.beginTransaction();
                                              // Adding to the back stack lets Back return to this
                                              // form from the code screen.
                                              transaction.addToBackStack(null);
                                              // commitAllowingStateLoss avoids an exception if the
                                              // activity saved its state while the request was in
                                              // flight.
                                              transaction.replace(R.id.fragment_container,f).commitAllowingStateLoss();
                                          } else {
                                              Toast.makeText(getContext(), RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                          }

                                      }

                                      @Override
                                      public void onFailure(Call<JsonObject> call, Throwable t) {
                                          if (isAdded()) Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                                      }
                                  });
                      }
                      else {
                          // Hides the not-found text so only the empty-address error shows.
                          newMail.setError("Empty email");
                          txtNotFound.setVisibility(View.GONE);
                      }

                  }
                  else {
                      oldMail.setError("Incorrect email");
                  }
              }
              else {
                  newMail.setError("New and old email cannot be same");
              }
            }
        });
    }
}
