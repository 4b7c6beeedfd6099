/*
 * Three-step password reset driven by button clicks. Each step sends a JSON body through
 * NetworkController, and on a 200 the shared Reply callback runs that step's ok(), which stores
 * the accepted value and shows the next step's field and button. email and otp are kept in fields
 * so later steps resend exactly the values the earlier steps had accepted. Non-200 replies show
 * the server's message and failures a network error, and the last step's success closes the
 * screen.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Password reset in three steps, opened from the login screen: the email gets a code, the code is
 * checked, then the new password is sent with both.
 */
public class ForgotActivity extends AppCompatActivity {

    EditText etEmail, etOtp, etNewPass;
    Button btnSendCode, btnVerify, btnReset;
    ProgressDialog pd;
    NetworkController networkController;
    /**
     * Both stay null until their step succeeds: email is set after the code is sent, otp after it
     * is verified.
     */
    String email, otp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        etEmail = findViewById(R.id.etEmail);
        etOtp = findViewById(R.id.etOtp);
        etNewPass = findViewById(R.id.etNewPass);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnVerify = findViewById(R.id.btnVerify);
        btnReset = findViewById(R.id.btnReset);
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait");
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed and lowercased before it is sent and stored.
                final String mail = etEmail.getText().toString().trim().toLowerCase();
                if (mail.isEmpty()) {
                    etEmail.setError("Enter your email");
                    return;
                }
                JsonObject body = new JsonObject();
                body.add("email", new JsonPrimitive(mail));
                pd.show();
                networkController.sendEmail(body).enqueue(new Reply() {
                    @Override
                    void ok() {
                        // Stored only on success, so editing the email field afterwards has no
                        // effect until a new code is sent.
                        email = mail;
                        Toast.makeText(ForgotActivity.this, "Code sent to " + mail, Toast.LENGTH_SHORT).show();
                        etOtp.setVisibility(View.VISIBLE);
                        btnVerify.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, and an empty code is stopped locally.
                final String code = etOtp.getText().toString().trim();
                if (code.isEmpty()) {
                    etOtp.setError("Enter the code");
                    return;
                }
                JsonObject body = new JsonObject();
                // Uses the stored address from step one, not the current text of the email field.
                body.add("email", new JsonPrimitive(email));
                body.add("otp", new JsonPrimitive(code));
                pd.show();
                networkController.sendOTP(body).enqueue(new Reply() {
                    @Override
                    void ok() {
                        // Kept for the reset step, which sends it again alongside the email.
                        otp = code;
                        Toast.makeText(ForgotActivity.this, "Code verified", Toast.LENGTH_SHORT).show();
                        etNewPass.setVisibility(View.VISIBLE);
                        btnReset.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the length check, so surrounding spaces don't count: "abcdef" (6)
                // is rejected and "abcdefg" (7) passes.
                String pass = etNewPass.getText().toString().trim();
                // Same rule as the login and change-password screens.
                if (pass.length() <= 6) {
                    etNewPass.setError("Password must be greater than 6 characters");
                    return;
                }
                JsonObject body = new JsonObject();
                body.add("email", new JsonPrimitive(email));
                // Both values come from the earlier steps' successful replies.
                body.add("otp", new JsonPrimitive(otp));
                body.add("password", new JsonPrimitive(pass));
                pd.show();
                networkController.resetPass(body).enqueue(new Reply() {
                    @Override
                    void ok() {
                        Toast.makeText(ForgotActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
                        // Closing this screen returns to the screen that opened it.
                        finish();
                    }
                });
            }
        });
    }

    /** Dismisses the dialog; a 200 goes to ok(), anything else toasts the server's message. */
    abstract class Reply implements Callback<JsonObject> {
        /**
         * Each step's own success action, run only on a 200 and after the dialog is dismissed.
         */
        abstract void ok();

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // The dialog is dismissed before branching, so both success and error close it.
            pd.dismiss();
            if (response.code() == 200) ok();
            else Toast.makeText(ForgotActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            pd.dismiss();
            Toast.makeText(ForgotActivity.this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }
}
