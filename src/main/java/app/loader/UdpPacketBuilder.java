/*
 * buildPacket writes a 20-byte IPv4 header and an 8-byte UDP header into buffer, in front of a
 * payload the caller has already placed at offset 28. It then fills both checksums through
 * NativeAPI.calcCheckSum: the IPv4 one over bytes 0–19, and the UDP one seeded with the
 * pseudo-header sum and run over bytes 20 onward. The packet then occupies buffer[0,
 * packetLength).
 */
package app.loader;

import com.brirevio.vpn.util.NativeAPI;

/// Builds IPv4 UDP packets into a reusable buffer
public final class UdpPacketBuilder
{
    public int destPort;
    public int sourcePort;

    public int identification;
    public int fragmentOffset;
    public int ttl;

    public byte protocol;
    public int headerLength;
    public int payloadLength;

    public int checksum;
    public int flags;

    public int ackNumber;
    public int windowSize;

    public int urgentPointer;

    public final byte[] buffer = new byte[2000];
    public int packetLength = 0;
    public byte[] sourceAddress = null;
    public byte[] destAddress = null;
    public long timestamp = 0;

    public final void buildPacket(byte[] sourceAddress, int sourcePort, byte[] destAddress, int destPort, int dataLength)
    {
        // Example: dataLength 100 gives packetLength 128 and a UDP length of 108; with the
        // 2000-byte buffer, dataLength can be at most 1972.
        packetLength = dataLength + 28;

        // 0x45 puts version 4 in the high nibble and a header length of 5 words (20 bytes) in the
        // low nibble; byte 1 is the type-of-service field.
        buffer[0] = 0x45;
        buffer[1] = 0;

        // Packet length
        buffer[2] = (byte) (packetLength >> 8);
        buffer[3] = (byte) (packetLength);

        buffer[4] = 0;
        buffer[5] = 0;
        // Identification stays 0 and the fragment offset is 0.
        buffer[6] = 0x40; // dont fragment
        buffer[7] = 0x00;

        buffer[8] = 0x40; // ttl = 64

        // Protocol (UDP = 17 or 0x11)
        buffer[9] = 17;

        // The checksum bytes must be zero while the header checksum is computed over them.
        buffer[10] = 0;
        buffer[11] = 0;

        // Source Address
        buffer[12] = sourceAddress[0];
        buffer[13] = sourceAddress[1];
        buffer[14] = sourceAddress[2];
        buffer[15] = sourceAddress[3];

        // Destination Address
        buffer[16] = destAddress[0];
        buffer[17] = destAddress[1];
        buffer[18] = destAddress[2];
        buffer[19] = destAddress[3];

        short checksum = NativeAPI.calcCheckSum(0, buffer, 0, 20);

        buffer[10] = (byte) (checksum >> 8);
        buffer[11] = (byte) (checksum);

        // Source Port
        buffer[20] = (byte) (sourcePort >> 8);
        // Values are written high byte first, so port 53 gives 0x00, 0x35; bits above 16 are
        // dropped by the byte casts.
        buffer[21] = (byte) (sourcePort);

        // Destination Port
        buffer[22] = (byte) (destPort >> 8);
        buffer[23] = (byte) (destPort);

        // UDP Packet length
        buffer[24] = (byte) ((dataLength + 8) >> 8);
        buffer[25] = (byte) ((dataLength + 8));

        // Checksum from header and data
        buffer[26] = 0;
        // Zeroed for the same reason before the UDP checksum is computed.
        buffer[27] = 0;

        // First, put the UDP pseudo header to udp checksum
        int sum = 17 + (dataLength + 8) + 0;

        sum += ((sourceAddress[0] & 0xFF) << 8) | (sourceAddress[1] & 0xFF);
        sum += ((sourceAddress[2] & 0xFF) << 8) | (sourceAddress[3] & 0xFF);
        sum += ((destAddress[0] & 0xFF) << 8) | (destAddress[1] & 0xFF);
        sum += ((destAddress[2] & 0xFF) << 8) | (destAddress[3] & 0xFF);

        // Covers the UDP header plus payload, dataLength + 8 bytes starting at offset 20.
        short udpChecksum = NativeAPI.calcCheckSum(sum, buffer, 20, dataLength + 8);

        buffer[26] = (byte) (udpChecksum >> 8);
        buffer[27] = (byte) (udpChecksum);
    }
}
