/*
 * Shows up to two logo images and then a prompt about music, through one shared instance made by
 * getInstance. reset loads the logos named in MainCanvas.logoNames and picks the first stage. tick
 * moves the stage on with time or on a key press; on the prompt stage, the left soft key turns
 * sound on and the right one turns it off, and both switch to the menu. draw paints a logo for
 * stages 0 and 1 and the prompt for stage 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements GameScreen {
   private static SplashScreen instance = null;
   private MainCanvas canvas = null;
   private Image[] images = null;
   private Image musicIcon = null;
   /**
    * 0 and 1 show a logo, 2 the music prompt.
    */
   private byte stage = -1;
   private int lineHeight;
   private int hintWidth;
   private String label;
   private int labelWidth;
   /**
    * Frames counted by tick and shared by all instances; reset does not clear it.
    */
   private static int ticks = 0;
   public SplashScreen()
   {}
   public final void reset()
   {
      this.canvas.screenHeight = this.canvas.getHeight();
      this.canvas.screenWidth = this.canvas.getWidth();
      if(MainCanvas.logoNames != null && MainCanvas.logoNames.length != 0)
      {
         this.images = new Image[MainCanvas.logoNames.length];
         for(int i = 0; i < MainCanvas.logoNames.length; ++i)
         {
            this.images[i] = GraphicsUtil.loadImageIfMissing(this.images[i], new StringBuffer().append("/").append(MainCanvas.logoNames[i]).toString());
         }
         // stage starts at 2 minus the logo count: 1 for one logo, 0 for two. More than two logos
         // gives a negative stage that tick() raises to 0.
         this.stage = (byte)(2 - this.images.length);
         // With a single logo, starting at 50 means the move to stage 2 comes after about 50 more
         // ticks, as long as each logo lasts when there are two.
         if (this.images.length == 1)
         {
            ticks = 50;
         }
      }
      else
      {
         this.stage = 2;
      }
      this.musicIcon = GraphicsUtil.loadImageIfMissing(this.musicIcon, "/music.png");
      this.label = "\u00c2m nha\u0323c?";
      this.labelWidth = MainCanvas.font.stringWidth(this.label);
      this.lineHeight = MainCanvas.font.getHeight();
      this.hintWidth = MainCanvas.font.stringWidth("Lo trong");
   }
   public static SplashScreen getInstance(MainCanvas canvas)
   {
      if(instance == null)
      {
         instance = new SplashScreen(canvas);
      }
      return instance;
   }
   private SplashScreen(MainCanvas canvas)
   {
      this.canvas = canvas;
   }
   public final void dispose()
   {
      // No logo names (null, as reset() allows) means no logo images to drop.
      for (int i = 0; MainCanvas.logoNames != null && i < MainCanvas.logoNames.length; ++i) {
		if (this.images != null)
				this.images[i] = null;
	}
      this.musicIcon = null;
   }
   public final void tick()
   {
      ticks++;
      // With two logos, stage 0 lasts until tick 51 and stage 1 until tick 101, then the prompt
      // appears. The checks only raise the stage, so a stage a key press has already advanced is
      // kept.
      if(ticks >= 1 && this.stage < 0)
      {
         this.stage = 0;
      }
      else if(ticks > 50 && this.stage < 1)
      {
         this.stage = 1;
      }
      else if(ticks > 100 && this.stage < 2)
      {
         this.stage = 2;
      }
      // heldKeys is compared as a whole, so two keys held together match no case.
      if (MainCanvas.heldKeys != 0)
      {
         if (this.stage != 2)
         {
            switch (MainCanvas.heldKeys)
            {
               case 16:
               case 32:
               case 4096:
                  ++this.stage;
               break;
               default:
               break;
            }
         }
         else
         {
            switch (MainCanvas.heldKeys)
            {
               case 32:
                  // Volume 20 and track 0 start play with sound on; nextScreen 1 makes the canvas
                  // load MenuScreen on its next frame.
                  MusicPlayer.setVolume(20);
                  GameCore.sound.playTrack((byte)0, -1);
                  MainCanvas.nextScreen = 1;
                  Config.soundOn = true;
               break;
               case 64:
                  GameCore.sound.playTrack((byte)-1, 0);
                  MainCanvas.nextScreen = 1;
                  Config.soundOn = false;
               break;
               default:
               break;
            }
         }
         // Clearing the keys makes one press act once; otherwise a held key would raise the stage
         // every frame.
         this.canvas.clearKeys();
      }
   }
   public final void draw(Graphics graphics)
   {
      this.canvas.screenWidth = this.canvas.getWidth();
        this.canvas.screenHeight = this.canvas.getHeight();
      switch(this.stage)
      {
      case 0:
      case 1:
         // With one logo the stage starts at 1, so images[0] is drawn instead of images[stage].
         if (this.images.length == 1)
         {
        	 graphics.setColor(255, 255, 255);
             graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
             graphics.drawImage(this.images[0], (this.canvas.screenWidth - this.images[0].getWidth()) / 2, (this.canvas.screenHeight - this.images[0].getHeight()) / 2, 0);
         }
         else
         {
        	 graphics.setColor(255, 255, 255);
             graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            graphics.drawImage(this.images[this.stage], (this.canvas.screenWidth - this.images[this.stage].getWidth()) / 2, (this.canvas.screenHeight - this.images[this.stage].getHeight()) / 2, 0);
         }
      break;
      case 2:
      {
    	  graphics.setColor(16777215);
          graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         graphics.drawImage(this.musicIcon, this.canvas.screenWidth / 2 - 15, this.canvas.screenHeight / 2 - 30, 0);
         graphics.setColor(0);
         graphics.drawString(this.label, (this.canvas.screenWidth - this.labelWidth) / 2, this.canvas.screenHeight / 2, 0);
         graphics.drawString("Co\u0301", 0, this.canvas.screenHeight - this.lineHeight, 0);
         graphics.drawString("Kh\u00f4ng ", this.canvas.screenWidth - this.hintWidth, this.canvas.screenHeight - this.lineHeight, 0);
      }
      }
   }
   /**
    * Touches in the bottom corners still reach tick as keys 32 and 64 through MainCanvas; other
    * touches do nothing here.
    */
   public final void onPointer(int x, int y) {
}
}
