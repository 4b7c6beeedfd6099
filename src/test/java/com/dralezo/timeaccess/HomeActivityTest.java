/*
 * Drives the home screen after a sign-in and checks what setting it up does and where each menu
 * button leads. Setting up must store the device id and send this instance's push token to the
 * account's fcm_tokens under that id. It must also enqueue one device-status work item tagged with
 * StatusService's class name. Buttons that start activities are checked against the next started
 * intent. Buttons that swap in a fragment are checked by the container's contents and by which
 * toolbar and menu are visible, then undone with back.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void registersTheDeviceAndOpensEachEntry() throws Exception {
        signIn();
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("device-1", prefs().getString("device_id", null));
        FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
        // The token is read from the same FirebaseInstanceId the activity uses, so the value sent
        // to the backend can be compared exactly.
        String token = iid.getToken(iid.getId(), FirebaseMessaging.INSTANCE_ID_SCOPE);
        // Registration finishes asynchronously, so the test waits until the account holds the
        // device key before reading it.
        waitFor(() -> account().getAsJsonObject("fcm_tokens").has("device-1"));
        assertEquals(token, account().getAsJsonObject("fcm_tokens").get("device-1").getAsString());
        List<WorkInfo> work = deviceStatusWork();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(StatusService.class.getName()));

        // ids and screens are parallel arrays: button i must start screens[i], so both must keep
        // the same order and length.
        int[] ids = {R.id.btnEZAssign, R.id.btnShifts, R.id.btnLocations, R.id.btnHolidays, R.id.btnRegisteredUsers,
                R.id.btnUnregisteredUsers, R.id.btnReports, R.id.btnRequests, R.id.btnTasks, R.id.btnNotifications,
                R.id.btnManual, R.id.btnSetdef};
        Class<?>[] screens = {EZAssign.class, ShiftsActivity.class, LocationsActivity.class, HolidaysActivity.class,
                RegisteredUsersActivity.class, UnregisteredUsersActivity.class, ReportDetails.class, RequestsActivity.class,
                Taskmanagement.class, NotificationList.class, ManulActivity.class, Setdef.class};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            // getNextStartedActivity consumes the recorded intent, so each click is checked
            // against its own start only.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        View homeToolbar = a.findViewById(R.id.toolbar);
        int[] fids = {R.id.btnDepartments, R.id.btnHelp, R.id.btnSettings};
        Class<?>[] fragments = {DepartmentsFragment.class, HelpChatFragment.class, SettingsFragment.class};
        for (int i = 0; i < fids.length; i++) {
            click(a, fids[i]);
            // Fragment transactions are queued, and executing them lets findFragmentById see the
            // new fragment.
            a.getSupportFragmentManager().executePendingTransactions();
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(fragments[i], f.getClass());
            // While a fragment is shown, the home menu and the activity toolbar are hidden and the
            // fragment's own toolbar takes their place.
            assertFalse(a.findViewById(R.id.homeMenu).isShown());
            assertFalse(homeToolbar.isShown());
            assertTrue(f.getView().findViewById(R.id.toolbar).isShown());

            // Back pops the fragment and must restore the home menu and toolbar, because each pass
            // of the loop starts from the home state.
            a.onBackPressed();
            a.getSupportFragmentManager().executePendingTransactions();
            assertTrue(a.findViewById(R.id.homeMenu).isShown());
            assertTrue(homeToolbar.isShown());
        }
    }
}
