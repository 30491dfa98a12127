/*
 * Checks the profile list that DeveloperVpnProfiles.all reads from the app's assets. It also
 * checks the rule behind WireGuardProfile.isUsable by parsing small configs built from two fixed
 * key lines that the library's parser accepts.
 */
package com.obnevio.securevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeveloperVpnProfilesTest {
    private static final String INTERFACE = "[Interface]\nPrivateKey = 2PZ9Rhbc+quNku7KdwWvZ6Jc8hXv2fMuD/+xin3MO62=\n";
    private static final String PEER = "[Peer]\nPublicKey = LAiTPJcECCtTVgnfnNYIdd6Ndh8dpGRYp4PPFCZCHXg=\n";

    @Test
    public void allGivesTheTwentyBundledProfilesInOrder() {
        List<WireGuardProfile> profiles = DeveloperVpnProfiles.all(RuntimeEnvironment.getApplication());

        assertEquals(20, profiles.size());
        for (int i = 0; i < 20; i++) {
            // %02d pads to two digits, so i = 0 expects "atlanta-01" and i = 19 expects
            // "atlanta-20".
            assertEquals(String.format("atlanta-%02d", i + 1), profiles.get(i).name);
        }
        WireGuardProfile first = profiles.get(0);
        assertEquals("10.66.1.2/32", first.address);
        assertEquals("atlanta-01.vpn.example:51820", first.endpoint);
        assertTrue(first.rawConfig.startsWith("[Interface]\nPrivateKey = "));
    }

    @Test
    public void usableNeedsAPrivateKeyAndAPeerWithAPublicKey() throws Exception {
        // The first config has no PrivateKey, so the parser rejects it. The second parses but has
        // no peer. The third has a peer without the PublicKey the parser requires.
        assertFalse(WireGuardProfile.parse("a.conf", "[Interface]\nAddress = 10.0.0.2/32\n" + PEER).isUsable());
        assertFalse(WireGuardProfile.parse("a.conf", INTERFACE).isUsable());
        assertFalse(WireGuardProfile.parse("a.conf", INTERFACE + "[Peer]\nEndpoint = vpn.example:51820\n").isUsable());

        // parse cuts the folder and ".conf" from the path. With no Address or Endpoint lines, both
        // fields stay empty.
        WireGuardProfile bare = WireGuardProfile.parse("wireguard/bare.conf", INTERFACE + PEER);
        assertTrue(bare.isUsable());
        assertEquals("bare", bare.name);
        assertEquals("", bare.address);
        assertEquals("", bare.endpoint);
    }
}
