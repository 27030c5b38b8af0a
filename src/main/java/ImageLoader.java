/*
 * Serves the rest of the game as one static gateway to the device: screen size and key mapping
 * come from GameCore's canvas, a table of up to four softkeys is painted by drawSoftkeys and
 * resolved by pressSoftkey, and the current language's text table feeds getText, format and
 * queueLoad. Resources are found by numeric id, each record store keeps a single record, and at
 * most one music player exists at a time. The text table is replaced whole by setDifficulty or
 * previewDifficulty, so every text lookup reads whichever table was loaded last. Volume is kept
 * apart from the player, so it outlives stopMusic and is applied to each new player.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Platform and resource layer: screen size, keys, softkeys, texts and languages, images and data
 * by resource id (group << 16 | index; -1 is none), record stores and music.
 * Images are /r/ID.png, music /r/ID.mid, other data /r/ID, texts /lang/CODE.txt as ID=text lines.
 */
public final class ImageLoader {
    /**
     * The index into this table is what getDifficulty and setDifficulty store, and the second
     * column names the text file to load.
     */
    private static final String[][] LANGUAGES = {{"English", "en"}, {"Deutsch", "de"}};
    /**
     * A softkey's label is the text at this id plus its command number, so command 3 is labelled
     * by text 131075.
     */
    private static final int SOFTKEY_TEXTS = 131072;
    private static final int MAX_VOLUME = 5;
    private static int language;
    private static String languageCode;
    private static Hashtable texts;
    /**
     * These arrays run parallel and in the order setSoftkey was called; only the first
     * softkeyCount entries are valid.
     */
    private static int[] softkeyCommands = new int[4];
    private static int[] softkeyPositions = new int[4];
    private static int softkeyCount;
    /**
     * Stays -1 until a softkey is pressed, and returns to -1 after clearSoftkeys.
     */
    private static int selectedSoftkey = -1;
    private static int volume = 3;
    private static Player player;
    /**
     * Filled by queueLoad and read back through LevelData.getNames.
     */
    public static String[] queuedTexts;

    static {
        // Loads the first language's texts when the class initializes, so a table exists before
        // the first getText.
        loadTexts(LANGUAGES[0][1]);
    }

    public static int getWidth() {
        return GameCore.instance.getWidth();
    }

    public static int getHeight() {
        return GameCore.instance.getHeight();
    }

