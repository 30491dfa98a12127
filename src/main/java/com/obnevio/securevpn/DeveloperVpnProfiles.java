/*
 * Loads the WireGuard configurations bundled as app assets into a list of profiles. all walks the
 * fixed path list in order and reads each file to text through readAsset. It passes the path and
 * that text to WireGuardProfile.parse and keeps only the profiles that report isUsable, so the
 * result can be shorter than the path list, or empty.
 */
package com.obnevio.securevpn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class DeveloperVpnProfiles {
    /**
     * The order of this array is the order of the returned list. MainActivity shows that list, and
     * picks its first entry when no saved choice matches.
     */
    private static final String[] ASSET_FILES = new String[] {
            "wireguard/atlanta-01.conf",
            "wireguard/atlanta-02.conf",
            "wireguard/atlanta-03.conf",
            "wireguard/atlanta-04.conf",
            "wireguard/atlanta-05.conf",
            "wireguard/atlanta-06.conf",
            "wireguard/atlanta-07.conf",
            "wireguard/atlanta-08.conf",
            "wireguard/atlanta-09.conf",
            "wireguard/atlanta-10.conf",
            "wireguard/atlanta-11.conf",
            "wireguard/atlanta-12.conf",
            "wireguard/atlanta-13.conf",
            "wireguard/atlanta-14.conf",
            "wireguard/atlanta-15.conf",
            "wireguard/atlanta-16.conf",
            "wireguard/atlanta-17.conf",
            "wireguard/atlanta-18.conf",
            "wireguard/atlanta-19.conf",
            "wireguard/atlanta-20.conf"
    };

    private DeveloperVpnProfiles() {
    }

    public static List<WireGuardProfile> all(Context context) {
        List<WireGuardProfile> profiles = new ArrayList<WireGuardProfile>();
        for (String assetFile : ASSET_FILES) {
            try {
                WireGuardProfile profile = WireGuardProfile.parse(assetFile, readAsset(context, assetFile));
                if (profile.isUsable()) {
                    profiles.add(profile);
                }
            } catch (IOException ignored) {
                // Missing or unreadable assets are skipped.
            }
        }
        return profiles;
    }

    private static String readAsset(Context context, String assetFile) throws IOException {
        // open throws IOException for a path that is not among the assets, and all catches that
        // and skips the file.
        InputStream stream = context.getAssets().open(assetFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // A newline follows every line, so the text ends in one even when the file does not,
            // and CRLF endings come out as plain newlines.
            builder.append(line).append('\n');
        }
        reader.close();
        return builder.toString();
    }
}
