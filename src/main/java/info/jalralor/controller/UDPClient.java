package info.jalralor.controller;

import com.google.common.io.BaseEncoding;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to the boards over UDP. A search is broadcast as {SEARCH, type} and a board of that type
 * answers {FOUND, name...}. Every other request starts with the header {code, target, number}
 * (number is an int), and the board answers with the same header under ACK or REFUSED:
 * {WRITE, target, piece number, section length, data...} writes a piece of a section, and
 * {RESTART, target, piece count} asks the board to restart.
 */
public class UDPClient {

	static final int PORT = 7300;
	static final int PIECE_SIZE = 1024;
	/**
	 * One code byte, one target byte and an int number: 1 + 1 + 4.
	 */
	static final int HEADER_SIZE = 6;
	static final byte SEARCH = 1, FOUND = 2, WRITE = 3, RESTART = 4, ACK = 5, REFUSED = 6;
	private static final int SEARCH_TIME = 1000;
	private static final int ANSWER_TIMEOUT = 500;
	private static final int TRIES = 5;

	/**
	 * A single client, so logging state is shared by every search and write.
	 */
	private static final UDPClient client = new UDPClient();

	private PrintWriter log;
	private DeviceSettings loggedDevice;

	public static UDPClient getClient() {
		return client;
	}

	public List<DeviceSettings> searchForDevices(DeviceType type) throws Exceptions.OperationFailed {
		List<DeviceSettings> devices = new ArrayList<>();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			// The network-wide broadcast reaches real boards; a run on one machine sets a loopback one.
			InetAddress broadcast = InetAddress.getByName(System.getProperty("broadcastAddress", "255.255.255.255"));
			socket.send(new DatagramPacket(new byte[] {SEARCH, (byte) type.ordinal()}, 2, broadcast, PORT));
			byte[] answer = new byte[PIECE_SIZE];
			long end = System.currentTimeMillis() + SEARCH_TIME;
			// Each wait gets only what is left of SEARCH_TIME, so a stream of answers can't
			// stretch the search; e.g. after 300 ms the next wait is 700 ms. Stopping at left > 0
			// keeps setSoTimeout from getting 0, which would wait forever.
			for (long left = SEARCH_TIME; left > 0; left = end - System.currentTimeMillis()) {
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(answer, answer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException timeout) {
					break;
				}
				// Only FOUND with at least one name byte counts; any other packet is passed over.
				if (packet.getLength() > 1 && answer[0] == FOUND) {
					devices.add(new DeviceSettings(packet.getAddress(),
							new String(answer, 1, packet.getLength() - 1, StandardCharsets.UTF_8)));
				}
			}
		} catch (IOException exception) {
			throw new Exceptions.OperationFailed("Ошибка сети: " + exception.getMessage());
		}
		return devices;
	}

	public void flashDevice(DeviceSettings device, FlashingTarget target, byte[] data, FlashingProgressCallback callback,
			boolean restart) throws Exceptions.OperationFailed {
		// An empty file is still sent as one empty piece, so the board learns the section's length.
		int pieces = Math.max(1, (data.length + PIECE_SIZE - 1) / PIECE_SIZE);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(ANSWER_TIMEOUT);
			for (int i = 0; i < pieces; ++i) {
				// For 5000 bytes: five pieces, four of 1024 and a last of 904; an empty file gives
				// one piece of length 0.
				int length = Math.min(PIECE_SIZE, data.length - i * PIECE_SIZE);
				// Header number is the piece index; the whole section length follows in every
				// piece, so the board can size the section from piece 0.
				exchange(socket, device, ByteBuffer.allocate(HEADER_SIZE + 4 + length).put(WRITE).put((byte) target.ordinal())
						.putInt(i).putInt(data.length).put(data, i * PIECE_SIZE, length).array());
				callback.updateProgress((i + 1) / (double) pieces);
			}
			if (restart) {
				// Sent once after all pieces; its number is the piece count.
				exchange(socket, device, ByteBuffer.allocate(HEADER_SIZE).put(RESTART).put((byte) target.ordinal())
						.putInt(pieces).array());
			}
		} catch (IOException exception) {
			throw new Exceptions.OperationFailed("Ошибка сети: " + exception.getMessage());
		}
	}

	/**
	 * Sends the request until the board answers with its header, at most TRIES times.
	 */
	private void exchange(DatagramSocket socket, DeviceSettings device, byte[] request)
			throws IOException, Exceptions.OperationFailed {
		byte[] answer = new byte[HEADER_SIZE];
		for (int tries = 0; tries < TRIES; ++tries) {
			socket.send(new DatagramPacket(request, request.length, device.getAddress(), PORT));
			log(device, ">", request, request.length);
			DatagramPacket packet = new DatagramPacket(answer, answer.length);
			try {
				// Answers to earlier tries of this or another request are passed over.
				do {
					socket.receive(packet);
					log(device, "<", answer, packet.getLength());
				} while (!device.getAddress().equals(packet.getAddress()) || packet.getLength() != HEADER_SIZE
						|| !Arrays.equals(answer, 1, HEADER_SIZE, request, 1, HEADER_SIZE));
			} catch (SocketTimeoutException timeout) {
				// A silent board fails after TRIES waits of ANSWER_TIMEOUT, 5 × 500 ms.
				continue;
			}
			// Any code but ACK ends the whole write at once, with no retry.
			if (answer[0] != ACK) {
				throw new Exceptions.OperationFailed("Устройство " + device + " отказалось принять данные");
			}
			return;
		}
		throw new Exceptions.OperationFailed("Устройство " + device + " не отвечает");
	}

	public synchronized void startLogging(DeviceSettings device, boolean append) throws IOException {
		stopLogging();
		// The log goes to "<name>.log" in the working folder, flushed on each line; append false
		// starts the file anew.
		log = new PrintWriter(new FileWriter(device.getName() + ".log", append), true);
		loggedDevice = device;
	}

	public synchronized void stopLogging() {
		if (log != null) {
			log.close();
			log = null;
		}
	}

	private synchronized void log(DeviceSettings device, String direction, byte[] packet, int length) {
		// Compared by identity: only the very instance given to startLogging is logged.
		if (log != null && device == loggedDevice) {
			log.println(direction + " " + BaseEncoding.base16().encode(packet, 0, length));
		}
	}
}
