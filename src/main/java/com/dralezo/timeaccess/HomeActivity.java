package com.dralezo.timeaccess;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Where login leads: a menu of the admin screens, and fragment_container for the fragments
 * (Departments, Help, Settings and the account fragments they open). Fragments hide this screen's
 * toolbar and hand in their own through setToolbar.
 */
public class HomeActivity extends AppCompatActivity {

    Toolbar homeToolbar;
    View menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        homeToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(homeToolbar);
        menu = findViewById(R.id.homeMenu);
        // After a recreation the restored back stack still covers the menu.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) menu.setVisibility(View.GONE);

        // Back to the menu: the fragments' toolbars are gone, so this screen's own comes back.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean home = getSupportFragmentManager().getBackStackEntryCount() == 0;
                menu.setVisibility(home ? View.VISIBLE : View.GONE);
                if (home) {
                    setSupportActionBar(homeToolbar);
                    getSupportActionBar().show();
                }
            }
        });

        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        // Read by ChangePassFragment and SbjMessagingService.
        prefs.edit().putString("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).apply();

        // Getting the push token blocks, so it runs on its own thread, like the token deletion in
        // ChangePassFragment; the same (instance id, scope) pair is what logout deletes.
        final SbjMessagingService messaging = new SbjMessagingService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
                    messaging.sendTokenToServer(iid.getToken(iid.getId(), FirebaseMessaging.INSTANCE_ID_SCOPE));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("Device Status", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(StatusService.class, 15, TimeUnit.MINUTES).build());

        open(R.id.btnEZAssign, EZAssign.class);
        open(R.id.btnShifts, ShiftsActivity.class);
        open(R.id.btnLocations, LocationsActivity.class);
        open(R.id.btnHolidays, HolidaysActivity.class);
        open(R.id.btnRegisteredUsers, RegisteredUsersActivity.class);
        open(R.id.btnUnregisteredUsers, UnregisteredUsersActivity.class);
        open(R.id.btnReports, ReportDetails.class);
        open(R.id.btnRequests, RequestsActivity.class);
        open(R.id.btnTasks, Taskmanagement.class);
        open(R.id.btnNotifications, NotificationList.class);
        open(R.id.btnManual, ManulActivity.class);
        open(R.id.btnSetdef, Setdef.class);

        show(R.id.btnDepartments, DepartmentsFragment.class);
        show(R.id.btnHelp, HelpChatFragment.class);
        show(R.id.btnSettings, SettingsFragment.class);
    }

    private void open(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, screen));
            }
        });
    }

    private void show(int id, final Class<? extends Fragment> fragment) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, getSupportFragmentManager().getFragmentFactory()
                                .instantiate(getClassLoader(), fragment.getName()))
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    /** The hosted fragments put their own toolbar in place of this screen's (which they hide). */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
