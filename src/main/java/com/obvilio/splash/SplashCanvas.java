/*
 * Shows a startup sequence on a full-screen canvas: a logo for two seconds, then a sound on/off
 * prompt, then a frame-by-frame animation, and finally hands the display to the next screen. One
 * worker thread, started during construction, drives the phases by repainting and sleeping. Paint
 * reads the same static flags and frame index to decide what to draw. Key presses and taps during
 * the prompt clear askingSound and set soundEnabled, which lets the worker leave its polling loop.
 * When the worker ends it switches screens, drops the images and player, and sets finished.
 */
package com.obvilio.splash;

import com.obvilio.engine.GameEngine;
import com.obvilio.input.touch.TouchDispatcher;
import com.obvilio.util.ImageLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor is private and only getInstance calls it, so at most one canvas is built. The
 * phase flags are static, so they are shared and keep their values after the splash ends.
 */
public final class SplashCanvas extends Canvas implements Runnable {
   private GameEngine engine;
   private MIDlet midlet;
   private Displayable nextScreen;
   private static SplashCanvas instance;
   /**
    * When true, each repaint is followed by serviceRepaints, so the queued paint completes before
    * the worker sleeps.
    */
   private static boolean needsServiceRepaints;
   /**
    * stopThread only clears this handle; run never reads it.
    */
   private volatile Thread thread;
   private int screenWidth;
   private int screenHeight;
   private Image logoImage;
   private Image captionImage;
   private Image decorImage;
   private Image soundPromptImage;
   private Image overlayImage = null;
   private Image overlayImageAlt = null;
   private static boolean soundEnabled = false;
   private static boolean animating = true;
   /**
    * Phase order is showingLogo, then askingSound, then animating. Run and paint test them in that
    * order, so while an earlier flag is true the later ones have no visible effect.
    */
   private static boolean showingLogo = true;
   private static boolean askingSound = true;
   /**
    * Set in run's finally block, whether the phases completed or an exception ended them.
    */
   public static boolean finished = false;
   private int promptSpacing;
   private int promptMargin;
   private int captionY;
   /**
    * Centres a 176-pixel-wide layout; columnX values are measured from it.
    */
   private int offsetX;
   private int offsetY;
   private long lastFrameTime = 0L;
   /**
    * The static block sets this to 40 before any constructor runs, so the frame rows built from it
    * get 40 ms. It is also the minimum gap between frames in run.
    */
   private static int frameDelay;
   private Image backgroundImage = null;
   private Image[] frameImages;
   private static int frameIndex;
   /**
    * Column centre x values. Image codes 3 and 4 override them with the first and last column.
    */
   private int[] columnX = {35, 88, 140};
   /**
    * Added to the base line offsetY+100. Index 6 (value 2) is the resting height used by the first
    * and last rows.
    */
   private int[] risingOffsets = {16, 14, 5, 1, -3, -2, 2};
   /**
    * For image code 5, paint compares these by value to choose a picture, instead of adding them
    * as offsets.
    */
   private int[] bounceOffsets;
   // Each row: {image, yOffset} for the three columns, then the frame delay in ms
   private int[][] frames;
   private Player player;

   static {
      frameDelay = 40;
      frameIndex = 0;
   }

