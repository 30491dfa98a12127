/*
 * Stand-in, for Robolectric only, of the native WireGuard tunnel behind the library's GoBackend.
 * GoBackend loads libwg-go, which is built for Android and can't load on the JVM. This shadow
 * keeps the tunnels' state in its place: one tunnel is up at a time, each Tunnel is told of its
 * changes as GoBackend tells it, and the statistics are those of a tunnel that carried no
 * traffic. No interface is made and no packet moves.
 */
package com.obnevio.securevpn.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Set;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private Tunnel currentTunnel;
    private Config currentConfig;

    @Implementation
    protected void __constructor__(Context context) {
        // The real constructor loads libwg-go.
    }

    @Implementation
    protected Set<String> getRunningTunnelNames() {
        return currentTunnel == null
                ? Collections.<String>emptySet()
                : Collections.singleton(currentTunnel.getName());
    }

    @Implementation
    protected Statistics getStatistics(Tunnel tunnel) {
        return ReflectionHelpers.callConstructor(Statistics.class);
    }

    /**
     * Bringing a tunnel up takes the current one down first, as GoBackend does.
     */
    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP && (tunnel != currentTunnel || config != currentConfig)) {
            takeCurrentDown();
            currentTunnel = tunnel;
            currentConfig = config;
            tunnel.onStateChange(Tunnel.State.UP);
        } else if (state == Tunnel.State.DOWN && tunnel == currentTunnel) {
            takeCurrentDown();
        }
        return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    private void takeCurrentDown() {
        Tunnel down = currentTunnel;
        currentTunnel = null;
        currentConfig = null;
        if (down != null) {
            down.onStateChange(Tunnel.State.DOWN);
        }
    }
}
