/*
 * Runs the menu and front-end screens of a game, keyed by integer screen and command ids:
 * per-frame update, painting, key handling, menu callbacks, staged image loading and unloading. On
 * entering a screen, enterScreen sets the static slideOffset to the screen width and fadeDirection
 * to 1. update then eases slideOffset back to 0, paintMenu and paintHeader offset their drawing by
 * it, and keyEvent ignores keys until the slide ends. Screen 25 is a timed logo sequence driven by
 * splashTime. Screens 26, 27, 32 and 35 page through LevelData link menus, 31 hands off to
 * RideGameScreen, and 36 draws a route map held in BattleScreen. Difficulty and volume are stored
 * in a "settings" record that the constructor reads back and saveSettings writes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the front-end state and answers the host's per-screen callbacks; most methods branch on
 * the screen or command id they are given.
 */
public final class GameScreen {
  private GameCore core;
  private RideGameScreen rideScreen;
  private Image splash;
  /**
   * Milliseconds left on screen 24. update subtracts each frame's delta and returns -2 once it
   * drops below zero. A back press sets it to 0, so the next frame with a positive delta ends the
   * screen.
   */
  private int idleTimer = 3000;
  private Menu main;
  private boolean musicPending;
  /**
   * Track id last chosen by updateMusic, or -1 for none. Setting it to -1 makes the next
   * updateMusic call start its track even if that track was already playing.
   */
  private int currentMusic = -1;
  /**
   * Set by the link-page case of update, true only when a link opened. While it is true,
   * updateMusic leaves the music alone on entering or leaving screen 27.
   */
  private boolean returnFlag;
  /**
   * Stays -1 until a difficulty is known. checkCondition(37) and hasMenu(7) use it to offer the
   * difficulty menu only before one is chosen.
   */
  private int difficulty = -1;
  /**
   * Key characters that keyEvent compares, in order, with the last ten keys pressed on screen 0.
   */
  private static final int[] cheatSequence = {
    55, 56, 54, 51, 50, 50, 52, 51, 50, 56
  };
  private boolean cheatActivated;
  /**
   * Ring buffer as long as cheatSequence. keyHistoryIndex counts every press, and the count modulo
   * the length picks the slot to overwrite.
   */
  private int[] keyHistory;
  private int keyHistoryIndex;
  private Menu popupMenu;
  /**
   * Milliseconds before popupMenu is disposed. keyEvent sets it to 2000 when the key sequence
   * matches.
   */
  private int popupTimer;
  private boolean hasSave;
  /**
   * Starts from options.enabled and is set again from the options result (true when it is 4).
   * getLabel uses it to swap the label of command 0 in menu 2.
   */
  private boolean smallLayout = false;
  private OptionsModel options;
  /**
   * True only while screen 31 is entered. update skips forcing GameCore.redraw then.
   */
  private boolean rideListActive;
  private boolean optionAvailable;
  /**
   * One-shot flag from skipNextFrame. The next update advances the slide and jitter but returns 0
   * before music or any screen logic.
   */
  private boolean skipFrame;
  private TextRenderer smallFont;
  private TextRenderer font;
  private boolean dialogLoaded;
  private Image logoBack;
  private Image logoFront;
  private Image logoText;
  private Image logoTextTop;
  private Image logoTextBottom;
  private Image logoBanner;
  private Image background;
  private Graphics backgroundGraphics;
  private Image footerImage;
  /**
   * Panel images shared through static fields. Load step 4/6 fills each one only while it is null,
   * so they load once and stay loaded across unload calls.
   */
  public static Image panelTop;
  public static Image panelCenter;
  public static Image panelBottom;
  private BattleScreen battleScreen;
  private Image[] modeImages;
  private Image starImage;
  /**
   * Index into modeImages for the mode-select screen. Slot 2 holds the variant built from the
   * first mode image, shown when mode 0 is selected but locked.
   */
  private int modeImageIndex = 1;
  private Image lockedImage;
  private int selection;
  /**
   * Screen id passed to the latest enterScreen. Screen 36 copies it into the battle screen every
   * frame.
   */
  private int previousScreen = -1;
  private Dialog dialog;
  private boolean dialogOpen = false;
  private Image leftArrow;
  private Image rightArrow;
  /**
   * Defaults to 4 and becomes the left arrow image's height when the gallery loads that image.
   */
  public static int arrowHeight = 4;
  private static Image headerImage;
  private static Image headerTileImage;
  private static Image titleBarImage;
  private static Image titleBarTileImage;
  private boolean dialogAnimating;
  public static boolean toggleState = true;
  /**
   * True only while paintMenu draws the gallery. keyEvent on screen 16 drops keys that arrive
   * during that window.
   */
  private boolean drawingFrame;
  /**
   * Gallery item number from 0 to 20. keyEvent wraps it at both ends, giving 21 items, which
   * showGalleryItem splits into 7 groups of 3.
   */
  private int rowIndex;
  /**
   * These four offsets start at the screen width on screen 25 and are eased to 0, so the logo
   * parts slide into place.
   */
  private int logoTextOffset;
  private int logoTextTopOffset;
  private int logoTextBottomOffset;
  private int logoOffset;
  /**
   * Vertical centre of the logo. It starts at half the screen height and eases down to logoTargetY
   * after 800 ms.
   */
  private int logoY;
  private int logoTargetY;
  private int topBarY;
  private int topBarHeight;
  /**
   * Area budgets for the random rectangles in paintBarNoise. update grows them toward half the
   * width times the bar height while the bars slide in.
   */
  private int topBarArea;
  private int bottomBarY;
  private int bottomBarHeight;
  private int bottomBarArea;
  /**
   * Horizontal gap between the two halves of the top bar. It starts at half the screen height and
   * eases to 0 over the first 400 ms.
   */
  private int barSlide;
  /**
   * Alpha of the overlay drawn on top of the logo, from 255 (opaque) to 0. It eases down after
   * 1700 ms and back up after 3700 ms.
   */
  private int fadeAlpha;
  private boolean logoVisible;
  /**
   * Milliseconds since screen 25 was entered. Every phase of the logo animation is keyed to this
   * value.
   */
  private int splashTime;
  private int blinkInterval;
  private int blinkTimer;
  private boolean blinkOn;
  private Random random;
  /**
   * 1 while sliding in, -1 while sliding out, 0 when still. isFading reports any non-zero value.
   */
  private int fadeDirection;
  private int fadeTime;
  /**
   * Shared horizontal offset for the slide transition. It is read by paintMenu and paintHeader,
   * and by subclasses through protected access.
   */
  protected static int slideOffset;
  /**
   * Bottom edge of the header and title bar, computed in load step 4/7. Dialogs and text are
   * placed below it.
   */
  public static int headerHeight;
  /**
   * Re-rolled every 100 ms in update. Java's % keeps the sign of nextInt(), so each value is -1, 0
   * or 1.
   */
  protected static int jitterX;
  protected static int jitterY;
  private static int jitterTimer;
  private Random jitterRandom;
  /**
   * Star counts for the mode-select screen. The first index is RideGameScreen.mode, the second is
   * the row 0 to 2, and at most 5 stars are drawn.
   */
  private int[][] starRatings = {
    {5, 3, 4},
    {3, 5, 5}
  };
  /**
   * Header positions set in load step 4/7 and used by paintHeader.
   */
  private static int headerX;
  private static int headerImageHeight;
  private static int titleBarY;
  private static int titleBarX;