    /** Digits, '*' and '#' as they are; game keys as the digits of a keypad; anything else as is. */
    public static int getKeyChar(int keyCode) {
        // Number keys, star and pound keep their own codes, so the keypad needs no game-action
        // lookup.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        // getGameAction can throw for a code the device does not know; such a code then falls
        // through to the default and is returned unchanged.
        try {
            action = GameCore.instance.getGameAction(keyCode);
        } catch (RuntimeException e) {
        }
        // Joystick directions and fire become 2, 8, 4, 6 and 5, so callers such as Menu.keyEvent
        // test one set of constants for keypad and joystick alike.
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            default:
                return keyCode;
        }
    }

    /** Adds a softkey; positions 0 and 1 are the left key, 2 and up the right key. */
    public static void setSoftkey(int command, int position) {
        // A command that is already set, or a fifth softkey, is ignored, so repeating the call
        // adds nothing twice.
        if (getSoftkeyIndex(command) == -1 && softkeyCount < softkeyCommands.length) {
            softkeyCommands[softkeyCount] = command;
            softkeyPositions[softkeyCount++] = position;
        }
    }

    /** Removes the softkeys, and with them the last one pressed. */
    public static void clearSoftkeys() {
        softkeyCount = 0;
        selectedSoftkey = -1;
    }

    /** The order in which the command's softkey was set, or -1 when it is not set. */
    public static int getSoftkeyIndex(int command) {
        for (int i = 0; i < softkeyCount; i++) {
            if (softkeyCommands[i] == command) {
                return i;
            }
        }
        return -1;
    }

    /** The command of the softkey pressed last. */
    public static int getSelectedSoftkey() {
        return selectedSoftkey;
    }

    /** Presses the left (0) or right (1) softkey; returns its command, or -1 when none is set. */
    public static int pressSoftkey(int side) {
        for (int i = 0; i < softkeyCount; i++) {
            // Picks the first softkey set on the pressed side: a position below 2 matches side 0,
            // and any other position matches side 1. With softkeys set at positions 3 and then 0,
            // pressing side 0 returns the second one's command.
            if (softkeyPositions[i] < 2 == (side == 0)) {
                return selectedSoftkey = softkeyCommands[i];
            }
        }
        return -1;
    }

    public static int getSoftkeyHeight() {
        return 20;
    }

    public static void drawSoftkeys(Graphics g) {
        int w = getWidth();
        // Labels are anchored by their bottom two pixels above the screen's lower edge, three
        // pixels in from the left or right edge.
        int y = getHeight() - 2;
        // The clip is first widened to the whole screen, because an earlier draw may have left a
        // smaller one.
        g.setClip(0, 0, w, getHeight());
        for (int i = 0; i < softkeyCount; i++) {
            boolean left = softkeyPositions[i] < 2;
            RideGameScreen.fontLarge.drawString(g, getText(SOFTKEY_TEXTS + softkeyCommands[i]), left ? 3 : w - 3, y, Graphics.BOTTOM | (left ? Graphics.LEFT : Graphics.RIGHT));
        }
    }

    public static String getText(int id) {
        // A missing id gives an empty string instead of null, so callers can measure and draw the
        // result directly.
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** Puts args[i] in place of each {i}. */
    public static String format(String pattern, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        // A brace starts a placeholder only when a closing brace follows with at least one
        // character between them, so "{}" and a lone "{" are copied as text. For example, "{1} of
        // {0}" with {"3","5"} gives "5 of 3".
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = pattern.indexOf('}', i);
            if (c == '{' && end > i + 1) {
                out.append(args[Integer.parseInt(pattern.substring(i + 1, end))]);
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    /** The languages as {name, code}. */
    public static String[][] getDifficultyList() {
        return LANGUAGES;
    }

    public static int getDifficulty() {
        return language;
    }

    public static void setDifficulty(int index) {
        // Stores the index first, then replaces the current table with that language's texts.
        language = index;
        loadTexts(LANGUAGES[index][1]);
    }

    /** Shows the texts of a language without choosing it. */
    public static void previewDifficulty(String code) {
        // Only the text table and language code change while getDifficulty keeps the chosen index,
        // so calling setDifficulty with that index brings back the chosen texts.
        loadTexts(code);
    }

    private static void loadTexts(String code) {
        // Builds a fresh table and installs it only at the end, so getText keeps using the old
        // table until the new one is complete.
        Hashtable table = new Hashtable();
        try {
            InputStream in = ImageLoader.class.getResourceAsStream("/lang/" + code + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                // Reads UTF-8 one character at a time. A line ends at a newline or at the end of
                // input, so a last line without a newline still counts, and carriage returns are
                // dropped so CRLF files read the same.
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int eq = text.indexOf('=');
                    // A line counts only when '=' follows at least one character, and the part
                    // before '=' is read as a decimal id. For example, "72=Back" maps 72 to
                    // "Back", and a later line with the same id replaces the earlier one.
                    if (eq > 0) {
                        table.put(Integer.valueOf(text.substring(0, eq)), text.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
        }
        // An IOException partway through still installs the lines read before it.
        texts = table;
        languageCode = code;
    }

    /** Up to count texts from firstId on, stopping at the first missing one, into queuedTexts. */
    public static void queueLoad(int count, int firstId, String[] into, int offset) {
        int found = 0;
        // Counts consecutive ids from firstId that have texts, stopping at count or at the first
        // gap. With texts for ids 10, 11 and 13 and count 5, found is 2.
        while (found < count && texts.containsKey(new Integer(firstId + found))) {
            found++;
        }
        // Without an array, one is made just large enough for offset plus the texts found; with
        // one, the caller's array is filled in place and must have room from offset on.
        queuedTexts = into != null ? into : new String[offset + found];
        for (int i = 0; i < found; i++) {
            queuedTexts[offset + i] = getText(firstId + i);
        }
    }

    public static Image getImage(int id) {
        // An id of -1 means no image, so null comes back without touching resources.
        if (id == -1) {
            return null;
        }
        try {
            // A missing or unreadable image returns null instead of throwing, so callers must
            // check the result.
            return Image.createImage("/r/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] getResourceBytes(int id) {
        return readAll("/r/" + id);
    }

    public static Object findResource(int id) {
        // Every resource is handed out as raw bytes; callers cast the result.
        return getResourceBytes(id);
    }

    private static byte[] readAll(String name) {
        InputStream in = ImageLoader.class.getResourceAsStream(name);
        // A resource that does not exist gives null.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1 KB chunks until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the record store's one record; authmode 0 keeps it private, 1 shares it. */
    public static void saveRecord(String name, byte[] data, int authmode) {
        try {
            // Opens the store, creating it if needed, with the given authmode and writable flag.
            // The data lives in record 1, which is added when the store is empty and overwritten
            // otherwise. Any failure is swallowed, so a save can fail silently.
            RecordStore store = RecordStore.openRecordStore(name, true, authmode, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            // The store is not created here, so a store that was never saved raises an exception
            // and gives null, just as an empty store does.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Volume level 0 (silent) to 5. */
    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int level) {
        // Clamps the level to 0..5, so -2 becomes 0 and 9 becomes 5; a player that is running
        // picks up the change at once.
        volume = Math.max(0, Math.min(MAX_VOLUME, level));
        if (player != null) {
            applyVolume();
        }
    }

    /** Plays music resource id, loops times or forever (-1); a failure leaves it silent. */
    public static void playMusic(int id, int loops) {
        // The previous player is closed first, so only one ever plays; at volume 0 no new player
        // is started.
        stopMusic();
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(ImageLoader.class.getResourceAsStream("/r/" + id + ".mid"), "audio/midi");
            // The player is realized before its volume control is requested and before it starts.
            player.realize();
            applyVolume();
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // A failure at any step closes the half-built player and leaves player null.
            stopMusic();
        }
    }

    private static void applyVolume() {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // Scales the 0..5 level to VolumeControl's 0..100 range, so level 3 gives 60.
            control.setLevel(volume * 100 / MAX_VOLUME);
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                // Errors while closing are ignored, and player is cleared either way so the next
                // playMusic starts fresh.
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    public static OptionsModel getOptions() {
        return new OptionsModel();
    }
}
