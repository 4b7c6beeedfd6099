package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/** What the report screens' tests share; the screen is tall enough to show every row. */
@Config(qualifiers = "h2000dp")
abstract class ReportScreens extends AppTestBase {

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

    static Intent open(Activity from, int id, Class<?> c) {
        click(from, id);
        return started(from, c);
    }

    /** ReportDetails as Home opens it for a signed-in user. */
    ReportDetails openReports() {
        signIn();
        return start(ReportDetails.class, open(start(HomeActivity.class, new Intent()), R.id.btnReports, ReportDetails.class));
    }

    /** Waits until the app's calls to the backend have all landed on the main looper. */
    static void settle() {
        OkHttpClient http = (OkHttpClient) RetrofitClientInstance.getRetrofitInstance().callFactory();
        OkHttpClient reports = (OkHttpClient) RetrofitClientInstanceDO.getRetrofitInstance().callFactory();
        waitFor(() -> http.dispatcher().runningCallsCount() + reports.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list, once it shows n rows. */
    static RecyclerView rows(Activity a, int id, int n) {
        RecyclerView rv = a.findViewById(id);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n && rv.getChildCount() == n);
        return rv;
    }

    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (!views(rv.getChildAt(i), TextView.class, text).isEmpty()) return rv.getChildAt(i);
        }
        throw new AssertionError("no row with " + text);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The views of class c under root (with this text, if text is not null). */
    static <T extends View> List<T> views(View root, Class<T> c, String text) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) out.add(c.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), c, text));
        }
        return out;
    }
}
