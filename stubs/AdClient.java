import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * STAND-IN, not the vendor's code. AdClient is the vendor's ad and SMS-billing library that
 * AdState and AdLoadTask drive; it cannot be had, so this plain class takes its place with only
 * the static members those two call.
 *
 * It draws AdState's pages plainly, keeps the "SMS" and "DATE" records in RMS the way AdState
 * reads them, and reads the "/ad" resource as text. It sends no SMS and opens no connection: every
 * send ends on the failure page, so a session through it returns false from
 * AdState.runSession, and download always throws IOException. Only a test may set answerPaid, to
 * make a send end on the confirm page instead (AdState then returns true).
 */
final class AdClient {
	/** Selected row of the dialog drawn over AdState.choices. */
	static int currentIdx = 0;
	/** Set only by tests: a send then ends on the confirm page, as a paid one would. */
	static boolean answerPaid = false;
	/** How long the sending and waiting pages stay up, in milliseconds. */
	private static final long SEND_TIME = 1000L;

	private AdClient() {
	}

	/** Title bar, the message text of the purchase and the soft-key labels. */
	static void DrawTitle(Graphics g) {
		int barHeight = AdState.boldFont.getHeight() + 10;
		g.setColor(AdState.selectColor);
		g.fillRect(0, 0, AdState.screenWidth, barHeight);
		g.setColor(AdState.tamColor);
		g.setFont(AdState.boldFont);
		g.drawString(AdState.menuItems[2], 5, 5, 0);
		g.setColor(AdState.fontColor);
		g.setFont(AdState.plainFont);
		String[] lines = wrapText(AdState.noiDungSms, AdState.screenWidth - 20);
		int lineHeight = AdState.plainFont.getHeight() + 4;
		for (int line = 0; line < lines.length; line++) {
			g.drawString(lines[line], 10, barHeight + 10 + line * lineHeight, 0);
		}
		drawMainMenu(g, 0);
	}

	/** A box in the middle of the screen listing AdState.choices, the selected one marked. */
	static void drawDialog(Graphics g) {
		if (AdState.choices == null) {
			return;
		}
		int rowHeight = AdState.boldFont.getHeight() + 6;
		int boxWidth = AdState.screenWidth - 40;
		int boxHeight = AdState.choices.length * rowHeight + 10;
		int boxX = (AdState.screenWidth - boxWidth) / 2;
		int boxY = (AdState.screenHeight - boxHeight) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(AdState.borderColor);
		g.drawRect(boxX, boxY, boxWidth, boxHeight);
		g.setFont(AdState.boldFont);
		for (int i = 0; i < AdState.choices.length; i++) {
			int rowY = boxY + 5 + i * rowHeight;
			if (i == currentIdx) {
				g.setColor(AdState.selectColor);
				g.fillRect(boxX + 2, rowY, boxWidth - 3, rowHeight);
				g.setColor(AdState.tamColor);
			} else {
				g.setColor(AdState.fontColor);
			}
			g.drawString(AdState.choices[i], boxX + 8, rowY + 3, 0);
		}
	}

	/** AdState.startMsg in the middle, followed by up to three dots that follow animTick. */
	static void drawLoading(Graphics g) {
		StringBuffer text = new StringBuffer(AdState.startMsg);
		for (int i = 0; i < AdState.animTick / 5 % 4; i++) {
			text.append('.');
		}
		g.setColor(AdState.fontColor);
		g.setFont(AdState.plainFont);
		g.drawString(text.toString(), (AdState.screenWidth - AdState.plainFont.stringWidth(AdState.startMsg)) / 2,
				AdState.screenHeight / 2, 0);
	}

	/** The soft-key bar: confirm on the left, back on the right. The mode is not used. */
	static void drawMainMenu(Graphics g, int mode) {
		int barHeight = AdState.plainFont.getHeight() + 6;
		g.setColor(AdState.borderColor);
		g.fillRect(0, AdState.screenHeight - barHeight, AdState.screenWidth, barHeight);
		g.setColor(AdState.tamColor);
		g.setFont(AdState.plainFont);
		g.drawString(AdState.menuItems[3], 3, AdState.screenHeight - barHeight + 3, 0);
		g.drawString(AdState.menuItems[4], AdState.screenWidth - 3 - AdState.plainFont.stringWidth(AdState.menuItems[4]),
				AdState.screenHeight - barHeight + 3, 0);
	}

	/** AdState.textResult, scrolled up by AdState.index lines, above the soft-key bar. */
	static void drawTextPage(Graphics g) {
		int lineHeight = AdState.boldFont.getHeight() + 10;
		g.setColor(AdState.fontColor);
		g.setFont(AdState.plainFont);
		if (AdState.textResult != null) {
			for (int line = 0; line < AdState.textResult.length; line++) {
				g.drawString(AdState.textResult[line], 10, (line - AdState.index) * lineHeight + 5, 0);
			}
		}
		drawMainMenu(g, 0);
		showUpdown(g, AdState.index, AdState.maxIndex);
	}

	/** Small arrows at the right edge while the page can still scroll up or down. */
	static void showUpdown(Graphics g, int index, int max) {
		int x = AdState.screenWidth - 8;
		g.setColor(AdState.selectColor);
		if (index > 0) {
			g.fillTriangle(x, 2, x - 4, 8, x + 4, 8);
		}
		if (index < max) {
			int y = AdState.screenHeight - AdState.plainFont.getHeight() - 10;
			g.fillTriangle(x, y, x - 4, y - 6, x + 4, y - 6);
		}
	}

