import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: shows the game engine and runs its frame loop.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private GameCore core;

    public GameMidlet() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after every pause; the check keeps one core and one frame thread.
        if (this.core == null) {
            this.core = new GameCore(this);
            Display.getDisplay(this).setCurrent(this.core);
            // The core runs its own frame loop on a new thread, so startApp returns to the host at
            // once.
            new Thread(this.core).start();
        }
    }

    protected final void pauseApp() {
        this.core.pause();
    }

    /** Pauses the game as the host's pauseApp does. */
    public final void pause() {
        pauseApp();
    }

    protected final void destroyApp(boolean unconditional) {
        this.core.exitRequested = true;
        ImageLoader.stopMusic();
    }
}
