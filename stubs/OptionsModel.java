/**
 * Stand-in for the outside options module that ImageLoader.getOptions hands to GameScreen. The
 * module itself is not part of this program: this stand-in is switched off, never busy, has no
 * menu, answers every check with false and has no status text, so main menu item 0 stays hidden
 * and its screens 28 to 34 are left at once.
 */
public final class OptionsModel {
    public boolean enabled;
    public boolean busy;
    public Menu menu;

    public final boolean check(int what) {
        return false;
    }

    public final void apply() {
    }

    /** A non-zero answer leaves the options screen; 2 keeps the normal layout. */
    public final int update(int dt) {
        return 2;
    }

    public final String getStatusText() {
        return null;
    }
}
