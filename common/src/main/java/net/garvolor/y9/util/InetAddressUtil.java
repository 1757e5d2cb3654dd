/*
 * Picks an address that identifies this machine, scanning interfaces and their addresses in the
 * order the system lists them.
 */
package net.garvolor.y9.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class InetAddressUtil {

    /**
     * @return this host's first non-loopback IPv4 address, else InetAddress.getLocalHost()
     */
    public static InetAddress getLocalAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
            return InetAddress.getLocalHost();
        } catch (IOException e) {
            // Wraps the socket or unknown-host error, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
