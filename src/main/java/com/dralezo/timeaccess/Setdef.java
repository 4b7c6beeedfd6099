/*
 * Handles two password flows. The first button posts a non-empty default password with the stored
 * bearer token and email, and opens the home screen on a 201 reply. The save button shows a
 * progress dialog and checks the current password by logging in with the stored email. It then
 * requires the new password to be longer than six characters and to equal its confirmation before
 * calling resetPass with the email and new password. Each outcome dismisses the dialog and reports
 * through a field error, a toast or an alert, and onDestroy dismisses any dialog still showing.
 */
package com.dralezo.timeaccess;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Setdef extends AppCompatActivity {
    public static final String TAG = "SetdefActivity";
    EditText editTextset;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    OkHttpClient okHttpClient;
    NetworkController networkController;
    Button btnsetdef;
    Button btnSave;
    TextInputLayout textdefpass;
    Gson gson = new Gson();
    EditText etPass, etConfirm, etCpass;
    ProgressDialog pd;
    AlertDialog alertDialog;
    /**
     * Read from the fields only after the login check succeeds, so they hold what was typed when
     * the reply arrived.
     */
    String pass, confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setdef);

        // Created once and used for the whole save sequence; every branch of the save callbacks
        // below dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage("Password change in progress");

        editTextset = findViewById(R.id.etsetdef);
        textdefpass = findViewById(R.id.usersetfef);
        etCpass = findViewById(R.id.etCpass);
        etConfirm = findViewById(R.id.etconfirm);
        etPass = findViewById(R.id.etpass);
        btnsetdef = findViewById(R.id.btnsetpass);
        textdefpass.setHint("Default Password");
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        okHttpClient = new OkHttpClient.Builder().build();

        btnSave = findViewById(R.id.button3);

        // The field is reassigned on each default-password click; resetPass later calls whichever
        // instance the field holds at that moment.
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        btnsetdef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a completely empty field is refused; otherwise the trimmed text is sent as
                // def_pass.
                if (editTextset.getText().toString().isEmpty()) {
                    Toast.makeText(Setdef.this, " Cannot Be Empty", Toast.LENGTH_SHORT).show();
                } else {
                    JsonObject object = new JsonObject();
                    object.add("def_pass", new JsonPrimitive(editTextset.getText().toString().trim()));
                    networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
                    networkController.Setdefault("Bearer " + prefs.getString("token", null), prefs.getString("email", null), object).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                            // Only 201 counts as success. Any other code, like a network failure,
                            // ends silently with no message.
                            if (!(response.code() == 201)) {
                                return;
                            } else {
                                Toast.makeText(Setdef.this, "Success", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(Setdef.this, HomeActivity.class);
                                // The home screen is started on top, and this activity is not
                                // finished.
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {

                        }
                    });
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is shown only if the activity is not finishing, because showing a
                // dialog over a closing activity can fail.
                if (!isFinishing()) pd.show();

                JsonObject params = new JsonObject();
                params.add("email", new JsonPrimitive(prefs.getString("email", null)));
                // The current password is sent exactly as typed, without trimming, to be verified
                // by login.
                params.add("password", new JsonPrimitive(etCpass.getText().toString()));
                NetworkController network = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

                network.login(params).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The login reply picks the path: 200 with ok true goes on to validation,
                        // while 200 with ok false or a 401 marks the current password invalid. Any
                        // other code shows the server's error message.
                        if (response.code() == 200) {
                            if (response.body().get("ok").getAsBoolean()) {
                                pass = etPass.getText().toString();
                                confirm = etConfirm.getText().toString();
                                // The length must be strictly over six characters: six characters
                                // are refused, and seven are accepted.
                                if (pass.length() > 6) {
                                    if (pass.equals(confirm)) {
                                        JsonObject object = new JsonObject();
                                        object.add("email", new JsonPrimitive(prefs.getString("email", null)));
                                        object.add("password", new JsonPrimitive(pass));
                                        // The reset request carries only the email and the new
                                        // password; the login above is what proved the current
                                        // one.
                                        networkController.resetPass(object).enqueue(new Callback<JsonObject>() {
                                            @Override
                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                Log.d("TAG", "onResponse: " + response.code());
                                                if (response.code() == 200) {
                                                    if (pd != null) {
                                                        if (pd.isShowing()) {
                                                            pd.dismiss();
                                                        }
                                                    }
                                                    // The fields are cleared only on success, so a
                                                    // failed attempt leaves them in place for
                                                    // correction.
                                                    etCpass.setText("");
                                                    etPass.setText("");
                                                    etConfirm.setText("");
                                                    alertDialog = new AlertDialog.Builder(Setdef.this).create();
                                                    String appName = getResources().getString(R.string.app_name);
                                                    alertDialog.setTitle(appName);
                                                    alertDialog.setMessage("Password changed successfully");
                                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    // Not cancelable by back or an outside touch, so the
                                                    // alert closes only through its OK button.
                                                    alertDialog.setCanceledOnTouchOutside(false);
                                                    alertDialog.setCancelable(false);

                                                    // The reply can arrive after the activity has begun
                                                    // finishing, so the alert is shown only while it is
                                                    // not.
                                                    if (!isFinishing()) alertDialog.show();

                                                } else {
                                                    pd.dismiss();
                                                    Toast.makeText(Setdef.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                                pd.dismiss();
                                                Toast.makeText(Setdef.this, "Network error", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        if (pd != null) {
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        }
                                        etConfirm.setError("Passwords do not match");
                                    }
                                } else {
                                    if (pd != null) {
                                        if (pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                    }
                                    etPass.setError("Password must be greater than 6 characters");
                                }
                            } else {
                                pd.dismiss();
                                etCpass.setError("Invalid password");
                            }
                        } else if (response.code() == 401)
                        {
                            if (pd != null) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                            etCpass.setError("Invalid password");
                        } else {
                            pd.dismiss();
                            Toast.makeText(Setdef.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t.getMessage());
                        Log.d(TAG, "onFailure: " + t.getCause());
                        Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                        pd.dismiss();
                        Toast.makeText(Setdef.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Dismisses any dialog still showing, so none is left attached to the destroyed activity's
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        if (pd != null) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }
}
