package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import okhttp3.OkHttpClient;

/** What the tests of the assign, request and task screens share; the screen is tall enough to show every row. */
@Config(qualifiers = "h2000dp")
abstract class ScreenTestBase extends AppTestBase {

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

    /** Waits until the app's calls to the backend have all landed on the main looper. */
    static void settle() {
        OkHttpClient http = (OkHttpClient) RetrofitClientInstance.getRetrofitInstance().callFactory();
        waitFor(() -> http.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView rows(Activity a, int id, int n) {
        return rows(a.getWindow().getDecorView(), id, n);
    }

    /** The list, once it shows n rows. */
    static RecyclerView rows(View root, int id, int n) {
        RecyclerView rv = root.findViewById(id);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n && rv.getChildCount() == n);
        return rv;
    }

    /** The shown row holding text. */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (has(rv.getChildAt(i), text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row with " + text);
    }

    static boolean has(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The backend's record in list whose key is value. */
    JsonObject record(String list, String key, String value) {
        for (JsonElement e : backend.state().getAsJsonArray(list)) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no " + value + " in " + list);
    }

    /** The attendance the backend keeps for the user on the day, or null. */
    JsonObject attendance(String userId, String date) {
        for (JsonElement e : backend.state().getAsJsonArray("attendance")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("user_id").getAsString().equals(userId) && r.get("date").getAsString().equals(date)) return r;
        }
        return null;
    }

    JsonObject user(String id) {
        return record("registered_users", "user_id", id);
    }
}
