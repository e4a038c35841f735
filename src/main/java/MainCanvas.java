/*
 * Runs the game on its own thread as a full-screen canvas. The constructor reads the bundled
 * config texts, loads settings and images, registers itself and the music player in GameCore, and
 * shows the splash screen before starting the thread. Each frame, run() repaints and turns the key
 * masks gathered by the event handlers into pressedKeys and heldKeys. It then tracks repeated
 * presses, swaps the active GameScreen when nextScreen is set, calls its tick and sleeps out the
 * rest of frameDelay. hideNotify pauses the loop and its music; a touch or a key mapped to 32
 * resumes it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
   static boolean useBitmapFont;
   /**
    * -1 means no switch is pending; run() maps 0 to GameCore and 1 to MenuScreen, then sets it
    * back to -1.
    */
   public static byte nextScreen = -1;
   public static int pendingLoadSlot = -1;
   public String aboutText;
   private GameScreen screen;
   GameMidlet midlet;
   public static int playthroughCount = 1;
   /**
    * Both start at 320 by 240, but the constructor and SplashScreen.reset overwrite them with the
    * canvas size.
    */
   int screenHeight;
   int screenWidth;
   static int fontHeight;
   /**
    * Extra width GraphicsUtil adds to its menu buttons, also taken off the x of the "Co" label in
    * its confirm dialog. Nothing assigns it, so it stays 0.
    */
   static int padding;
   static int labelWidth;
   public static Font font;
   static boolean active = true;
   /**
    * Target frame length in ms; 40 allows at most 25 frames a second. run() copies it once, so
    * later changes do not reach a running loop.
    */
   static int frameDelay = 40;
   private boolean running;
   private Thread thread;
   /**
    * One label per save slot, 0 to 2; setTimeLabel replaces an entry with a play time.
    */
   public String timeLabels[];
   static String gameName = "";
   static boolean hasUrl;
   static String url = "";
   static String[] logoNames = null;
   boolean paused;
   boolean inCity;
   static boolean hasExitLinks = true;
   int frameCounter;
   /**
    * Bits first pressed in the current frame; heldKeys keeps each bit from its press until its
    * release. run() rebuilds both once per frame.
    */
   public static int pressedKeys;
   public static int heldKeys;
   /**
    * Written by the event thread under the canvas lock and drained by run(); screens never read
    * them directly.
    */
   private int pressedMask;
   private int releasedMask;
   /**
    * Two-entry press history, newest at index 0, used to count quick repeats of the same key.
    */
   private int[] lastKeys;
   private long[] lastKeyTimes;
   private int repeatCount;
   /**
    * heldKeys as it stood when hideNotify paused, given back on resume.
    */
   private int savedKeys;
   /**
    * While set, key and pointer events add nothing to the masks, and a pointer release leaves the
    * keys alone.
    */
   boolean inputLocked;
   /**
    * Whether music was on when hideNotify paused, so resuming restarts it only in that case.
    */
   private boolean soundWasOn;
   /**
    * Formats minutes of play as HH:MM with two-digit parts; 125 gives "02:05". Hours over 99
    * print in full, so 6000 gives "100:00".
    */
   public final void setTimeLabel(int slot, long totalMinutes)
   {
      // A label for slot 0 means an auto-save exists, so the save lists offer it from now on.
      if(slot == 0)
      {
         Config.hasSave = true;
      }
      int hours = (int)(totalMinutes / 60L);
      int minutes = (int)(totalMinutes % 60L);
      StringBuffer buffer = new StringBuffer();
      if(hours >= 10)
      {
         buffer.append(hours);
      }
      else
      {
         buffer.append(0);
         buffer.append(hours);
      }
      buffer.append(":");
      if(minutes >= 10)
      {
         buffer.append(minutes);
      }
      else
      {
         buffer.append(0);
         buffer.append(minutes);
      }
      // slot must be 0, 1 or 2, the size of timeLabels, or the store throws
      // ArrayIndexOutOfBoundsException.
      this.timeLabels[slot] = null;
      this.timeLabels[slot] = buffer.toString();
   }
   /**
    * Reads a whole classpath resource as UTF-8 text. A missing resource returns an empty string,
    * and an I/O or decoding error is printed rather than thrown.
    */
   public final String readResourceText(String path)
   {
      String text = "";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] buffer = new byte[1024];
      try
      {
         InputStream input;
         if((input = this.getClass().getResourceAsStream(path)) != null)
         {
            int read;
            // read returns -1 at end of stream, ending the loop. The chunks of up to 1024 bytes
            // are all collected before one decode, so a multi-byte character split across two
            // chunks still decodes correctly.
            while((read = input.read(buffer)) > 0)
            {
               out.write(buffer, 0, read);
            }
            byte[] data = bytes.toByteArray();
            text = new String(data, "UTF-8");
            input.close();
         }
         out.close();
         bytes.close();
      }
      catch (Exception e)
      {
         System.out.println(new StringBuffer().append("getTextByUTF Error:").append(e.toString()).toString());
      }
      return text;
   }
   public MainCanvas(GameMidlet midlet)
   {
      this.aboutText = "";
      this.screenHeight = 320;
      this.screenWidth = 240;
      this.running = true;
      this.timeLabels = new String[]{"R\u00f4\u0303ng", "R\u00f4\u0303ng", "R\u00f4\u0303ng"};
      this.paused = false;
      this.inCity = true;
      this.frameCounter = 0;
      this.pressedMask = 0;
      this.releasedMask = 0;
      this.lastKeys = new int[2];
      this.lastKeyTimes = new long[2];
      this.savedKeys = 0;
      this.inputLocked = false;
      this.soundWasOn = false;
      // parseConfig must run first: it fills logoNames, which SplashScreen.reset reads below.
      this.parseConfig();
      new GameStorage(null, this);
      // The game area leaves off the bottom 32 pixels; SplashScreen.reset below then sets the full
      // height again.
      this.screenHeight = this.getHeight() - 32;
      this.screenWidth = this.getWidth();
      this.midlet = midlet;
      // System face, plain style, small size; its height and the width of a fixed string are kept
      // for layout.
      fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
      labelWidth = font.stringWidth("Lo trong");
      this.setFullScreenMode(true);
      this.thread = new Thread(this);
      GameCore.sound = MusicPlayer.getInstance(this);
      GameCore.display = this;
      new GameStorage(null, this).loadSettings();
      GameCore.loadImages();
      this.screen = SplashScreen.getInstance(this);
      this.screen.reset();
      // The thread starts only after the first screen is reset, so run() never meets a null screen
      // on its first frame.
      this.thread.start();
   }
   // Reads the "@key=value" lines of the bundled "tt" resource.
   private void parseConfig() {
	   String s = readResourceText("tt");
	   Vector v = new Vector();
	   int from = -1;
	   int to = -1;
	   // Each value begins after the '=' that follows its key and runs to the next CRLF. A value
	   // ending in a bare LF makes indexOf return -1, and substring then throws.
	   int eq = s.indexOf("@gamename=", 0);
	   eq = s.indexOf("=", eq);
	   int lineEnd = s.indexOf("\r\n", eq);
	   gameName = s.substring(eq + 1, lineEnd);
	   // @s is searched from the end of the game name line; the later keys are searched from the
	   // start of the text.
	   from = s.indexOf("@s=", lineEnd);
	   to = s.indexOf("=", from);
	   from = to + 1;
	   to = s.indexOf("\r\n", from);
	   String value = s.substring(from, to);
	   v = new Vector();
	   int pos = 0;
	   int sep = 0;
	   // Splits on "&&": "a&&b&&c" gives a, b and c, and a value without "&&" gives a single
	   // element.
	   do {
		   if((sep = value.indexOf("&&", pos)) == -1)
		   {
			   break;
		   }
		   v.addElement(value.substring(pos, sep));
		   pos = sep + 2;
	   }
	   while(true);
	   v.addElement(value.substring(pos, value.length()));
	   int count = v.size();
	   String sValues[] = new String[count];
	   for(int idx = 0; idx < count; idx++)
	   {
		   sValues[idx] = (String)v.elementAt(idx);
	   }
	   v.removeAllElements();
	   from = s.indexOf("@c=", 0);
	   to = s.indexOf("=", from);
	   from = to + 1;
	   to = s.indexOf("\r\n", from);
	   value = s.substring(from, to);
	   v = new Vector();
	   pos = 0;
	   sep = 0;
	   do{
		   if((sep = value.indexOf("&&", pos)) == -1)
		   {
			   break;
		   }
		   v.addElement(value.substring(pos, sep));
		   pos = sep + 2;
		  }while(true);
	   v.addElement(value.substring(pos, value.length()));
	   count = v.size();
	   String cValues[] = new String[count];
	   for(int idx = 0; idx < count; idx++)
	   {
		   cValues[idx] = (String)v.elementAt(idx);
	   }
	   v.removeAllElements();
	   from = s.indexOf("@pp=", 0);
	   to = s.indexOf("=", from);
	   from = to + 1;
	   to = s.indexOf("\r\n", from);
	   value = s.substring(from, to);
	   v = new Vector();
	   pos = 0;
	   sep = 0;
	   do
	   {
		   if((sep = value.indexOf("&&", pos)) == -1)
		   {
			   break;
		   }
		   v.addElement(value.substring(pos, sep));
		   pos = sep + 2;
	   }
	   while(true);
	   v.addElement(value.substring(pos, value.length()));
	   count = v.size();
	   // This array and the next two are sized by the @c entry count, so they line up index for
	   // index with cValues.
	   String ppValues[] = new String[cValues.length];
	   for(int idx = 0; idx < count; idx++)
	   {
		   ppValues[idx] = (String)v.elementAt(idx);
	   }
	   v.removeAllElements();
	   from = s.indexOf("@onePrice=", 0);
	   to = s.indexOf("=", from);
	   from = to + 1;
	   to = s.indexOf("\r\n", from);
	   value = s.substring(from, to);
	   v = new Vector();
	   pos = 0;
	   sep = 0;
	   do
	   {
		   if((sep = value.indexOf("&&", pos)) == -1)
		   {
			   break;
		   }
		   v.addElement(value.substring(pos, sep));
		   pos = sep + 2;
	   }
	   while(true);
	   v.addElement(value.substring(pos, value.length()));
	   count = v.size();
	   int prices[] = new int[cValues.length];
	   for(int idx = 0; idx < count; idx++)
	   {
		   prices[idx] = Integer.parseInt((String)v.elementAt(idx));
	   }
	   v.removeAllElements();
	   from = s.indexOf("@noID=", 0);
	   from = s.indexOf("=", from);
	   to = s.indexOf("\r\n", from);
	   int noIds[][] = null;
	   value = s.substring(from + 1, to);
	   // An empty @noID value leaves noIds null.
	   if(value == null || value.equals(""))
	   {
		   value = null;
	   } else
	   {
		   v = new Vector();
		   pos = 0;
		   sep = 0;
		   do
		   {
			   if((sep = value.indexOf("&&", pos)) == -1)
			   {
				   break;
			   }
			   v.addElement(value.substring(pos, sep));
			   pos = sep + 2;
		   }
		   while(true);
		   v.addElement(value.substring(pos, value.length()));
		   count = v.size();
		   noIds = new int[cValues.length][];
		   for(int entry = 0; entry < count; entry++)
		   {
			   String item;
			   // A "none" entry leaves that row null; any other entry is a comma list of integers,
			   // so "3,7" gives {3, 7}.
			   if(!(item = (String)v.elementAt(entry)).equals("none"))
			   {
				   Vector v2 = new Vector();
				   pos = 0;
				   int comma = 0;
				   do
				   {
					   if((comma = item.indexOf(",", pos)) == -1)
					   {
						   break;
					   }
					   v2.addElement(item.substring(pos, comma));
					   pos = comma + 1;
				   }
				   while(true);
                   v2.addElement(item.substring(pos, item.length()));
                   int fieldCount = v2.size();
                   noIds[entry] = new int[fieldCount];
                   for(int field = 0; field < fieldCount; field++)
                   {
                	   item = (String)v2.elementAt(field);
                	   noIds[entry][field] = Integer.parseInt(item);
                   }
                   
                   v2.removeAllElements();
			   }
		   }
		   v.removeAllElements();
	   }
	   
	   // Only the first @pp code and the first @onePrice price reach Config.
	   Config.purchaseCode = ppValues[0]; Config.price = prices[0];
	   from = s.indexOf("@logo=", 0);
	   from = s.indexOf("=", from);
	   to = s.indexOf("\r\n", from);
	   value = s.substring(from + 1, to);
	   hasUrl = true;
	   from = s.indexOf("@url=", 0);
	   from = s.indexOf("=", from);
	   to = s.indexOf("\r\n", from);
	   url = s.substring(from + 1, to);
	   // An empty @url clears hasUrl.
	   if(url == null || url.equals("")) {
		   hasUrl = false;
	   }
	   v = new Vector();
	   // An empty @logo gives a zero-length logoNames, which makes SplashScreen go straight to its
	   // music prompt.
	   if(value == null || value.equals(""))
	   {
		   value = null;
	   } else
	   {
		  pos = 0;
		  sep = 0;
		  do
		  {
			   if((sep = value.indexOf("&&", pos)) == -1)
			   {
				   break;
			   }
			   v.addElement(value.substring(pos, sep));
			   pos = sep + 2;
		   }
		   while(true);
		   v.addElement(value.substring(pos, value.length()));
	   }
	   count = v.size();
	   logoNames = new String[count];
	   v.copyInto(logoNames);
	   v.removeAllElements();
	   // @about is searched only after the @url entry, and @control only after @about.
	   eq = s.indexOf("@about", from);
	   from = s.indexOf("=", eq);
	   aboutText = s.substring(from + 1, s.indexOf("\r\n", from));
	   
	   from = s.indexOf("=", s.indexOf("@control", from));
	   to = s.indexOf("\r\n", from);
	   // The @control value runs to the end of the text, not to a CRLF.
	   value = s.substring(from + 1, s.length());
	   boolean flag = true;
       if(value.indexOf("t") == -1) {
		   if(value.indexOf("T") == -1){
			   flag = false;
		   }
	   }
       
	   parseExitLinks();
	  
   }
   private void parseExitLinks() {
	   int from = -1;
	   int to = -1;
	   String text = " ";
	   int eq = 0;
	   text = readResourceText("/exiturl.txt");
	   eq = 0;
	   int count = 0;
	   int keyPos = text.indexOf("@count=", 0);
	   eq = text.indexOf("=", keyPos);
	   if((count = Integer.parseInt(text.substring(eq + 1, text.indexOf("\r\n", eq)))) > 0){
		   hasExitLinks = true;
	   } else { 
		   hasExitLinks = false;
	   }
	   MenuScreen.popupImagePaths = new String[count];
	   MenuScreen.links = new String[count];
	   MenuScreen.popupTexts = new String[count];
	   for(int i = 0; i < count; i++) {
		   from = text.indexOf("@img=", eq);
		   from = text.indexOf("=", from);
		   to = text.indexOf("\r\n", from);
		   MenuScreen.popupImagePaths[i] = text.substring(from + 1, to);
		   from = text.indexOf("@url=", from);
		   from = text.indexOf("=", from);
		   to = text.indexOf("\r\n", from);
		   MenuScreen.links[i] = text.substring(from + 1, to);
		   keyPos = text.indexOf("@intro=", from);
		   eq = text.indexOf("=", keyPos);
		   to = text.indexOf("\r\n", eq);
		   MenuScreen.popupTexts[i] = text.substring(eq + 1, to);
	   }
   }


   /**
    * Once MenuScreen.actionPending is set, paint draws nothing and clears running, which ends the
    * loop in run().
    */
   protected final void paint(Graphics graphics)
   {
      if(MenuScreen.actionPending)
      {
         this.running = false;
      }
      else
      {
         // A player state of 200 is REALIZED (not prefetched), and then the background music
         // restarts when sound is on. stop() leaves a player PREFETCHED (300), so music stopped
         // by the game or by hideNotify is not restarted here.
         if(GameCore.sound != null && GameCore.sound.player != null && Config.soundOn)
         {
            if(GameCore.sound.player.getState() == 200)
            {
               GameCore.sound.playBackground((byte)-99, -1);
            }
         }
         // A modal dialog skips drawing here; run() calls confirmPayment for it instead.
         if(Config.dialogOpen && Config.dialogModal)
         {
            return;
         }
         else if(graphics != null)
         {
            graphics.setFont(font);
            // The pause screen draws white text on black over the whole canvas height, with Back
            // anchored at the bottom-left corner (anchor 36 is BOTTOM | LEFT).
            if(this.paused)
            {
               graphics.setColor(0);
               graphics.setClip(0, 0, this.screenWidth, this.getHeight());
               graphics.fillRect(0, 0, this.screenWidth, this.getHeight());
               graphics.setColor(16777215);
               graphics.drawString("M\u00ea\u0300m tra\u0301i tr\u01a1\u0309 v\u00ea\u0300", (this.screenWidth - font.stringWidth("Nhan de tro lai")) / 2, (this.screenHeight - fontHeight) / 2, 0);
               graphics.drawString("Back", 0, this.getHeight(), 36);
            }
            else if(this.screen != null)
            {
               this.screen.draw(graphics);
            }
         }
      }
   }
   public final void run()
   {
      long startTime = 0L;
      long elapsed = 0L;
      int delay = frameDelay;
      while(this.running)
      {
         // Returns without calling exitGame; only a loop that ends because running went false
         // reaches that call.
         if(MenuScreen.actionPending)
         {
            this.running = false;
            return;
         }
         else if(this.paused)
         {
            this.repaint();
            this.serviceRepaints();
         }
         else
         {
            if(Config.dialogOpen && Config.dialogModal) 
            { 
            	// The request is taken once, so the next frame runs normally again.
            	Config.dialogOpen = false;
            	((GameCore)GameCore.display.screen).confirmPayment(); 
            }
            else
            {
               // startTime is taken before repaint, so the frame length counts drawing and tick.
               // With the default delay, a 15 ms frame sleeps 25 ms and a 50 ms frame does not
               // sleep.
               startTime = System.currentTimeMillis();
               this.repaint();
               this.serviceRepaints();
               // Edge bits from this frame become pressedKeys, then held bits are set from presses
               // and cleared from releases; a key pressed and released in one frame ends up not
               // held.
               // Key events arrive on the event thread, so they are gathered in pressedMask and
               // releasedMask and applied here once per frame, under the lock the key handlers
               // take, so no event lands between reading a mask and zeroing it.
               synchronized(this)
               {
                  pressedKeys = this.pressedMask;
                  heldKeys |= this.pressedMask;
                  heldKeys &= ~this.releasedMask;
                  this.pressedMask = 0;
                  this.releasedMask = 0;
               }
               // Count repeated presses of the same key within 500 ms.
               if(pressedKeys != 0)
               {
                  this.lastKeys[1] = this.lastKeys[0];
                  this.lastKeys[0] = pressedKeys;
                  this.lastKeyTimes[1] = this.lastKeyTimes[0];
                  this.lastKeyTimes[0] = System.currentTimeMillis();
               }
               // Pressing 16 at 1000 ms and again at 1300 ms leaves both entries 16 with a 300 ms
               // gap, so repeatCount becomes 1. On the next frame without a press the gap is still
               // under 500 ms, so the history resets and the count is 0 again. A screen therefore
               // reads the count in the tick of that same frame.
               if(this.lastKeyTimes[0] - this.lastKeyTimes[1] < 500L)
               {
                  if(this.lastKeys[1] == this.lastKeys[0] && pressedKeys != 0)
                  {
                     ++this.repeatCount;
                  }
                  else
                  {
                     this.resetKeyHistory();
                  }
               }
               // frameCounter stays within 0 to 1000.
               ++this.frameCounter;
               if(this.frameCounter > 1000)
               {
                  this.frameCounter = 0;
               }
               // nextScreen is set from other screens; the old screen gets dispose() before it is
               // dropped, so it can free its images.
               if(nextScreen != -1)
               {
                  if(this.screen != null)
                  {
                     this.screen.dispose();
                     this.screen = null;
                  }
                  switch(nextScreen)
                  {
                  case 0:
                     this.screen = GameCore.getInstance(this);
                     break;
                  case 1:
                     this.screen = MenuScreen.getInstance(this);
                  }
                  // The new screen is reset before its first tick.
                  this.screen.reset();
                  nextScreen = -1;
               }
               this.screen.tick();
               elapsed = System.currentTimeMillis();
               if ((elapsed = elapsed - startTime) < delay)
               {
                  try
                  {
                     Thread.sleep(delay - elapsed);
                  }
                  catch(InterruptedException e)
                  {
                  }
               }
            }
         }
      }
      this.exitGame();
   }
   /**
    * While paused, any touch resumes, restoring the saved held keys and the music.
    */
   protected final void pointerPressed(int x, int y)
   {
      if(this.paused)
      {
         this.paused = false;
         if(this.savedKeys != 0)
         {
            heldKeys = this.savedKeys;
            this.savedKeys = 0;
         }
         if(this.soundWasOn)
         {
            GameCore.sound.playTrack((byte)-99, -1);
         }
      }
      else if(!this.inputLocked)
      {
         // The bottom 30-pixel corners act as soft keys: the left one adds 32 and the right one
         // 64, the same bits mapKeyCode gives the soft-key codes. Other touches go to the screen.
         if(x > 0 && x < 30 && y < this.getHeight() && y > this.getHeight() - 30)
         {
            this.addPressedKeys(32);
         }
         else if(x > this.getWidth() - 30 && x < this.getWidth() && y < this.getHeight() && y > this.getHeight() - 30)
         {
            this.addPressedKeys(64);
         }
         else if(this.screen != null)
         {
            this.screen.onPointer(x, y);
         }
      }
   }
   /**
    * A release clears every key bit at once, held ones too, unless input is locked.
    */
   protected final void pointerReleased(int x, int y)
   {
         GameCore.gatherTicks = 0;
         if(!this.inputLocked)
         {
            this.clearKeys();
         }
   }
   public final synchronized void addPressedKeys(int pressedKey) { this.pressedMask |= pressedKey; }

   public final int getRepeatCount()
   {
      return this.repeatCount;
   }
   /**
    * Puts the history in a state that counts no repeat.
    */
   public final void resetKeyHistory()
   {
      this.lastKeyTimes[1] = 0L;
      this.lastKeyTimes[0] = 0L;
      // Two different markers, so the cleared entries never compare equal to each other.
      this.lastKeys[1] = -988;
      this.lastKeys[0] = -999;
      this.repeatCount = 0;
   }
   /**
    * Also drops pending presses and releases that run() has not yet taken.
    */
   public final synchronized void clearKeys()
   {
      heldKeys = 0;
      this.pressedMask = 0;
      this.releasedMask = 0;
   }
   /**
    * While paused, only a key that maps to 32 does anything: it resumes, putting back the held
    * keys saved by hideNotify.
    */
   protected final synchronized void keyPressed(int keyCode)
   {
         if(this.paused)
         {
            if(mapKeyCode(keyCode) == 32)
            {
               this.clearKeys();
               if(this.savedKeys != 0)
               {
                  heldKeys = this.savedKeys;
                  this.savedKeys = 0;
               }
               this.paused = false;
               if(this.soundWasOn)
               {
                  GameCore.sound.playTrack((byte)-99, -1);
               }
            }
         }
         else if(!this.inputLocked)
         {
            this.pressedMask |= mapKeyCode(keyCode);
         }
   }
   protected final synchronized void keyReleased(int keyCode)
   {
         GameCore.gatherTicks = 0;
         if(!this.inputLocked)
         {
            this.releasedMask |= mapKeyCode(keyCode);
         }
   }
   /**
    * Maps device and ASCII key codes to bit masks; codes it does not know give 0, so they set no
    * bit.
    */
   private static int mapKeyCode(int keyCode)
   {
      // Codes are matched in the first switch. Only when that gives 0 does the second switch check
      // the soft-key codes, so -6 gives 32 and -7 gives 64.
      int mask = 0;
      switch(keyCode)
      {
      case -5:
	  case 103:
	     mask = 16;
	     break;
	  case -4:
	  case 104:
	     mask = 8;
	     break;
	  case -3:
	  case 102:
	     mask = 4;
	     break;
	  case -2:
	  case 98:
	     mask = 2;
	     break;
	  case -1:
	  case 116:
	     mask = 1;
	     break;
	  // The default placed in the middle changes nothing: later cases still match their codes.
	  default:
	     break;
	  case 106:
	     mask = 262144;
	     break;
	  case 109:
	     mask = 128;
	     break;
	  case 110:
	     mask = 65536;
	     break;
	  case 114:
	     mask = 256;
	     break;
	  case 117:
	     mask = 131072;
	     break;
	  case 118:
	     mask = 16384;
	     break;
	  case 121:
	     mask = 1024;
      }
      if(mask == 0)
      {
         switch(keyCode)
         {
         case -22:
         case -7:
         case 22:
            mask = 64;
            break;
         case -21:
         case -6:
         case 21:
            mask = 32;
         }
      }
      return mask;
   }
   /**
    * Despite the name, it adds to pressedMask, so the bits show up in pressedKeys on the next
    * frame and stay in heldKeys until a release clears them.
    */
   public final synchronized void addHeldKeys(int keys) {
      this.pressedMask |= keys;
   }
   /**
    * Errors from notifyDestroyed are dropped.
    */
   public final void exitGame()
   {
	   try
	   {
		   this.midlet.notifyDestroyed();
	   }
	   catch (Exception e)
	   {
	   }
   }
   public final void showNotify()
   {
   }
   /**
    * Only the first hide while running acts. It saves heldKeys and pauses, calls playTrack(-1, 0)
    * if sound is on, as the splash screen's no-music choice does, and repaints at once so the
    * pause screen is drawn.
    */
   public final void hideNotify()
   {
      if(!this.paused)
      {
         this.savedKeys = heldKeys;
         this.clearKeys();
         this.paused = true;
         // Reset first, so a hide with sound off never restarts music on resume.
         this.soundWasOn = false;
         if(Config.soundOn)
         {
            this.soundWasOn = true;
            GameCore.sound.playTrack((byte)-1, 0);
         }
         this.repaint();
         this.serviceRepaints();
      }
   }
   /**
    * The loop finishes its current frame, then run() calls exitGame.
    */
   public final void stopLoop()
   {
      this.running = false;
   }
}
