/*
 * Runs the login screen: on start it reads the shared preferences file named by R.string.prefs,
 * and if a "token" string is stored it opens HomeActivity and finishes; otherwise it waits for
 * input. The login button posts the trimmed email and password through NetworkController.login. A
 * 200 reply whose "ok" is true stores the email, token and terminal number in those same
 * preferences, then switches to HomeActivity, so the next launch skips this screen. Text watchers
 * clear field errors as the user types. Two links open ForgotActivity or a WhatsApp chat whose
 * number comes from a manifest meta-data value.
 */
package com.dralezo.timeaccess;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Object.toString gives the class name plus an identity hash, so each activity instance logs
     * under its own tag.
     */
    public final String TAG = this.toString();
    EditText etEmail, etPass;
    MaterialCardView btnLogin;
    /**
     * The editor and prefs both point at the same preferences file, so values put through the
     * editor are visible to prefs once applied.
     */
    SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    Gson gson = new Gson();

    NetworkController networkController;

    TextInputLayout tilEmail, tilPass;

    /**
     * Stays null if the package lookup below fails; the support link reads its metaData later.
     */
    ApplicationInfo applicationInfo = null;

    TextView txtAsk, txtForgot;

    TextView poweredBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtAsk = findViewById(R.id.newUser);
        poweredBy = findViewById(R.id.textView18);

        String app_name = getResources().getString(R.string.app_name);

        // Any app name other than the exact string "Time Access" is shown as plain text; that
        // exact name is shown as two bold, coloured words.
        if(!app_name.equals("Time Access")) poweredBy.setText(app_name);
        else {
            String text = "<b><font color='#000000'>Time</font></b>" +
                         "<b><font color='#ff3333'>Access</font></b>";
            poweredBy.setText(Html.fromHtml(text));
        }

        txtForgot = findViewById(R.id.tvForgot);

        etEmail = findViewById(R.id.editTextEmail);
        etPass = findViewById(R.id.editTextPassword);
        btnLogin = findViewById(R.id.button3);

        editor = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE).edit();
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);

        tilEmail = findViewById(R.id.outlinedTextField2);
        tilPass = findViewById(R.id.outlinedTextField4);

        try {
            // GET_META_DATA is needed for applicationInfo.metaData to be filled in; without it the
            // support link has no bundle to read.
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // As soon as the user edits the email field, any "Invalid Email" error set by the login
        // button is removed.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(tilEmail.isErrorEnabled()) tilEmail.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(tilPass.isErrorEnabled()) tilPass.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Nothing has been put on the editor yet, so this apply writes no changes.
        editor.apply();

        // With no stored token, "notifs" is reset to an empty JSON array, so no notification list
        // carries over between logins.
        if(prefs.getString("token", null)==null){
            ArrayList notifs = new ArrayList<>();
            editor.putString("notifs", gson.toJson(notifs));
            editor.apply();
        }

        if(!prefs.contains("notification")){
            // This is only staged on the shared editor and reaches storage when that editor is
            // next applied, which in this class happens on a successful login.
            editor.putBoolean("notification", true);
        }

        if (prefs.getString("token", null) != null) {
            // finish() removes the login screen from the back stack, so Back from HomeActivity
            // does not return here.
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }

        txtForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ForgotActivity.class));
            }
        });

        txtAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The meta-data value is split on underscores and only its first two parts are
                // joined, e.g. "12_345" becomes phone=12345 in the URL.
                String phone = applicationInfo.metaData.getString("DEALER_SUPPORT_CONTACT");
                String url = "https://api.whatsapp.com/send?phone="+phone.split("_")[0]+phone.split("_")[1]+"&text=I%20need%20support%20&source=&data=";
                try {
                    PackageManager pm = getPackageManager();
                    // Throws if WhatsApp is not installed
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(MainActivity.this, "WhatsApp app not installed in your phone", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        });

        // The login handler below builds its own proxy from the same factory rather than using
        // this field.
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString();
                // A failed check only shows an error on the field; the request below is still
                // sent.
                if (!isValidEmail(email)) {
                    tilEmail.setError("Invalid Email");
                }

                String pass = etPass.getText().toString();
                if (!isValidPassword(pass)) {
                    tilPass.setError("Invalid Password");
                }

                Log.d(TAG, "onClick: login");


                JsonObject params = new JsonObject();
                // The email is trimmed and lowercased and the password only trimmed; the checks
                // above ran on the untrimmed text.
                params.add("email", new JsonPrimitive(etEmail.getText().toString().trim().toLowerCase()));
                params.add("password", new JsonPrimitive(etPass.getText().toString().trim()));

                RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class)
                        .login(params)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // Only status 200 is examined further; any other code shows the
                                // invalid-credentials toast, and a 200 whose "ok" is false shows
                                // nothing.
                                if (response.code() == 200) {
                                    if (response.body().get("ok").getAsBoolean()) {
                                        Log.d(TAG, "onResponse: " + response.code());
                                        JsonObject data = response.body().get("data").getAsJsonObject();
                                        editor.putString("email", data.get("email").getAsString());
                                        // The stored token is what the start-up check reads, so
                                        // saving it here makes later launches go straight to
                                        // HomeActivity.
                                        editor.putString("token", data.get("token").getAsString());
                                        editor.putString("c_code", data.get("terminal_no").getAsString());
                                        editor.apply();

                                        Toast.makeText(MainActivity.this, "Login Successful", Toast.LENGTH_SHORT).show();

                                        startActivity(new Intent(MainActivity.this, HomeActivity.class));
                                        finish();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, "Invalid Username/Password", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // Network or parsing failures are only logged; the user gets no
                                // message.
                                Log.d(TAG, "onFailure: "+t.getMessage());
                            }
                        });
            }
        });

    }

    private boolean isValidEmail(String email) {
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Needs at least seven characters: "abcdef" (6) fails and "abcdefg" (7) passes.
     */
    private boolean isValidPassword(String pass) {
        return pass != null && pass.length() > 6;
    }

}
