/*
 * Sends Wake-on-LAN packets. send opens a single broadcast UDP socket and sends one packet per MAC
 * address, building each packet with getBytes.
 */
package com.velveza.library.login.wol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN: 6 x 0xFF then the MAC 16 times, as a UDP broadcast to port 9.
 * The settings aifoto.wol.address and aifoto.wol.port (system properties) point it elsewhere.
 */
public class MagicPacket {

	public static final String BROADCAST = "255.255.255.255";
	public static final int PORT = 9;

	public static void send(String[] macs) throws IOException {
		// The socket is closed in finally. Any exception, such as an invalid MAC, stops the
		// remaining addresses from being sent.
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setBroadcast(true);
			for (String mac : macs) {
				byte[] bytes = getBytes(mac);
				socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(System.getProperty("aifoto.wol.address", BROADCAST)),
						Integer.getInteger("aifoto.wol.port", PORT)));
			}
		} finally {
			socket.close();
		}
	}

	private static byte[] getBytes(String mac) {
		// Separators are stripped, so "00:11:22:33:44:55" and "00-11-22-33-44-55" both give
		// "001122334455". Non-hex characters make parseInt throw NumberFormatException.
		String hex = mac.replaceAll("[:\\-. ]", "");
		if (hex.length() != 12) {
			throw new IllegalArgumentException("Invalid MAC address: " + mac);
		}
		// The packet is 6 + 16*6 = 102 bytes.
		byte[] bytes = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) 0xff;
		}
		for (int i = 6; i < bytes.length; i++) {
			// i % 6 walks the six MAC bytes again and again. For example, i = 6 reads hex[0..2]
			// and i = 11 reads hex[10..12].
			bytes[i] = (byte) Integer.parseInt(hex.substring((i % 6) * 2, (i % 6) * 2 + 2), 16);
		}
		return bytes;
	}
}
