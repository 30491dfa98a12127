package com.obnevio.securevpn;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * One bundled WireGuard profile, read from a wg-quick style config by the tunnel library's parser.
 */
public final class WireGuardProfile {
    public final String name;
    public final String address;
    public final String endpoint;
    public final String rawConfig;
    private final boolean usable;

    private WireGuardProfile(String name, String address, String endpoint, String rawConfig, boolean usable) {
        this.name = name;
        this.address = address;
        this.endpoint = endpoint;
        this.rawConfig = rawConfig;
        this.usable = usable;
    }

    /**
     * The name is the asset's file name without its folder and ".conf": "wireguard/atlanta-01.conf"
     * gives "atlanta-01". Address and endpoint are empty when the config has none, and a config
     * that the library rejects gives a profile that is not usable.
     */
    public static WireGuardProfile parse(String assetPath, String text) throws IOException {
        String name = assetPath.substring(assetPath.lastIndexOf('/') + 1);
        if (name.endsWith(".conf")) {
            name = name.substring(0, name.length() - ".conf".length());
        }
        Config config;
        try {
            config = Config.parse(new BufferedReader(new StringReader(text)));
        } catch (BadConfigException exception) {
            return new WireGuardProfile(name, "", "", text, false);
        }
        StringBuilder address = new StringBuilder();
        for (InetNetwork network : config.getInterface().getAddresses()) {
            address.append(address.length() == 0 ? "" : ", ").append(network);
        }
        String endpoint = "";
        for (Peer peer : config.getPeers()) {
            if (peer.getEndpoint().isPresent()) {
                endpoint = peer.getEndpoint().get().toString();
                break;
            }
        }
        return new WireGuardProfile(name, address.toString(), endpoint, text, !config.getPeers().isEmpty());
    }

    /**
     * A tunnel needs an interface private key, which the parser requires, and a peer, which needs a
     * public key.
     */
    public boolean isUsable() {
        return usable;
    }
}
