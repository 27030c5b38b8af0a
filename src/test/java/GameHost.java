import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game in MicroEmulator's headless host the way the README does, with the project's
 * 240x320 device, and drives it with key presses from the test thread.
 */
final class GameHost {
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static final int LEFT_SOFTKEY = -6;
    static final int RIGHT_SOFTKEY = -7;

    private GameHost() {
    }

    /** Starts the MIDlet and waits until its main menu (or first-start language menu) shows. */
    static GameCore start() throws Exception {
        String root = new File(".").getCanonicalFile().toURI().toString();
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
            "--classpath", root, "--device", "device/device.xml", "GameMidlet"});
        waitFor(() -> GameCore.instance != null && GameCore.instance.getScreen() == 24, 10000);
        return GameCore.instance;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitScreen(int screen) throws InterruptedException {
        waitFor(() -> GameCore.instance.getScreen() == screen && !busy(), 15000);
    }

    /** Loading, a screen's start delay or a slide-in still running. */
    private static boolean busy() {
        return GameCore.instance.isLoading();
    }

    /** Presses and releases a key, giving the game a few frames for each. */
    static void press(int keyCode) throws InterruptedException {
        GameCore.instance.keyPressed(keyCode);
        Thread.sleep(120);
        GameCore.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        GameCore.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        GameCore.instance.keyReleased(keyCode);
        Thread.sleep(80);
    }

    /** Paints the current frame and saves it as a PNG; returns its pixels. */
    static BufferedImage snapshot(String name) throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        GameCore.instance.paint(g);
        int[] argb = new int[240 * 320];
        image.getRGB(argb, 0, 240, 0, 0, 240, 320);
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 240, 320, argb, 0, 240);
        if (name != null) {
            new File("target/screens").mkdirs();
            ImageIO.write(out, "png", new File("target/screens/" + name + ".png"));
        }
        return out;
    }
}
