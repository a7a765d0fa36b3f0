/*
 * Checks the packs Pack builds as Assets and the game read them: the generated name list, images
 * and palettes, the string tables, and what each getter gives for ids that no pack holds. Ids are
 * (pack << 10) | entry, so 2055 is pack 2, entry 7, and 5120 to 5124 are entries 0 to 4 of pack 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AssetsTest {
    @Test
    public void namesListsImagesAndPalettesResolveThroughTheGamesLoaders() {
        GameCanvas2 game = GameHarness.game();
        assertEquals(GameCanvas2.resourceNames.length, GameCanvas2.resourceIds.length);
        assertTrue(Arrays.asList(GameCanvas2.resourceNames).contains("anm_player_run_east"));
        Image splash = GameCanvas2.createImage("splash");
        assertEquals(480, splash.getWidth());
        assertEquals(360, splash.getHeight());
        int[] palette = game.loadPalette(13);
        assertTrue(palette.length > 0);
        assertNotNull(GameCanvas2.loadImage("lockable_lock", palette));
        // Type 1 is the type Pack gives a .wav source.
        assertEquals(1, Assets.getMediaType(2055));
    }

    @Test
    public void everyLanguageHoldsExactly340Strings() throws IOException {
        for (int id = 5120; id <= 5124; id++) {
            DataInputStream in = Assets.openStream(id);
            // After 340 strings one more read must hit the end of the entry, so a table with more
            // strings fails.
            for (int i = 0; i < 340; i++) in.readUTF();
            try {
                in.readUTF();
                throw new AssertionError("more than 340 strings in " + id);
            } catch (EOFException expected) {
            }
        }
    }

    @Test
    public void missingIdsGiveNullOrTheFallbackImage() {
        GameHarness.game();
        assertNull(Assets.getBytes(99 << 10));
        // Pack 1, entry 6: Pack writes only entries 0 and 1 to pack 1.
        assertNull(Assets.getBytes(1030));
        assertNull(Assets.openStream(99 << 10));
        assertEquals(16, Assets.getImage(99 << 10).getWidth());
        assertNull(Assets.readBytes(2048));
        Image fallback = GameCanvas2.createImage("no_such_image");
        assertNotNull(fallback);
    }
}