  /**
   * Builds the ride screen from the small and large renderers and loads its progress. Then it
   * settles the difficulty in three steps, each overriding the last: ImageLoader.getDifficulty()
   * when resource 7 exists, else 0 when the list has one entry, and finally the saved settings
   * record when one exists.
   */
  public GameScreen(GameCore core, TextRenderer small,
      TextRenderer large, TextRenderer plain) {
    this.core = core;
    this.rideScreen = new RideGameScreen(small, large);
    this.font = small;
    this.hasSave = ImageLoader.findResource(5) != null;
    this.options = ImageLoader.getOptions();
    this.smallLayout = this.options.enabled;
    // If creating the font throws IOException, the exception is swallowed and smallFont stays
    // null; setupMenu passes that on to menus.
    try {
      this.smallFont = new TextRenderer(null, null,
          Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
    } catch (IOException ioe) {}
    this.rideScreen.loadProgress();
    this.currentMusic = -1;
    if (ImageLoader.findResource(7) != null) {
      this.difficulty = ImageLoader.getDifficulty();
    } else if (ImageLoader.getDifficultyList().length == 1) {
      this.difficulty = 0;
    }
    byte[] bytes;
    // Record layout written by saveSettings: byte 0 is the difficulty and byte 1 the volume.
    if ((bytes = ImageLoader.loadRecord("settings")) != null) {
      this.difficulty = bytes[0];
      this.core.setDifficulty(this.difficulty);
      ImageLoader.setVolume(bytes[1]);
    }
  }

  /**
   * Defers the music change to the next update. Clearing currentMusic makes updateMusic restart
   * the track even when the id is unchanged.
   */
  public final void requestMusicUpdate() {
    this.musicPending = true;
    this.currentMusic = -1;
  }

  // called every frame
  public final int update(int screen, int deltaTime) {
    // The dirty flag is set when screen 23 pauses; resetRide then saves progress unless the key
    // sequence was used.
    if (this.rideScreen.dirty) {
      resetRide();
      this.rideScreen.dirty = false;
    }

    // Slide transition
    int width = ImageLoader.getWidth();
    if (this.fadeDirection == 1) {
      if (slideOffset > 0) {
        // The eased step covers the remaining distance to 0 over 350 ms measured from fadeTime.
        slideOffset -= DrawUtil.ease(deltaTime, 350,
            this.fadeTime, slideOffset);
      } else {
        this.fadeDirection = 0;
      }
    } else if (this.fadeDirection == -1) {
      // Sliding out: slideOffset grows toward the width the same way. When it gets there, it is
      // put back to 0 so the next screen draws unshifted.
      if (slideOffset < width) {
        slideOffset += DrawUtil.ease(deltaTime, 350,
            this.fadeTime, width - slideOffset);
      } else {
        this.fadeDirection = 0;
        slideOffset = 0;
      }
    }
    // fadeTime keeps counting even when no slide runs; enterScreen sets it back to 0 at the start
    // of each slide.
    this.fadeTime += deltaTime;

    if (this.jitterRandom == null) {
      this.jitterRandom = new Random();
    }

    if ((jitterTimer += deltaTime) > 100) {
      jitterTimer = 0;
      jitterX = this.jitterRandom.nextInt() % 2;
      jitterY = this.jitterRandom.nextInt() % 2;
    }

    // Every screen except the ride list is redrawn every frame.
    if (!this.rideListActive) {
      GameCore.redraw = true;
    }

    if (this.skipFrame) {
      this.skipFrame = false;
      return 0;
    }

    // On screen 31 the pending music request returns 3 instead, and musicPending stays cleared.
    if (this.musicPending) {
      this.musicPending = false;
      if (screen == 31) {
        return 3;
      }
      updateMusic(screen);
    }

    switch(screen) {
    // Screens 13 and 65536 update the dialog only while it is open. Screens 16 and 23 update it
    // unconditionally, so it must already exist (load steps 0 and 6, or setupMenu for 23).
    case 13:
    case 65536:
      if (this.dialogOpen) {
        this.dialog.update(deltaTime);
      }
      break;

    case 16:
      this.dialog.update(deltaTime);
      break;

    case 23:
      this.dialog.update(deltaTime);
      break;

    case 24:
      this.idleTimer -= deltaTime;
      if (this.idleTimer < 0) {
        return -2;
      }
      break;

    // Timeline in splashTime ms: bars slide together until about 400, then shrink until 700. The
    // text enters from 200 and its top and bottom parts from 400. The logo drops from 800, blinks
    // from 1100 to 1400 and hides until 1700. The overlay fades out from 1700 and back in from
    // 3700, and the screen ends after 4100.
    case 25:
      {
        // logo animation
        int halfWidth = ImageLoader.getWidth() >> 1;

        // Phase one: the halves close their gap while their noise budgets grow toward half width
        // times bar height.
        if (this.barSlide != 0) {
          int step = DrawUtil.ease(deltaTime, 400,
              this.splashTime, this.barSlide);
          this.barSlide -= step;
          step = DrawUtil.ease(deltaTime, 400,
              this.splashTime, halfWidth * this.topBarHeight - this.topBarArea);
          this.topBarArea += step;
          step = DrawUtil.ease(deltaTime, 400,
              this.splashTime, halfWidth * this.bottomBarHeight - this.bottomBarArea);
          this.bottomBarArea += step;
        } else if (this.splashTime < 700) {
          int step = DrawUtil.ease(deltaTime, 300,
              this.splashTime - 400, this.topBarHeight);
          this.topBarHeight -= step;
          this.topBarY += step;

          step = DrawUtil.ease(deltaTime, 300,
              this.splashTime - 400, this.bottomBarHeight);
          this.bottomBarHeight -= step;
          this.bottomBarY -= step;
        }
        // The logo's back and front slide in with the bars.
        if (this.logoOffset != 0) {
          int step = DrawUtil.ease(deltaTime, 400,
              this.splashTime, this.logoOffset);
          this.logoOffset -= step;
        }
        if (this.logoTextOffset != 0 && this.splashTime > 200) {
          int step = DrawUtil.ease(deltaTime, 300,
              this.splashTime - 200, this.logoTextOffset);
          this.logoTextOffset -= step;
        }
        if (this.logoTextTopOffset != 0 && this.splashTime > 400) {
          int step = DrawUtil.ease(deltaTime, 300,
              this.splashTime - 400, this.logoTextTopOffset);
          this.logoTextTopOffset -= step;
        }
        if (this.logoTextBottomOffset != 0 && this.splashTime > 400) {
          int step = DrawUtil.ease(deltaTime, 300,
              this.splashTime - 400, this.logoTextBottomOffset);
          this.logoTextBottomOffset -= step;
        }
        if (this.logoY < this.logoTargetY && this.splashTime > 800) {
          int step = DrawUtil.ease(deltaTime, 200,
              this.splashTime - 800, this.logoTargetY - this.logoY);
          this.logoY += step;
        }
        // Between 1100 and 1400 ms the logo toggles each time blinkTimer passes the 50 ms
        // interval. The leftover time is carried over rather than reset, which keeps the rhythm
        // steady.
        if (this.splashTime > 1100 && this.splashTime < 1400) {
          this.blinkTimer += deltaTime;
          if (this.blinkTimer > this.blinkInterval) {
            this.blinkTimer -= this.blinkInterval;
            this.blinkOn = !this.blinkOn;
          }
          this.logoVisible = this.blinkOn;
        } else if (this.splashTime > 1400 && this.splashTime < 1700) {
          this.logoVisible = false;
        } else {
          this.logoVisible = true;
        }
        if (this.fadeAlpha > 0 && this.splashTime > 1700) {
          int step = DrawUtil.ease(deltaTime, 400,
              this.splashTime - 1700, this.fadeAlpha);
          this.fadeAlpha -= step;
        }

        // From 3700 ms the overlay eases back toward 255 over 300 ms, covering the logo before the
        // screen ends at 4100.
        if (this.splashTime > 3700) {
          int step = DrawUtil.ease(deltaTime, 300,
              this.splashTime - 3700, 255 - this.fadeAlpha);
          this.fadeAlpha += step;
        }

        this.splashTime += deltaTime;
        if (this.splashTime > 4100) {
          return -2;
        }
        break;
      }

    // Link pages. currentPage is the page the user wants: 0 or more is a page, -1 the fail menu,
    // -2 the no-link menu. shownPage is the page on screen. When keyEvent changes currentPage,
    // activeMenu no longer matches, so the else branch opens the new menu. selectionChange 1 means
    // a link opened and 2 means leave; either one clears LevelData.
    case 26:
    case 27:
    case 32:
    case 35:
      {
        GameCore.redraw = true;
        int selectionChange = 0;
        LevelData.animTime += deltaTime;
        int result;
        // With no links at all, the result is 2, so the screen returns -3 at once with returnFlag
        // false.
        if (LevelData.links.length == 0) {
          result = 2;
        } else {
          Menu selectedMenu = null;
          if (LevelData.currentPage >= 0) {
            selectedMenu = LevelData.pages[LevelData.currentPage];
          } else if (LevelData.currentPage == -1) {
            selectedMenu = LevelData.failMenu;
          } else if (LevelData.currentPage == -2) {
            selectedMenu = LevelData.noLinkMenu;
          }
          if (LevelData.activeMenu != null && LevelData.activeMenu == selectedMenu) {
            int[] event;
            if ((event = LevelData.activeMenu.update(deltaTime)) != null) {
              // An event on the no-link page goes back to the saved page. An event on the fail
              // page leaves the screen.
              if (LevelData.shownPage < 0) {
                if (LevelData.shownPage == -2) {
                  LevelData.currentPage = LevelData.savedPage;
                } else {
                  selectionChange = 2;
                }
              } else if (event[1] == LevelData.selectCommand) {
                // The link text "nolink" shows the no-link page and remembers which page to return
                // to. Otherwise, if GameCore.openLink fails, the fail page is shown.
                if ((LevelData.selectedLink =
                    LevelData.links[LevelData.shownPage]).equals("nolink")) {
                  LevelData.savedPage = LevelData.shownPage;
                  LevelData.currentPage = -2;
                } else if (GameCore.openLink(LevelData.selectedLink)) {
                  selectionChange = 1;
                } else {
                  LevelData.currentPage = -1;
                }
              } else {
                selectionChange = 2;
              }
            }
          } else {
            LevelData.shownPage = LevelData.currentPage;
            LevelData.activeMenu = selectedMenu;
            selectedMenu.open();
          }
          // Any exit drops all page menus and arrow images and resets both page indices to 0, so
          // buildPages must run again before the next visit.
          if (selectionChange != 0) {
            LevelData.shownPage = 0;
            LevelData.currentPage = 0;
            ImageLoader.clearSoftkeys();
            LevelData.activeMenu = null;
            LevelData.pages = null;
            LevelData.failMenu = null;
            LevelData.noLinkMenu = null;
            LevelData.leftArrowImage = null;
            LevelData.rightArrowImage = null;
          }
          result = selectionChange;
        }
        if (result != 0) {
          // Only a successful link open sets returnFlag, which later keeps updateMusic from
          // touching the music around screen 27.
          this.returnFlag = result == 1;
          return -3;
        }
        break;
      }

    // The options model reports completion with a non-zero result. Result 4 also turns on
    // smallLayout. Screen 30 returns -3 and the other option screens return -2.
    case 28:
    case 29:
    case 30:
    case 33:
    case 34:
      {
        // options menu
        int optionsResult = this.options.update(deltaTime);
        if (optionsResult != 0) {
          this.smallLayout = optionsResult == 4;
          if (screen == 30) {
            return -3;
          }
          return -2;
        }
        break;
      }

    case 31:
      {
        // Maps the ride list's results to return codes: 1 to 3, 2 to -2, 3 to 5, 4 to 6, 5 to 7
        // and 6 to 8. Result 0 and any other value fall through to -1.
        int listResult = this.rideScreen.tick(deltaTime);
        if (listResult == 1) {
          return 3;
        }
        if (listResult == 2) {
          return -2;
        }
        if (listResult == 3) {
          return 5;
        }
        if (listResult == 4) {
          return 6;
        }
        if (listResult == 5) {
          return 7;
        }
        if (listResult == 6) {
          return 8;
        }
        break;
      }

    // Route map. The labelled block leaves early with result 1 (back to a route start), 2 (softkey
    // 15 or 0) or 3 (action 13). A pending reset uses up the whole frame. Otherwise the scroll
    // eases toward its target over 500 ms, the blink toggles, and the softkeys are rebuilt for the
    // current state. Result 1 returns 15 in game mode 6 and -3 otherwise, 2 returns 14 and 3
    // returns 5.
    case 36:
      {
        BattleScreen battle = this.battleScreen;
        battle.previousScreen = this.previousScreen;
        int result;
        check: {
          if (battle.resetPending) {
            battle.reset();
            battle.resetPending = false;
          } else {
            if (battle.overlay != null) {
              battle.overlay.update(deltaTime);
            }
            if (battle.selectedAction != -1 || battle.actionPending) {
              // The action is copied into a local before reset() runs, and the branches test the
              // copy.
              int action = battle.selectedAction;
              battle.reset();
              if (action == 5) {
                battle.rideScreen.currentRoute = 0;
                result = 1;
                break check;
              }
              if (action == 13) {
                result = 3;
                break check;
              }
              // A softkey 1 selection only closes the dialog and stays on the map; softkey 15 or 0
              // leaves with result 2.
              if (ImageLoader.getSelectedSoftkey() == 1) {
                battle.dialogOpen = false;
                battle.dialog.close();
              } else if (ImageLoader.getSelectedSoftkey() == 15
                  || ImageLoader.getSelectedSoftkey() == 0) {
                result = 2;
                break check;
              }
            }
            if (battle.dialogOpen) {
              battle.dialog.update(deltaTime);
            }
            battle.scrollX += DrawUtil.ease(deltaTime, 500,
                battle.scrollTime, battle.targetX - battle.scrollX);
            battle.scrollY += DrawUtil.ease(deltaTime, 500,
                battle.scrollTime, battle.targetY - battle.scrollY);
            battle.scrollTime += deltaTime;
            battle.blinkTimer += deltaTime;
            if (battle.blinkTimer > battle.blinkInterval) {
              battle.blinkTimer -= battle.blinkInterval;
              battle.blinkOn = !battle.blinkOn;
            }
            // Softkeys are cleared and set again every frame. The open dialog gets softkey 1. Mode
            // 6, on an unfinished run entered from the ride list, gets 15 and 13. Mode 2 gets only
            // 5, and every other case gets 0 and 5.
            ImageLoader.clearSoftkeys();
            if (battle.dialogOpen) {
              ImageLoader.setSoftkey(1, 1);
            } else if (RideGameScreen.gameMode == 6 && !battle.isFinished()
                && battle.previousScreen == 31) {
              ImageLoader.setSoftkey(15, 1);
              ImageLoader.setSoftkey(13, 3);
            } else if (RideGameScreen.gameMode == 2) {
              ImageLoader.setSoftkey(5, 3);
            } else {
              ImageLoader.setSoftkey(0, 1);
              ImageLoader.setSoftkey(5, 3);
            }
          }
          result = -1;
        }
        if (result == 1) {
          if (RideGameScreen.gameMode == 6) {
            return 15;
          }
          return -3;
        }
        if (result == 2) {
          return 14;
        }
        if (result == 3) {
          return 5;
        }
        break;
      }

    default:
      break;
    }

    // Make popup messages disappear
    if (this.popupTimer > 0) {
      this.popupTimer -= deltaTime;
      if (this.popupTimer <= 0) {
        if (this.popupMenu != null) {
          this.popupMenu.dispose();
          this.popupMenu = null;
        }
      }
    }
    return -1;
  }

  /**
   * Draws screens that paint themselves; menu-based screens go through paintMenu. Anchor constants
   * follow MIDP Graphics: 20 is TOP|LEFT, 3 centres both ways, 17 is TOP|HCENTER.
   */
  public final void paint(int screen, Graphics g) {
    switch(screen) {
    case 24:
      g.setColor(16777215);
      g.fillRect(0, 0, ImageLoader.getWidth(), ImageLoader.getHeight());
      g.drawImage(
          this.splash, ImageLoader.getWidth() >> 1,
          ImageLoader.getHeight() >> 1, 3);
      return;

    case 25:
      {
        // logo animation
        int width = ImageLoader.getWidth();
        int height = ImageLoader.getHeight();
        int halfWidth = width >> 1;
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        // Before 400 ms the bars are random noise. The two top halves start barSlide apart and
        // meet at the centre as it reaches 0, while the bottom bar gets one noise block starting
        // at the left.
        if (this.splashTime < 400) {
          g.setColor(3740165);
          // Height above 1 keeps h >> 1 at least 1 in paintBarNoise, where it is used as a
          // modulus.
          if (this.topBarHeight > 1) {
            paintBarNoise(g, -this.barSlide, this.topBarY, halfWidth,
                this.topBarHeight, 6, this.topBarArea);
            paintBarNoise(g, halfWidth + this.barSlide, this.topBarY, halfWidth,
                this.topBarHeight, 6, this.topBarArea);
            g.setColor(14596182);
            paintBarNoise(g, -this.barSlide, this.bottomBarY, halfWidth,
                this.bottomBarHeight, 6, this.bottomBarArea);
          }
        } else if (this.splashTime < 700) {
          g.setColor(3740165);
          g.fillRect(0, this.topBarY, width, this.topBarHeight);
          g.setColor(14596182);
          g.fillRect(0, this.bottomBarY, width, this.bottomBarHeight);
        }
        boolean showBanner = this.splashTime > 1700;
        if (showBanner) {
          g.drawImage(this.logoBanner, halfWidth, 0, 17);
        }
        if (this.logoVisible) {
          // Logo parts sit at fixed pixel offsets from a point 55 px left of centre and 33 px
          // above logoY. Every offset but the bottom text's is added, so those parts enter from
          // the right. logoTextBottomOffset is subtracted, so that part enters from the left.
          int x = halfWidth - 55;
          int y = this.logoY - 33;
          g.drawImage(this.logoBack, x - 6 + this.logoOffset, y - 13, 20);
          g.drawImage(this.logoFront, x + 29 + this.logoOffset, y + 46, 20);
          g.drawImage(this.logoText, x + this.logoTextOffset, y, 20);
          if (this.logoTextTop != null) {
            g.drawImage(this.logoTextTop, x + 71 + this.logoTextTopOffset, y + 4, 20);
          }
          if (this.logoTextBottom != null) {
            g.drawImage(this.logoTextBottom, x - 17 - this.logoTextBottomOffset, y + 22, 20);
          }
        }
        // The overlay is drawn only once the banner shows, over the whole screen, with alpha
        // fadeAlpha.
        if (showBanner && this.fadeAlpha > 0) {
          RideGameScreen.fillTranslucent(g, 0, 0, width, height, 16777215, this.fadeAlpha);
        }
        return;
      }

    case 26:
    case 27:
    case 32:
    case 35:
      paintBackground(g);
      if (LevelData.shownPage < 0) {
        if (LevelData.shownPage == -1) {
          LevelData.failMenu.paintAt(g, 0, 0);
        }
        if (LevelData.shownPage == -2) {
          LevelData.noLinkMenu.paintAt(g, 0, 0);
        }
        return;
      }
      // With more than one page, the menu is shifted right by the arrow width plus 5. The arrows
      // bob outward by animTime / 120 % 5 px, cycling every 600 ms. For example, animTime 850
      // gives 7 % 5 = 2, so the left arrow sits at x 3 and the right one at width - 3.
      if (LevelData.activeMenu != null) {
        int imgX = 0;
        if (LevelData.pageCount > 1) {
          imgX = LevelData.rightArrowImage.getWidth() + 5;
        }
        LevelData.activeMenu.paintAt(g, imgX, 0);
        if (LevelData.shownPage > -1 && LevelData.pageCount > 1) {
          int bob = LevelData.animTime / 120 % 5;
          g.drawImage(LevelData.leftArrowImage, 5 - bob,
              ImageLoader.getHeight() / 2, 6);
          g.drawImage(LevelData.rightArrowImage,
              ImageLoader.getWidth() - 5 + bob,
              ImageLoader.getHeight() / 2, 10);
        }
      }
      break;

    case 28:
    case 29:
    case 30:
    case 33:
    case 34:
      // options menu
      paintBackground(g);
      // Draws the options menu only while options are enabled and not busy; otherwise only the
      // background shows.
      if (this.options.enabled && !this.options.busy) {
        if (this.options.menu != null) {
          this.options.menu.paintAt(g, 0, 0);
        }
        return;
      }
      return;

    case 31:
      this.rideScreen.paint(g);
      return;

    // Route map painting order: tiles, all routes, the current route, the active segment, nodes,
    // texts, arrows, then the overlay and dialog on top.
    case 36:
      {
        BattleScreen battle = this.battleScreen;
        int width = ImageLoader.getWidth();
        int height = ImageLoader.getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(7575187);
        g.fillRect(0, 0, width, height);

        // map tiles
        short startColumn = battle.getView(battle.level, 0);
        int endColumn = startColumn + battle.getView(battle.level, 2);
        int row = battle.getView(battle.level, 1);
        int endRow = row + battle.getView(battle.level, 3);
        int startX = startColumn * battle.tileWidth;
        int tileY = row * battle.tileHeight;
        for (; row < endRow; row++) {
          int tileX = startX;
          for (int column = startColumn; column < endColumn; column++) {
            int tile = row * battle.tilesPerRow + column;
            g.drawImage(battle.tiles[tile], tileX - battle.scrollX,
                tileY - battle.scrollY, 20);
            tileX += battle.tileWidth;
          }
          tileY += battle.tileHeight;
        }

        // Map geometry is index-based. Segment s is line s, whose start and end points are
        // lines[2s] and lines[2s+1]. Point p lies at points[2p], points[2p+1]. For example,
        // segment 3 uses lines[6] and lines[7], and if lines[6] is 4, its start is points[8],
        // points[9].
        short[] points = battle.points[battle.level];
        short[] lines = battle.lines[battle.level];

        // all routes
        if (battle.routes[battle.level].length != 0) {
          int routeCount = battle.routes[battle.level].length;
          g.setColor(5194036);
          if (battle.level == 2) {
            g.setColor(4473924);
          }
          for (int route = 0; route < routeCount; route++) {
            short[] segments = battle.getRoute(battle.level, route);
            for (int segment = 0; segment < segments.length; segment++) {
              int x1 = points[lines[segments[segment] << 1] << 1] - battle.scrollX;
              int y1 = points[(lines[segments[segment] << 1] << 1) + 1] - battle.scrollY;
              int x2 = points[lines[(segments[segment] << 1) + 1] << 1] - battle.scrollX;
              int y2 = points[(lines[(segments[segment] << 1) + 1] << 1) + 1] - battle.scrollY;
              // Cleared segments are drawn with drawThickLine. Uncleared ones get four dashed
              // lines offset by one pixel each way, forming a 2×2 px dashed stroke.
              if (battle.isCleared(battle.level, route, segment)) {
                BattleScreen.drawThickLine(g, x1, y1, x2, y2);
              } else {
                DrawUtil.beginLine();
                DrawUtil.beginDash();
                DrawUtil.drawDashedLine(g, x1, y1, x2, y2);
                DrawUtil.drawDashedLine(g, x1 + 1, y1, x2 + 1, y2);
                DrawUtil.drawDashedLine(g, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                DrawUtil.drawDashedLine(g, x1, y1 + 1, x2, y2 + 1);
              }
            }
          }
        }

        // current route
        if (battle.routes[battle.level].length != 0) {
          short[] segments = battle.getRoute(battle.level, battle.rideScreen.currentRoute);
          g.setColor(11418372);
          // In mode 6, segments before currentSegment use colour 358149 and the rest 11418372, so
          // the ridden part of the route stands out.
          for (int segment = 0; segment < segments.length; segment++) {
            if (RideGameScreen.gameMode == 6
                && segment < battle.rideScreen.currentSegment) {
              g.setColor(358149);
            } else {
              g.setColor(11418372);
            }
            BattleScreen.drawThickLine(g,
                points[lines[segments[segment] << 1] << 1] - battle.scrollX,
                points[(lines[segments[segment] << 1] << 1) + 1] - battle.scrollY,
                points[lines[(segments[segment] << 1) + 1] << 1] - battle.scrollX,
                points[(lines[(segments[segment] << 1) + 1] << 1) + 1] - battle.scrollY);
          }
        }
        // Mode 6 indexes segments with currentSegment directly, so it relies on that value being 0
        // or more. Other modes draw the active segment only when it is not -1.
        if (RideGameScreen.gameMode == 6) {
          short[] segments = battle.getRoute(battle.level, battle.rideScreen.currentRoute);
          short segment = segments[battle.rideScreen.currentSegment];
          if (battle.blinkOn) {
            g.setColor(358149);
          } else {
            g.setColor(11418372);
          }
          BattleScreen.drawThickLine(g,
              points[lines[segment << 1] << 1] - battle.scrollX,
              points[(lines[segment << 1] << 1) + 1] - battle.scrollY,
              points[lines[(segment << 1) + 1] << 1] - battle.scrollX,
              points[(lines[(segment << 1) + 1] << 1) + 1] - battle.scrollY);
        } else if (battle.rideScreen.currentSegment != -1) {
          short[] segments = battle.getRoute(battle.level, battle.rideScreen.currentRoute);
          short segment = segments[battle.rideScreen.currentSegment];
          g.setColor(358149);
          BattleScreen.drawThickLine(g,
              points[lines[segment << 1] << 1] - battle.scrollX,
              points[(lines[segment << 1] << 1) + 1] - battle.scrollY,
              points[lines[(segment << 1) + 1] << 1] - battle.scrollX,
              points[(lines[(segment << 1) + 1] << 1) + 1] - battle.scrollY);
        }

        // nodes
        for (int i = 0; i < points.length; i += 2) {
          battle.drawNode(g, points[i] - battle.scrollX,
              points[i + 1] - battle.scrollY, 2);
        }
        if (battle.routes[battle.level].length != 0) {
          short[] segments = battle.getRoute(battle.level, battle.rideScreen.currentRoute);
          int firstX = points[lines[segments[0] << 1] << 1] - battle.scrollX;
          int firstY = points[(lines[segments[0] << 1] << 1) + 1] - battle.scrollY;
          // In mode 6 the start node blinks only while segment 0 is the active one; once the run
          // has moved past it, the node stays in style 1.
          if (RideGameScreen.gameMode == 6
              && (battle.blinkOn || battle.rideScreen.currentSegment != 0)) {
            battle.drawNode(g, firstX, firstY, 1);
          } else {
            battle.drawNode(g, firstX, firstY, 0);
          }
          g.setColor(11418372);
          for (int segment = 0; segment < segments.length; segment++) {
            int endX = points[lines[(segments[segment] << 1) + 1] << 1] - battle.scrollX;
            int endY = points[(lines[(segments[segment] << 1) + 1] << 1) + 1] - battle.scrollY;
            // In mode 6 the end node of each ridden segment stays in style 1, except the most
            // recently finished one, which blinks. In other cases the end of the active segment
            // blinks.
            if (RideGameScreen.gameMode == 6
                && segment < battle.rideScreen.currentSegment) {
              if (battle.blinkOn || segment != battle.rideScreen.currentSegment - 1) {
                battle.drawNode(g, endX, endY, 1);
              } else {
                battle.drawNode(g, endX, endY, 0);
              }
            } else if (battle.blinkOn && segment == battle.rideScreen.currentSegment) {
              battle.drawNode(g, endX, endY, 1);
            } else {
              battle.drawNode(g, endX, endY, 0);
            }
            // The goal image sits on the last segment's end point with anchor 36, BOTTOM|LEFT.
            if (RideGameScreen.gameMode == 6 && segment == segments.length - 1) {
              g.drawImage(battle.goalImage,
                  points[lines[(segments[segment] << 1) + 1] << 1] - battle.scrollX,
                  points[(lines[(segments[segment] << 1) + 1] << 1) + 1] - battle.scrollY, 36);
            }
          }
        }
        // Outside mode 6, both ends of the active segment are drawn in style 1.
        if (RideGameScreen.gameMode != 6 && battle.rideScreen.currentSegment != -1) {
          short[] segments = battle.getRoute(battle.level, battle.rideScreen.currentRoute);
          short segment = segments[battle.rideScreen.currentSegment];
          battle.drawNode(g, points[lines[segment << 1] << 1] - battle.scrollX,
              points[(lines[segment << 1] << 1) + 1] - battle.scrollY, 1);
          battle.drawNode(g, points[lines[(segment << 1) + 1] << 1] - battle.scrollX,
              points[(lines[(segment << 1) + 1] << 1) + 1] - battle.scrollY, 1);
        }

        // texts
        int textY = headerHeight + (RideGameScreen.fontSmall.getHeight() >> 2);
        if (RideGameScreen.gameMode != 2) {
          if (RideGameScreen.gameMode == 6) {
            if (!battle.routeNames[battle.rideScreen.currentRoute
                + battle.level * 6].equals("")) {
              RideGameScreen.fontSmall.drawString(g,
                  battle.routeNames[battle.rideScreen.currentRoute + battle.level * 6],
                  4, textY, 20);
              textY += RideGameScreen.fontSmall.getHeight();
            }
          } else if (RideGameScreen.gameMode == 0) {
            battle.drawInfo(g, battle.rideScreen.getMedal(),
                textY + (battle.infoHeight >> 2));
          }
        } else {
          // In mode 2 with no active segment, the name, score icon and best lap are shown only
          // when the best lap is above 0. With an active segment, a positive bonus is drawn
          // right-aligned (anchor 24, TOP|RIGHT) next to the info block.
          if (battle.rideScreen.currentSegment == -1) {
            if (battle.rideScreen.getBestLap() > 0) {
              String score = Integer.toString(battle.rideScreen.getBestLap());
              String name;
              if ((name = battle.routeNames[battle.rideScreen.currentRoute
                  + battle.level * 6]).length() != 0) {
                RideGameScreen.fontSmall.drawString(g, name, 0, textY, 20);
                textY += RideGameScreen.fontSmall.getHeight();
              }
              g.drawImage(battle.scoreIcon, 0, textY, 20);
              int scoreY = textY + battle.scoreIcon.getHeight();
              RideGameScreen.fontSmall.drawString(g, score, 0, scoreY, 20);
            }
          } else if (battle.bonus > 0) {
            String bonus = Integer.toString(battle.bonus);
            RideGameScreen.fontSmall.drawString(g, bonus, ImageLoader.getWidth(), textY, 24);
            battle.drawInfo(g, battle.rideScreen.getMedal(),
                textY + (battle.infoHeight >> 2));
          }
        }

        // arrows
        int screenWidth = ImageLoader.getWidth();
        int screenHeight = ImageLoader.getHeight();
        if (battle.showsLevelArrows()) {
          DrawUtil.drawArrowImage(g, (screenWidth >> 1) + 3, textY, 1,
              battle.arrowUp, 17);
          DrawUtil.drawArrowImage(g, screenWidth >> 1,
              screenHeight - ImageLoader.getSoftkeyHeight(), 2, battle.arrowDown, 33);
        }
        // The right arrow shows when the segment after the active one is cleared. Past the last
        // segment the check wraps to segment 0, and -1 checks segment 0.
        if (RideGameScreen.gameMode != 6) {
          int next;
          if ((next = battle.rideScreen.currentSegment + 1)
              > battle.getRoute(battle.level, battle.rideScreen.currentRoute).length - 1) {
            next = 0;
          }
          if (battle.isCleared(battle.level, battle.rideScreen.currentRoute, next)) {
            DrawUtil.drawArrowImage(g, screenWidth - 3, screenHeight >> 1, 3,
                battle.arrowRight, 10);
          }
          // The left arrow shows in mode 2 for any active segment, and in other modes past segment
          // 0. It also shows when segment index 5 is cleared and the active segment is -1, or 0
          // outside mode 2.
          int current = battle.rideScreen.currentSegment;
          if (current > -1 && RideGameScreen.gameMode == 2
              || current > 0 && RideGameScreen.gameMode != 2
              || current == -1
                && battle.isCleared(battle.level, battle.rideScreen.currentRoute, 5)
              || current == 0 && RideGameScreen.gameMode != 2
                && battle.isCleared(battle.level, battle.rideScreen.currentRoute, 5)) {
            DrawUtil.drawArrowImage(g, 0, screenHeight >> 1, 4, battle.arrowLeft, 6);
          }
        }
        if (battle.overlay != null) {
          battle.overlay.paint(g);
        }
        if (battle.dialogOpen) {
          battle.dialog.paint(g, ImageLoader.getWidth() >> 1,
              ImageLoader.getHeight() >> 1, 3);
        }
        return;
      }

    default:
      break;
    }
  }

  /**
   * Called on each screen change with the old and new ids and the new screen's menu. It does
   * per-screen setup, then music, then starts the slide-in unless the screen is -1 or 31.
   */
  public final void enterScreen(int previous, int screen, Menu menu) {
    this.previousScreen = previous;
    switch(screen) {
    case 0:
      // Returning to screen 0 from screen 3 writes the settings record.
      if (previous == 3) {
        saveSettings();
      }
      this.rideListActive = false;
      break;

    // Worked example for a 240×320 screen with a 40 px tall logoText: logoY 160, target 269,
    // offsets and barSlide start at 240 and 160. Both bars are 20 px high, the top one at y 140
    // and the bottom one at 160, and each noise budget is 120 * 20 >> 3 = 300. logoText must
    // already be loaded by load step 4/9.
    case 25:
      {
        // set up the logo animation
        int width = ImageLoader.getWidth();
        int height = ImageLoader.getHeight();
        int halfHeight = height >> 1;
        this.logoVisible = true;
        this.fadeAlpha = 255;
        this.logoY = halfHeight;
        this.logoTargetY = height - 51;
        this.splashTime = 0;
        this.logoOffset = width;
        this.logoTextOffset = width;
        this.logoTextTopOffset = width;
        this.logoTextBottomOffset = width;
        this.barSlide = halfHeight;
        this.topBarHeight = this.logoText.getHeight() >> 1;
        this.topBarY = this.logoY - this.topBarHeight;
        this.bottomBarHeight = this.logoText.getHeight() >> 1;
        this.bottomBarY = this.logoY;
        int halfWidth = width >> 1;
        this.topBarArea = halfWidth * this.topBarHeight >> 3;
        this.bottomBarArea = halfWidth * this.bottomBarHeight >> 3;
        this.blinkTimer = 0;
        this.blinkInterval = 50;
        this.blinkOn = false;
        break;
      }

    case 31:
      this.rideListActive = true;
      break;

    default:
      break;
    }
    // Music is left alone only when coming back from screen 27 after a link opened.
    if (!this.returnFlag || previous != 27) {
      updateMusic(screen);
    }
    this.main = menu;
    if (screen != -1 && screen != 31) {
      this.fadeDirection = 1;
      this.fadeTime = 0;
      slideOffset = ImageLoader.getWidth();
    }
  }

  /**
   * Routes one key event by screen. Nothing is handled while a slide runs. An open dialog captures
   * every key, and a back press closes it.
   */
  public final void keyEvent(int screen, int keyCode, int type) {
    if (isFading()) {
      return;
    }

    int key = ImageLoader.getKeyChar(keyCode);
    // Back means a press (type 0) of KEY_NUM5, or type 3 with softkey index 0.
    boolean backPressed = type == 0 && key == Canvas.KEY_NUM5 ||
      type == 3 && ImageLoader.getSoftkeyIndex(keyCode) == 0;

    if (this.dialogOpen) {
      if (backPressed) {
        this.dialogOpen = false;
        this.dialog.close();
        this.dialogAnimating = false;
        // Restores the softkeys shown when no dialog is open: 0 at slot 1 and 5 at slot 3.
        ImageLoader.clearSoftkeys();
        ImageLoader.setSoftkey(0, 1);
        ImageLoader.setSoftkey(5, 3);
        return;
      }
      this.dialog.keyEvent(keyCode, type);
      return;
    }

    switch(screen) {
    case 0:
      // Any key on screen 0 first sets gameMode from the highlighted item: item 2 gives 2 and all
      // others give -1.
      switch(this.main.selectedIndex) {
      case 2:
        RideGameScreen.gameMode = 2;
        break;
      default:
        RideGameScreen.gameMode = -1;
        break;
      }
      // The sequence is checked only on presses and only when resource 16 exists. In that case the
      // key is consumed here.
      if (type == 0 && ImageLoader.findResource(16) != null) {
        // secret key sequence
        if (this.keyHistory == null) {
          this.keyHistory = new int[cheatSequence.length];
        }
        // After the write, slot index + 1 holds the oldest key, so comparing from there checks the
        // last ten keys in order. For example, the tenth press has index 9 and writes slot 9, and
        // the loop reads slots 0 through 9.
        this.keyHistory[this.keyHistoryIndex % cheatSequence.length] = key;
        boolean mismatch = false;
        for (int i = 0; i < cheatSequence.length && !mismatch; i++) {
          if (this.keyHistory[(this.keyHistoryIndex + i + 1) % cheatSequence.length]
              != cheatSequence[i]) {
            mismatch = true;
          }
        }
        if (!mismatch) {
          this.cheatActivated = true;
          // The popup takes three quarters of the width and of the height, less the softkey bar,
          // and is centred. On a 240 px wide screen it is 180 px wide at x 30.
          int popupWidth = ImageLoader.getWidth() - (ImageLoader.getWidth() >> 2);
          int popupHeight = ImageLoader.getHeight() - (ImageLoader.getHeight() >> 2)
            - ImageLoader.getSoftkeyHeight();
          int popupX = ImageLoader.getWidth() - popupWidth >> 1;
          int popupY = ImageLoader.getHeight() - popupHeight >> 1;
          this.popupTimer = 2000;
          this.popupMenu = new Menu();
          this.popupMenu.init(1, 1, 3);
          this.popupMenu.setItem(0, 1, ImageLoader.getText(19), null, -1);
          this.popupMenu.itemFlags[0] = 1;
          this.popupMenu.setStyle(4);
          this.popupMenu.setBounds(popupX, popupY, popupWidth, popupHeight);
        }
        this.keyHistoryIndex++;
        return;
      }
      break;

    case 6:
      return;

    case 7:
      // Up and down keys preview the difficulty for the highlighted entry, using column 1 of the
      // list row at selectedIndex.
      if (type == 0 && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)) {
        int index = this.main.selectedIndex;
        ImageLoader.previewDifficulty(
            ImageLoader.getDifficultyList()[index][1]);
        return;
      }
      break;

    case 12:
      // Item 0 restores the loaded game. Items 1 to 4 set gameMode to 6, 0, 1 and 3; mode 6 also
      // starts at world 0, segment 0.
      this.selection = this.main.selectedIndex;
      switch(this.selection) {
      case 0:
        this.rideScreen.applyLoadedState();
        return;
      case 1:
        RideGameScreen.gameMode = 6;
        this.rideScreen.worldIndex = 0;
        this.rideScreen.currentSegment = 0;
        return;
      case 2:
        RideGameScreen.gameMode = 0;
        return;
      case 3:
        RideGameScreen.gameMode = 1;
        return;
      case 4:
        RideGameScreen.gameMode = 3;
        break;
      default:
        break;
      }
      return;

    case 13:
      this.rideScreen.worldIndex = this.main.selectedIndex;
      return;

    case 14:
      this.selection = this.main.selectedIndex;
      switch(this.selection) {
      case 0:
      case 1:
      case 2:
        // Menu items 0 to 2 map to 2 to 4 laps (stageCount).
        RideGameScreen.stageCount = 2 + this.selection;
        break;
      default:
        break;
      }
      return;

    case 15:
      if (type == 0) {
        // Key 6 moves from mode 1 to 0, showing image 2 if mode 0 is locked; key 4 moves from 0 to
        // 1. Softkey 0 is offered only when the selected mode is unlocked, and softkey 5 always.
        if (key == Canvas.KEY_NUM6) {
          if (RideGameScreen.mode == 1) {
            RideGameScreen.mode = 0;
            if (!this.rideScreen.isModeUnlocked(RideGameScreen.mode)) {
              this.modeImageIndex = RideGameScreen.mode + 2;
            } else {
              this.modeImageIndex = RideGameScreen.mode;
            }
          }
        } else if (key == Canvas.KEY_NUM4 && RideGameScreen.mode == 0) {
          RideGameScreen.mode = 1;
          this.modeImageIndex = RideGameScreen.mode;
        }
        if (this.rideScreen.isModeUnlocked(RideGameScreen.mode)) {
          ImageLoader.clearSoftkeys();
          ImageLoader.setSoftkey(0, 1);
          ImageLoader.setSoftkey(5, 4);
          return;
        }
        ImageLoader.clearSoftkeys();
        ImageLoader.setSoftkey(5, 4);
        return;
      }
      break;

    case 16:
      if (!this.drawingFrame) {
        if (type == 0) {
          int pressed;
          // Both the mapped key character and the raw code are compared with KEY_NUM6 and
          // KEY_NUM4. Items wrap between 0 and 20, and the key is then passed on to the dialog
          // too.
          if ((pressed = ImageLoader.getKeyChar(keyCode)) != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM6) {
            if (pressed == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM4) {
              this.rowIndex--;
              if (this.rowIndex < 0) {
                this.rowIndex = 20;
              }
              showGalleryItem(this.rowIndex);
            }
          } else {
            this.rowIndex++;
            if (this.rowIndex > 20) {
              this.rowIndex = 0;
            }
            showGalleryItem(this.rowIndex);
          }
        }
        this.dialog.keyEvent(keyCode, type);
        return;
      }
      break;

    case 22:
      // Item 0 of this menu sets worldIndex to -1.
      this.rideScreen.worldIndex = this.main.selectedIndex - 1;
      return;

    case 23:
      if (backPressed) {
        // Back pauses the ride and marks it dirty, so the next update saves progress through
        // resetRide.
        this.rideScreen.pauseGame();
        this.rideScreen.dirty = true;
        return;
      }
      // A type 3 event with code 7 is not forwarded to the dialog.
      if (type == 3 && keyCode == 7) {
        break;
      }
      this.dialog.keyEvent(keyCode, type);
      return;

    case 24:
      if (backPressed) {
        this.idleTimer = 0;
        return;
      }
      break;

    case 25:
      if (backPressed) {
        // Jumps to the end time; the next update adds deltaTime and returns -2 once the sum passes
        // 4100.
        this.splashTime = 4100;
        return;
      }
      break;

    case 26:
    case 27:
    case 32:
    case 35:
      if (LevelData.activeMenu != null) {
        if (LevelData.pages != null) {
          int charIndex = 0;
          if (type == 0) {
            charIndex = ImageLoader.getKeyChar(keyCode);
          }

          // Paging works only on a real page, not on the fail or no-link pages, and wraps around.
          // charIndex stays 0 for non-press events, so those never page. update notices the
          // changed currentPage and opens that page's menu.
          if (LevelData.shownPage >= 0) {
            if (charIndex == Canvas.KEY_NUM4) {
              if (--LevelData.currentPage < 0) {
                LevelData.currentPage = LevelData.pages.length - 1;
              }
            } else if (charIndex == Canvas.KEY_NUM6
                && ++LevelData.currentPage > LevelData.pages.length - 1) {
              LevelData.currentPage = 0;
            }
          }
        }
        LevelData.activeMenu.keyEvent(keyCode, type);
      }
      return;

    case 28:
    case 29:
    case 30:
    case 33:
    case 34:
      if (this.options.enabled && !this.options.busy) {
        if (this.options.menu != null) {
          this.options.menu.keyEvent(keyCode, type);
        }
        return;
      }
      return;

    case 31:
      this.rideScreen.handleKeyEvent(keyCode, type);
      return;

    case 36:
      this.battleScreen.keyEvent(keyCode, type);
      return;

    case 65536:
      switch(this.main.selectedIndex) {
      case 0:
        RideGameScreen.mode = 1;
        return;
      case 1:
        RideGameScreen.mode = 0;
        return;
      default:
        return;
      }

    default:
      break;
    }
  }

  /**
   * Answers numbered menu conditions. Id 43 also forces gameMode 3 when the tutorial is not done.
   * Unknown ids give false.
   */
  public final boolean checkCondition(int option) {
    switch(option) {
    case 37:
      return this.difficulty == -1;

    case 38:
      return this.optionAvailable;

    case 39:
      return true;

    case 40:
      return false;

    case 41:
      return this.options.check(3);

    case 42:
      return this.options.check(5);

    case 43:
      if (!this.rideScreen.tutorialDone) {
        RideGameScreen.gameMode = 3;
        return false;
      }
      return true;

    case 44:
      return this.rideScreen.hasSavedGame;

    case 45:
      return RideGameScreen.gameMode == 1;
    }
    return false;
  }

  /**
   * Paints a menu screen. Popup menus (type 4 or 5) get a plain filled background. Commands 15, 16
   * and 23 draw their own content under the menu. Screens 13 and 65536 draw an open dialog over
   * it, and screen 0 draws the key-sequence popup over it.
   */
  public final void paintMenu(int command, Graphics g, Menu menu) {
    if (isPopupMenu(menu)) {
      g.setColor(16777215);
      g.fillRect(0, 0, ImageLoader.getWidth(), ImageLoader.getHeight());
    } else if (command == 15) {
      // mode select
      paintBackground(g);
      int w = ImageLoader.getWidth();
      int h = ImageLoader.getHeight();

      // The gap splits the height left after softkeys, header, three rows and the mode image into
      // quarters. For example, h 320, softkeys 20, header 40, rows 20 px each (60) and an image
      // 100 px high give (320 - 20 - 40 - 60 - 100) >> 2 = 25.
      int btnHeight = this.font.getHeight();
      int modeHeight = this.modeImages[this.modeImageIndex].getHeight();
      int rowHeight = Math.max(btnHeight + 4, this.starImage.getHeight());
      int t = rowHeight * 3;
      int gap = h - ImageLoader.getSoftkeyHeight() - headerHeight
          - t - modeHeight >> 2;
      int spacing = this.starImage.getWidth() >> 2;
      int starsWidth = 5 * (this.starImage.getWidth() + spacing);
      int textWidth = 0;
      for (int i = 0; i < 3; i++) {
        textWidth = Math.max(textWidth,
            this.font.stringWidth(ImageLoader.getText(i + 63)));
      }

      // Shrink the star spacing when the star row does not fit on the screen
      int freeWidth;
      // When names plus stars are wider than the screen, the star gap is cut to 1 px and freeWidth
      // is measured again with it.
      if ((freeWidth = w - textWidth - starsWidth) < 0) {
        spacing = 1;
        freeWidth = w - textWidth - 5 * (this.starImage.getWidth() + spacing);
      }
      // A quarter of the spare width becomes the margin on both sides: names start at x m and
      // stars end at w - m.
      int m = freeWidth >> 2;

      int j = headerHeight + gap;
      for (int row = 0; row < 3; row++) {
        String s = ImageLoader.getText(row + 63);

        this.font.drawString(g, s, m, j, 20);

        // Stars are right-aligned (anchor 24) and drawn leftward, shifted by slideOffset so they
        // slide in from the right. The count comes from starRatings for the current mode.
        int starX = w - m + slideOffset;
        // draw stars for the rating
        for (int star = 0; star < 5 && star < this.starRatings[RideGameScreen.mode][row];
            star++) {
          g.drawImage(this.starImage, starX, j, 24);
          starX -= this.starImage.getWidth() + spacing;
        }

        j += rowHeight;
      }
      // The mode image sits two gaps below the last row, centred (anchor 17). The lock marker is
      // centred on the image, or the text is drawn with anchor 65, BASELINE|HCENTER, when no lock
      // image exists.
      int modeY = j + (gap << 1);

      g.drawImage(this.modeImages[this.modeImageIndex], w >> 1, modeY, 17);
      int centerY = modeY + (this.modeImages[this.modeImageIndex].getHeight() >> 1);

      if (!this.rideScreen.isModeUnlocked(RideGameScreen.mode)) {
        if (this.lockedImage != null) {
          g.drawImage(this.lockedImage, w >> 1, centerY, 3);
        } else {
          this.font.drawString(g, ImageLoader.getText(53),
              w >> 1, centerY, 65);
        }
      }

      g.setColor(3740165);
      // One arrow points to the other mode: at the right edge in mode 1, at the left edge in mode
      // 0.
      if (RideGameScreen.mode == 1) {
        DrawUtil.drawArrow(g, w - 6, centerY, 3, 6);
      } else {
        // left arrow
        DrawUtil.drawArrow(g, 6, centerY, 4, 6);
      }
    } else if (command == 16) {
      // gallery
      paintBackground(g);
      // drawingFrame brackets the gallery drawing so keyEvent on screen 16 skips keys during it.
      this.drawingFrame = true;
      // The y value parses as (headerHeight + height - softkeyHeight) >> 1, the centre of the band
      // between header and softkeys. The dialog slides in from the left while the arrows slide out
      // to the edges.
      this.dialog.paint(g, (ImageLoader.getWidth() >> 1) - slideOffset,
          headerHeight + (ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight()) >> 1, 3);
      g.setClip(0, 0, ImageLoader.getWidth(),
          ImageLoader.getHeight());

      g.setColor(3740165);
      DrawUtil.drawArrowImage(g, 2 - slideOffset,
          ImageLoader.getHeight() >> 1, 4, this.leftArrow, 6);
      DrawUtil.drawArrowImage(g,
          ImageLoader.getWidth() - 2 + slideOffset,
          ImageLoader.getHeight() >> 1, 3, this.rightArrow, 10);

      this.drawingFrame = false;
    } else if (command == 23) {
      paintBackground(g);
      this.dialog.paint(g, ImageLoader.getWidth() >> 1,
          ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() >> 1,
          3);
    } else {
      paintBackground(g);
    }
    menu.paint(g);
    if ((command == 13 ||
        command == 65536) && this.dialogOpen) {
      this.dialog.paint(g, ImageLoader.getWidth() >> 1,
          ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() + headerHeight >> 1,
          3);
    }

    if (command == 0 &&
        this.popupMenu != null) {
      this.popupMenu.paint(g);
    }
  }

  /**
   * Draws the fill colour, the offscreen background built in load step 4 if present, and the
   * footer along the bottom edge.
   */
  private void paintBackground(Graphics g) {
    int width = ImageLoader.getWidth();
    int height = ImageLoader.getHeight();

    g.setClip(0, 0, width, height);
    g.setColor(14596182);
    g.fillRect(0, 0, width, height);
    if (this.background != null) {
      g.drawImage(this.background, 0, 0, 20);
    }

    if (this.footerImage != null) {
      g.drawImage(this.footerImage, 0,
          height - this.footerImage.getHeight(), 20);
    }
  }

  /**
   * Runs the numbered action of a chosen menu item. Some actions open an info dialog with only
   * softkey 1 available.
   */
  public final void menuAction(int option) {
    switch(option) {
    case -257:
      // A locked mode gets a dialog sized to the screen width minus 24 and the band below the
      // header minus 16. An existing dialog is closed and reused.
      if (!isModeUnlocked()) {
        if (this.dialog != null) {
          this.dialog.close();
          this.dialog.setContent(null,
              ImageLoader.getText(53),
              null, ImageLoader.getWidth() - 16 - 8,
              ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() -
              headerHeight - 16);
        } else {
          this.dialog = new Dialog();
          this.dialog.setContent(null,
              ImageLoader.getText(53),
              null, ImageLoader.getWidth() - 16 - 8,
              ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() -
              headerHeight - 16);
        }

        ImageLoader.clearSoftkeys();
        ImageLoader.setSoftkey(1, 1);
        this.dialogOpen = true;
        this.dialogAnimating = true;
        return;
      }
      break;

    case 1:
      return;

    case 2:
      GameCore.instance.exitRequested = true;
      return;

    case 9:
    case 12:
    case 25:
      this.rideScreen.resetAll();
      return;

    case 10:
    case 11:
    case 23:
    case 24:
      {
        // Option 24 reads the volume from item 1 and the others from item 3, the slots setupMenu
        // fills. The track is then started with 1 as the second argument, where updateMusic passes
        // -1.
        int index = option == 24 ? 1 : 3;
        ImageLoader.setVolume(
            this.main.itemValues[index]);

        ImageLoader.playMusic(5636096, 1);
        return;
      }

    case 13:
      this.rideScreen.resumeGame();
      return;

    case 19:
    case 20:
    case 21:
      // A world is locked when the highlighted index is greater than the furthest world reached.
      if (this.rideScreen.maxWorld <
          this.main.selectedIndex) {
        if (this.dialog != null) {
          this.dialog.close();
          this.dialog.setContent(
              ImageLoader.getText(53),
              ImageLoader.getText(75), null,
              ImageLoader.getWidth() - 16 - 8,
              ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() - headerHeight - 16);
        } else {
          this.dialog = new Dialog();
          this.dialog.setContent(
              ImageLoader.getText(53),
              ImageLoader.getText(75), null,
              ImageLoader.getWidth() - 16 - 8,
              ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() - headerHeight - 16);
        }

        ImageLoader.clearSoftkeys();
        ImageLoader.setSoftkey(1, 1);
        this.dialogOpen = true;
        this.dialogAnimating = true;
        return;
      }
      break;

    case 22:
      RideGameScreen.gameMode = -1;
      break;

    case 26:
      {
        Menu menu = this.main;
        // Saved only when the choice differs from ImageLoader.getDifficulty(); option 30 below
        // always saves.
        this.difficulty = menu.selectedIndex;
        if (this.difficulty !=
            ImageLoader.getDifficulty()) {
          this.core.setDifficulty(this.difficulty);
          saveSettings();
          return;
        }
        break;
      }

    case 27:
      // Resets the turn counters and saves progress (unless the key sequence was used), then
      // clears the saved-game flag.
      this.rideScreen.resetTurnCounters();
      resetRide();
      this.rideScreen.hasSavedGame = false;
      return;

    case 28:
      setSound(true);
      return;

    case 29:
      setSound(false);
      return;

    case 30:
      {
        Menu menu = this.main;
        this.difficulty = menu.selectedIndex;
        this.core.setDifficulty(this.difficulty);
        saveSettings();
        return;
      }

    default:
      break;
    }
  }

  /**
   * Most labels are ImageLoader.getText(id). In menu 2, command 0 uses text 18 under smallLayout.
   * In menu 0, command 0 shows the options status, command 9 has no label, and command 2 uses text
   * 41.
   */
  public final String getLabel(int menuId, int id,
      int command) {
    if (menuId == 2) {
      if (command == 0 && this.smallLayout) {
        id = 18;
      }
    } else if (menuId == 0) {
      if (command == 0) {
        return this.options.getStatusText();
      }
      if (command == 9) {
        return null;
      }
      if (command == 2) {
        return ImageLoader.getText(41);
      }
    }
    return ImageLoader.getText(id);
  }

  /**
   * Menu 1 commands 6 and 7 switch to the small font and set toggleState to true or false. Menu 2
   * copies the current volume into item 1 or 3, starts mode select at mode 1, or prepares the
   * dialog for command 23.
   */
  public final void setupMenu(int command, Menu menu,
      int id) {
    if (id != 0) {
      if (id == 1) {
        switch(command) {
        case 6:
          menu.setFonts(null,
              this.smallFont, this.smallFont);
          toggleState = true;
          break;

        case 7:
          menu.setFonts(null,
              this.smallFont, this.smallFont);
          toggleState = false;
          return;

        default:
          break;
        }
        return;
      }
      if (id == 2) {
        int volume = ImageLoader.getVolume();
        switch(command) {
        case 3:
          menu.itemValues[1] = volume;
          return;

        case 9:
          menu.itemValues[3] = volume;
          return;

        case 15:
        case 65536:
          RideGameScreen.mode = 1;
          this.modeImageIndex = RideGameScreen.mode;
          return;

        case 23:
          if (this.dialog != null) {
            this.dialog.close();
            this.dialog.setContent(
                ImageLoader.getText(20),
                ImageLoader.getText(74), null,
                ImageLoader.getWidth() - 16,
                ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() - 16);
            return;
          }
          this.dialog = new Dialog();
          this.dialog.setContent(
              ImageLoader.getText(20),
              ImageLoader.getText(74), null,
              ImageLoader.getWidth() - 16,
              ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() - 16);
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Menu 7 is hidden once a difficulty is set, and menus 7 and 8 are hidden when only one
   * difficulty exists.
   */
  public final boolean hasMenu(int command) {
    if (command == 7 ||
        command == 8) {
      if (command == 7 &&
          this.difficulty != -1) {
        return false;
      }

      if (
        ImageLoader.getDifficultyList().length
          == 1) {
        return false;
      }
    }
    return true;
  }

  public static boolean isDefaultItem(int command,
      int id) {
    return command == 0 && id == 1;
  }

  /**
   * Number of loadStep calls the host makes for a command. Command 0 needs one step until the
   * dialog is loaded, and command 4's ten steps match ids 0 to 9 in loadStep.
   */
  public final int getLoadStepCount(int command) {
    switch(command) {
    case 0:
      if (this.dialogLoaded) {
        return 0;
      }
      return 1;
    case 2:
      return 100;
    case 3:
      return 4;
    case 4:
      return 10;
    case 5:
      return 3;
    case 6:
      return 1;
    default:
      return 0;
    }
  }

  /**
   * Performs step id of a command's loading. Command 4's steps must run in order: id 0 creates the
   * offscreen background, ids 1 to 4 draw on it, and id 4 drops its Graphics.
   */
  public final void loadStep(int command, int id) {
    switch(command) {
    case 0:
      if (!this.dialogLoaded) {
        this.dialogLoaded = true;
      }
      if (this.dialog == null) {
        this.dialog = new Dialog();
        return;
      }
      break;

    case 2:
      this.rideScreen.enterScreen(id);
      return;

    case 3:
      if (id == 0) {
        this.optionAvailable = this.options.check(2);
        return;
      }
      if (id == 1) {
        if (this.optionAvailable) {
          this.options.apply();
          return;
        }
        break;
      }
      if (id == 3) {
        return;
      }
      break;

    case 4:
      {
        int width = ImageLoader.getWidth();
        int height = ImageLoader.getHeight();
        if (id == 0) {
          this.background = Image.createImage(width, height);
          this.backgroundGraphics = this.background.getGraphics();
          this.backgroundGraphics.setColor(14596182);
          this.backgroundGraphics.fillRect(0, 0, width,
              height);
        } else if (id == 1) {
          Image tile;
          // Image -1 is stamped four times: centre, left edge, bottom-left corner, and a quarter
          // of its size in from that corner.
          if ((tile = ImageLoader.getImage(-1)) != null) {
            this.backgroundGraphics.drawImage(tile,
                width >> 1, height >> 1, 3);
            this.backgroundGraphics.drawImage(tile, 0,
                height >> 1, 3);
            this.backgroundGraphics.drawImage(tile, 0,
                height - tile.getHeight(), 6);
            this.backgroundGraphics.drawImage(tile,
                tile.getWidth() >> 2,
                height - (tile.getHeight() >> 2), 3);
          }
        } else if (id == 2) {
          Image tile = ImageLoader.getImage(-1);
          this.random = new Random();
          if (tile != null) {
            for (int i = 0; i < 5; i++) {
              // Five random frames are drawn. abs(nextInt % width) is in 0 to width - 1, the frame
              // is 0 or 1, and each frame is a third of the image width.
              int x = Math.abs(this.random.nextInt() % width);
              int y = Math.abs(this.random.nextInt() % height);
              int frame = this.random.nextInt() & 1;
              DrawUtil.drawFrame(this.backgroundGraphics, x, y, 3, tile,
                  tile.getWidth() / 3, frame);
            }
          }
        } else if (id == 3) {
          Image image;
          if ((image = ImageLoader.getImage(262144)) != null) {
            this.backgroundGraphics.drawImage(image, 0, 0, 20);
          }
        } else if (id == 4) {
          Image image;
          if ((image = ImageLoader.getImage(262145)) != null) {
            this.backgroundGraphics.drawImage(image, width,
                height, 40);
          }

          this.backgroundGraphics = null;
        } else if (id == 5 && this.footerImage == null) {
          this.footerImage = ImageLoader.getImage(262146);
        }
        if (id == 6) {
          if (panelTop == null) {
            panelTop = ImageLoader.getImage(262147);
          }

          if (panelCenter == null) {
            panelCenter = ImageLoader.getImage(262148);
          }

          if (panelBottom == null) {
            panelBottom = ImageLoader.getImage(262149);
            return;
          }
          break;
        }
        if (id == 7) {
          if (headerImage == null) {
            headerImage = ImageLoader.getImage(262150);
          }

          if (headerTileImage == null) {
            headerTileImage = ImageLoader.getImage(262151);
          }

          if (titleBarImage == null) {
            titleBarImage = ImageLoader.getImage(262152);
          }

          if (titleBarTileImage == null) {
            titleBarTileImage = ImageLoader.getImage(262153);
          }

          // For example, a 30 px header and a 24 px title bar give titleBarY 30 + 8 = 38 and
          // headerHeight 62. All four images must load, since their sizes are read here.
          headerImageHeight = headerImage.getHeight();
          titleBarY = headerImageHeight + titleBarImage.getHeight() / 3;
          headerX = ImageLoader.getWidth() - (headerTileImage.getWidth() >> 2);
          titleBarX = ImageLoader.getWidth() / 6;
          headerHeight = titleBarY + titleBarImage.getHeight();
          return;
        }
        if (id == 8) {
          this.splash = ImageLoader.getImage(65537);
          return;
        }
        if (id == 9) {
          if (this.logoBack == null) {
            this.logoBack = ImageLoader.getImage(131072);
          }

          if (this.logoFront == null) {
            this.logoFront = ImageLoader.getImage(131073);
          }

          if (this.logoText == null) {
            // Only language "en" has separate top and bottom text images; other languages use one
            // text image and leave both null, which paint checks.
            if (ImageLoader.getLanguageCode().equals("en")) {
              this.logoText = ImageLoader.getImage(65539);
            } else {
              this.logoText = ImageLoader.getImage(65536);
            }
          }

          if (this.logoTextTop == null) {
            if (ImageLoader.getLanguageCode().equals("en")) {
              this.logoTextTop = ImageLoader.getImage(65540);
            } else {
              this.logoTextTop = null;
            }
          }

          if (this.logoTextBottom == null) {
            if (ImageLoader.getLanguageCode().equals("en")) {
              this.logoTextBottom = ImageLoader.getImage(65541);
            } else {
              this.logoTextBottom = null;
            }
          }

          if (this.logoBanner == null) {
            this.logoBanner = ImageLoader.getImage(196608);
          }
          return;
        }
        break;
      }

    case 5:
      if (id == 0) {
        // The battle screen is created once, on the current world, and kept until unload(5).
        if (this.battleScreen == null) {
          this.battleScreen = new BattleScreen(this.rideScreen);
          this.battleScreen.setLevel(this.rideScreen.worldIndex);
          return;
        }
        break;
      }
      if (id == 1) {
        RideGameScreen.mode = 1;

        this.modeImageIndex = RideGameScreen.mode;

        // One extra slot is allocated, and slot 2 is then filled with a variant built from the
        // first mode image for the locked state.
        if (this.modeImages == null) {
          this.modeImages = new Image[FrameTables.modeImageIds.length + 1];
          for (int i = 0; i < FrameTables.modeImageIds.length; i++) {
            this.modeImages[i] = ImageLoader.getImage(
                FrameTables.modeImageIds[i]);
          }

          this.modeImages[2] =
            DrawUtil.createVariant(
                FrameTables.modeImageIds[0],
                262164);
          return;
        }
        break;
      }
      if (id == 2) {
        if (this.starImage == null) {
          this.starImage = ImageLoader.getImage(262158);
          return;
        }
        break;
      }
      if (id == 3 && this.lockedImage == null) {
        this.lockedImage = ImageLoader.getImage(262161);
        return;
      }
      break;

    case 6:
      if (id == 0) {
        if (this.dialog == null) {
          this.dialog = new Dialog();
        }

        // Opening the gallery always starts at item 0. arrowHeight is 4 until the left arrow image
        // is first loaded.
        this.rowIndex = 0;
        showGalleryItem(this.rowIndex);
        arrowHeight = 4;
        if (this.leftArrow == null) {
          this.leftArrow = ImageLoader.getImage(262157);

          if (this.leftArrow != null) {
            arrowHeight = this.leftArrow.getHeight();
          }
        }

        if (this.rightArrow == null) {
          this.rightArrow = ImageLoader.getImage(262156);
        }
      }
      break;

    default:
      break;
    }
  }

  /**
   * Fills the dialog for gallery item value. For example, 7 gives group 2 and medal 1. The name is
   * the group text plus medal name medal + 1. Achieved items show the reward (text 124 for groups
   * 0 to 2, 125 for the rest), others the group's threshold text. Earned medals use their image
   * and others the last image in the table.
   */
  private void showGalleryItem(int value) {
    if (this.dialog != null) {
      this.dialog.close();
    }

    int group = value / 3;
    int medal = value % 3;
    String name = new StringBuffer()
      .append(ImageLoader.getText(FrameTables.galleryTexts[group][0]))
      .append(' ')
      .append(ImageLoader.getText(FrameTables.medalNames[medal + 1])).toString();
    String rank;

    boolean achieved = this.rideScreen.unlockedFlags[value];
    if (achieved) {
      if (group != 0 && group != 1 && group != 2) {
        rank = ImageLoader.format(
                ImageLoader.getText(125),
                new String[] {
                  Integer.toString(RideGameScreen.levelRewards[group][medal])
                });
      } else {
        rank = ImageLoader.format(
              ImageLoader.getText(124),
              new String[] { Integer.toString(RideGameScreen.levelRewards[group][medal]) });
      }
    } else {
      rank = ImageLoader.format(
            ImageLoader.getText(FrameTables.galleryTexts[group][1]),
            new String[] { Integer.toString(RideGameScreen.levelThresholds[group][medal]) });
    }

    Image image;
    if (this.rideScreen.hasMedal(group, medal)) {
      image = ImageLoader.getImage(
          FrameTables.medalImages[medal]);
    } else {
      image = ImageLoader.getImage(
          FrameTables.medalImages[
            FrameTables.medalImages.length - 1]);
    }

    // Without an image, an unachieved item's name becomes text 53.
    if (!achieved && image == null) {
      // "locked"
      name = ImageLoader.getText(53);
    }
    this.dialog.setContent(name, rank, image,
        ImageLoader.getWidth() - 16 - 8,
        ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() - headerHeight);
  }

  /**
   * Releases what a command's loading created. Load steps check for null, so released images load
   * again next time.
   */
  public final void unload(int command) {
    switch(command) {
    case 0:
      this.dialogLoaded = false;
      if (this.dialog != null) {
        this.dialog.close();
        this.dialog = null;
        return;
      }
      break;

    case 2:
      this.rideScreen.releaseResources();
      return;

    case 4:
      // logoBanner is kept while the other logo images are dropped, so load step 9 skips reloading
      // it.
      this.splash = null;
      this.logoTextBottom = null;
      this.logoTextTop = null;
      this.logoText = null;
      this.logoFront = null;
      this.logoBack = null;
      return;

    case 5:
      // Clears every heavy reference on the battle screen before dropping it, and the next load
      // step 5/0 builds a fresh one. modeImageIndex goes back to the current mode.
      if (this.battleScreen != null) {
        BattleScreen battle = this.battleScreen;
        battle.overlay = null;
        battle.mapData = null;
        battle.points = null;
        battle.lines = null;
        battle.routes = null;
        battle.tiles = null;
        if (battle.dialog != null) {
          battle.dialog.close();
          battle.dialog = null;
        }
        battle.arrowDown = null;
        battle.arrowLeft = null;
        battle.arrowRight = null;
        battle.arrowUp = null;
        battle.pathImage = null;
        battle.scoreIcon = null;
        battle.frameImage = null;
        battle.routeNames = null;
        battle.routeTexts = null;
        this.battleScreen = null;
      }
      this.modeImages = null;
      this.starImage = null;
      this.lockedImage = null;
      this.modeImageIndex = RideGameScreen.mode;
      return;

    case 6:
      this.dialog = null;
      this.leftArrow = null;
      this.rightArrow = null;
      this.rowIndex = 0;
      break;

    default:
      break;
    }
  }

  /**
   * Screens 22, 26, 27 and 30 get a delay of 100; all others get 0.
   */
  public static int getScreenDelay(int command) {
    switch(command) {
    case 22:
    case 26:
    case 27:
    case 30:
      return 100;
    default:
      return 0;
    }
  }

  /**
   * Pausing stops the music and forgets the track, so the next updateMusic restarts it; resuming
   * hands over to GameCore.
   */
  public final void setPaused(boolean paused) {
    if (paused) {
      ImageLoader.stopMusic();
      this.currentMusic = -1;
      return;
    }
    GameCore.instance.resume();
  }

  /**
   * For screens 26 and 27, menu 1 reads a count byte followed by that many records of four ints.
   * They are stored field-major as records[field][i], so a count of 2 reads 1 + 2 * 16 = 33 bytes.
   * An IOException is ignored and leaves later entries 0.
   */
  public final void loadScreenData(int screen, int menuId) {
    switch(screen) {
    case 26:
    case 27:
      if (menuId == 1) {
        byte[] data = ImageLoader.getResourceBytes(5898245);

        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(byteStream);

        try {
          byte count = stream.readByte();

          LevelData.records = new int[4][count];
          for (int i = 0; i < count; i++) {
            for (int field = 0; field < 4; field++) {
              LevelData.records[field][i] =
                stream.readInt();
            }
          }

          stream.close();
          byteStream.close();
        } catch (IOException ioe) {}

        ImageLoader.queueLoad(34, 65592, null, 0);
        String[] names = LevelData.getNames();

        // buildPages takes the record fields in the order 1, 3, 0, 2.
        LevelData.buildPages(
            LevelData.records[1],
            LevelData.records[3], LevelData.records[0], LevelData.records[2], names,
            34, 5);
        return;
      }
      break;

    case 30:
      // Options screen 30 runs check(4) and then apply() when its menu 1 data loads.
      if (menuId == 1) {
        this.options.check(4);
        this.options.apply();
      }
      break;

    default:
      break;
    }
  }

  /**
   * Turning sound on keeps the current volume, or uses 3 if it was 0; turning it off sets 0.
   */
  private static void setSound(boolean on) {
    int volume = ImageLoader.getVolume();
    if (on) {
      if (volume == 0) {
        volume = 3;
      }
    } else {
      volume = 0;
    }
    ImageLoader.setVolume(volume);
  }

  /**
   * Picks a track for the screen and plays it only when it differs from currentMusic. A choice of
   * -1 stops playback. Screen ids not listed also give -1.
   */
  private void updateMusic(int screen) {
    if (this.returnFlag && (screen == 27 || this.previousScreen == 27)) {
      return;
    }

    int music = -1;
    switch(screen) {
    case 0:
    case 1:
    case 2:
    case 4:
    case 5:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 22:
    case 65536:
      music = 5570560;
      break;

    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 32:
    case 33:
    case 34:
    case 35:
      music = -1;
      break;

    case 31:
      // The ride screen plays its world's track except when its own currentScreen is 1 or 2.
      if (this.rideScreen.currentScreen != 1 &&
          this.rideScreen.currentScreen != 2) {
        music =
          FrameTables.levelMusic[
            this.rideScreen.worldIndex];
        break;
      }
      music = -1;
      break;

    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
      music = -1;
      break;

    default:
      break;
    }

    if (music == -1) {
      ImageLoader.stopMusic();
    } else if (music != this.currentMusic) {
      ImageLoader.playMusic(
          music, -1);
    }
    this.currentMusic = music;
  }

  /**
   * Writes three bytes: difficulty, volume, and a third left at 0. The constructor reads back the
   * first two.
   */
  private void saveSettings() {
    byte[] settings = new byte[3];
    settings[0] = (byte) this.difficulty;
    settings[1] = (byte) ImageLoader.getVolume();

    ImageLoader.saveRecord("settings",
        settings, 1);
  }

  /**
   * Progress is not saved once the key sequence has been entered in this session.
   */
  private void resetRide() {
    if (!this.cheatActivated) {
      this.rideScreen.saveProgress();
    }
  }

  public final void skipNextFrame() {
    this.skipFrame = true;
  }

  private static boolean isPopupMenu(Menu menu) {
    return menu.type == 4 || menu.type == 5;
  }

  /**
   * Hides items per menu command. Any command or id not matched here is visible.
   */
  private boolean isItemVisible(int command, int id) {
    switch(command) {
    case 0:
      if (id == 6) {
        return false;
      }

      if (id == 5) {
        return this.hasSave;
      }

      if (id == 0) {
        return this.options.getStatusText() != null;
      }

      if (id == 9) {
        return false;
      }

      if (id != 2 && id != 3) {
        break;
      }
      return true;

    case 3:
      if (id == 0) {
        return false;
      }

      if (id == 1) {
        return true;
      }

      if (id == 2) {
        return false;
      }

      if (id == 3) {
        return ImageLoader.getDifficultyList().length > 1;
      }

      break;

    case 9:
      if (id == 2) {
        return false;
      }

      if (id == 3) {
        return true;
      }

      if (id == 4) {
        return false;
      }

      if (id == 1) {
        return RideGameScreen.gameMode != 1;
      }

      break;

    case 12:
      if (id == 0) {
        return this.rideScreen.hasSavedGame;
      }

      if (id == 3) {
        return true;
      }

      if (id == 4) {
        return true;
      }

      break;

    default:
      break;
    }

    return true;
  }

  /**
   * Difficulty menus 7 and 8 are built from getDifficultyList(), one item per entry with column 0
   * as its label.
   */
  public final void initMenu(int option, Menu menu, int id,
      int owner, int isSelectable) {
    if (option != 7 && option != 8) {
      menu.init(id, owner, isSelectable);
    } else {
      String[][] difficulties =
        ImageLoader.getDifficultyList();

      menu.init(id, difficulties.length, isSelectable);
      // Difficulty items carry command 30 in menu 7 and 26 in menu 8. The list is built
      // straight from ImageLoader.getDifficultyList().
      int command = option == 7 ? 30 : 26;

      for (int i = 0; i < difficulties.length; i++) {
        menu.setItem(i, 0, difficulties[i][0], null, command);
      }
    }
  }

  /**
   * The text title is used only when there is no item action; otherwise the action draws the
   * title.
   */
  public static void setMenuTitle(Menu menu, String s,
      ItemAction itemAction, int id) {
    menu.setTitle(itemAction == null ? s : null,
        itemAction, id);
  }

  public static void setMenuTitle(Menu menu, String s, Image image, int id) {
    menu.setTitle(image == null ? s : null, image, id);
  }

  /**
   * Stores the second argument at the index given by the third.
   */
  public final void setItemFlag(Menu menu, int id, int owner) {
    menu.itemFlags[owner] = id;
  }

  /**
   * Hidden items are skipped. When an item action is given, images are dropped and the action is
   * stored under the same id.
   */
  public final void addMenuItem(int option, Menu menu, int id, int row, String s,
      ItemAction itemAction, Image[] images, int command) {
    if (isItemVisible(option, id)) {
      if (itemAction != null) {
        menu.setItem(id, row, s,
              null, command);
        menu.itemActions[id] = itemAction;
        return;
      }
      menu.setItem(id, row, s, images, command);
    }
  }

  /**
   * With any action, images are dropped and the item width grows to fit the value action's width.
   */
  public final void addChoiceItem(int option, Menu menu, int id, String s, ItemAction itemAction,
      Image[] images, String[] choices, ItemAction valueAction,
      Image[] choiceImages, int command) {
    if (isItemVisible(option, id)) {
      if (itemAction == null && valueAction == null) {
        menu.setChoiceItem(id, s, images, choices, choiceImages, command);
      } else {
        menu.setChoiceItem(id, s, null, choices, null, command);
        menu.itemWidths[id] = Math.max(
            menu.itemWidths[id],
            valueAction != null ? valueAction.getWidth() : 0);
        menu.itemActions[id] = itemAction;
        menu.valueActions[id] = valueAction;
      }
    }
  }

  public final void addValueItem(int option, Menu menu, int id, String s,
      ItemAction itemAction, Image[] images, int min, int max, int command) {
    if (isItemVisible(option, id)) {
      if (itemAction != null) {
        menu.setValueItem(id, s, null,
            min, max, command);
        menu.itemActions[id] = itemAction;
        return;
      }
      menu.setValueItem(id, s, images, min, max, command);
    }
  }

  public static void setMenuStyle(Menu menu, int row) {
    menu.setStyle(row);
  }

  /**
   * Non-popup menus fill the screen. Popups are measured twice: first with unbounded height to
   * find their natural width, then at that width within the height above the softkeys. The result
   * is centred in that area.
   */
  public final void layoutMenu(Menu menu) {
    // size/position
    int wd = ImageLoader.getWidth();
    int hd = ImageLoader.getHeight();
    int xo = 0;
    int yo = 0;

    if (isPopupMenu(menu)) {
      int availableWidth = ImageLoader.getWidth();
      int availableHeight = ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight();
      menu.measure(availableWidth,
          Integer.MAX_VALUE, true);

      int titleWidth = 0;
      if (!menu.titleHidden) {
        titleWidth = Math.max(0,
            menu.titleWidth + menu.titlePadding);
      }

      int columnWidth = 0;
      for (int i = 0; i < menu.columnCount; i++) {
        columnWidth = Math.max(columnWidth,
            menu.columnBounds[
            (i << 2) + 2]);
      }

      // Width is the title width or the content width minus unused column width, whichever is
      // larger, plus 8 for a frame.
      wd = Math.max(titleWidth,
          menu.contentWidth - (menu.innerWidth - columnWidth));

      if (menu.framed) {
        wd += 8;
      }
      menu.measure(wd, availableHeight, true);

      // round the visible height down to whole items
      int visibleHeight = Math.min(menu.innerHeight,
          menu.maxHeight);
      // For example, with layout 1 and 16 px items, each step is 20 px, so 75 px of visible height
      // rounds down to 60.
      if (menu.layoutType == 1) {
        int itemHeight = menu.itemHeight + 4;
        visibleHeight = visibleHeight / itemHeight * itemHeight;
      } else if (menu.layoutType == 0) {
        int lineSpacing = menu.lineHeight;
        visibleHeight = visibleHeight / lineSpacing * lineSpacing;
      }
      int sh = menu.contentHeight - (menu.innerHeight - visibleHeight);
      if (menu.framed) {
        sh += 8;
      }
      hd = sh;

      xo = availableWidth - wd >> 1;
      yo = availableHeight - hd >> 1;
    }
    menu.setBounds(xo, yo, wd, hd);
  }

  /**
   * Screens 6, 7, 24 and 25 hide the softkey bar.
   */
  public static boolean showsSoftkeys(int id) {
    switch(id) {
    case 6:
    case 7:
    case 24:
    case 25:
      return false;
    default:
      return true;
    }
  }

  // loading screen with progress bar
  public final void paintLoading(Graphics g, int percent,
      int group) {
    // Draws the cached background, or for group 4 or with no background a plain fill, then the
    // progress bar. For example, width 240 at 50 percent gives barWidth 224 and a fill of 220 * 50
    // / 100 = 110 px.
    int width = ImageLoader.getWidth();
    int height = ImageLoader.getHeight();

    if (this.background != null &&
        group != 4) {
      g.drawImage(this.background, 0, 0, 20);
    } else {
      g.setColor(16777215);
      g.fillRect(0, 0, width, height);
    }

    g.setClip(0, 0, width, height);
    int barWidth = width - 16;
    int barY = height - 16;
    int fillWidth = (barWidth - 4) * percent / 100;

    // border
    g.setColor(0);
    g.drawRect(6, barY - 2, barWidth + 4, 8);

    g.setColor(16711680);
    g.fillRect(8, barY, fillWidth, 5);
  }

  /**
   * Draws 0 to 5 random rectangles inside the block. Each is over 1.5 times as wide as it is high
   * and less than half the block height, and their total area stays under maxArea. The inner loop
   * retries random sizes until one fits.
   */
  private void paintBarNoise(Graphics g, int x, int y,
      int w, int h, int rectLimit, int maxArea) {
    if (this.random == null) {
      this.random = new Random();
    }

    int numRects = Math.abs(this.random.nextInt()) % 6;
    int totalArea = 0;

    for (int rect = 0;
         rect < numRects; rect++) {
      boolean sizeFound = false;
      while (!sizeFound) {
        int rw = Math.abs(this.random.nextInt()) % w;
        int rh = Math.abs(this.random.nextInt()) % (h >> 1);

        // Ensure that rw is at least 50% larger than rh
        if (rw > (rh + (rh >> 1))) {
          if (totalArea + (rw * rh) < maxArea) {
            int rx = x + Math.abs(this.random.nextInt()) % (w - rw);
            int ry = y + Math.abs(this.random.nextInt()) % (h - rh);

            g.fillRect(rx, ry, rw, rh);
            totalArea += rw * rh;
            sizeFound = true;
          }
        }
      }
    }
  }

  public final boolean isFading() {
    return this.fadeDirection != 0;
  }

  /**
   * Header and title bar slide in from opposite sides: the header is shifted left by slideOffset
   * and the title bar right.
   */
  public static void paintHeader(Graphics g) {
    if (headerImage != null) {
      DrawUtil.drawHeaderBar(g, headerImage,
          headerTileImage, headerX - slideOffset, 0);
    }

    if (titleBarImage != null) {
      DrawUtil.drawTitleBar(g, titleBarImage, titleBarTileImage,
          titleBarX + slideOffset, titleBarY);
    }
  }

  /**
   * Reports the furthest world reached.
   */
  public final byte getProgress() {
    return this.rideScreen.maxWorld;
  }

  public final boolean isDialogAnimating() {
    return this.dialogAnimating;
  }

  public final boolean isModeUnlocked() {
    return this.rideScreen.isModeUnlocked(RideGameScreen.mode);
  }
}
