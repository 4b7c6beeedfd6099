/*
 * Confirms an email change with a code. The new address comes from the "email" argument and the
 * code from the text field, and both go to validateEmailOTP with the stored token and the current
 * stored email as headers. On a 200 the stored email is replaced and the back stack is popped past
 * the previous form; other replies and failures only dismiss the dialog and show a toast.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The second step of changing the account email: the code mailed to the new address (argument
 * "email") confirms it, and the stored email becomes the new address.
 */
public class EmailOTPFragment extends Fragment {
    EditText etOtp;
    Button btnVerify;
    SharedPreferences prefs;
    ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up in onActivityCreated.
        return inflater.inflate(R.layout.fragment_email_otp, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is already set at this point, so the views can be found here.
        View view = getView();
        etOtp = view.findViewById(R.id.etOtp);
        btnVerify = view.findViewById(R.id.btnVerify);
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        pd = new ProgressDialog(getContext());
        pd.setMessage("Verifying");
        // The code that adds this fragment must pass the "email" argument; it is read once and
        // used in every verify attempt.
        final String newEmail = getArguments().getString("email");

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etOtp.getText().toString().trim();
                // An empty code is stopped locally and no request is sent.
                if (code.isEmpty()) {
                    etOtp.setError("Enter the code");
                    return;
                }
                JsonObject body = new JsonObject();
                body.add("email", new JsonPrimitive(newEmail));
                body.add("otp", new JsonPrimitive(code));
                // Shown before the call and dismissed in both callbacks, so every outcome closes
                // it.
                pd.show();
                // The email header still carries the old stored address, because the stored email
                // is replaced only after this call succeeds.
                RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class)
                        .validateEmailOTP("Bearer " + prefs.getString("token", null), prefs.getString("email", null), body)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                pd.dismiss();
                                if (response.code() == 200) {
                                    // Later calls must send the new address in the email header.
                                    prefs.edit().putString("email", newEmail).apply();
                                    Toast.makeText(getContext(), "Email changed to " + newEmail, Toast.LENGTH_SHORT).show();
                                    // Back past the change-email form to the screen that opened it.
                                    FragmentManager fm = getFragmentManager();
                                    // With a back stack such as [A, B, C], where C is this
                                    // fragment and B the change-email form, popping B inclusive
                                    // removes B and C and leaves A showing.
                                    int count = fm.getBackStackEntryCount();
                                    if (count >= 2) {
                                        fm.popBackStack(fm.getBackStackEntryAt(count - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    } else {
                                        // With fewer than two entries only the top entry is
                                        // popped.
                                        fm.popBackStack();
                                    }
                                } else {
                                    // On any non-200 reply the stored email stays as it was and
                                    // the user can try another code.
                                    Toast.makeText(getContext(), RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // A failure leaves everything as it was, so the same code can be
                                // sent again.
                                pd.dismiss();
                                Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }
}
