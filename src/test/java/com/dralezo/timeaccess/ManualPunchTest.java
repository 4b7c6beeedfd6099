/*
 * Tests the manual-punch review screen, where pending requests appear as a card stack and a swipe
 * answers the top one. openScreen turns auto approval off and reaches the screen through home and
 * requests. top waits for a laid-out card and drag fakes a touch gesture, so the tests can assert
 * the backend status written for each request: 1 approved, 0 rejected, absent when pending. The
 * tests also cover the first-run help dialog, the rejected tab, a refused answer, a stale token, a
 * reply after leaving and an answer that could not be sent.
 */
package com.dralezo.timeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ManualPunchTest extends AppTestBase {

    private ManualPunchActivity openScreen() {
        // What Settings stores when auto approval is switched off.
        prefs().edit().putBoolean("autoApprove", false).commit();
        // The screen is reached through HomeActivity and then RequestsActivity, the way a user
        // would open it.
        RequestsActivity requests = openFrom(HomeActivity.class, R.id.btnRequests, RequestsActivity.class);
        return start(ManualPunchActivity.class, open(requests, R.id.btnReqManualPunch, ManualPunchActivity.class));
    }

    /** The card on top of the stack, once one is laid out. */
    private static View top(CardStackView stack) {
        waitFor(() -> stack.getLayoutManager() != null && stack.getChildCount() > 0);
        CardStackLayoutManager m = (CardStackLayoutManager) stack.getLayoutManager();
        // getTopPosition gives the adapter position of the top card, so the view returned is the
        // one a swipe moves.
        return m.findViewByPosition(m.getTopPosition());
    }

    /** Drags the top card across the stack and lets go: dx > 0 approves, dx < 0 rejects. */
    private static void drag(CardStackView stack, float dx) {
        long t = SystemClock.uptimeMillis();
        // All three events share one time and start at the stack's centre; only the x of move and
        // up differs.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f;
        // Each pair is an action and a multiplier of dx: down at the centre, then move and up
        // shifted by the whole dx. Example: width 1080 with dx 1080 moves x from 540 to 1620, well
        // past the edge, which counts as a right swipe.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], x + step[1] * dx, y, 0);
            stack.dispatchTouchEvent(e);
            // Obtained events come from a pool and are handed back once dispatched.
            e.recycle();
        }
    }

    @Test
    public void swipesApproveAndRejectCardByCard() {
        ManualPunchActivity a = openScreen();
        // The swipe help shows until it is acknowledged once.
        Dialog help = ShadowDialog.getLatestDialog();
        // Acknowledging stores trialTaken=yes; the later tests set that value directly to skip the
        // dialog.
        assertTrue(help.findViewById(R.id.button2).performClick());
        assertEquals("yes", prefs().getString("trialTaken", null));

        CardStackView stack = a.findViewById(R.id.card_stack_view);
        View card = top(stack);
        assertEquals("Sara Khan", text(card, R.id.userName));
        assertEquals("5", text(card, R.id.userCode));
        assertEquals("Branch North", text(card, R.id.amount));
        // Picasso hands the selfie over after a short batching delay.
        waitFor(() -> {
            // Each poll advances the main looper by 250 ms, so the delayed image delivery gets to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) top(stack).findViewById(R.id.imageView5)).getDrawable() != null;
        });

        // A right swipe approves mp3 (status 1) and brings Meena Iyer's card to the top.
        drag(stack, stack.getWidth());
        waitForToast("Response Sent");
        assertEquals(1, record("manual_punches", "id", "mp3").get("status").getAsInt());
        assertEquals("Meena Iyer", text(top(stack), R.id.userName));

        // Toasts are reset, so the next wait cannot match the earlier "Response Sent".
        ShadowToast.reset();
        drag(stack, -stack.getWidth());
        waitForToast("Response Sent");
        assertEquals(0, record("manual_punches", "id", "mp2").get("status").getAsInt());
        assertEquals("Asha Verma", text(top(stack), R.id.userName));
        // mp1 was never swiped and stays without a status.
        assertNull(record("manual_punches", "id", "mp1").get("status"));

        TabLayout tabs = a.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        a.getSupportFragmentManager().executePendingTransactions();
        // The rejected tab lists the newly rejected Meena Iyer together with Ravi Kumar.
        RecyclerView rejected = rows(a, R.id.rejected_rv, 2);
        row(rejected, "Meena Iyer");
        row(rejected, "Ravi Kumar");
    }

    @Test
    public void refusedAnswersAreNotConfirmedAndAStaleTokenShowsNoCards() {
        signIn();
        prefs().edit().putString("trialTaken", "yes").commit();
        ManualPunchActivity a = openScreen();
        CardStackView stack = a.findViewById(R.id.card_stack_view);
        top(stack);
        // Answered elsewhere meanwhile: the backend refuses and says why, and the next card shows.
        record("manual_punches", "id", "mp3").addProperty("status", 0);
        // mp3 was set to 0 in the backend just before, so the approval is refused, the stored 0
        // stays, and the stack still moves on.
        drag(stack, stack.getWidth());
        waitForToast("This request was already answered");
        assertEquals(0, record("manual_punches", "id", "mp3").get("status").getAsInt());
        assertEquals("Meena Iyer", text(top(stack), R.id.userName));

        // A stale token makes the load fail, and the new screen's stack gets no adapter at all.
        prefs().edit().putString("token", "stale").commit();
        ManualPunchActivity b = start(ManualPunchActivity.class, new Intent());
        settle();
        // Without a 200 the stack stays empty.
        assertNull(((CardStackView) b.findViewById(R.id.card_stack_view)).getAdapter());
    }

    @Test
    public void aReplyAfterLeavingIsIgnoredAndAnUnsentAnswerComesBack() {
        signIn();
        prefs().edit().putString("trialTaken", "yes").commit();
        ActivityController<ManualPunchActivity> left = Robolectric.buildActivity(ManualPunchActivity.class).setup().visible();
        CardStackView gone = left.get().findViewById(R.id.card_stack_view);
        top(gone);
        drag(gone, gone.getWidth());
        // The screen is destroyed before the reply arrives; the answer still reaches the backend
        // and the late reply is ignored.
        left.pause().stop().destroy();
        settle();
        assertEquals(1, record("manual_punches", "id", "mp3").get("status").getAsInt());

        ManualPunchActivity a = start(ManualPunchActivity.class, new Intent());
        CardStackView first = a.findViewById(R.id.card_stack_view);
        top(first);
        int shown = first.getAdapter().getItemCount();
        // A view made again on the same fragment shows each request once.
        Fragment page = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching and attaching the page fragment rebuilds its view; the equal item count shows
        // requests are not added twice.
        a.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        CardStackView stack = a.findViewById(R.id.card_stack_view);
        assertEquals("Meena Iyer", text(top(stack), R.id.userName));
        assertEquals(shown, stack.getAdapter().getItemCount());
        // With the backend stopped the rejection cannot be sent, so Meena Iyer's card comes back
        // on top and mp2 stays pending.
        backend.stop();
        drag(stack, -stack.getWidth());
        waitForToast("Could not reach the server");
        assertEquals("Meena Iyer", text(top(stack), R.id.userName));
        assertNull(record("manual_punches", "id", "mp2").get("status"));
    }
}
