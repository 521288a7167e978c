/*
 * Accepts one TCP client at a time on a fixed port, reads a single line from it as a request, and
 * later writes a one-line answer back before closing that connection. The socket field holds the
 * pending connection between getRequest and send, so calls must alternate: getRequest, then send,
 * then getRequest again.
 */
package at.daltavan.sx.EasyProgrammer.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class IDEServer {

	private int port;
	private ServerSocket serverSocket;
	private Socket socket;

	public IDEServer(int port) throws IOException {
		this.port = port;
		this.serverSocket = new ServerSocket(port);
		System.out.println("IDEServer auf port " + port + " gestartet");
	}

	public String getRequest() throws IOException {
		if (this.serverSocket == null) {
			throw new IOException("Server not running");
		}
		if (this.socket != null) {
			throw new IOException("Request pending");
		}
		// This blocks until a client connects. If reading fails, the connection is closed and
		// cleared so a later getRequest is not refused as pending.
		this.socket = this.serverSocket.accept();
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(this.socket.getInputStream()));
		try {
			return reader.readLine();
		} catch (IOException ex) {
			this.socket.close();
			this.socket = null;
			throw ex;
		}
	}

	public void send(String answer) throws IOException {
		if (this.socket == null) {
			throw new IOException("Cannot send answer becaus no request pending");
		}

		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(this.socket.getOutputStream()));
		writer.write(answer);
		writer.newLine();
		writer.flush();
		// Closing and clearing the socket ends the exchange and lets the next getRequest accept
		// again.
		this.socket.close();
		this.socket = null;

	}

	public void stop() throws Exception {
		if (this.serverSocket == null) {
			throw new Exception("Server not running");
		}

		this.serverSocket.close();
		System.out.println("IDEServer beendet");
	}

}
