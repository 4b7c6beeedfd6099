/*
 * Drives the user form RegisterUnregisteredUser in edit and register modes against the test
 * backend and checks the exact user record it writes. pick replays a picker round trip by hand. It
 * reads the intent started for result, builds that picker with it, taps a row and feeds the
 * picker's result back to the form. Further tests cover a missing user name, a lone "." as payout,
 * refused and unreachable saves, and the full-name requirement.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class RegisterUserTest extends AppTestBase {

    /** Opens a picker from the form's button, taps row pos and hands the pick back to the form. */
    static void pick(Activity form, int button, Class<? extends Activity> screen, int list, int pos) {
        click(form, button);
        // Taking the started-for-result intent also proves which screen the button asked for.
        ShadowActivity.IntentForResult req = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(screen.getName(), req.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(screen, req.intent).setup().get();
        RecyclerView rv = picker.findViewById(list);
        // Every picker used here lists 3 rows, so pick waits for 3.
        rows(rv, 3);
        row(rv, pos).performClick();
        // The request's own intent identifies which request is answered, and the picker's result
        // intent is passed as the data.
        shadowOf(form).receiveResult(req.intent, Activity.RESULT_OK, result(picker));
    }

    @Test
    public void editsAUserWithPickedDepartmentShiftAndLocation() {
        signIn();
        Activity list = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvRegs);
        rows(rv, 5);
        row(rv, 0).performClick();
        Activity a = follow(list, RegisterUnregisteredUser.class).get();
        assertEquals("Edit User", ((Button) a.findViewById(R.id.btnReg)).getText().toString());
        // The form is prefilled from the tapped row, payout shows as 150.0 and the button reads
        // Edit User.
        assertEquals(Arrays.asList("EMP-1", "asha", "Asha Verma", "150.0", "Accounts", "General", "Head Office"),
                Arrays.asList(text(a, R.id.etUID), text(a, R.id.etUN), text(a, R.id.etFN), text(a, R.id.etpayout),
                        text(a, R.id.etDep), text(a, R.id.etShift), text(a, R.id.etLoc)));

        // The padded name is saved as "Asha Rao", so the form trims it.
        type(a, R.id.etFN, " Asha Rao ");
        type(a, R.id.etMob, "9811111111");
        pick(a, R.id.btnSetDep, DepartmentsActivity.class, R.id.rvDep, 2);
        assertEquals("Sales", text(a, R.id.etDep));
        pick(a, R.id.btnSetShift, ShiftsActivity.class, R.id.rvShifts, 1);
        assertEquals("Night", text(a, R.id.etShift));
        pick(a, R.id.btnSetLoc, LocationsActivity.class, R.id.rvDep, 1);
        assertEquals("Warehouse", text(a, R.id.etLoc));
        click(a, R.id.btnReg);
        waitForToast("User Edited Successfully");
        assertTrue(a.isFinishing());
        follow(a, HomeActivity.class);

        // Gson's lenient parser accepts the unquoted keys, and JsonObject equality ignores key
        // order. The shift is saved both as the id sh2 and as the name Night.
        assertEquals(JsonParser.parseString("{_id:ru1,user_id:EMP-1,user_name:asha,name:'Asha Rao',email:'asha@timeaccess.test',"
                + "mob_no:'9811111111',dep_name:Sales,loc_name:Warehouse,shift:sh2,shift_name:Night,cph:150.0}"), user("EMP-1"));

        Activity again = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        RecyclerView rv2 = again.findViewById(R.id.rvRegs);
        rows(rv2, 5);
        // A freshly built list shows the new name and department in row 0.
        assertEquals("Asha Rao", texts(rv2, R.id.etFN).get(0));
        assertEquals("Sales", texts(rv2, R.id.etnm).get(0));
    }

    @Test
    public void registersAnUnregisteredUserAndDeletesAnother() throws Exception {
        signIn();
        ActivityController<UnregisteredUsersActivity> unreg = fromHome(R.id.btnUnregisteredUsers, UnregisteredUsersActivity.class);
        RecyclerView rv = unreg.get().findViewById(R.id.rvUnreg);
        rows(rv, 3);
        assertEquals(Arrays.asList("kiran", "neha", ""), texts(rv, R.id.etFN));
        assertEquals(Arrays.asList("EMP-6", "EMP-7", "EMP-8"), texts(rv, R.id.etuserid));
        row(rv, 0).performClick();
        Activity a = follow(unreg.get(), RegisterUnregisteredUser.class).get();
        // The unregistered list is paused and stopped as if covered by the form, so resuming it
        // later shows fresh data.
        unreg.pause().stop();
        assertEquals("EMP-6", text(a, R.id.etUID));
        assertEquals("kiran", text(a, R.id.etUN));

        type(a, R.id.etFN, "Kiran Rao");
        type(a, R.id.etEmail, "kiran@timeaccess.test");
        type(a, R.id.etpayout, "99.5");
        pick(a, R.id.btnSetLoc, LocationsActivity.class, R.id.rvDep, 2);
        click(a, R.id.btnReg);
        waitForToast("User Registered");
        assertTrue(a.isFinishing());
        JsonObject u = user("EMP-6");
        // The _id is taken from the record itself because the backend assigns it; mob_no becomes
        // an empty string and no department or shift is set.
        assertEquals(JsonParser.parseString("{_id:" + u.get("_id") + ",user_id:EMP-6,user_name:kiran,name:'Kiran Rao',"
                + "email:'kiran@timeaccess.test',mob_no:'',loc_name:'Branch North',cph:99.5}"), u);
        assertFalse(backend.state().getAsJsonArray("unregistered_users").toString().contains("EMP-6"));

        // After the restart EMP-6 has left the unregistered list and appears as the sixth
        // registered user.
        unreg.restart().start().resume();
        rows(rv, 2);
        assertEquals(Arrays.asList("EMP-7", "EMP-8"), texts(rv, R.id.etuserid));
        Activity regs = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        rows(regs.findViewById(R.id.rvRegs), 6);
        assertEquals("Kiran Rao", texts(regs.findViewById(R.id.rvRegs), R.id.etFN).get(5));

        swipe(rv, 0);
        answer("Do you really want to delete this user?", DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(unreg.get(), "User deleted");
        rows(rv, 1);
        // Deleting EMP-7 leaves only EMP-8, whose user name is empty.
        assertEquals("[{\"user_id\":\"EMP-8\",\"user_name\":\"\"}]", backend.state().getAsJsonArray("unregistered_users").toString());
    }

    @Test
    public void editsAUserWithNoUserNameAndALonePointPayout() {
        // Removing user_name from EMP-4 before sign-in makes the form hide the user-name field.
        user("EMP-4").remove("user_name");
        signIn();
        Activity list = Robolectric.buildActivity(RegisteredUsersActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvRegs);
        rows(rv, 5);
        row(rv, 3).performClick();
        Activity a = follow(list, RegisterUnregisteredUser.class).get();
        assertEquals("John Dsouza", text(a, R.id.etFN));
        assertEquals(View.GONE, a.findViewById(R.id.etUN).getVisibility());
        // A lone "." payout is saved as 0.0, and the missing user name as an empty string.
        type(a, R.id.etpayout, ".");
        // A refused edit says why and the form stays open.
        prefs().edit().putString("token", "stale").commit();
        // A stale token gets "Unauthorized" and the form stays open, so the same save succeeds
        // after signIn.
        click(a, R.id.btnReg);
        waitForToast("Unauthorized");
        assertFalse(a.isFinishing());
        signIn();
        click(a, R.id.btnReg);
        waitForToast("User Edited Successfully");
        assertEquals("", user("EMP-4").get("user_name").getAsString());
        assertEquals(0.0, user("EMP-4").get("cph").getAsDouble(), 0);
    }

    @Test
    public void aFailedRegistrationSaysWhyAndCanBeTriedAgain() {
        signIn();
        Activity list = Robolectric.buildActivity(UnregisteredUsersActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvUnreg);
        rows(rv, 3);
        row(rv, 1).performClick();
        Activity a = follow(list, RegisterUnregisteredUser.class).get();
        type(a, R.id.etFN, "Neha Das");
        // Gone from the backend meanwhile: refused.
        backend.state().getAsJsonArray("unregistered_users").remove(1);
        // EMP-7, index 1, was removed from the backend, so registering it is refused with that
        // reason.
        click(a, R.id.btnReg);
        waitForToast("No unregistered user EMP-7");
        // After each failure the button is clickable again, so the save can be retried.
        assertTrue(a.findViewById(R.id.btnReg).isClickable());
        backend.stop();
        click(a, R.id.btnReg);
        waitForToast("Could not reach the server");
        assertTrue(a.findViewById(R.id.btnReg).isClickable());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aFullNameIsRequired() {
        signIn();
        Activity list = Robolectric.buildActivity(UnregisteredUsersActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvUnreg);
        rows(rv, 3);
        row(rv, 2).performClick();
        Activity a = follow(list, RegisterUnregisteredUser.class).get();
        // Row 2 is EMP-8 with an empty user name, so the user-name field is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.etUN).getVisibility());
        type(a, R.id.etEmail, "x@timeaccess.test");
        click(a, R.id.btnReg);
        // Without a full name the form refuses with a toast, stays open and the backend still
        // holds 3 entries.
        assertEquals("Please fill in all the details", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(3, backend.state().getAsJsonArray("unregistered_users").size());
    }
}
