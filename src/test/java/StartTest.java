import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartsOnItsSplash() throws Exception {
        GameCore core = GameHost.start();
        GameHost.waitScreen(24);
        // The screen is 240 by 320.
        assertEquals(240, core.getWidth());
        assertEquals(320, core.getHeight());
        BufferedImage frame = GameHost.snapshot("splash");
        // the splash image sits in the middle of a white screen
        assertEquals(0xFFFFFF, frame.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0x394205, frame.getRGB(120, 160) & 0xFFFFFF);
        // it ends after three seconds on the logo
        GameHost.waitScreen(25);
        assertTrue(GameHost.screen() == 25);
        // the logo has slid in by the time the text parts have
        GameScreen logo = GameHost.screens();
        // Once splashTime passes 800, the logo must be fully in place.
        GameHost.waitFor(() -> (Integer) GameHost.field(logo, "splashTime") > 800, 3000);
        assertEquals(0, GameHost.field(logo, "logoOffset"));
    }
}
