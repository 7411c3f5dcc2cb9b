package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyIncident_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Settings_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.MetaDataDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import imsserver.ImsServer;

/**
 * Base of the tests that run the app against the incident service stand-in: starts the server on
 * a free loopback port and points the app's settings at it, as the settings screen does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public abstract class AppTest {

    protected ImsServer server;
    /** Requests the app has queued and not yet finished taking in. */
    private static final AtomicInteger inFlight = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // The snack bar queue is a static of the library: one left by an earlier test would hold
        // back this test's messages.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        server = ImsServer.start(0);
        DeviceHttp.install();
        inFlight.set(0);
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                inFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                inFlight.decrementAndGet();
            }
        });
        new SessionManager(RuntimeEnvironment.getApplication()).setUserSettings(server.url(), server.url(), "Home", "USA Test");
    }

    @After
    public void stopServer() {
        // An answer still on its way would reach the main looper after this test, and its
        // listener would run in the next test's set-up, where no activity is alive.
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
        server.stop();
    }

    /**
     * Lets the main looper run, and its clock move on, until the condition holds, as answers
     * arrive from the server and messages time out.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app take in every answer to the requests it has made. */
    protected static void settle() {
        waitFor(() -> inFlight.get() == 0);
    }

    /** Logs the user in at the server and keeps the session as Login_Activity does. */
    protected JsonObject loginAs(String org, String user, String password) throws Exception {
        URL url = new URL(server.url() + "/Security/Login?OrganizationName=" + org + "&UserName=" + user + "&Password=" + URLEncoder.encode(password, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        JsonObject login;
        try (InputStream in = connection.getInputStream()) {
            login = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String serviceUrl = server.url();
        int uid = new DataSource(RuntimeEnvironment.getApplication()).onlineUserLoging(org.toLowerCase(), user.toLowerCase(), "", "",
                login.get("Position").getAsString(), login.get("Salutation").getAsString(), login.get("Token").getAsString(),
                login.get("StaffId").getAsString(), serviceUrl, login.get("IsOfflineUser").getAsString());
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(uid, "false", org, user,
                login.get("StaffId").getAsString(), "", "", login.get("Position").getAsString(), login.get("Salutation").getAsString(),
                login.get("EmailAddress").getAsString(), "true", login.get("Token").getAsString(), "0", "",
                login.get("IsOfflineUser").getAsString());
        return login;
    }

    /** The intent My Incidents opens for the incident in this row. */
    protected static Intent tapMyIncident(int row, String rowText) {
        MyIncident_Activity list = Robolectric.buildActivity(MyIncident_Activity.class).setup().get();
        waitFor(() -> shows(list, rowText));
        ((RecyclerView) list.findViewById(R.id.rv)).findViewHolderForAdapterPosition(row).itemView.performClick();
        return waitForStarted(IncidentDetails_Activity.class);
    }

    /** Downloads the logged-in offline user's data, as Settings does on request. */
    protected static void downloadOfflineData() {
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        settings.findViewById(R.id.btnDownloadNow).performClick();
        runStartedService(MetaDataDownloadService.class);
        waitFor(() -> showsSnackbar(settings, "Offline data downloaded."));
        settings.finish();
    }

    /** Whether the activity shows a snack bar with this text. */
    protected static boolean showsSnackbar(Activity activity, String message) {
        return texts(activity.getWindow().getDecorView()).contains(message);
    }

    /** Whether a visible text of the activity holds this text. */
    protected static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The texts of the visible views under this one. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Waits until the app starts a service of this class, then runs it as the system would. */
    protected static void runStartedService(Class<? extends Service> service) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(service.getName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        Robolectric.buildService(service, started[0]).create().startCommand(0, 1);
    }

    /** Points the app at a server that holds each call for two seconds, then drops it; stop it when done. */
    protected static HttpServer pointAtASlowServer() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.close();
        });
        slow.start();
        new SessionManager(RuntimeEnvironment.getApplication()).setUserSettings("http://127.0.0.1:" + slow.getAddress().getPort(), "", "Home", "USA Test");
        return slow;
    }

    /** Taps the row of the open choice dialog whose text starts with this text. */
    protected static void tapChoice(android.app.AlertDialog choice, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = choice.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.startsWith(text))) {
                View row = list.getChildAt(i).findViewById(R.id.lilParent);
                (row == null ? list.getChildAt(i) : row).performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + text + " in " + texts(list));
    }

    /** Pulls the list down to refresh it, as a user's swipe does. */
    protected static void pullToRefresh(SwipeRefreshLayout pull) throws Exception {
        pull.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    /** Takes the network away, or gives it back. */
    protected static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits until the app starts an activity of this class, and gives its intent. */
    protected static Intent waitForStarted(Class<? extends Activity> activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /** The activity started next from the application, or null. */
    protected static String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
