/*
 * Starts SecureVpnService directly with a hand-built CONNECT intent, with no activity involved. It
 * also checks formatDuration's arithmetic at a few points.
 */
package com.obnevio.securevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureVpnServiceTest {
    @Test
    public void aConfigThatDoesNotParseEndsDisconnectedWithTheAlert() {
        // Config.parse rejects this key on the worker thread. connect then tells the new tunnel
        // DOWN, and onTunnelState broadcasts "Disconnected", posts the alert and stops the
        // service.
        Intent connect = new Intent("com.obnevio.securevpn.CONNECT")
                .putExtra("server", "atlanta-01")
                .putExtra("config", "[Interface]\nPrivateKey = not-a-key\n");
        ServiceController<SecureVpnService> service =
                Robolectric.buildService(SecureVpnService.class, connect).create().startCommand(0, 1);
        Application application = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();

        MainActivityTest.waitFor(() -> "Disconnected".equals(broadcasts.get(broadcasts.size() - 1).getStringExtra("status")));
        assertEquals("Connecting", broadcasts.get(0).getStringExtra("status"));
        assertEquals(application.getPackageName(), broadcasts.get(0).getPackage());
        // The alert is the one notification expected here.
        assertEquals(1, shadowOf(application.getSystemService(NotificationManager.class)).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void formatDurationGivesHoursMinutesAndSeconds() {
        assertEquals("00:00:00", SecureVpnService.formatDuration(0));
        // 3723999 ms is divided by 1000 in integer arithmetic, giving 3723 s. That is 1 h, 2 min
        // and 3 s, and the 999 ms are dropped.
        assertEquals("01:02:03", SecureVpnService.formatDuration(3723999));
        // 360000000 ms is 100 hours. %02d sets only a minimum width, so the hours field grows to
        // three digits.
        assertEquals("100:00:00", SecureVpnService.formatDuration(360000000));
    }
}
