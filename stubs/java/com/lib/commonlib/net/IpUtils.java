// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.net;

/**
 * IP address checks.
 */
public class IpUtils {

    /** True for a dotted IPv4 literal: four decimal parts of 0 to 255. */
    public static boolean checkIsIpv4(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(c -> c >= '0' && c <= '9')
                    || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
