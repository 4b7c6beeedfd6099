/*
 * Registers a not-yet-registered user, or edits a registered one, from a form prefilled with the
 * JSON user passed in the "data" extra. onCreate picks the mode from the "patch" extra, parses the
 * matching user type and fills the form. Its buttons open department, shift and location pickers
 * for a result, and onActivityResult stores each pick in a field with a flag. On the register
 * button, validate checks the form, getBody turns the stored user, the fields and the flags into
 * JSON, and Retrofit posts or patches it with the saved token and email. On status 200 the screen
 * finishes and opens HomeActivity.
 */
package com.dralezo.timeaccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterUnregisteredUser extends AppCompatActivity {

    EditText etUN,etFN,etMob,etEmail,etShift,etDep,etUID,etLoc,etpayout;
    Button btnSetDep, btnSetShift,btnSetLoc,btnReg;
    /**
     * Parses the "data" extra into r or u, depending on the mode.
     */
    Gson gson =new Gson();
    private NetworkController networkController;
    private SharedPreferences prefs;
    /**
     * Set only in edit mode, and read by getBody there; u plays the same part in register mode.
     */
    private RegisteredUser r;
    private UnregisteredUser u;
    ImageView logo;
    /**
     * Each flag tells getBody whether to send its value: depSet for depName, locset for locName,
     * shiftSet for shiftId and shift_name. A flag is set either by the prefill in edit mode or by
     * a successful picker result.
     */
    boolean depSet = false;String depName;
    String shift_name;
    boolean shiftSet = false;
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to decide
     * which field a returned pick fills.
     */
    public static final int GET_DEP =9;
    public static final int GET_LOC =13;
    public static final int GET_SHIFT =11;
    boolean locset = false;
    /**
     * Starts empty and is only sent once shiftSet is true, so the empty value never reaches the
     * body through getBody.
     */
    String shiftId = new String();
    private String locName;
    TextInputLayout textusername,textmobile,textshift,textdepartment,textlocation,textemail,textpayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_unregistered_user);
        // finish() marks the activity to close but does not return, so the setup below still runs
        // in this call.
        if (!getIntent().hasExtra("data")){
            this.finish();
        }
        logo=findViewById(R.id.logo);
        etUN = findViewById(R.id.etUN);
        etUID = findViewById(R.id.etUID);
        etFN = findViewById(R.id.etFN);
        etMob = findViewById(R.id.etMob);
        etEmail = findViewById(R.id.etEmail);
        etShift = findViewById(R.id.etShift);
        etDep = findViewById(R.id.etDep);
        btnSetShift = findViewById(R.id.btnSetShift);
        btnSetDep = findViewById(R.id.btnSetDep);
        btnSetLoc = findViewById(R.id.btnSetLoc);
        btnReg = findViewById(R.id.btnReg);
        etLoc =findViewById(R.id.etLoc);
        etpayout = findViewById(R.id.etpayout);
        textusername = findViewById(R.id.fullname);
        textemail = findViewById(R.id.useremail);
        textmobile = findViewById(R.id.usermobile);
        textshift =findViewById(R.id.usershift);
        textdepartment = findViewById(R.id.userdep);
        textlocation = findViewById(R.id.userloc);
        textpayout = findViewById(R.id.userpayout);
        textusername.setHint("Full Name*");
        textemail.setHint("Email ID");
        textmobile.setHint("Mobile");
        textdepartment.setHint("Select Department");
        textshift.setHint("Select Shift");
        textlocation.setHint("Select Location");
        textpayout.setHint("Cost Per Hour");
        // Defaults the payout to 0, so an untouched field sends cph 0.
        etpayout.setText("0");
        Glide.with(this).load(R.drawable.splash_logo_removebg).into(logo);

        // The prefs hold the "token" and "email" values that each request sends as headers.
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);

       // Read before the listeners are made, because getBody uses this flag to choose between r
       // and u.
       patch = getIntent().hasExtra("patch");
       // Each picker is started with the extra "res" set to true and its own request code, and its
       // answer arrives in onActivityResult.
       btnSetDep.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent i = new Intent(RegisterUnregisteredUser.this, DepartmentsActivity.class);
               i.putExtra("res",true);
               startActivityForResult(i,GET_DEP);
           }
       });
        btnSetShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegisterUnregisteredUser.this, ShiftsActivity.class);
                i.putExtra("res",true);
                startActivityForResult(i,GET_SHIFT);
            }
        });
        btnSetLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegisterUnregisteredUser.this, LocationsActivity.class);
                i.putExtra("res",true);
                startActivityForResult(i,GET_LOC);
            }
        });
       // Edit mode prefills only non-empty values. Setting the flags here means a department,
       // shift or location left unchanged is still sent in the patch body.
       if (patch){
            etpayout.setText("0");
           btnReg.setText("Edit User");
           // r must be parsed here, before any tap, since getBody reads its id and user name.
           r = gson.fromJson(getIntent().getStringExtra("data"),RegisteredUser.class);
           etUID.setText(r.getUserId());
           if (!isEmpty(r.getUserName())){
               etUN.setText(r.getUserName());
           }else {
               // A user with no user name gets the field hidden instead of left blank.
               etUN.setVisibility(View.GONE);
           }
           if (!isEmpty(r.getName()))
           etFN.setText(r.getName());
           if (!isEmpty(r.getMobNo()))
               etMob.setText(r.getMobNo());
           if (!isEmpty(r.getCosthour()))
               etpayout.setText(r.getCosthour());
           if (!isEmpty(r.getDepName())) {
               etDep.setText(r.getDepName());
               depSet = true;
           depName = r.getDepName();

           }
           if (!isEmpty(r.getEmail()))
               etEmail.setText(r.getEmail());
             if (!isEmpty(r.getShift_name())){
                 shiftSet =true;
                 etShift.setText(r.getShift_name());
                 shift_name = r.getShift_name();
                 // The stored shift id goes with the name, so a kept shift sends both "shift" and
                 // "shift_name".
                 shiftId = r.getShift();
             }
           if (!isEmpty(r.getLoc_name())) {
               etLoc.setText(r.getLoc_name());
               locName = r.getLoc_name();
               locset = true;
           }
           btnReg.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   if (validate()){
                       JsonObject body = getBody();
                       // The token goes in as a Bearer authorization value and the saved email as
                       // a second argument. The call runs asynchronously and its callbacks run
                       // later.
                       networkController.patchRegisteredUser("Bearer "+prefs.getString("token",null),prefs.getString("email",null),body).enqueue(new Callback<JsonObject>() {
                           @Override
                           public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                               // Only status 200 counts as success. Any other status leaves this
                               // screen open with the server's message.
                               if (response.code()==200){
                                   Toast.makeText(RegisterUnregisteredUser.this, "User Edited Successfully", Toast.LENGTH_SHORT).show();
                                   // The screen closes and HomeActivity opens in its place.
                                   finish();
                                   startActivity(new Intent(RegisterUnregisteredUser.this,HomeActivity.class));
                               }
                               else {
                                   Toast.makeText(RegisterUnregisteredUser.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                               }
                           }

                           @Override
                           public void onFailure(Call<JsonObject> call, Throwable t) {
                               Toast.makeText(RegisterUnregisteredUser.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                           }
                       });
                   }else {
                       Toast.makeText(RegisterUnregisteredUser.this, "Please fill in all the details", Toast.LENGTH_SHORT).show();
                   }
               }
           });
       }else {
           // Register mode parses an UnregisteredUser into u, whose id and user name getBody sends
           // unchanged.
           u=gson.fromJson(getIntent().getStringExtra("data"),UnregisteredUser.class);
           etUID.setText(u.getUserId());
           // An empty user name hides the field, but getBody still sends the empty name.
           if (u.getUserName().length()==0){
               etUN.setVisibility(View.GONE);
           }else {
               etUN.setText(u.getUserName());
           }

           btnReg.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   if (validate()){
                       // In register mode the button is disabled while the request is out, so a
                       // second tap cannot post the same user twice.
                       btnReg.setClickable(false);
                       JsonObject body = getBody();
                       networkController.postRegisteredUser("Bearer "+prefs.getString("token",null),prefs.getString("email",null),body).enqueue(new Callback<JsonObject>() {
                           @Override
                           public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                               // Logs the whole response before its status is checked.
                               Log.d("TAG", "onResponse: "+response);
                               if (response.code()==200){
                                   Toast.makeText(RegisterUnregisteredUser.this, "User Registered", Toast.LENGTH_SHORT).show();
                                   finish();
                                   startActivity(new Intent(RegisterUnregisteredUser.this,HomeActivity.class));
                               }
                               else {
                                   // Not registered: the button takes a tap again.
                                   btnReg.setClickable(true);
                                   Toast.makeText(RegisterUnregisteredUser.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                               }
                           }

                           @Override
                           public void onFailure(Call<JsonObject> call, Throwable t) {
                               Log.d("TAG", "onFailure: "+t.getLocalizedMessage());
                               // A failed call also re-enables the button, so the user can retry.
                               btnReg.setClickable(true);
                               Toast.makeText(RegisterUnregisteredUser.this, "Could not reach the server", Toast.LENGTH_SHORT).show();
                           }
                       });
                   }else {
                       Toast.makeText(RegisterUnregisteredUser.this, "Please fill in all the details", Toast.LENGTH_SHORT).show();
                   }

               }
           });
       }
    }
    /**
     * Set in onCreate to true when the intent carries a "patch" extra at all, whatever its value.
     */
    boolean patch;

    /**
     * Builds the request body. user_id and user_name come from the parsed user, not from the form.
     * Name, email and mobile are trimmed from the form, and an empty field is sent as an empty
     * string. Department, location and shift are added only when their flags are set, and cph is
     * always added.
     */
    private JsonObject getBody(){
        JsonObject object = new JsonObject();
        if (patch){
            object.add("user_id",new JsonPrimitive(r.getUserId()));
            // A user with no user name, whose field the form hides, is sent an empty one.
            object.add("user_name",new JsonPrimitive(defaultString(r.getUserName())));
        }else {
            object.add("user_id",new JsonPrimitive(u.getUserId()));
            object.add("user_name",new JsonPrimitive(u.getUserName()));
        }
        // "  Ann  " is sent as "Ann". The trimmed text is sent even when it is empty.
        object.add("name",new JsonPrimitive(etFN.getText().toString().trim()));
        object.add("email",new JsonPrimitive(etEmail.getText().toString().trim()));
        object.add("mob_no",new JsonPrimitive(etMob.getText().toString().trim()));
        // Keys whose flag is false are left out of the body, rather than sent as empty strings.
        if (depSet){
            object.add("dep_name",new JsonPrimitive(depName));
        }
        if (locset){
            object.add("loc_name",new JsonPrimitive(locName));
        }
        if (shiftSet){
            object.add("shift",new JsonPrimitive(shiftId));
            object.add("shift_name",new JsonPrimitive(shift_name));
        }
        Double d;
        // An empty or blank payout field, or a lone ".", sends cph 0; "12.5" sends 12.5 as a
        // number, not a string.
        String payout = etpayout.getText().toString().trim();
        if (isNotEmpty(payout) && !payout.equals(".")) {
             d = Double.parseDouble(payout);
            object.add("cph",new JsonPrimitive(d));
        }
        else {
            // Fallback for an empty or "." payout, giving cph 0.0.
            d = Double.parseDouble("0");
            object.add("cph",new JsonPrimitive(d));
        }

        return object;
    }

    /**
     * Handles the three pickers by request code. RESULT_OK copies the returned extra into the
     * stored value, its flag and its text field. Any other result keeps the earlier choice and
     * only shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GET_DEP){
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "Department set to "+data.getStringExtra("dep"), Toast.LENGTH_SHORT).show();
                // The department comes back in the "dep" extra and is stored both for getBody and
                // for display.
                depName = data.getStringExtra("dep");
                depSet = true;
                etDep.setText(data.getStringExtra("dep"));
            }
            else{
                Toast.makeText(this, "Back key pressed", Toast.LENGTH_SHORT).show();
            }
        }
        if(requestCode == GET_LOC){
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "Location set to "+data.getStringExtra("loc"), Toast.LENGTH_SHORT).show();
                // The location comes back in the "loc" extra. Setting locset makes getBody add
                // loc_name.
                locName = data.getStringExtra("loc");
                locset = true;
                etLoc.setText(data.getStringExtra("loc"));
            }
            else{
                Toast.makeText(this, "Back key pressed", Toast.LENGTH_SHORT).show();
            }
        }
        if(requestCode == GET_SHIFT){
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "Shift set to "+data.getStringExtra("shift"), Toast.LENGTH_SHORT).show();
                shift_name = data.getStringExtra("shift");
                // The shift picker returns both the name ("shift") and its id ("id"), and getBody
                // sends both.
                shiftId = data.getStringExtra("id");
                shiftSet = true;
                etShift.setText(data.getStringExtra("shift"));
            }
            else{
                Toast.makeText(this, "Back key pressed", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Only the full name is required. The check is on the untrimmed text, so a name of only spaces
     * passes here, and getBody then sends it as an empty string.
     */
    private boolean validate(){
        return (!etFN.getText().toString().equals(""));
    }
}
