/*
 * Shows a full-screen canvas that steps through numbered screen states, with AdClient providing
 * the drawing helpers, message sending and record storage. runSession builds the single instance,
 * whose constructor starts a worker thread running run. The caller is then blocked, ticking
 * animTick and repainting every 50 ms until running turns false, and ok is returned. Key and
 * pointer handlers only store an action code in muiTen; run reads it once per frame, acts on it
 * according to state, clears it, then does that state's background work. Nearly all data is static
 * and shared by both threads and by AdClient.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AdState extends Canvas implements Runnable {
	private static Display display;
	private Thread thread;
	public static boolean running = true;
	public static int screenWidth, screenHeight;
	/**
	 * Current screen; paint and run both switch on it. -1 and 8 draw the loading screen, and the
	 * constructor starts at 8.
	 */
	public static int state = -1;
	/**
	 * Used as a frame length in milliseconds, not as a rate: a 30 ms frame gives about 33 frames
	 * per second.
	 */
	private static int FPS = 30;
	/**
	 * Pending action set by the input handlers: 100 up, 101 down, 102 left, 103 right, 104 fire,
	 * 105 left soft key, 106 right soft key, -99 none.
	 */
	private int muiTen = -99;
	public static Font plainFont, boldFont;
	public static int selectColor = 0x289AD7;
	public static int borderColor = 0x66C0ED;
	public static int fontColor = 0;
	public static int tamColor = 0xFFFFFF;
	public static boolean ok = false;
	/**
	 * Advanced by runSession every 50 ms and wrapped to 0 after 1000; paint uses animTick % 6 to
	 * slide the progress stripes.
	 */
	public static int animTick = 0;
	public static String soSms;

	public static String[] menuItems = {
		"Th\u00f4ng tin thanh toa\u0301n",
		"Thanh toa\u0301n",
		"Sms thanh toa\u0301n",
		"Xa\u0301c nh\u00e2\u0323n",
		"Tr\u01a1\u0309 v\u00ea\u0300",
		"Nhu c\u00e2\u0300u"
	};
	
	public static String[] messages = { // cac thong diep thong bao
		"\u0110ang g\u01b0\u0309i",
		"G\u01b0\u0309i tin bi\u0323 l\u00f4\u0303i,ha\u0303y&&\u201cth\u01b0\u0309 la\u0323i\u201dxem",
		"Ca\u0309m \u01a1n ba\u0323n \u0111a\u0303 ch\u01a1i game na\u0300y,xin&&\u201cko bo\u0309\u201dgame cu\u0309a t\u00f4i"
	};
	
	public static String startMsg = "Kh\u01a1\u0309i ta\u0323o";
	// code gửi sms
	public static String noiDungSms;
	public static int id;
	public static String[] textResult;
	public static String[] menuNho;
	public static String[] choices;
	public static String prový = "";
	public static int timeBought;
	public static int soLanDaMua = 0;
	public static int pageStep = 2;
	public static int selectedItem;
	public static int maxIndex;
	public static int index;
	public static int entryMode = 0;
	public static byte inputMode;
	public static boolean smsSent = false;
	public static boolean smsFailed = false;
	public static boolean quaHan = false;
	public static boolean firstOpen = true;
	public static String serverText = "";
	public static String portText = "";
	public static String contentText = "";
	public static String titleText = "";
	public static String infoText = "";
	public static String resultText = "";
	public static boolean confirmed = false;
	public static String lastMessage = "";
	public static long startTime;
	public static long endTime;
	public static byte choose = 0;
	/**
	 * Set by runSession for the length of one session and cleared when it returns.
	 */
	public static AdState instance = null;
	/**
	 * Ad fetch state used by AdLoadTask: the downloaded text, whether the fetch is over, whether
	 * one is asked for, and its status (2 after a failed download).
	 */
	public static String adData;
	public static boolean loadDone = false;
	public static boolean loadPending = false;
	public static int loadStatus = 0;

	/**
	 * Caches the fonts and screen size, puts this canvas on the display, then starts the worker
	 * thread last, so run sees the fonts and state 8 already set.
	 */
	private AdState(MIDlet midlet) {
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		running = true;
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		this.setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		state = 8;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Fills the screen white first, so each state only draws its own content over a blank
	 * background.
	 */
	protected final void paint(Graphics g) {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		switch (state) {
		case -1:
		case 8:
			AdClient.drawLoading(g);
			return;
		case 0: {
			int lineHeight = boldFont.getHeight() + 10;
			int rowWidth = screenWidth - 2;
			// the page is scrolled by whole lines
			int y = -index * lineHeight;
			// A row is drawn only when it lies fully inside the screen, from y 0 to screenHeight -
			// lineHeight; rows scrolled above the top or below the bottom are skipped but still
			// advance y.
			if (y >= 0 && y <= screenHeight - lineHeight) {
				g.setColor(selectColor);
				g.fillRect(1, y, rowWidth, lineHeight);
				g.setColor(tamColor);
				g.setFont(boldFont);
				g.drawString(menuItems[0], 5, y + 5, 0);
			}
			y += lineHeight;
			g.setColor(fontColor);
			g.setFont(plainFont);
			if (textResult != null) {
				for (int line = 0; line < textResult.length; line++) {
					if (y >= 0 && y <= screenHeight - lineHeight) {
						g.drawString(textResult[line], 10, y + 5, 0);
					}
					y += lineHeight;
				}
			}
			if (y >= 0 && y <= screenHeight - lineHeight) {
				g.setColor(selectColor);
				g.fillRect(0, y, rowWidth, lineHeight);
				g.setColor(tamColor);
				g.setFont(boldFont);
				g.drawString(menuItems[1], 5, y + 5, 0);
			}
			g.setColor(fontColor);
			y += lineHeight * 2;
			g.setFont(boldFont);
			if (y >= 0 && y <= screenHeight - lineHeight) {
				// Subtraction binds tighter than the shift, so this is (screenWidth - textWidth) /
				// 2. With a 240 px screen and 100 px text, x is 70.
				g.drawString(menuItems[2], screenWidth - boldFont.stringWidth(menuItems[2]) >> 1, y + 5, 0);
			}
			AdClient.drawMainMenu(g, 0);
			AdClient.showUpdown(g, index, maxIndex);
			return;
		}
		case 1:
			AdClient.DrawTitle(g);
			return;
		case 2:
		case 13: {
			AdClient.DrawTitle(g);
			// Sized to the message width plus 10 px of padding on each side, and to two bold lines
			// plus padding, leaving room for the stripe band under the text.
			int boxWidth = boldFont.stringWidth(messages[0]) + 20;
			int boxHeight = (boldFont.getHeight() << 1) + 20;
			int boxX = screenWidth - boxWidth >> 1;
			int boxY = screenHeight - boxHeight >> 1;
			g.setColor(selectColor);
			g.fillRect(boxX + 3, boxY + 3, boxWidth, boxHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(borderColor);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			g.setFont(boldFont);
			g.setColor(fontColor);
			g.drawString(messages[0], boxX + 10, boxY + 10, 0);
			g.setColor(selectColor);
			// moving stripes of the progress bar
			g.setClip(boxX, boxY + 15 + boldFont.getHeight(), boxWidth, 5);
			// Only even steps draw, so 3 px stripes sit 6 px apart. The offset animTick % 6 shifts
			// them 0 to 5 px, which makes them crawl. Going one step past boxWidth / 3 keeps the
			// right edge filled when shifted, and the clip cuts off anything outside the box.
			for (int step = 0; step <= boxWidth / 3 + 1; step++) {
				if (step % 2 == 0) {
					g.fillRect(boxX + step * 3 + animTick % 6, boxY + 15 + boldFont.getHeight(), 3, 5);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		case 3:
			AdClient.DrawTitle(g);
			AdClient.drawDialog(g);
			return;
		case 4:
		case 14:
			AdClient.DrawTitle(g);
			AdClient.drawDialog(g);
			return;
		case 5: {
			AdClient.drawTextPage(g);
			int barHeight = plainFont.getHeight() + 10;
			g.setColor(borderColor);
			g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
			g.setColor(tamColor);
			g.setFont(boldFont);
			g.drawString("Ch\u01a1\u0300 xi\u0301u",
					screenWidth - plainFont.stringWidth("Ch\u01a1\u0300 xi\u0301u") >> 1,
					screenHeight - barHeight + 5, 0);
			AdClient.drawLoading(g);
			return;
		}
		case 6:
			AdClient.drawTextPage(g);
			AdClient.drawDialog(g);
			break;
		case 9:
		case 15:
			AdClient.drawTextPage(g);
			return;
		case 10:
		case 12:
			AdClient.DrawTitle(g);
			return;
		case 11: {
			AdClient.DrawTitle(g);
			int boxWidth = boldFont.stringWidth("G\u01b0\u0309i 1 tin" + messages[0]) + 20;
			int boxHeight = (boldFont.getHeight() << 1) + 20;
			int boxX = screenWidth - boxWidth >> 1;
			int boxY = screenHeight - boxHeight >> 1;
			g.setColor(selectColor);
			g.fillRect(boxX + 3, boxY + 3, boxWidth, boxHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(borderColor);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			g.setFont(boldFont);
			g.setColor(fontColor);
			g.drawString("G\u01b0\u0309i 1 tin" + messages[0], boxX + 10, boxY + 10, 0);
			g.setColor(selectColor);
			// moving stripes of the progress bar
			g.setClip(boxX, boxY + 15 + boldFont.getHeight(), boxWidth, 5);
			for (int step = 0; step <= boxWidth / 3 + 1; step++) {
				if (step % 2 == 0) {
					g.fillRect(boxX + step * 3 + animTick % 6, boxY + 15 + boldFont.getHeight(), 3, 5);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Runs one frame per loop: paint synchronously, apply the pending action for the current
	 * state, clear it, run the state's background step, then sleep out the rest of the frame.
	 */
	public final void run() {
		long thoiGian = 0L, start = 0L;
		int fps = FPS;

		while (running) {
			start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			switch (state) {
			case 0:
				switch (muiTen) {
				case 100:
					if (index > 0)
						index--;
					break;
				case 101:
					if (index < maxIndex)
						index++;
					break;
				case 104:
				case 105:
					if (choose == 0) {
						// True when soLanDaMua is odd: 3 / 2 * 2 is 2, which differs from 3, so
						// startWait runs. For 4 the values match and askForBuy runs.
						if (soLanDaMua / 2 * 2 != soLanDaMua) {
							AdClient.startWait();
						} else {
							AdClient.askForBuy();
						}
					} else {
						AdClient.GPRS_Wait();
					}
					break;
				case 106: {
					textResult = AdClient.wrapText(
							"Mua kh\u00f4ng th\u00e0nh c\u00f4ng\" nh\u1ea5n OK\" \u0111\u1ec3 th\u01b0\u0309 mua la\u0323i ,\"m\u00ea\u0300m pha\u0309i\" \u0111\u00ea\u0309 v\u00ea\u0300",
							screenWidth - 20);
					int lineHeight = boldFont.getHeight() + 10;
					if (lineHeight <= 0) {
						lineHeight = 14;
					}
					// Counts the whole rows that fit, minus one, and sets maxIndex to how many
					// rows the page can scroll. With a 24 px row and 320 px screen, 12 rows fit;
					// 10 text lines give 15 rows in all, so maxIndex is 15 - 12 - 1 = 2. If
					// everything fits, it is 0.
					maxIndex = (screenHeight - lineHeight) / lineHeight;
					int tongDong = 5 + textResult.length;
					maxIndex = (maxIndex < tongDong ? tongDong - maxIndex - 1 : 0);
					index = 0;
					state = 15;
					break;
				}
				}
				break;
			case 1:
				switch (muiTen) {
				case 100:
					if (index > 0)
						index--;
					break;
				case 101:
					if (index < maxIndex)
						index++;
					break;
				case 105:
					state = 2;
					break;
				case 106:
					AdClient.backMm();
					break;
				}
				break;
			case 3:
				switch (muiTen) {
				case 100:
					if (choices != null
							&& choices.length * boldFont.getHeight() + 5 > screenHeight >> 1) {
						if (AdClient.currentIdx > 0) {
							AdClient.currentIdx--;
						} else {
							AdClient.currentIdx = choices.length - 1;
						}
					}
					break;
				case 101:
					if (choices != null
							&& choices.length * boldFont.getHeight() + 5 > screenHeight >> 1) {
						if (AdClient.currentIdx < choices.length - 1) {
							AdClient.currentIdx++;
						} else {
							AdClient.currentIdx = 0;
						}
					}
					break;
				case 104:
				case 105:
				case 106:
					ok = true;
					running = false;
					break;
				}
				break;
			case 4:
				switch (muiTen) {
				case 104:
				case 105:
				case 106:
					AdClient.GPRS_Wait();
					break;
				}
				break;
			case 6:
				switch (muiTen) {
				case 104:
				case 105:
				case 106:
					choices = null;
					// In entryMode 2 the screen goes back to state 8 with quaHan set. Otherwise
					// the session ends with ok false.
					if (entryMode == 2) {
						quaHan = true;
						state = 8;
					} else {
						ok = false;
						running = false;
					}
					break;
				}
				break;
			case 9:
				switch (muiTen) {
				case 100:
					if (index > 0)
						index--;
					break;
				case 101:
					if (index < maxIndex)
						index++;
					break;
				case 104:
				case 105:
					AdClient.preMain();
					break;
				case 106:
					running = false;
					ok = false;
					break;
				}
				break;
			case 10:
			case 12:
				switch (muiTen) {
				case 100:
					if (index > 0)
						index--;
					break;
				case 101:
					if (index < maxIndex)
						index++;
					break;
				case 105:
					if (soLanDaMua / 2 * 2 != soLanDaMua) {
						state = 13;
					} else {
						state = 11;
					}
					break;
				case 106:
					AdClient.backMm();
					break;
				}
				break;
			case 14:
				switch (muiTen) {
				case 104:
				case 105:
				case 106:
					if (soLanDaMua / 2 * 2 != soLanDaMua) {
						AdClient.startWait();
					} else {
						AdClient.askForBuy();
					}
					break;
				}
				break;
			case 15:
				switch (muiTen) {
				case 100:
					if (index > 0)
						index--;
					break;
				case 101:
					if (index < maxIndex)
						index++;
					break;
				case 104:
				case 105:
					AdClient.backMm();
					break;
				case 106:
					running = false;
					ok = false;
					break;
				}
				break;
			}

			// Cleared after every frame, so a key press is acted on at most once, and one that
			// arrives in a state with no matching case is dropped.
			muiTen = -99;
			switch (state) {
			case 2:
				AdClient.processSending();
				break;
			case 5:
				AdClient.processWaiting();
				break;
			case 8:
				// runSession clears firstOpen, so in a session it starts, state 8 goes straight to
				// preMain.
				if (firstOpen) {
					// compare today with the stored date, or with the date from the "/ad" resource
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					int nam = calendar.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, so 1 is added to get the 1 to 12 month used in
					// the stored record.
					int thang = calendar.get(Calendar.MONTH) + 1;
					int ngay = calendar.get(Calendar.DATE);
					String temp, temp1, temp2;
					int nam1, thang1, ngay1;
					String da = AdClient.loadRecord(prový + "DATE");
					// With no usable stored date, the reference date comes from the "/ad" resource
					// instead.
					if (da == null || da.equals("") || da.endsWith("null")) {
						String address = "/ad";
						int break1, break2, icuoi;

						String url = AdClient.readResource(address);

						// Expects a year-month-day date right after the first CRLF, ending at the
						// next CRLF or at the end of the text. A missing dash or a non-numeric
						// part makes substring or parseInt throw.
						break1 = url.indexOf("\r\n", 0);
						break2 = url.indexOf("-", break1);
						temp = url.substring((break1 + 2), break2);
						nam1 = Integer.parseInt(temp);
						break1 = url.indexOf("-", (break2 + 1));

						temp1 = url.substring((break2 + 1), break1);
						thang1 = Integer.parseInt(temp1);

						if (url.indexOf("\r\n", break1) == -1) {
							icuoi = url.length();
						} else {
							icuoi = url.indexOf("\r\n", break1);
						}
						temp2 = url.substring((break1 + 1), icuoi);
						ngay1 = Integer.parseInt(temp2);
						if (AdClient.isExpired(nam, thang, ngay, nam1, thang1,
								ngay1)) {

							quaHan = true;
						}
						// Stores today's date, not the resource date, as "year#month#day", so
						// later openings compare against the day of first use.
						AdClient.saveRecord(
								prový + "DATE",
								nam + "#" + thang + "#"
										+ ngay);

					} else {
						// Parses the stored "year#month#day" form; a record without both '#' marks
						// makes substring throw.
						int breadk = da.indexOf("#", 0);
						temp = da.substring(0, breadk);
						nam1 = Integer.parseInt(temp);
						int breadk2 = da.indexOf("#", (breadk + 1));
						temp = da.substring((breadk + 1), breadk2);
						thang1 = Integer.parseInt(temp);
						temp = da.substring((breadk2 + 1), da.length());
						ngay1 = Integer.parseInt(temp);
						if (AdClient.isExpired(nam, thang, ngay, nam1, thang1,
								ngay1)) {
							quaHan = true;
						}
					}
					if (quaHan) {
						String address = "/ad";
						int indexfHtml, lineBreak, ieoff1;
						String url = AdClient.readResource(address);
						// Skips to the third line of the resource: the text after the second CRLF,
						// up to the next CRLF or the end, is wrapped 20 px narrower than the
						// screen and shown in state 9.
						indexfHtml = (url.indexOf("\r\n", 0)) + 1;
						lineBreak = url.indexOf("\r\n", (indexfHtml));
						if (url.indexOf("\r\n", (lineBreak + 1)) == -1) {
							ieoff1 = url.length();
						} else {
							ieoff1 = url.indexOf("\r\n", (lineBreak + 1));
						}
						textResult = AdClient.wrapText(
								url.substring((lineBreak + 2), ieoff1),
								screenWidth - 20);
						int lineHeight = boldFont.getHeight() + 10;
						if (lineHeight <= 0) {
							lineHeight = 14;
						}
						maxIndex = (screenHeight - lineHeight) / lineHeight;
						int tongDong = 5 + textResult.length;
						maxIndex = (maxIndex < tongDong ? tongDong
								- maxIndex - 1 : 0);
						index = 0;
						state = 9;
						// Leaves the switch here, so the expired path shows state 9 and skips
						// preMain.
						break;
					}
				}
				AdClient.preMain();
				break;
			case 11:
			case 13:
				AdClient.processSms();
				break;
			}
			// Sleeps only for the rest of the frame: a frame that took 12 ms sleeps 18 ms, and one
			// that took longer than fps does not sleep.
			long now = System.currentTimeMillis() - start;
			int thoiGianDelay = fps;
			if (now < thoiGianDelay) {
				try {
					Thread.sleep((thoiGianDelay - now));
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * inputMode 1 maps raw key codes directly; any other mode goes through getGameAction. Keys
	 * matched in either mapping return at once, and all others fall through to the soft-key check.
	 */
	protected final void keyPressed(int keyCode) {
		if (inputMode == 1) {
			switch (keyCode) {
			case -4:
				muiTen = 104;
				return;
			case -3:
				muiTen = 102;
				return;
			case -2:
				muiTen = 101;
				return;
			case -1:
				muiTen = 100;
				return;
			case 5:
				muiTen = 103;
				return;
			}
		} else {
			muiTen = getGameAction(keyCode);
			switch (muiTen) {
			case UP:
				muiTen = 100;
				return;
			case LEFT:
				muiTen = 102;
				return;
			case RIGHT:
				muiTen = 103;
				return;
			case DOWN:
				muiTen = 101;
				return;
			case FIRE:
				muiTen = 104;
				return;
			}
		}
		// Codes 21, -21 and -6 count as the left soft key and 22, -22 and -7 as the right; any
		// other key leaves muiTen as set above.
		if (keyCode == 21 || keyCode == -21 || keyCode == -6) {
			muiTen = 105;

		} else if (keyCode == 22 || keyCode == -22 || keyCode == -7) {
			muiTen = 106;
		}
	}

	protected final void pointerPressed(int x, int y) {
		// The bottom 30 px corners, 40 px wide, are checked first and act as the soft keys. Any
		// other tap scrolls up in the top half and down in the bottom half.
		if (x > 0 && x < 40 && y < this.getHeight() && y > this.getHeight() - 30) {
			// left
			muiTen = 105;
		} else if (x > this.getWidth() - 40 && x < this.getWidth() && y < this.getHeight() && y > this.getHeight() - 30) {
			// right
			muiTen = 106;
		} else if (x > 0 && x < this.getWidth() && y < this.getHeight() / 2 && y > 0) {
			// top
			muiTen = 100;
		} else if (x > 0 && x < this.getWidth() && y > this.getHeight() / 2 && y < this.getHeight()) {
			// bottom
			muiTen = 101;
		}
	}

	protected final void pointerReleased(int x, int y) {
		// Clears any action the run loop has not yet picked up.
		muiTen = -99;
	}

	/**
	 * Blocks the calling thread until the session ends and returns ok, the result the run loop
	 * left behind; afterwards the display returns to parentcanvas.
	 */
	public static boolean runSession(MIDlet midlet, Displayable parentcanvas,
			String msg, int id, int amount, String prový,
			String port) {

		// An odd id ends the call at once with false, before any state is touched or a canvas is
		// created.
		if (id / 2 * 2 != id) {
			return false;
		}
		firstOpen = false;
		soSms = port;
		inputMode = 0;
		noiDungSms = msg;
		AdState.id = id;
		instance = new AdState(midlet);
		AdState.prový = prový;
		AdState.prový = prový;
		String smsINFO = AdClient.loadRecord(prový + "SMS");
		// The record holds "count#time", read into soLanDaMua and timeBought; with no record, both
		// start at 0.
		if (smsINFO != null && !smsINFO.equals("")) {
			int breadk = smsINFO.indexOf("#", 0);
			String temp = smsINFO.substring(0, breadk);
			soLanDaMua = Integer.parseInt(temp);
			temp = smsINFO.substring(breadk + 1, smsINFO.length());
			timeBought = Integer.parseInt(temp);
		} else {
			timeBought = 0;
			soLanDaMua = 0;
		}
		ok = false;
		// Repaints this thread's animation every 50 ms until the worker thread sets running to
		// false.
		while (AdState.running) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
			if (animTick < 1000) {
				animTick++;
			} else {
				animTick = 0;
			}
			instance.repaint();
			instance.serviceRepaints();
		}
		instance = null;
		display.setCurrent(parentcanvas);
		return ok;
	}
}
