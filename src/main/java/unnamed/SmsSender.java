package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import phone.Midlet;

public final class SmsSender {

	public static String wapLinkKey = "WAP-Link";

	public static String smsNumber = "SMS-Number";

	public static String smsContentKey = "SMS-Content";

	public static String smsPriceKey = "SMS-Price";

	public static String[] smsNumbers = new String[] { "5777", "5999", "5666" };

	public static String smsPort = "0";

	public static String defaultSmsText = "100+aq200sr";

	public static String[] smsPrices = new String[] { "$2.99", "$1,99", "$0.99" };

	public static String[] smsUrls = null;

	public static String payloadText = defaultSmsText;

	public static byte sendStatus = 1; // -1: failed, 0: success, 1: nothing

	public static boolean sending = false; // true while an sms is being sent

	/**
	 * Reads the SMS settings from the application descriptor and prepares the
	 * text message.
	 */
	public static void loadProperties() {
		String temp = null;

		if ((temp = Midlet.instance.getAppProperty("Property-SMS-Number")) != null && !temp.equals("")) {
			smsNumber = temp;
		}
		if ((temp = Midlet.instance.getAppProperty("Property-SMS-Content")) != null && !temp.equals("")) {
			smsContentKey = temp;
		}
		if ((temp = Midlet.instance.getAppProperty("Property-SMS-Price")) != null && !temp.equals("")) {
			smsPriceKey = temp;
		}

		if ((temp = Midlet.instance.getAppProperty(smsNumber)) != null && !temp.equals("")) {
			smsNumbers[0] = temp;
		}
		if ((temp = Midlet.instance.getAppProperty(smsNumber + "2")) != null) {
			smsNumbers[1] = temp;
		}
		if ((temp = Midlet.instance.getAppProperty(smsNumber + "3")) != null) {
			smsNumbers[2] = temp;
		}

		if ((temp = Midlet.instance.getAppProperty(smsPriceKey)) != null && !temp.equals("")) {
			smsPrices[0] = temp.toLowerCase();
		}
		if ((temp = Midlet.instance.getAppProperty(smsPriceKey + "2")) != null) {
			smsPrices[1] = temp.toLowerCase();
		}
		if ((temp = Midlet.instance.getAppProperty(smsPriceKey + "3")) != null) {
			smsPrices[2] = temp.toLowerCase();
		}

		if ((temp = Midlet.instance.getAppProperty(smsContentKey)) != null && !temp.equals("")) {
			defaultSmsText = temp;
		}

		if ((temp = Midlet.instance.getAppProperty(wapLinkKey)) != null && !temp.equals("")) {
			Game.siteUrl = temp;
		}

		setTarget(smsNumbers[0], defaultSmsText);

		System.gc();
	}

	/**
	 * Prepare a text message to the given address.
	 * 
	 * @param num
	 *            the phone number to which this TextMessage will be sent, e.g.
	 *            "567890".
	 * @param txt
	 *            the content of the text message.
	 */
	public static void setTarget(final String num, final String txt) {
		smsUrls = new String[] { "sms://" + num, "sms://" + num + ":" + smsPort, };
		payloadText = txt;
	}

	/**
	 * Sends the prepared text message, trying the addresses in the order kept
	 * in Settings.order, and returns whether it was sent.
	 */
	public static boolean sendSms() {
		sending = true;
		sendStatus = 1;
		MessageConnection conn = null;
		TextMessage msg = null;
		for (int i = 0; i < 4; i++) {
			try {
				if (smsUrls[Settings.order[i]] == null) {
					continue;
				}
				conn = (MessageConnection) Connector.open(smsUrls[Settings.order[i]]);
				msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(payloadText);
				conn.send(msg);
				msg = null;
				if (i > 0) {
					// swap the successful one to the first place
					final int swap = Settings.order[0];
					Settings.order[0] = Settings.order[i];
					Settings.order[i] = swap;
				}
				sendStatus = 0;
				break;
			} catch (final Exception ex) {
				if (i == 3) {
					sendStatus = -1;
				}
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (final Exception ex) {
					}
				}
				conn = null;
				msg = null;
				System.gc();
			}
		}
		sending = false;

		if (sendStatus == 0) {
			return true;
		} else {
			return false;
		}
	}

}
