/*
 * Stand-in for the contactless card reader, a device that is not here, as seen through the serial
 * port it is plugged into. It answers the framed protocol that CscReaderWriter speaks: a frame is
 * 00 00 FF LEN LCS DATA[LEN] DCS 00, where LEN+LCS and sum(DATA)+DCS are 0 modulo 256. Each whole
 * command frame gets ACK and then a reply frame, whose data is the line for the command code (the
 * first data byte, two upper-case hex digits) in the card file: the system property reader.card,
 * stubs/card.properties by default, read afresh for each command. A code with no line gets the
 * two bytes code+1, 00. A frame whose checksums fail gets NAK; the host's ACK and NAK get nothing.
 */
package com.sun.comm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import javax.comm.SerialPort;

public class CardReaderPort extends SerialPort {
	private static final int[] START = {0x00, 0x00, 0xFF};
	private static final int[] ACK = {0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00};
	private static final int[] NAK = {0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00};

	private final ArrayList frame = new ArrayList();
	private final LinkedList toHost = new LinkedList();

	private final InputStream inputStream = new InputStream() {
		public int available() {
			synchronized (toHost) {
				return toHost.size();
			}
		}

		public int read() {
			synchronized (toHost) {
				return toHost.isEmpty() ? -1 : ((Integer) toHost.removeFirst()).intValue();
			}
		}
	};

	private final OutputStream outputStream = new OutputStream() {
		public void write(int b) throws IOException {
			receive(b & 0xFF);
		}
	};

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	private int at(int i) {
		return ((Integer) frame.get(i)).intValue();
	}

	private void receive(int b) throws IOException {
		frame.add(Integer.valueOf(b));
		// drop bytes until the frame starts with 00 00 FF
		for (int i = 0; i < frame.size() && i < START.length; i++) {
			if (at(i) != START[i]) {
				frame.remove(0);
				i = -1;
			}
		}
		if (frame.size() < 5)
			return;
		int len = at(3);
		int lcs = at(4);
		if ((len == 0x00 && lcs == 0xFF) || (len == 0xFF && lcs == 0x00)) {
			// the host's ACK or NAK
			if (frame.size() == 6)
				frame.clear();
			return;
		}
		if ((len + lcs) % 256 != 0) {
			frame.clear();
			send(NAK);
			return;
		}
		if (frame.size() < len + 7)
			return;
		int sum = 0;
		for (int i = 5; i <= 5 + len; i++)
			sum += at(i);
		int code = at(5);
		frame.clear();
		if (sum % 256 != 0) {
			send(NAK);
			return;
		}
		send(ACK);
		int[] data = reply(code);
		sum = 0;
		for (int i = 0; i < data.length; i++)
			sum += data[i];
		send(START);
		send(new int[] {data.length, (256 - data.length) % 256});
		send(data);
		send(new int[] {(256 - sum % 256) % 256, 0x00});
	}

	private int[] reply(int code) throws IOException {
		Properties card = new Properties();
		FileInputStream in = new FileInputStream(System.getProperty("reader.card", "stubs/card.properties"));
		try {
			card.load(in);
		} finally {
			in.close();
		}
		String line = card.getProperty(String.format("%02X", Integer.valueOf(code)));
		if (line == null)
			return new int[] {code + 1, 0x00};
		String[] bytes = line.trim().split("\\s+");
		int[] data = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = Integer.parseInt(bytes[i], 16);
		return data;
	}

	private void send(int[] bytes) {
		synchronized (toHost) {
			for (int i = 0; i < bytes.length; i++)
				toHost.add(Integer.valueOf(bytes[i]));
		}
	}
}
