/*
 * Checks the bytes MagicPacket.send puts on the wire. Two system properties point it at a loopback
 * UDP socket on a free port, and the received datagram must be six 0xff bytes followed by the
 * MAC's six bytes sixteen times: 6 + 16 × 6 = 102 bytes. The mixed-case MAC must parse to the same
 * bytes as lower case.
 */
package com.velveza.library.login.wol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class MagicPacketTest {

    @Test
    public void sendsSixFFBytesThenTheMacSixteenTimes() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the property.
        DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("aifoto.wol.address", "127.0.0.1");
        System.setProperty("aifoto.wol.port", String.valueOf(receiver.getLocalPort()));
        try {
            // The timeout makes receive fail after five seconds instead of blocking the test
            // forever.
            receiver.setSoTimeout(5000);
            MagicPacket.send(new String[]{"00:11:32:0a:BC:fe"});
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            receiver.receive(packet);

            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xff);
            // i takes 6, 12, …, 96: sixteen copies, the last ending at byte 101.
            for (int i = 6; i < 102; i += 6) {
                System.arraycopy(new byte[]{0x00, 0x11, 0x32, 0x0a, (byte) 0xbc, (byte) 0xfe}, 0, expected, i, 6);
            }
            assertEquals(102, packet.getLength());
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        } finally {
            receiver.close();
        }
    }
}
