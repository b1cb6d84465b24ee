/*
 * Checks the main screen's news list, the item pages it opens and the login checks that screen
 * makes, against ServerTestCase's server. Most tests log in for real first, then scroll the
 * AutoListView to its end, pull it down or tap an item. They then wait on the main looper for the
 * item count to reach a page boundary. The tests expect pages of ten items and twenty-three items
 * in all, so the third page is the last and is partial.
 */
package com.bririlin.bibicargo.bibi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.bririlin.bibicargo.ui.widget.AutoListView;
import com.bririlin.bibicargo.utils.ApiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

public class NewsTest extends ServerTestCase {

    /** Logs in for real and opens the main screen that login leads to. */
    private BottomNavigationActivity loggedInMainScreen() throws Exception {
        register("91234567", "secret");
        LoginActivity login = login("91234567", "secret");
        idleUntil(login::isFinishing);
        // The intent that login started is reused, so the main screen opens exactly as login sends
        // it.
        Intent main = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(BottomNavigationActivity.class, main).setup().get();
    }

    private static AutoListView list(BottomNavigationActivity main) {
        return main.findViewById(R.id.list);
    }

    /** The item rows' count, header and footer left out. */
    private static int items(AutoListView list) {
        // AutoListView adds one header row and one footer row to the adapter, so the adapter's
        // count is two more than the items; after page one it is 12.
        return list.getAdapter().getCount() - 2;
    }

    /** Lets in the replies still on their way, with no condition to wait for. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of idling plus a 10 ms sleep give about half a second for replies on
        // Volley's threads to reach the looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for page 1, which the screen asks for twice: when its view is made and when it resumes. */
    private static void firstPage(AutoListView list) throws InterruptedException {
        // Ten items alone are not enough, because the second copy of page 1 could still arrive
        // during the next step, so settle lets it land first.
        idleUntil(() -> items(list) == 10);
        settle();
    }

    private static String title(AutoListView list, int position) {
        // Builds a new row with no view to recycle. The position counts the header, so position 1
        // is the first item.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static long requestThreads() {
        // Counts Volley's NetworkDispatcher threads across the process, to see whether a reload
        // built a new request queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static void scrollToEnd(AutoListView list) {
        // Scrolling far past the end brings the footer into view, and the explicit idle-state call
        // runs the load check that the end of a real fling would run.
        list.scrollListBy(100000);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void pull(AutoListView list, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, fromY}, {MotionEvent.ACTION_MOVE, toY},
                {MotionEvent.ACTION_UP, toY}}) {
            // Every event is at x 100. With fromY 10 and toY 400 the pull is 390 px, above
            // AutoListView's 100 px threshold, so the release starts a refresh.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) step[0], 100, step[1], 0));
        }
    }

    @Test
    public void listLoadsPagesUntilTheLastOne() throws Exception {
        AutoListView list = list(loggedInMainScreen());
        firstPage(list);
        assertEquals("集運快訊第1期", title(list, 1));
        scrollToEnd(list);
        idleUntil(() -> items(list) == 20);
        scrollToEnd(list);
        // The third page brings only 3 items, and 23 is not a multiple of 10, so AutoListView
        // marks the list full.
        idleUntil(() -> items(list) == 23);
        scrollToEnd(list);
        // Another scroll to the end must start no request, so no wait dialog may be showing.
        assertFalse("no page after the last one is asked for", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedLoadIsAskedForAgain() throws Exception {
        AutoListView list = list(loggedInMainScreen());
        firstPage(list);
        String host = ApiUtils.getHost();
        // The next page request goes to port 1 and fails, and the host is restored afterwards so
        // that the retry reaches the server.
        System.setProperty("api.host", "http://localhost:1");
        scrollToEnd(list);
        idleUntil(() -> ShadowToast.showedToast("請求失敗，網絡超時"));
        System.setProperty("api.host", host);
        // The failed page is asked for again, so the second page still starts at item 11.
        scrollToEnd(list);
        idleUntil(() -> items(list) == 20);
        assertEquals("集運快訊第11期", title(list, 11));
    }

    @Test
    public void pullingDownReloadsTheFirstPage() throws Exception {
        AutoListView list = list(loggedInMainScreen());
        firstPage(list);
        scrollToEnd(list);
        idleUntil(() -> items(list) == 20);
        list.scrollListBy(-100000);
        // Counts the threads before the pull, because a refresh that built a new request queue
        // would add dispatcher threads.
        long threads = requestThreads();
        pull(list, 10, 400);
        // Pulling reloads page 1, so the twenty items drop back to ten.
        idleUntil(() -> items(list) == 10);
        assertEquals("a reload starts no more request threads", threads, requestThreads());
    }

    @Test
    public void tappingAnItemOpensItsPage() throws Exception {
        BottomNavigationActivity main = loggedInMainScreen();
        AutoListView list = list(main);
        idleUntil(() -> items(list) == 10);
        // Position 3 is the third item, after the header. Its page opens with the news id in the
        // intent, and the test expects id 3.
        list.performItemClick(null, 3, 3);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("newsById", page.getStringExtra("webViewType"));
        assertEquals(3, page.getIntExtra("newId", 0));
        ShiDaWebViewActivity web = Robolectric.buildActivity(ShiDaWebViewActivity.class, page).setup().get();
        // The web screen builds the detail URL from the host and the id.
        assertEquals(ApiUtils.getHost() + "/app/NewsManage/getNewsDetail?id=3",
                shadowOf((WebView) web.findViewById(R.id.wv_webview)).getLastLoadedUrl());
    }

    @Test
    public void noTokenOffersTheLoginButton() {
        // Without a saved token, the screen toasts that the login has expired and shows a login
        // button that opens the login screen.
        BottomNavigationActivity main = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("登錄狀態失效，請重新登錄"));
        View button = main.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownTokenClearsTheLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A token the server does not know must make the screen show its login button and empty
        // every saved setting.
        app.getSharedPreferences("jrdr.setting", Context.MODE_PRIVATE).edit().putString("token", "forged").commit();
        BottomNavigationActivity main = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        View button = main.findViewById(R.id.button_login);
        idleUntil(() -> button.getVisibility() == View.VISIBLE);
        assertTrue(app.getSharedPreferences("jrdr.setting", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aReplyAfterLeavingIsDropped() throws Exception {
        // The socket accepts connections but never answers, so the request stays open. The screen
        // is destroyed and the socket closed, and the late failure must then show no toast.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("api.host", "http://localhost:" + silent.getLocalPort());
            Robolectric.buildActivity(BottomNavigationActivity.class).setup().pause().stop().destroy();
        }
        settle();
        assertFalse(ShadowToast.showedToast("請求失敗，網絡超時"));
    }

    @Test
    public void webPageTypeSetsTitleAndUrlAndBackCloses() {
        // The "money" page type sets its own title and URL, and the back key finishes the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShiDaWebViewActivity.class)
                .putExtra("webViewType", "money");
        ShiDaWebViewActivity web = Robolectric.buildActivity(ShiDaWebViewActivity.class, intent).setup().get();
        assertEquals("收費價錢", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(ApiUtils.getHost() + "/app/UserCenter/webviewTab?tabIndex=3",
                shadowOf((WebView) web.findViewById(R.id.wv_webview)).getLastLoadedUrl());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }
}