	/** Builds the payment information page from the message text and shows it (state 0). */
	static void preMain() {
		AdState.textResult = wrapText(AdState.noiDungSms, AdState.screenWidth - 20);
		setPage(AdState.textResult.length);
		AdState.choices = null;
		AdState.state = 0;
	}

	/** Asks to confirm the send of one message (state 10, then 11 on the left soft key). */
	static void askForBuy() {
		AdState.index = 0;
		AdState.state = 10;
	}

	/** The same question for an odd purchase count (state 12, then 13 on the left soft key). */
	static void startWait() {
		AdState.index = 0;
		AdState.state = 12;
	}

	/** The path without a message: the waiting page (state 5). */
	static void GPRS_Wait() {
		AdState.startTime = 0L;
		AdState.state = 5;
	}

	/** Back to the payment information page. */
	static void backMm() {
		preMain();
	}

	/** Sending page (state 2). */
	static void processSending() {
		finishSend();
	}

	/** Waiting page (state 5). */
	static void processWaiting() {
		finishSend();
	}

	/** Sending one message (states 11 and 13). */
	static void processSms() {
		finishSend();
	}

	/**
	 * Splits text into lines no wider than width in AdState.plainFont; "&&" starts a new line.
	 * Never returns null: empty text gives one empty line.
	 */
	static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		int from = 0;
		while (true) {
			int end = text.indexOf("&&", from);
			String part = text.substring(from, end == -1 ? text.length() : end);
			String line = "";
			int start = 0;
			while (start < part.length()) {
				int space = part.indexOf(' ', start);
				String word = part.substring(start, space == -1 ? part.length() : space + 1);
				if (line.length() > 0 && AdState.plainFont.stringWidth(line + word) > width) {
					lines.addElement(line);
					line = "";
				}
				line = line + word;
				start += word.length();
			}
			lines.addElement(line);
			if (end == -1) {
				break;
			}
			from = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Record 1 of the RMS store of that name, as text; "" when there is none. */
	static String loadRecord(String key) {
		String value = "";
		try {
			RecordStore store = RecordStore.openRecordStore(key, true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				if (data != null) {
					value = new String(data, "UTF-8");
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("loadRecord " + key + " error");
		}
		return value;
	}

	/** Writes the text as record 1 of the RMS store of that name. */
	static void saveRecord(String key, String value) {
		try {
			byte[] data = value.getBytes("UTF-8");
			RecordStore store = RecordStore.openRecordStore(key, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("saveRecord " + key + " error");
		}
	}

	/** A bundled resource as UTF-8 text; "" when it is missing. */
	static String readResource(String path) {
		String text = "";
		try {
			InputStream input = AdClient.class.getResourceAsStream(path);
			if (input != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int read;
				while ((read = input.read(buffer)) > 0) {
					bytes.write(buffer, 0, read);
				}
				input.close();
				text = new String(bytes.toByteArray(), "UTF-8");
			}
		} catch (IOException e) {
			System.out.println("readResource " + path + " error");
		}
		return text;
	}

	/** The same as readResource. */
	static String readText(String path) {
		return readResource(path);
	}

	/** True when the date y-m-d is later than the date y1-m1-d1. */
	static boolean isExpired(int y, int m, int d, int y1, int m1, int d1) {
		if (y != y1) {
			return y > y1;
		}
		if (m != m1) {
			return m > m1;
		}
		return d > d1;
	}

	/** No connection is opened: this always throws. */
	static String download(String host, String path) throws IOException {
		throw new IOException("AdClient stand-in: no network");
	}

	/** Scroll range of a text page of the given line count, as AdState computes it. */
	private static void setPage(int lineCount) {
		int lineHeight = AdState.boldFont.getHeight() + 10;
		int visible = (AdState.screenHeight - lineHeight) / lineHeight;
		int rows = 5 + lineCount;
		AdState.maxIndex = visible < rows ? rows - visible - 1 : 0;
		AdState.index = 0;
	}

	/**
	 * Ends a send once the sending page has been up for SEND_TIME. Nothing is sent: the failure
	 * page follows (state 6), and a key there ends the session unpaid. Only with answerPaid the
	 * purchase count in the "SMS" record goes up and the confirm page follows (state 3).
	 */
	private static void finishSend() {
		long now = System.currentTimeMillis();
		if (AdState.startTime == 0L) {
			AdState.startTime = now;
			return;
		}
		if (now - AdState.startTime < SEND_TIME) {
			return;
		}
		AdState.startTime = 0L;
		AdState.endTime = now;
		currentIdx = 0;
		if (answerPaid) {
			AdState.smsSent = true;
			saveRecord(AdState.prový + "SMS", (AdState.soLanDaMua + 1) + "#" + (int) (now / 1000L));
			AdState.textResult = wrapText(AdState.messages[2], AdState.screenWidth - 20);
			AdState.choices = new String[] { AdState.menuItems[3] };
			AdState.state = 3;
		} else {
			AdState.smsFailed = true;
			AdState.textResult = wrapText(AdState.messages[1], AdState.screenWidth - 20);
			setPage(AdState.textResult.length);
			AdState.choices = new String[] { AdState.menuItems[4] };
			AdState.state = 6;
		}
	}
}
