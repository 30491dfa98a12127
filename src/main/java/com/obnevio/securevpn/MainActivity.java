/*
 * Runs the main screen: it lists the profiles, starts and stops SecureVpnService through action
 * intents, and compares the public IP before and after a connect. A power tap goes through
 * toggleVpn, then the notification prompt on API 33+, then VpnService.prepare consent, then
 * startVpn. From there checkIpBeforeStartingVpn looks up the IP on a worker thread and then sends
 * the CONNECT intent. The service reports back through STATUS broadcasts, which statusReceiver
 * turns into renderState calls, and a Connected render starts checkIpAfterConnected. Worker
 * threads post every view change back through runOnUiThread. ipCheckAttempt acts as a generation
 * number that lets stale post-connect checks discard their output.
 */
package com.obnevio.securevpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * These codes route the results: VPN consent comes back through onActivityResult, and the
     * notification grant through onRequestPermissionsResult.
     */
    private static final int VPN_PERMISSION_REQUEST = 120;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 121;
    /**
     * Only the selected profile's name is stored. loadProfiles matches it by name against the
     * freshly loaded list.
     */
    private static final String PREFS_NAME = "secure_vpn_profiles";
    private static final String PREF_SELECTED = "selected_profile";
    /**
     * fetchCurrentIp tries these in this order, and the first non-empty answer wins.
     */
    private static final String[] IP_CHECK_URLS = new String[] {
            "https://api.ipify.org",
            "https://checkip.amazonaws.com",
            "https://ifconfig.me/ip"
    };
    /**
     * Used only by checkIpAfterConnected, which sleeps the delay before every attempt, including
     * the first.
     */
    private static final int IP_CHECK_RETRIES = 6;
    private static final long IP_CHECK_RETRY_DELAY_MS = 1500;

    private final List<WireGuardProfile> profiles = new ArrayList<WireGuardProfile>();
    private WireGuardProfile selectedProfile;
    /**
     * True for both Connected and Connecting, so a power tap while a tunnel is still coming up
     * opens the disconnect dialog, and a row tap opens the switch dialog.
     */
    private boolean connected;
    /**
     * Set once the pre-connect lookup is done and the CONNECT intent is sent. It is cleared by a
     * finished post-connect check, a disconnect or a new pre-connect check.
     */
    private boolean pendingIpChangeCheck;
    private boolean postConnectIpCheckRunning;
    /**
     * Incremented by every disconnect and every pre-connect check. A post-connect worker captures
     * it and drops its UI updates once it no longer matches.
     */
    private int ipCheckAttempt;
    /**
     * Changes only the wording of the status lines. It is set by an accepted switch and cleared
     * when the following post-connect check finishes, on disconnect, or on a plain selection.
     */
    private boolean switchingProfile;
    /**
     * Empty means the pre-connect lookup failed or was reset. The post-connect check then accepts
     * any answer as final.
     */
    private String ipBeforeConnect = "";

    private LinearLayout rootContent;
    private TextView statusText;
    private TextView serverText;
    private TextView profileDetailText;
    private TextView currentIpText;
    private TextView ipChangeText;
    private TextView durationText;
    private TextView downloadText;
    private TextView uploadText;
    private Button checkIpButton;
    private ImageView shieldIcon;
    private ImageButton powerButton;
    private LinearLayout profileList;
    /**
     * Set only when a connect tap raised the notification prompt, so a grant given at launch does
     * not start the VPN.
     */
    private boolean connectAfterNotificationPermission;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status leaves connected false and shows Disconnected. Missing counters
            // default to 0.
            String status = intent.getStringExtra("status");
            connected = "Connected".equals(status) || "Connecting".equals(status);
            renderState(
                    status == null ? "Disconnected" : status,
                    intent.getLongExtra("duration", 0),
                    intent.getLongExtra("down", 0),
                    intent.getLongExtra("up", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Profiles load before the views bind, so the first renderState already has a selected
        // profile to show.
        loadProfiles();
        setContentView(R.layout.activity_main);
        bindViews();
        renderState("Disconnected", 0, 0, 0);
        requestNotificationPermissionOnLaunch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is live only between onStart and onStop. Broadcasts sent while the activity
        // is stopped are missed, and the screen catches up with the next one.
        IntentFilter filter = new IntentFilter("com.obnevio.securevpn.STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver registered at runtime must declare its export flag.
            // NOT_EXPORTED keeps out broadcasts from other apps.
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the consent dialog is cancelled, nothing happens; the user has to tap the power
        // button again.
        if (requestCode == VPN_PERMISSION_REQUEST && resultCode == RESULT_OK) {
            startVpn();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) {
            return;
        }
        // An empty result array, as after an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A grant given at launch, with the flag false, falls through with no action.
        if (granted && connectAfterNotificationPermission) {
            connectAfterNotificationPermission = false;
            requestVpnPermissionAndStart();
            return;
        }
        if (!granted) {
            connectAfterNotificationPermission = false;
            Toast.makeText(
                    this,
                    "Allow notifications to show VPN disconnect alerts.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run after setContentView, because renderState and every click handler read these
     * fields.
     */
    private void bindViews() {
        rootContent = findViewById(R.id.rootContent);
        statusText = findViewById(R.id.statusText);
        serverText = findViewById(R.id.serverText);
        profileDetailText = findViewById(R.id.profileDetailText);
        currentIpText = findViewById(R.id.currentIpText);
        ipChangeText = findViewById(R.id.ipChangeText);
        durationText = findViewById(R.id.durationText);
        downloadText = findViewById(R.id.downloadText);
        uploadText = findViewById(R.id.uploadText);
        checkIpButton = findViewById(R.id.checkIpButton);
        shieldIcon = findViewById(R.id.shieldIcon);
        powerButton = findViewById(R.id.powerButton);
        profileList = findViewById(R.id.profileList);

        shieldIcon.setImageResource(R.drawable.ic_shield);
        powerButton.setImageResource(R.drawable.ic_power);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVpn();
            }
        });
        checkIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCurrentIp();
            }
        });
        applySystemBarInsets();
    }

    private void applySystemBarInsets() {
        // The layout's padding is captured once, so each inset pass adds the insets to that base
        // instead of stacking them on padding already changed.
        final int leftPadding = rootContent.getPaddingLeft();
        final int topPadding = rootContent.getPaddingTop();
        final int rightPadding = rootContent.getPaddingRight();
        final int bottomPadding = rootContent.getPaddingBottom();
        rootContent.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                int topInset = insets.getSystemWindowInsetTop();
                int bottomInset = insets.getSystemWindowInsetBottom();
                int leftInset = insets.getSystemWindowInsetLeft();
                int rightInset = insets.getSystemWindowInsetRight();
                view.setPadding(
                        leftPadding + leftInset,
                        topPadding + topInset,
                        rightPadding + rightInset,
                        bottomPadding + bottomInset);
                // The insets are returned as they came, not consumed.
                return insets;
            }
        });
        // Requests a dispatch now so the padding holds from the first layout.
        rootContent.requestApplyInsets();
    }

    private void toggleVpn() {
        if (connected) {
            showDisconnectConfirmationDialog();
            return;
        }
        if (selectedProfile == null) {
            Toast.makeText(
                    this,
                    "No VPN profiles are available in this build.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // When the prompt is shown, the connect resumes in onRequestPermissionsResult if it is
        // granted and is dropped if it is denied.
        if (requestNotificationPermissionForConnect()) {
            return;
        }
        requestVpnPermissionAndStart();
    }

    private void requestVpnPermissionAndStart() {
        // prepare returns null when this app already holds VPN consent. Otherwise the system
        // dialog it returns must be accepted first.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, VPN_PERMISSION_REQUEST);
        } else {
            startVpn();
        }
    }

    private boolean requestNotificationPermissionForConnect() {
        // Before API 33, notifications need no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        connectAfterNotificationPermission = true;
        requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATION_PERMISSION_REQUEST);
        return true;
    }

    /**
     * Asked at launch with the connect flag cleared, so a grant given here only enables alerts.
     */
    private void requestNotificationPermissionOnLaunch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        connectAfterNotificationPermission = false;
        requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATION_PERMISSION_REQUEST);
    }

    private void showDisconnectConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Disconnect VPN?")
                .setMessage("Stop the current VPN connection to " + displayName() + "?")
                .setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnectVpn();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void disconnectVpn() {
        // Bumping the counter makes a running post-connect check drop its progress and result.
        ipCheckAttempt++;
        pendingIpChangeCheck = false;
        postConnectIpCheckRunning = false;
        switchingProfile = false;
        ipBeforeConnect = "";
        ipChangeText.setText("IP change check not run");
        Intent intent = new Intent(this, SecureVpnService.class);
        intent.setAction("com.obnevio.securevpn.DISCONNECT");
        // The new status reaches the screen later, through the service's broadcast.
        startService(intent);
    }

    private void startVpn() {
        if (selectedProfile == null) {
            Toast.makeText(this, "Choose a WireGuard profile first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The service starts only after the before-IP lookup finishes. That lookup can take up to
        // 6 s to connect plus 6 s to read for each of the three URLs.
        checkIpBeforeStartingVpn();
    }

    private void startVpnService() {
        Intent intent = new Intent(this, SecureVpnService.class);
        intent.setAction("com.obnevio.securevpn.CONNECT");
        intent.putExtra("server", selectedProfile.name);
        intent.putExtra("endpoint", selectedProfile.endpoint);
        intent.putExtra("config", selectedProfile.rawConfig);
        // From API 26 a service started this way must go through startForegroundService, and it
        // must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void checkIpBeforeStartingVpn() {
        // Incrementing here invalidates any post-connect check still running from an earlier
        // connect.
        ipCheckAttempt++;
        pendingIpChangeCheck = false;
        postConnectIpCheckRunning = false;
        ipBeforeConnect = "";
        // The power button stays disabled during the lookup so that a second tap cannot start a
        // parallel connect.
        powerButton.setEnabled(false);
        currentIpText.setText(switchingProfile
                ? "Checking IP before switch..."
                : "Checking IP before connection...");
        ipChangeText.setText(switchingProfile
                ? "Preparing to switch IP..."
                : "Waiting to compare IP change...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String beforeIp = "";
                try {
                    // Runs on a worker thread because Android throws NetworkOnMainThreadException
                    // for network calls on the main thread.
                    beforeIp = fetchCurrentIp();
                } catch (IOException ignored) {
                    // Continue connecting; post-connect check will still run.
                }
                final String finalBeforeIp = beforeIp;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ipBeforeConnect = finalBeforeIp;
                        if (ipBeforeConnect.isEmpty()) {
                            currentIpText.setText("Before IP check failed. Connecting anyway...");
                            ipChangeText.setText("Will check connected IP only.");
                        } else {
                            currentIpText.setText("Before IP: " + ipBeforeConnect);
                            ipChangeText.setText(switchingProfile
                                    ? "Switching, then checking for IP change..."
                                    : "Connecting, then checking for IP change...");
                        }
                        powerButton.setEnabled(true);
                        // Armed before the service starts, so the first Connected broadcast for
                        // this attempt runs the post-connect check.
                        pendingIpChangeCheck = true;
                        startVpnService();
                    }
                });
            }
        }).start();
    }

    /**
     * This runs on every "Connected" render. The two flags limit it to one check per connect
     * attempt. If the IP never changes, there are 6 tries after 1.5 s each, so at least 9 s pass
     * before the result is shown. A disconnect or a newer connect attempt makes an older check
     * drop its progress and result and leave the flags alone.
     */
    private void checkIpAfterConnected() {
        if (!pendingIpChangeCheck || postConnectIpCheckRunning) {
            return;
        }
        postConnectIpCheckRunning = true;
        // Captured on the main thread, and compared against the live counter inside each posted
        // update.
        final int checkAttempt = ipCheckAttempt;
        currentIpText.setText("Checking connected IP...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String afterIp = "";
                boolean changed = false;
                for (int attempt = 1; attempt <= IP_CHECK_RETRIES; attempt++) {
                    try {
                        Thread.sleep(IP_CHECK_RETRY_DELAY_MS);
                        // afterIp is assigned only on success, so a failed final attempt still
                        // reports the last answer that did arrive.
                        afterIp = fetchCurrentIp();
                        // Example: the before-IP is X and the response is X, so the loop sleeps
                        // and retries; the next response is Y, so it stops as changed. With an
                        // empty before-IP the first answer ends the loop.
                        if (ipBeforeConnect.isEmpty() || !afterIp.equals(ipBeforeConnect)) {
                            changed = true;
                            break;
                        }
                    } catch (IOException | InterruptedException ignored) {
                        // Failed attempts are retried until the attempts run out.
                    }
                    // The progress line is posted only for attempts that did not break out, so a
                    // change found on the first try never shows 1/6.
                    final int finalAttempt = attempt;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (checkAttempt != ipCheckAttempt) {
                                return;
                            }
                            currentIpText.setText("Checking connected IP... " + finalAttempt + "/" + IP_CHECK_RETRIES);
                        }
                    });
                }
                final String finalAfterIp = afterIp;
                final boolean finalChanged = changed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (checkAttempt != ipCheckAttempt) {
                            return;
                        }
                        // Empty only when all six attempts failed to fetch.
                        if (finalAfterIp.isEmpty()) {
                            currentIpText.setText("Could not check connected IP.");
                            ipChangeText.setText("IP change check failed.");
                        } else {
                            currentIpText.setText("Current IP: " + finalAfterIp);
                            if (ipBeforeConnect.isEmpty()) {
                                ipChangeText.setText("Connected IP checked.");
                            } else if (finalChanged) {
                                ipChangeText.setText("IP changed: " + ipBeforeConnect + " -> " + finalAfterIp);
                            } else {
                                ipChangeText.setText("IP not changed after retry: " + finalAfterIp);
                            }
                        }
                        // Clearing the flags means later Connected broadcasts on the same
                        // connection do not start another check.
                        pendingIpChangeCheck = false;
                        postConnectIpCheckRunning = false;
                        switchingProfile = false;
                    }
                });
            }
        }).start();
    }

    /**
     * A manual lookup that does not consult ipCheckAttempt, so its answer is shown even while a
     * connect check is running. Whichever finishes last sets currentIpText.
     */
    private void checkCurrentIp() {
        // The button stays disabled until the result is posted, so only one manual lookup runs at
        // a time.
        checkIpButton.setEnabled(false);
        checkIpButton.setText("Checking...");
        currentIpText.setText("Looking up current public IP...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String ipAddress = fetchCurrentIp();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentIpText.setText("Current IP: " + ipAddress);
                            checkIpButton.setText(R.string.check_ip);
                            checkIpButton.setEnabled(true);
                        }
                    });
                } catch (IOException exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentIpText.setText("Could not check IP. Try again.");
                            checkIpButton.setText(R.string.check_ip);
                            checkIpButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    private String fetchCurrentIp() throws IOException {
        // Each URL's failure is remembered, so after all of them fail the last one is rethrown to
        // the caller.
        IOException lastException = null;
        for (String ipCheckUrl : IP_CHECK_URLS) {
            try {
                String ipAddress = fetchCurrentIpFrom(ipCheckUrl);
                if (!ipAddress.isEmpty()) {
                    return ipAddress;
                }
            } catch (IOException exception) {
                lastException = exception;
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        throw new IOException("No IP check endpoint responded");
    }

    private String fetchCurrentIpFrom(String ipCheckUrl) throws IOException {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(ipCheckUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "SecureVPN/1.0");

            int responseCode = connection.getResponseCode();
            // A non-2xx code raises IOException, so fetchCurrentIp moves on to the next URL.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("IP check failed with HTTP " + responseCode);
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first body line is read, and it is trimmed so surrounding whitespace is not
            // part of the address.
            String ipAddress = reader.readLine();
            if (ipAddress == null || ipAddress.trim().isEmpty()) {
                throw new IOException("Empty IP response from " + ipCheckUrl);
            }
            return ipAddress.trim();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void loadProfiles() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // If the saved name matches no loaded profile, the first profile is chosen. With no
        // profiles, selectedProfile stays null and toggleVpn shows a toast.
        String selectedName = preferences.getString(PREF_SELECTED, "");
        profiles.clear();
        profiles.addAll(DeveloperVpnProfiles.all(this));
        selectedProfile = null;
        for (WireGuardProfile profile : profiles) {
            // If two profiles share a name, the first one wins.
            if (profile.name.equals(selectedName)) {
                selectedProfile = profile;
                break;
            }
        }
        if (selectedProfile == null && !profiles.isEmpty()) {
            selectedProfile = profiles.get(0);
        }
    }

    /**
     * apply writes in the background. The name is read back by loadProfiles on the next onCreate.
     */
    private void saveSelectedProfile() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(PREF_SELECTED, selectedProfile == null ? "" : selectedProfile.name)
                .apply();
    }

    /**
     * Called from broadcasts, dialogs and selection changes. Every call rebuilds the profile rows,
     * and a Connected status may start the post-connect IP check.
     */
    private void renderState(String status, long durationMs, long downloadBytes, long uploadBytes) {
        statusText.setText(status);
        serverText.setText(displayName());
        profileDetailText.setText(profileDetails());
        durationText.setText(SecureVpnService.formatDuration(durationMs));
        downloadText.setText(formatBytes(downloadBytes));
        uploadText.setText(formatBytes(uploadBytes));

        boolean isConnected = "Connected".equals(status);
        boolean isConnecting = "Connecting".equals(status);
        // Connecting uses the same active background as Connected.
        powerButton.setBackgroundResource(isConnected || isConnecting
                ? R.drawable.bg_power
                : R.drawable.bg_power_off);
        statusText.setTextColor(isConnected ? Color.rgb(12, 124, 89) : Color.rgb(103, 112, 132));
        renderProfiles();
        if (isConnected) {
            checkIpAfterConnected();
        }
    }

    private void renderProfiles() {
        if (profileList == null) {
            return;
        }
        profileList.removeAllViews();
        for (final WireGuardProfile profile : profiles) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_wireguard_profile, profileList, false);
            // An identity check that works because selectedProfile always refers to an element of
            // profiles, loaded once in onCreate.
            row.setBackgroundResource(profile == selectedProfile
                    ? R.drawable.bg_server_selected
                    : R.drawable.bg_server);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (profile == selectedProfile) {
                        return;
                    }
                    // While connected or connecting, a switch reconnects and needs confirmation.
                    // Otherwise the tap only changes the selection.
                    if (connected) {
                        showSwitchPermissionDialog(profile);
                    } else {
                        selectProfile(profile);
                    }
                }
            });
            TextView name = row.findViewById(R.id.profileNameText);
            name.setText(profile.name);
            String endpoint = profile.endpoint.isEmpty() ? "No endpoint" : profile.endpoint;
            ((TextView) row.findViewById(R.id.profileEndpointText)).setText(endpoint);
            profileList.addView(row);
        }
    }

    private void showSwitchPermissionDialog(final WireGuardProfile targetProfile) {
        new AlertDialog.Builder(this)
                .setTitle("Allow IP change?")
                .setMessage("Switch VPN connection from " + displayName() + " to " + targetProfile.name + "?")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchToProfile(targetProfile);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ipChangeText.setText("IP switch canceled.");
                        // Re-renders with the current status text so the row highlight stays
                        // right. The duration and byte counters show zero until the next
                        // broadcast.
                        renderState(statusText.getText().toString(), 0, 0, 0);
                    }
                })
                .show();
    }

    /**
     * Reached only while not connected.
     */
    private void selectProfile(WireGuardProfile profile) {
        selectedProfile = profile;
        saveSelectedProfile();
        switchingProfile = false;
        ipChangeText.setText("IP change check not run");
        currentIpText.setText(R.string.current_ip_empty);
        renderState("Disconnected", 0, 0, 0);
    }

    private void switchToProfile(WireGuardProfile profile) {
        selectedProfile = profile;
        saveSelectedProfile();
        // No DISCONNECT is sent first. checkIpBeforeStartingVpn ends with a CONNECT that carries
        // the new profile's config.
        switchingProfile = true;
        // Shows Connecting at once while the before-IP lookup runs. This render does not start the
        // post-connect check.
        renderState("Connecting", 0, 0, 0);
        checkIpBeforeStartingVpn();
    }

    private String displayName() {
        return selectedProfile == null ? "No Profile" : selectedProfile.name;
    }

    private String profileDetails() {
        if (selectedProfile == null) {
            return "Developer profile list is empty";
        }
        String address = selectedProfile.address.isEmpty() ? "No address" : selectedProfile.address;
        String endpoint = selectedProfile.endpoint.isEmpty() ? "No endpoint" : selectedProfile.endpoint;
        return address + "\n" + endpoint;
    }

    /**
     * Negative input shows as 0 B. Example: 1536 gives 1.5 KB, 5242880 gives 5.0 MB, and anything
     * from 1024 MB up stays in GB with no larger unit.
     */
    private String formatBytes(long bytes) {
        double value = Math.max(0, bytes);
        if (value < 1024) {
            return (long) value + " B";
        }
        value /= 1024;
        if (value < 1024) {
            return String.format(Locale.US, "%.1f KB", value);
        }
        value /= 1024;
        if (value < 1024) {
            return String.format(Locale.US, "%.1f MB", value);
        }
        return String.format(Locale.US, "%.1f GB", value / 1024);
    }
}
