/*
 * Stand-in for the phone's SMS service, which MicroEmulator lacks: its
 * Connector.open("sms://...") loads this class by name, and the README's start
 * and the tests put it ahead of microemu-jsr-120's, which opens nothing. A text
 * to a phone's number (7 digits or more) is delivered: one line on the console
 * with the address and the text. A text to a short service number, which an
 * operator would bill, is answered unpaid: the send fails, unless a test puts
 * its address in sending. It records the addresses opened.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	/** The service address whose sends answer "sent"; null: none. Tests only. */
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
		int digits = 0;
		for (int i = "sms://".length(); i < address.length() && address.charAt(i) != ':'; i++)
			if (Character.isDigit(address.charAt(i)))
				digits++;
		if (digits >= 7)
			System.out.println("SMS to " + address + ": " + ((TextMessage) message).getPayloadText());
		else if (!address.equals(sending))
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
