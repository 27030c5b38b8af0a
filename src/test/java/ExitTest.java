/*
 * Starts on the main menu, chooses its item 8 and expects the core to flag an exit within two
 * seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theExitItemEndsTheGame() throws Exception {
        GameCore core = GameHost.startAtMainMenu();
        GameHost.choose(8);
        GameHost.waitFor(() -> core.exitRequested, 2000);
        assertTrue(core.exitRequested);
    }
}
