/*
 * Builds one IPv4 UDP packet with UdpPacketBuilder and checks its header fields, then sums both
 * checksums again with NativeAPI.calcCheckSum.
 */
package app.loader;

import com.brirevio.vpn.util.NativeAPI;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UdpPacketBuilderTest {

    @Test
    public void writesIpv4UdpHeaderWhoseChecksumsVerify() {
        UdpPacketBuilder packet = new UdpPacketBuilder();
        byte[] payload = {1, 2, 3, 4, 5}; // odd length: the checksum pads the last byte
        // The payload starts at offset 28, after the 20-byte IPv4 header and the 8-byte UDP
        // header.
        System.arraycopy(payload, 0, packet.buffer, 28, payload.length);
        byte[] src = {10, 0, 0, 2};
        byte[] dst = {(byte) 192, (byte) 168, 1, (byte) 200};
        packet.buildPacket(src, 5353, dst, 53, payload.length);

        // Total length is 20 + 8 + 5 = 33; 0x45 is IP version 4 with a five-word header, and 17 is
        // the UDP protocol number.
        assertEquals(33, packet.packetLength);
        assertEquals(0x45, packet.buffer[0]);
        assertEquals(17, packet.buffer[9]);
        assertEquals(33, ((packet.buffer[2] & 0xFF) << 8) | (packet.buffer[3] & 0xFF));
        assertEquals(53, ((packet.buffer[22] & 0xFF) << 8) | (packet.buffer[23] & 0xFF));
        // UDP length is 8 + 5 = 13.
        assertEquals(13, ((packet.buffer[24] & 0xFF) << 8) | (packet.buffer[25] & 0xFF));
        // A header that carries its checksum sums to 0xFFFF, whose complement is 0.
        assertEquals(0, NativeAPI.calcCheckSum(0, packet.buffer, 0, 20));
        int pseudo = 17 + 13 + 0x0A00 + 0x0002 + 0xC0A8 + 0x01C8;
        assertEquals(0, NativeAPI.calcCheckSum(pseudo, packet.buffer, 20, 13));
    }
}
