/*
 * Stand-in for a queue board, a device that isn't here: it answers UDPClient's protocol on a
 * loopback address, so that the program can be tried and tested without a board. A search for its
 * type is answered from its own address; each whole section is written to
 * "<name>.<section>.bin" in the working folder.
 * Start: java -cp target/classes info.jalralor.controller.QueueBoardStandIn 127.0.0.2 board1
 */
package info.jalralor.controller;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class QueueBoardStandIn {

	public static void main(String[] args) throws IOException {
		final String name = args[1];
		// Searches come to the port on any address, broadcasts included; the rest to its own address.
		final DatagramSocket searches = open(new InetSocketAddress(UDPClient.PORT));
		final DatagramSocket own = open(new InetSocketAddress(InetAddress.getByName(args[0]), UDPClient.PORT));
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] request = new byte[2];
				byte[] named = name.getBytes(StandardCharsets.UTF_8);
				byte[] answer = ByteBuffer.allocate(1 + named.length).put(UDPClient.FOUND).put(named).array();
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(request, request.length);
						searches.receive(packet);
						if (request[0] == UDPClient.SEARCH && request[1] == DeviceType.QUEUE_BOARD.ordinal()) {
							own.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
						}
					}
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}).start();
		System.out.println("Табло " + name + " ждёт на " + args[0]);

		byte[][] sections = new byte[FlashingTarget.values().length][];
		byte[] buffer = new byte[UDPClient.HEADER_SIZE + 4 + UDPClient.PIECE_SIZE];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			own.receive(packet);
			ByteBuffer request = ByteBuffer.wrap(buffer, 0, packet.getLength());
			byte code = request.get();
			FlashingTarget target = FlashingTarget.values()[request.get()];
			int number = request.getInt();
			buffer[0] = UDPClient.ACK;
			if (code == UDPClient.WRITE) {
				int length = request.getInt();
				if (length > target.getSectionSize()) {
					buffer[0] = UDPClient.REFUSED;
				} else {
					if (number == 0) {
						sections[target.ordinal()] = new byte[length];
					}
					int offset = number * UDPClient.PIECE_SIZE;
					int pieceLength = request.remaining();
					request.get(sections[target.ordinal()], offset, pieceLength);
					// Pieces come one by one, each after the last was acknowledged, so the last one
					// makes the section whole.
					if (offset + pieceLength == length) {
						String file = name + "." + target + ".bin";
						try (FileOutputStream out = new FileOutputStream(file)) {
							out.write(sections[target.ordinal()]);
						}
						System.out.println("Записан " + file + ", " + length + " байт");
					}
				}
			} else if (code == UDPClient.RESTART) {
				System.out.println("Перезагрузка после записи " + target);
			}
			own.send(new DatagramPacket(buffer, UDPClient.HEADER_SIZE, packet.getSocketAddress()));
		}
	}

	private static DatagramSocket open(InetSocketAddress address) throws IOException {
		DatagramSocket socket = new DatagramSocket(null);
		// Several stand-ins on one machine share the port.
		socket.setReuseAddress(true);
		socket.bind(address);
		return socket;
	}
}
