import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator's headless host the way the README does, with the project's
 * 240x320 device, and drives it with key presses from the test thread.
 */
final class GameHost {
    /**
     * These are number-pad codes: 2, 4, 5, 6 and 8 serve as up, left, fire, right and down.
     */
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static final int LEFT_SOFTKEY = -6;
    static final int RIGHT_SOFTKEY = -7;

    private GameHost() {
    }

    /** Starts the MIDlet and waits until it shows its splash. */
    static GameCore start() throws Exception {
        // The classpath and device file resolve from the working directory, so tests must run from
        // the project root.
        String root = new File(".").getCanonicalFile().toURI().toString();
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
            "--classpath", root, "--device", "device/device.xml", "GameMidlet"});
        waitFor(() -> GameCore.instance != null && GameHost.screen() == 24, 10000);
        return GameCore.instance;
    }

    /** Starts the game and skips splash and logo; on a first start English is chosen. */
    static GameCore startAtMainMenu() throws Exception {
        GameCore core = start();
        waitScreen(24);
        press(FIRE);
        waitScreen(25);
        press(FIRE);
        // A language screen (7) appears only on a first start; later starts go straight to the
        // main menu (0), so either may come.
        waitFor(() -> GameHost.screen() == 7 || GameHost.screen() == 0, 10000);
        if (GameHost.screen() == 7) {
            waitScreen(7);
            press(FIRE);
        }
        waitScreen(0);
        return core;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Exceptions from the condition propagate. A timeout reports the screen shown at that
        // moment.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameHost.screen());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen shows and takes keys: loaded, past its delay and slid in. */
    static void waitScreen(int screen) throws Exception {
        Condition ready = () -> GameHost.screen() == screen && !GameHost.loading() && !screens().isFading();
        do {
            waitFor(ready, 20000);
            // The screen must still be ready after 150 ms; a screen that is ready only briefly
            // before changing is waited out again.
            Thread.sleep(150);
        } while (!ready.holds());
    }

    /** Presses and releases a key, giving the game a few frames for each. */
    static void press(int keyCode) throws InterruptedException {
        GameCore.instance.keyPressed(keyCode);
        // The pause lets the game see the press and the release on separate frames.
        Thread.sleep(120);
        GameCore.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Goes back with the right softkey until the main menu shows. */
    static void toMainMenu() throws Exception {
        // At most 8 back presses; if the main menu still isn't shown, waitScreen fails.
        for (int i = 0; i < 8 && GameHost.screen() != 0; i++) {
            press(RIGHT_SOFTKEY);
            Thread.sleep(400);
        }
        waitScreen(0);
    }

    /** Main menu, Play, the game mode item, then world 1, the trail bike and the map. */
    static void toMap(int modeItem) throws Exception {
        // Skipping the tutorial keeps it from interrupting the path to the map.
        RideGameScreen.instance.tutorialDone = true;
        GameHost.choose(1);
        GameHost.waitScreen(12);
        GameHost.choose(modeItem);
        GameHost.waitScreen(13);
        GameHost.choose(0);
        // Mode item 3 has an extra selection screen (14) before the map.
        if (modeItem == 3) {
            GameHost.waitScreen(14);
            GameHost.choose(0);
        }
        GameHost.waitScreen(15);
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(36);
    }

    /** Moves the menu's selection to the item and chooses it. */
    static void choose(int item) throws Exception {
        // The selection moves only downward, at most 20 steps. Fire is pressed even if the item
        // was never reached.
        for (int i = 0; i < 20 && menu().selectedIndex != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search walks up; the first
        // class that declares the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The screen the engine shows. */
    static int screen() throws Exception {
        return (Integer) field(GameCore.instance, "screen");
    }

    /** Loading resources or waiting out a screen's start delay. */
    static boolean loading() throws Exception {
        // A loadGroup of -1 means no load is in progress.
        return (Integer) field(GameCore.instance, "loadGroup") != -1 || (Integer) field(GameCore.instance, "delay") > 0;
    }

    static GameScreen screens() throws Exception {
        return (GameScreen) field(GameCore.instance, "screens");
    }

    static Menu menu() throws Exception {
        return (Menu) field(GameCore.instance, "menu");
    }

    /** Closes messages with fire until the ride shows its results, or the time is up. */
    static void rideToResults(long millis) throws Exception {
        RideGameScreen ride = RideGameScreen.instance;
        long end = System.currentTimeMillis() + millis;
        // A currentScreen of 0 means the ride is still running. Fire closes any open message so
        // the ride can go on.
        while (ride.currentScreen == 0 && System.currentTimeMillis() < end) {
            if (ride.dialogOpen) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        if (ride.currentScreen == 0) {
            throw new AssertionError("the ride did not end");
        }
        Thread.sleep(300);
    }

    /** The pixels that the host's own display shows; its getData() keeps the first ones it read. */
    static int[] display() {
        J2SEMutableImage shown = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        return ((BufferedImage) shown.getImage()).getRGB(0, 0, 240, 320, null, 0, 240);
    }

    /** Paints the current frame and saves it as a PNG; returns its pixels. */
    static BufferedImage snapshot(String name) throws Exception {
        // The frame is painted offscreen, so the snapshot does not depend on the host display. The
        // RGB copy drops alpha.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        GameCore.instance.paint(g);
        int[] argb = new int[240 * 320];
        image.getRGB(argb, 0, 240, 0, 0, 240, 320);
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 240, 320, argb, 0, 240);
        // A null name returns the pixels without writing a file.
        if (name != null) {
            new File("target/screens").mkdirs();
            javax.imageio.ImageIO.write(out, "png", new File("target/screens/" + name + ".png"));
        }
        return out;
    }
}
