package com.brirevio.vpn.util;

/**
 * Packet helpers of the VPN core.
 */
public final class NativeAPI {

    /**
     * The internet checksum: the ones' complement of the ones'-complement sum of the 16-bit
     * big-endian words of buf[offset, offset + len), added to the given starting sum (an odd last
     * byte is padded with zero).
     */
    public static short calcCheckSum(int sum, byte[] buf, int offset, int len) {
        long total = sum & 0xFFFFFFFFL;
        int end = offset + len;
        for (int i = offset; i < end; i += 2) {
            int high = buf[i] & 0xFF;
            int low = i + 1 < end ? buf[i + 1] & 0xFF : 0;
            total += (high << 8) | low;
        }
        while ((total >> 16) != 0) {
            total = (total & 0xFFFF) + (total >> 16);
        }
        return (short) ~total;
    }
}
