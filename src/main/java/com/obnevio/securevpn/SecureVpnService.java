package com.obnevio.securevpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the WireGuard tunnel for MainActivity in the foreground. CONNECT brings a tunnel named after
 * the server up, and DISCONNECT takes it down. Status, duration and traffic go out as the
 * com.obnevio.securevpn.STATUS broadcast to this app alone.
 */
public class SecureVpnService extends Service {
    private static final String TAG = "SecureVpnService";
    private static final String CHANNEL_ID = "secure_vpn";
    private static final int STATUS_NOTIFICATION_ID = 1;
    private static final int ALERT_NOTIFICATION_ID = 2;
    private static final long STATUS_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // One worker keeps tunnel changes in the order the intents came in, off the main thread.
    private final ExecutorService tunnelWorker = Executors.newSingleThreadExecutor();
    private GoBackend backend;
    private ServerTunnel tunnel;
    private long connectedAt;

    private final Runnable statusTick = new Runnable() {
        @Override
        public void run() {
            Statistics statistics = backend.getStatistics(tunnel);
            broadcast("Connected", SystemClock.elapsedRealtime() - connectedAt,
                    statistics.totalRx(), statistics.totalTx());
            handler.postDelayed(this, STATUS_INTERVAL_MS);
        }
    };

    /**
     * For example, 3723000 ms gives "01:02:03".
     */
    public static String formatDuration(long durationMs) {
        long seconds = durationMs / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        backend = new GoBackend(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.obnevio.securevpn.CONNECT".equals(action)) {
            connect(intent.getStringExtra("server"), intent.getStringExtra("config"));
        } else if ("com.obnevio.securevpn.DISCONNECT".equals(action)) {
            disconnect();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(statusTick);
        tunnelWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A CONNECT while a tunnel is up needs no DISCONNECT first: the backend takes the earlier
     * tunnel down as it brings the new one up, and the duration starts again.
     */
    private void connect(String server, final String configText) {
        final ServerTunnel previous = tunnel;
        final ServerTunnel next = new ServerTunnel(server);
        tunnel = next;
        handler.removeCallbacks(statusTick);
        startForeground(STATUS_NOTIFICATION_ID, notification("Connected to " + server));
        broadcast("Connecting", 0, 0, 0);
        tunnelWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Config config = Config.parse(new BufferedReader(new StringReader(configText)));
                    backend.setState(next, Tunnel.State.UP, config);
                } catch (Exception exception) {
                    Log.w(TAG, "Tunnel " + next.name + " did not come up", exception);
                    setDown(previous);
                    next.onStateChange(Tunnel.State.DOWN);
                }
            }
        });
    }

    private void disconnect() {
        final ServerTunnel current = tunnel;
        if (current == null) {
            broadcast("Disconnected", 0, 0, 0);
            stopSelf();
            return;
        }
        tunnelWorker.execute(new Runnable() {
            @Override
            public void run() {
                setDown(current);
                // The backend tells a tunnel only of a change, so one that never came up is told here.
                current.onStateChange(Tunnel.State.DOWN);
            }
        });
    }

    private void setDown(ServerTunnel target) {
        if (target == null) {
            return;
        }
        try {
            backend.setState(target, Tunnel.State.DOWN, null);
        } catch (Exception exception) {
            Log.w(TAG, "Tunnel " + target.name + " did not go down", exception);
        }
    }

    /**
     * Runs on the main thread. Only the current tunnel counts: during a switch the earlier one goes
     * down while the new one comes up.
     */
    private void onTunnelState(ServerTunnel changed, Tunnel.State state) {
        if (changed != tunnel) {
            return;
        }
        handler.removeCallbacks(statusTick);
        if (state == Tunnel.State.UP) {
            connectedAt = SystemClock.elapsedRealtime();
            statusTick.run();
            return;
        }
        // DISCONNECT, a config that does not parse, a backend error or a revoked VPN.
        tunnel = null;
        broadcast("Disconnected", 0, 0, 0);
        getSystemService(NotificationManager.class).notify(ALERT_NOTIFICATION_ID,
                notification("VPN disconnected from " + changed.name));
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void broadcast(String status, long durationMs, long downloadBytes, long uploadBytes) {
        Intent intent = new Intent("com.obnevio.securevpn.STATUS");
        intent.setPackage(getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("duration", durationMs);
        intent.putExtra("down", downloadBytes);
        intent.putExtra("up", uploadBytes);
        sendBroadcast(intent);
    }

    private Notification notification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build();
    }

    private final class ServerTunnel implements Tunnel {
        private final String name;

        ServerTunnel(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void onStateChange(final State newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onTunnelState(ServerTunnel.this, newState);
                }
            });
        }
    }
}
