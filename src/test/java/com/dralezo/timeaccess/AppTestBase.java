package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stubserver.StubBackend;

/**
 * Starts a fresh stub backend for each test and points the app's base-URL setting at it; holds
 * the steps the tests share. The screen is tall enough to show every row of a list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public abstract class AppTestBase {
    protected StubBackend backend;
    protected Context app;

    @Before
    public void startBackend() throws Exception {
        backend = StubBackend.start();
        System.setProperty("timeaccess.base_url", backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // What the device gives and the manifest's WorkManager initializer does at start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Each test has its own app, so no WorkManager or FileProvider paths of an earlier one.
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.prefs), Context.MODE_PRIVATE);
    }

    protected JsonObject account() {
        return backend.state().getAsJsonObject("account");
    }

    /** Stores the session that a login would store. */
    protected void signIn() {
        JsonObject a = account();
        prefs().edit().putString("email", a.get("email").getAsString())
                .putString("token", a.get("token").getAsString())
                .putString("c_code", a.get("terminal_no").getAsString()).commit();
    }

    /** Fills in the login screen and presses its button. */
    protected static MainActivity submitLogin(String email, String password) {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, password);
        click(login, R.id.button3);
        return login;
    }

    /** Logs in through the login screen, as a person would, and waits for it to close. */
    protected void logIn(String email, String password) {
        MainActivity login = submitLogin(email, password);
        waitFor(login::isFinishing);
    }

    /** Idles the main looper until the condition holds, as the replies land there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
    }

    // Screens

    /** Starts the screen from the intent its caller sent, laid out as on a device. */
    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().visible().get();
    }

    /** The intent the screen started last; it must be for c. */
    static Intent started(Activity from, Class<?> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Clicks the view and returns the intent it started, which must be for c. */
    static Intent open(Activity from, int id, Class<?> c) {
        click(from, id);
        return started(from, c);
    }

    /** Signs in and opens screen from the card of menu, each started as on a device. */
    <T extends Activity> T openFrom(Class<? extends Activity> menu, int card, Class<T> screen) {
        signIn();
        return start(screen, open(start(menu, new Intent()), card, screen));
    }

    /** ReportDetails as Home opens it for a signed-in user. */
    ReportDetails openReports() {
        return openFrom(HomeActivity.class, R.id.btnReports, ReportDetails.class);
    }

    /** Sets up (without showing) the screen that {@code from} started last, from that very intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup();
    }

    /** Sets up HomeActivity, presses its button and sets up the screen that starts. */
    static <T extends Activity> ActivityController<T> fromHome(int button, Class<T> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, button);
        return follow(home, screen);
    }

    /** Answers the picker the screen started (asking for a pick) as that picker does. */
    static void pick(Activity a, Class<?> picker, Intent result) {
        Intent asked = started(a, picker);
        assertTrue(asked.getBooleanExtra("res", false));
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
    }

    /** The result the finished screen hands back. */
    static Intent result(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /** Waits until the app's calls to the backend have all landed on the main looper. */
    static void settle() {
        Dispatcher http = ((OkHttpClient) RetrofitClientInstance.getRetrofitInstance().callFactory()).dispatcher();
        Dispatcher reports = ((OkHttpClient) RetrofitClientInstanceDO.getRetrofitInstance().callFactory()).dispatcher();
        waitFor(() -> http.runningCallsCount() + http.queuedCallsCount()
                + reports.runningCallsCount() + reports.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the backend has answered, leaving the reply unhandled on the main looper. */
    static void answered() throws InterruptedException {
        Dispatcher http = ((OkHttpClient) RetrofitClientInstance.getRetrofitInstance().callFactory()).dispatcher();
        for (int i = 0; i < 1000 && http.runningCallsCount() > 0; i++) Thread.sleep(10);
    }

    /** Types the query into the toolbar's search view, once it is there. */
    static void search(Activity a, String query) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    // Views and lists

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The error an EditText shows, or null. */
    static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The error a TextInputLayout shows. */
    static CharSequence layoutError(Activity a, int id) {
        return ((TextInputLayout) a.findViewById(id)).getError();
    }

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The views of class c under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(root)) out.add(c.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), c));
        }
        return out;
    }

    /** Whether a text under v contains text. */
    static boolean has(View v, String text) {
        for (TextView t : views(v, TextView.class)) {
            if (t.getText().toString().contains(text)) return true;
        }
        return false;
    }

    /** The list, once it shows n rows on the screen. */
    static RecyclerView rows(Activity a, int id, int n) {
        RecyclerView rv = a.findViewById(id);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n && rv.getChildCount() == n);
        return rv;
    }

    /** Lays the list out (as a frame would) until it holds n rows. */
    static void rows(RecyclerView rv, int n) {
        waitFor(() -> {
            layOut(rv, 1080);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == n
                    && (n == 0 || rv.findViewHolderForAdapterPosition(n - 1) != null);
        });
    }

    /** Lays the list out width pixels wide and 4000 high. */
    static void layOut(RecyclerView rv, int width) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, width, 4000);
    }

    /**
     * Swipes row pos and confirms the delete, which must fail with snackbar: the progress dialog
     * is gone and the list is redrawn once, which brings the row back.
     */
    static void failedDelete(Activity a, RecyclerView rv, int pos, String question, String snackbar) throws Exception {
        int[] redrawn = {0};
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        swipe(rv, pos);
        answer(question, DialogInterface.BUTTON_POSITIVE);
        waitForSnackbar(a, snackbar);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, redrawn[0]);
    }

    /** The shown row holding text. */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (has(rv.getChildAt(i), text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row with " + text);
    }

    static View row(RecyclerView rv, int pos) {
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The text of view id in each row. */
    static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(row(rv, i), id));
        return out;
    }

    /** The last text of each row in adapter order (a chat's newest message first), laid out wide. */
    static List<String> lastTexts(RecyclerView rv) {
        layOut(rv, 4000);
        List<String> out = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            List<TextView> t = views(row(rv, p), TextView.class);
            out.add(t.isEmpty() ? null : t.get(t.size() - 1).getText().toString());
        }
        return out;
    }

    /** Swipes row pos to the start, through the screen's ItemTouchHelper callback. */
    static void swipe(RecyclerView rv, int pos) throws Exception {
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ((ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(i)))
                        .onSwiped(rv.findViewHolderForAdapterPosition(pos), ItemTouchHelper.START);
                return;
            }
        }
        throw new AssertionError("no swipe helper");
    }

    // Dialogs, snackbars and notifications

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The alert dialog, once one shows. */
    static AlertDialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog showing now, which must hold text. */
    static Dialog warns(String text) {
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(has(warning.getWindow().getDecorView(), text));
        return warning;
    }

    /** Presses a button of the confirmation dialog showing now. */
    static void answer(String message, int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(message, message(d));
        d.getButton(button).performClick();
    }

    /** Types name into the add sheet showing now and saves it. */
    static void addInSheet(String name) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.etFile)).setText(name);
        assertTrue(sheet.findViewById(R.id.btnSave).performClick());
    }

    /** Sets the date picker showing now and presses its OK button. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForSnackbar(Activity a, String text) {
        waitFor(() -> {
            TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return t != null && text.equals(t.getText().toString());
        });
    }

    /** Hands the service a data message as the push service would. */
    static void push(String title, String body, String deviceId) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        if (deviceId != null) data.put("device_id", deviceId);
        Robolectric.buildService(SbjMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", data, null));
    }

    /** The notification shown since the last call (null if none); clears the shade. */
    static Notification takeNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertTrue(all.size() <= 1);
        nm.cancelAll();
        return all.isEmpty() ? null : all.get(0);
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    // The backend's records

    /** The backend's record in list whose key is value. */
    JsonObject record(String list, String key, String value) {
        for (JsonElement e : backend.state().getAsJsonArray(list)) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no " + value + " in " + list);
    }

    JsonObject user(String id) {
        return record("registered_users", "user_id", id);
    }

    /** The attendance the backend keeps for the user on the day, or null. */
    JsonObject attendance(String userId, String date) {
        for (JsonElement e : backend.state().getAsJsonArray("attendance")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("user_id").getAsString().equals(userId) && r.get("date").getAsString().equals(date)) return r;
        }
        return null;
    }

    JsonObject latestReport() {
        JsonArray reports = backend.state().getAsJsonArray("reports");
        return reports.get(reports.size() - 1).getAsJsonObject();
    }

    /** The content of the report file the backend built. */
    String reportFile(String fileId) {
        return backend.state().getAsJsonObject("report_files").getAsJsonObject(fileId).get("content").getAsString();
    }

    /** The content of the latest report's first file. */
    String latestReportFile() {
        return reportFile(latestReport().getAsJsonArray("files").get(0).getAsJsonObject().get("file").getAsString());
    }

    /** The device status work HomeActivity enqueues. */
    List<WorkInfo> deviceStatusWork() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("Device Status").get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A code that differs from code in its first digit. */
    static String wrongCode(String code) {
        return (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
    }
}