   private SplashCanvas(MIDlet midlet, Displayable nextScreen, GameEngine engine, int unused, int width, int height) {
      // bounceOffsets must be assigned before frames, because every row reads it. The eighth value
      // in a few rows is never read by run or paint.
      this.bounceOffsets = new int[]{18, 15, -2, 0};
      this.frames = new int[][]{
              {2, this.risingOffsets[6], 0, this.risingOffsets[6], 1, this.risingOffsets[6], 500},
              {2, this.risingOffsets[2], 0, this.risingOffsets[2], 1, this.risingOffsets[2], frameDelay},
              {2, this.risingOffsets[1], 0, this.risingOffsets[1], 1, this.risingOffsets[1], frameDelay},
              {2, this.risingOffsets[0], 0, this.risingOffsets[0], 1, this.risingOffsets[0], frameDelay, 2},
              {-1, this.bounceOffsets[0], -1, this.bounceOffsets[0], -1, this.bounceOffsets[0], frameDelay},
              {-1, this.bounceOffsets[0], 5, this.bounceOffsets[0], -1, this.bounceOffsets[0], frameDelay},
              {-1, this.bounceOffsets[0], 5, this.bounceOffsets[1], -1, this.bounceOffsets[0], frameDelay},
              {-1, this.bounceOffsets[0], 5, this.bounceOffsets[2], -1, this.bounceOffsets[0], frameDelay},
              {-1, this.bounceOffsets[0], 5, this.bounceOffsets[3], -1, this.bounceOffsets[0], frameDelay},
              {-1, this.bounceOffsets[0], 5, this.bounceOffsets[0], -1, this.bounceOffsets[0], frameDelay},
              {-1, this.bounceOffsets[0], 5, this.bounceOffsets[1], 5, this.bounceOffsets[0], frameDelay, 1},
              {-1, this.bounceOffsets[0], 5, this.bounceOffsets[2], 5, this.bounceOffsets[1], frameDelay},
              {5, this.bounceOffsets[0], 5, this.bounceOffsets[3], 5, this.bounceOffsets[2], frameDelay},
              {5, this.bounceOffsets[1], 5, this.bounceOffsets[0], 5, this.bounceOffsets[3], frameDelay},
              {5, this.bounceOffsets[2], 5, this.bounceOffsets[1], 5, this.bounceOffsets[0], frameDelay},
              {5, this.bounceOffsets[3], 5, this.bounceOffsets[2], 5, this.bounceOffsets[1], frameDelay},
              {5, this.bounceOffsets[0], 5, this.bounceOffsets[3], 5, this.bounceOffsets[2], frameDelay},
              {5, this.bounceOffsets[1], 5, this.bounceOffsets[0], 5, this.bounceOffsets[3], frameDelay},
              {5, this.bounceOffsets[2], 2, this.risingOffsets[0], 5, this.bounceOffsets[0], frameDelay},
              {5, this.bounceOffsets[3], 2, this.risingOffsets[1], 5, this.bounceOffsets[1], frameDelay},
              {5, this.bounceOffsets[0], 2, this.risingOffsets[2], 5, this.bounceOffsets[2], frameDelay},
              {5, this.bounceOffsets[1], 2, this.risingOffsets[3], 5, this.bounceOffsets[3], frameDelay},
              {5, this.bounceOffsets[2], 2, this.risingOffsets[4], 5, this.bounceOffsets[0], frameDelay},
              {5, this.bounceOffsets[3], 2, this.risingOffsets[5], 5, this.bounceOffsets[1], frameDelay},
              {3, this.risingOffsets[0], 2, this.risingOffsets[6], 5, this.bounceOffsets[2], frameDelay},
              {3, this.risingOffsets[1], 2, this.risingOffsets[6], 5, this.bounceOffsets[3], frameDelay},
              {3, this.risingOffsets[2], 2, this.risingOffsets[6], 5, this.bounceOffsets[0], frameDelay},
              {3, this.risingOffsets[3], 2, this.risingOffsets[6], 5, this.bounceOffsets[1], frameDelay},
              {3, this.risingOffsets[4], 2, this.risingOffsets[6], 5, this.bounceOffsets[2], frameDelay},
              {3, this.risingOffsets[5], 2, this.risingOffsets[6], 5, this.bounceOffsets[3], frameDelay},
              {4, this.risingOffsets[0], 2, this.risingOffsets[6], 3, this.risingOffsets[6], frameDelay},
              {4, this.risingOffsets[1], 2, this.risingOffsets[6], 3, this.risingOffsets[6], frameDelay},
              {4, this.risingOffsets[2], 2, this.risingOffsets[6], 3, this.risingOffsets[6], frameDelay},
              {4, this.risingOffsets[6], 2, this.risingOffsets[6], 3, this.risingOffsets[6], 1000}
      };
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.engine = engine;
      // The canvas becomes current here, before loadResources starts the worker that repaints it.
      Display.getDisplay(this.midlet).setCurrent(this);
      this.nextScreen = nextScreen;
      this.screenWidth = width;
      this.screenHeight = height;
      // The fields below are assigned after the worker has started. The worker's first phase only
      // draws the logo, which uses screenWidth and screenHeight set above, and then sleeps for 2
      // s.
      this.loadResources();
      // Widths 240, 176 and 208 have their own values; any other width falls back to the 176
      // values.
      if(this.screenWidth == 240) {
         this.promptMargin = 30;
         this.captionY = 167;
         this.promptSpacing = 6;
      } else if(this.screenWidth == 176) {
         this.promptMargin = 22;
         this.captionY = 108;
         this.promptSpacing = 2;
      } else if(this.screenWidth == 208) {
         this.promptMargin = 28;
         this.captionY = 108;
         this.promptSpacing = 4;
      } else {
         this.promptMargin = 22;
         this.captionY = 108;
         this.promptSpacing = 2;
      }

      // Subtraction binds tighter than the shift: width 240 gives (240-176)>>1 = 32, and width 176
      // gives 0.
      this.offsetX = this.screenWidth - 176 >> 1;
      // On width 240 the animation moves 50 px down, so its base line sits at y 150.
      if(this.screenWidth == 240) {
         this.offsetY = 50;
      } else {
         this.offsetY = 0;
      }

      // The MIDI player is realized here at volume 60 and started in run only if sound is chosen.
      // Any exception is swallowed, leaving player null if creation itself failed.
      try {
         this.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/res/sound1.mid"), "audio/midi");
         this.player.realize();
         VolumeControl control;
         if((control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
            control.setLevel(60);
         }
      } catch (Exception e) {
      }

      String platform;
      // If the property is absent, the flag keeps its default of false.
      if((platform = System.getProperty("microedition.platform")) != null) {
         needsServiceRepaints = platform.indexOf("NokiaN70") >= 0 || platform.indexOf("NokiaN72") >= 0;
      }

   }

   /**
    * The first call builds the canvas with fixed values 4, 240 and 320, whatever width and height
    * are passed. Later calls return that same instance and ignore their arguments.
    */
   public static SplashCanvas getInstance(MIDlet midlet, Displayable nextScreen, GameEngine engine, int unused, int width, int height) {
      if(instance == null) {
         instance = new SplashCanvas(midlet, nextScreen, engine, 4, 240, 320);
      }

      return instance;
   }

   private synchronized void stopThread() {
      if(this.thread != null) {
         this.thread = null;
      }

   }

   /**
    * All images come from one bundle, by index: 0 logo, 1 caption, 2 prompt, 3 background, 5
    * decor, 6 to 11 into frameImages[0..5], 12 and 13 overlays. Index 4 is loaded and discarded.
    */
   private void loadResources() {
      try {
         this.logoImage = ImageLoader.loadImage("/res/logoPng.bin", 0);
         this.captionImage = ImageLoader.loadImage("/res/logoPng.bin", 1);
         this.soundPromptImage = ImageLoader.loadImage("/res/logoPng.bin", 2);
         this.backgroundImage = ImageLoader.loadImage("/res/logoPng.bin", 3);
         ImageLoader.loadImage("/res/logoPng.bin", 4);
         this.decorImage = ImageLoader.loadImage("/res/logoPng.bin", 5);
         this.frameImages = new Image[6];

         for(int index = 0; index < 6; ++index) {
            this.frameImages[index] = ImageLoader.loadImage("/res/logoPng.bin", index + 6);
         }

         this.overlayImage = ImageLoader.loadImage("/res/logoPng.bin", 12);
         this.overlayImageAlt = ImageLoader.loadImage("/res/logoPng.bin", 13);
      } catch (Exception e) {
         // On failure, the images after the failing index stay null, and the worker below still
         // starts.
         System.out.println("there is a error when init");
      }

      this.thread = new Thread(this);
      this.thread.start();
   }

   public final boolean isSoundEnabled() {
      return soundEnabled;
   }

   /**
    * Clears to black and centres the logo at a third of the height (320 gives 106, or 96 when the
    * width is 320). The caption is centred on x 120, with its top chosen by width.
    */
   private void drawLogo(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int logoY = this.screenHeight / 3;
      if(this.screenWidth == 320) {
         logoY -= 10;
      }

      graphics.drawImage(this.logoImage, this.screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.VCENTER);
      int captionTop;
      if(this.screenWidth == 240) {
         captionTop = 167;
      } else if(this.screenWidth == 320) {
         captionTop = 122;
      } else {
         captionTop = 108;
      }

      graphics.drawImage(this.captionImage, 120, captionTop, Graphics.HCENTER | Graphics.TOP);
   }

   public final void run() {
      try {
         try {
            if(showingLogo) {
               this.repaint();
               if(needsServiceRepaints) {
                  this.serviceRepaints();
               }

               // The logo is held for 2 s, then its flag is cleared. A later run skips this
               // because the static flag stays false.
               Thread.sleep(2000L);
               showingLogo = false;
            }

            // Polls every 200 ms, repainting the prompt, until handleKey clears askingSound.
            while(askingSound) {
               this.repaint();
               if(needsServiceRepaints) {
                  this.serviceRepaints();
               }

               Thread.sleep(200L);
            }

            while(animating) {
               // The sound choice takes effect on the first frame: the player is started if sound
               // is enabled, otherwise closed and dropped. Any exception here is ignored so the
               // animation continues.
               if(frameIndex == 0) {
                  try {
                     if(soundEnabled) {
                        if(this.player != null) {
                           this.player.start();
                        }
                     } else {
                        this.player.close();
                        this.player = null;
                     }
                  } catch (Exception e) {
                  }
               }

               this.repaint();
               if(needsServiceRepaints) {
                  this.serviceRepaints();
               }

               // Sleeps for the row's own delay: 500 ms on the first row, 1000 ms on the last, and
               // frameDelay otherwise.
               Thread.sleep(this.frames[frameIndex][6]);
               long elapsed;
               // Tops up to frameDelay since the previous frame: if 30 ms have passed, it sleeps
               // 10 ms more. There is no top-up on the first frame, because lastFrameTime is still
               // 0.
               if(this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelay) {
                  Thread.sleep(frameDelay - elapsed);
               }

               this.lastFrameTime = System.currentTimeMillis();
               // The flags are static and nothing here sets them back, so once animating is false
               // it stays false. The index stays on the last row, so paint never reads past it.
               if(frameIndex + 1 >= this.frames.length) {
                  animating = false;
               } else {
                  ++frameIndex;
               }
            }
         } catch (Exception e) {
         }
      } finally {
         // Runs whether the animation ended normally or an exception, such as an interrupted
         // sleep, cut it short.
         this.stopThread();
         // With a null nextScreen, the canvas stays current and keeps its images and player.
         if (this.nextScreen != null) {
            Display.getDisplay(this.midlet).setCurrent(this.nextScreen);
            this.logoImage = null;
            this.soundPromptImage = null;
            this.decorImage = null;
            this.captionImage = null;
            this.backgroundImage = null;
            this.frameImages = null;
            this.overlayImage = null;
            this.overlayImageAlt = null;
            if (this.player != null) {
               this.player.close();
            }

            this.player = null;
            System.gc();
         }
         finished = true;
      }
   }

   /**
    * Chooses one phase by the same flag order that run uses. The clip is reset to the full screen
    * first, so the final branch's clip-sized fill covers everything.
    */
   protected final void paint(Graphics graphics) {
      int column = 0;
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(showingLogo) {
         this.drawLogo(graphics);
      } else if(askingSound) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.drawLogo(graphics);
         // The prompt image sits in the bottom-left corner.
         graphics.drawImage(this.soundPromptImage, 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      } else if(animating) {
         int x;
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(this.backgroundImage, this.screenWidth >> 1, this.offsetY, Graphics.HCENTER | Graphics.TOP);

         for(column = 0; column < 3; ++column) {
            // Column c reads its image code at index 2c and its offset at 2c+1. A code of -1
            // leaves the column empty.
            if(this.frames[frameIndex][column << 1] != -1) {
               x = this.columnX[column];
               if(this.frames[frameIndex][column << 1] == 3) {
                  x = this.columnX[0];
               } else if(this.frames[frameIndex][column << 1] == 4) {
                  x = this.columnX[2];
               }

               // Code 5 is drawn by matching its offset: 18 draws overlayImage with its top at 73;
               // 15 draws frameImages[5] centred at 100; -2 draws overlayImageAlt with its top at
               // 72; 0 draws nothing. Nudge shifts the overlays in columns 1 and 2 one pixel left.
               if(this.frames[frameIndex][column << 1] == 5) {
                  int[] nudge = {0, -1, -1};
                  if(this.frames[frameIndex][(column << 1) + 1] == this.bounceOffsets[0]) {
                     graphics.drawImage(this.overlayImage, this.offsetX + x + nudge[column], this.offsetY + 73, Graphics.HCENTER | Graphics.TOP);
                  } else if(this.frames[frameIndex][(column << 1) + 1] == this.bounceOffsets[1]) {
                     graphics.drawImage(this.frameImages[this.frames[frameIndex][column << 1]], this.offsetX + x, this.offsetY + 100, Graphics.HCENTER | Graphics.VCENTER);
                  } else if(this.frames[frameIndex][(column << 1) + 1] == this.bounceOffsets[2]) {
                     graphics.drawImage(this.overlayImageAlt, this.offsetX + x + nudge[column], this.offsetY + 72, Graphics.HCENTER | Graphics.TOP);
                  }
               } else {
                  // Other codes draw frameImages[code] centred at offsetY+offset+100. Row 0,
                  // column 0 on width 240: code 2, offset 2, drawn at (32+35, 50+2+100) = (67,
                  // 152).
                  graphics.drawImage(this.frameImages[this.frames[frameIndex][column << 1]], this.offsetX + x, this.offsetY + this.frames[frameIndex][(column << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
               }
            }
         }
      } else {
         // After the animation, the screen stays black until another screen becomes current.
         graphics.setColor(0);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      }
   }

   /**
    * 65536 turns sound on and 131072 turns it off, and both end the prompt. Other codes, and any
    * code after the prompt, are ignored.
    */
   private void handleKey(int key) {
      if(askingSound) {
         if(key == 65536) {
            soundEnabled = true;
            animating = true;
            askingSound = false;
            return;
         }

         if(key == 131072) {
            soundEnabled = false;
            animating = true;
            askingSound = false;
         }
      }

   }

   /**
    * Raw key codes pass through KeyMapper.mapKey before handleKey compares them.
    */
   protected final void keyPressed(int keyCode) {
      this.handleKey(KeyMapper.mapKey(keyCode));
   }

   public final void keyReleased(int keyCode) {
   }

   /**
    * During the prompt, taps with 270 < y < 320 act as sound-on when 0 < x < 50 and as sound-off
    * when 190 < x < 240. These bounds assume a 240 by 320 screen; other taps are ignored.
    */
   protected final void pointerPressed(int x, int y) {
      if(askingSound) {
         if(x > 0 && x < 50 && y < 320 && y > 270) {
            this.handleKey(65536);
            return;
         }

         if(x > 190 && x < 240 && y < 320 && y > 270) {
            this.handleKey(131072);
         }
      }

   }

   /**
    * Releases go to the shared TouchDispatcher in every phase, not only during the prompt.
    */
   public final void pointerReleased(int x, int y) {
      TouchDispatcher.getInstance().onPointerReleased(x, y);
   }

   /**
    * Forwards the hide event to KeyMapper.onHide; the splash state itself is left unchanged.
    */
   protected final void hideNotify() {
      KeyMapper.onHide();
   }
}
