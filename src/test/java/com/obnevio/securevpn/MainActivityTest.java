/*
 * Most tests go through connect(), which answers the notification prompt, grants VPN consent and
 * delivers the CONNECT intent, then waits for "Connected". Tunnel changes run on the service's
 * worker thread and reach the screen through main-looper posts and broadcasts. waitFor therefore
 * polls its condition and idles the main looper between checks. The service controller is built on
 * the first delivered intent and reused for later ones, so DISCONNECT and a second CONNECT reach
 * the same service with its backend and current tunnel.
 */
package com.obnevio.securevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The jobs as a user runs them. Android's part is done here: permission and VPN consent results
 * are delivered, and the service is created with each intent that the activity started. The IP
 * lookups reach no endpoint (surefire points HTTPS at a closed local port).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * JUnit makes a new test instance for each test, so this starts null in every test.
     */
    private ServiceController<SecureVpnService> service;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchShowsTheFirstProfileDisconnected() {
        assertEquals("Disconnected", text(R.id.statusText));
        assertEquals("atlanta-01", text(R.id.serverText));
        assertEquals("10.66.1.2/32\natlanta-01.vpn.example:51820", text(R.id.profileDetailText));
        assertEquals("00:00:00", text(R.id.durationText));
        assertEquals("0 B", text(R.id.downloadText));
        assertEquals(20, profileList().getChildCount());
        // Launch already asks for POST_NOTIFICATIONS. connect() later denies that first request
        // before the power button asks again.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aChosenProfileIsSelectedOnTheNextLaunch() {
        profileList().getChildAt(2).performClick();
        assertEquals("atlanta-03", text(R.id.serverText));

        // A fresh activity in the same application must read the earlier choice back, so the
        // choice outlives the first activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("atlanta-03", text(R.id.serverText));
    }

    @Test
    public void checkIpWithNoReachableEndpointSaysTryAgain() {
        activity.findViewById(R.id.checkIpButton).performClick();
        assertFalse(activity.findViewById(R.id.checkIpButton).isEnabled());

        // The button stays disabled until the lookup fails. The result arrives asynchronously, so
        // waitFor idles the main looper until the button is enabled again.
        waitFor(() -> activity.findViewById(R.id.checkIpButton).isEnabled());
        assertEquals("Could not check IP. Try again.", text(R.id.currentIpText));
        assertEquals("Check IP", text(R.id.checkIpButton));
    }

    @Test
    public void powerButtonConnectsTheChosenProfile() {
        connect();

        assertEquals("atlanta-01", text(R.id.serverText));
        // A one-element set means the backend has exactly this tunnel running.
        assertEquals(Collections.singleton("atlanta-01"), backend().getRunningTunnelNames());
    }

    @Test
    public void liveStatusShowsDurationAndTrafficUnderTheForegroundNotification() {
        connect();
        // idleFor moves the clock 3 s. statusTick reposts every 1000 ms, so elapsedRealtime minus
        // connectedAt reaches 3000 ms and formats as "00:00:03". Traffic stays "0 B" because the
        // statistics carry no traffic.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("00:00:03", text(R.id.durationText));
        assertEquals("0 B", text(R.id.uploadText));
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Connected to atlanta-01", foreground.extras.getString(Notification.EXTRA_TEXT));
        // The service stays in the foreground for as long as the tunnel is up.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void disconnectInTheDialogTakesTheTunnelDownAndAlerts() {
        connect();
        // With a tunnel up, the power button opens a confirmation dialog instead of disconnecting
        // at once.
        activity.findViewById(R.id.powerButton).performClick();
        clickDialogButton("Disconnect VPN?", DialogInterface.BUTTON_POSITIVE);
        // The positive answer makes the activity start the DISCONNECT intent, which is handed to
        // the existing service.
        deliverStartedService();

        waitFor(() -> "Disconnected".equals(text(R.id.statusText)));
        assertTrue(backend().getRunningTunnelNames().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The alert is posted under its own id, so it remains after stopForeground removes the
        // status notification.
        Notification alert = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("VPN disconnected from atlanta-01", alert.extras.getString(Notification.EXTRA_TEXT));

        // The after-connect IP check started by "Connected" ends after the disconnect.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith("com.obnevio.securevpn.MainActivity$")));
        // Waiting until no thread has a frame from MainActivity's inner classes keeps this check
        // from racing the IP check that "Connected" began.
        assertEquals("IP change check not run", text(R.id.ipChangeText));
    }

    @Test
    public void switchingWhileConnectedAsksAndMovesTheTunnel() {
        connect();
        // Choosing another profile while connected asks first. Cancelling keeps atlanta-01
        // selected.
        profileList().getChildAt(1).performClick();
        clickDialogButton("Allow IP change?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("IP switch canceled.", text(R.id.ipChangeText));
        assertEquals("atlanta-01", text(R.id.serverText));

        profileList().getChildAt(1).performClick();
        clickDialogButton("Allow IP change?", DialogInterface.BUTTON_POSITIVE);
        // The positive answer sends CONNECT with no DISCONNECT first. The old tunnel's DOWN is
        // then ignored because it is no longer current, so the status ends at "Connected".
        Intent next = deliverStartedService();

        assertEquals("com.obnevio.securevpn.CONNECT", next.getAction());
        // The backend changes on the worker thread, and the status only follows after the
        // main-looper post and broadcast, so the test waits for each in turn.
        waitFor(() -> backend().getRunningTunnelNames().contains("atlanta-02"));
        waitFor(() -> "Connected".equals(text(R.id.statusText)));
        assertEquals("atlanta-02", text(R.id.serverText));
    }

    private void connect() {
        // This answers the prompt raised at launch. The power button then raises a second prompt,
        // which is granted.
        answerNotificationPrompt(PackageManager.PERMISSION_DENIED);
        activity.findViewById(R.id.powerButton).performClick();
        // receiveResult only delivers the answer, so the permission's granted state is set
        // separately before the answer arrives.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerNotificationPrompt(PackageManager.PERMISSION_GRANTED);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        deliverStartedService();
        waitFor(() -> "Connected".equals(text(R.id.statusText)));
    }

    private void answerNotificationPrompt(int result) {
        // The permission request shows up as an activity started for result. The reply packs names
        // and results into extras the way the system does.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] { Manifest.permission.POST_NOTIFICATIONS })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    /**
     * Waits for the activity to start the service, then hands the intent to it as Android does.
     */
    private Intent deliverStartedService() {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it took. getNextStartedService
        // removes the intent it returns, so the intent is taken once.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null);
        if (service == null) {
            // Only the first delivery creates the service. Later intents go to the same instance,
            // as Android keeps one running service.
            service = Robolectric.buildService(SecureVpnService.class, started[0]).create();
        }
        service.withIntent(started[0]).startCommand(0, 1);
        return started[0];
    }

    private void clickDialogButton(String title, int which) {
        // Checking the title makes a different dialog fail here rather than at a later assertion.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(which).performClick();
        // Runs the work the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GoBackend backend() {
        // backend is a private field of the service, so it is read by reflection.
        return ReflectionHelpers.getField(service.get(), "backend");
    }

    private LinearLayout profileList() {
        return activity.findViewById(R.id.profileList);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier condition) {
        // The 60 s deadline turns a stuck wait into a "timed out" failure. Each round sleeps 10
        // ms, then idles the main looper so posted work can change the condition.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
