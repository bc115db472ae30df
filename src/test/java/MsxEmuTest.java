import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MsxEmuTest
{
    // Whether text cells (6x8 pixels) of a row hold more than one colour
    private static boolean text(int[] fb, int row, int col, int cols)
    {
        // The frame buffer is 256 wide and text cells are 6 by 8. Each pixel is compared with the
        // cell's top-left pixel, so a blank cell shows one colour.
        for (int y = row * 8; y < row * 8 + 8; y++)
            for (int x = col * 6; x < (col + cols) * 6; x++)
                if (fb[y * 256 + x] != fb[row * 8 * 256 + col * 6])
                    return true;
        return false;
    }

    // Whether two text cells show the same pixels
    private static boolean same(int[] fb, int row, int col, int row2, int col2)
    {
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 6; x++)
                if (fb[(row * 8 + y) * 256 + col * 6 + x] != fb[(row2 * 8 + y) * 256 + col2 * 6 + x])
                    return false;
        return true;
    }

    @Test
    public void startShowsTheMenuOfRomsTxtWithTheBiosInSlot0() throws Exception
    {
        final MsxEmu m = Host.midlet();
        // roms.txt lists the single entry "keypad".
        assertEquals(1, m.romList.size());
        assertEquals("keypad", m.romList.getString(0));
        assertTrue(Host.await(() -> m.display.getCurrent() == m.romList));
        InputStream bios = MsxEmu.class.getResourceAsStream("/msx.rom");
        // Slot 0 must hold the first 32 KB of msx.rom byte for byte.
        for (int i = 0; i < 0x8000; i++)
            assertEquals(bios.read(), m.core.memory[0][i]);
    }

    @Test
    public void chosenCartridgeRunsAndBackThenOkStartsItAgain() throws Exception
    {
        final MsxEmu m = Host.midlet();
        final int[] fb = Host.frameBuffer(m.core);
        m.commandAction(m.okCommand, m.romList);
        assertTrue(Host.await(() -> m.display.getCurrent() == m.core.vdp));
        // The cartridge's line on row 0 and its "Key:" on row 2, with no key at column 5; C-BIOS's
        // own screen has text on row 5
        assertTrue(Host.await(() -> text(fb, 0, 0, 21) && !text(fb, 1, 0, 40) && text(fb, 2, 0, 4)
                && !text(fb, 2, 5, 1) && !text(fb, 5, 0, 40)));

        // A held key shows at column 5 of row 2 as its digit in the line ("5" at column 16)
        m.core.vdp.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Host.await(() -> same(fb, 2, 5, 0, 16)));
        m.core.vdp.keyReleased(Canvas.KEY_NUM5);
        assertTrue(Host.await(() -> !text(fb, 2, 5, 1)));

        m.commandAction(m.backCommand, m.core.vdp);
        assertTrue(Host.await(() -> m.display.getCurrent() == m.romList));
        // Started again, the cartridge draws its cleared screen anew
        Arrays.fill(fb, 0);
        m.commandAction(m.okCommand, m.romList);
        assertTrue(Host.await(() -> m.display.getCurrent() == m.core.vdp));
        assertTrue(Host.await(() -> text(fb, 0, 0, 21)));
    }

    @Test
    public void readLinesSplitsCrLfAndTurnsBackslashNIntoANewline() throws Exception
    {
        // ISO-8859-1 maps each character to one byte. Going by the expected value, backslash n
        // becomes a space and a newline.
        Host.resource("lines.txt", "keypad\r\nTwo\\nlines".getBytes("ISO-8859-1"));
        assertArrayEquals(new String[] {"keypad", "Two \nlines"}, Host.midlet().readLines("/lines.txt"));
    }
}
