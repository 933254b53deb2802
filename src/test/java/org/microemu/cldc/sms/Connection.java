package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only stand-in for microemu-jsr-120's class of this name, which
 * MicroEmulator's Connector.open("sms://...") loads by name (test classes come
 * first on the classpath). Like the real one, whose open answers null, it sends
 * nothing: every send fails, except to the address a test puts in sending.
 * It records the addresses opened.
 */
public class Connection implements MessageConnection, ClosedConnection {
	/** The address whose sends answer "sent"; null: none, as in MicroEmulator. */
	public static String sending = null;
	public static Vector<String> tried = new Vector<String>();

	private String address;

	public javax.microedition.io.Connection open(String name) {
		address = name;
		tried.addElement(name);
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}

			public String getAddress() {
				return address;
			}

			public void setAddress(String address) {
			}

			public Date getTimestamp() {
				return null;
			}
		};
	}

	public void send(Message message) throws IOException {
		if (!address.equals(sending))
			throw new IOException("not sent");
	}

	public void close() {
	}

	public Message newMessage(String type, String address) {
		return null;
	}

	public int numberOfSegments(Message message) {
		return 0;
	}

	public Message receive() {
		return null;
	}

	public void setMessageListener(MessageListener listener) {
	}
}
