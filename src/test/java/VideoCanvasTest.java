import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VDP through ports 0x98 and 0x99 of a core of its own. Its state is static, so the MIDlet's
 * core thread is held still meanwhile.
 */
public class VideoCanvasTest
{
    private static MsxCore core;

    private static int[] fb;

    @BeforeClass
    public static void holdTheMidletsCore() throws Exception
    {
        // The VDP state is static, so the MIDlet's core is paused and given 300 ms to finish its
        // current frame.
        Host.setField(MsxCore.class, Host.midlet().core, "paused", true);
        Thread.sleep(300);
        // This makes the next write to 0x99 the first byte of a pair.
        Host.setField(VideoCanvas.class, null, "flipFlop", false);
        core = Host.core();
        fb = Host.frameBuffer(core);
        core.writePort(0x99, 0);
        // The 0x40 bit selects writing; 16 KB of zeros then clears VRAM, with the address
        // advancing after each byte.
        core.writePort(0x99, 0x40);
        for (int i = 0; i < 0x4000; i++)
            core.writePort(0x98, 0);
    }

    @AfterClass
    public static void releaseTheMidletsCore() throws Exception
    {
        Host.setField(MsxCore.class, Host.midlet().core, "paused", false);
    }

    private static void reg(int n, int value)
    {
        // The value goes first, then 0x80 with the register number.
        core.writePort(0x99, value);
        core.writePort(0x99, 0x80 | n);
    }

    private static void write(int address, int... data)
    {
        // The low address byte goes first, then the high bits with 0x40 for writing.
        core.writePort(0x99, address & 0xff);
        core.writePort(0x99, 0x40 | address >> 8);
        for (int d : data)
            core.writePort(0x98, d);
    }

    private static void assertPixel(int colour, int x, int y)
    {
        assertEquals("(" + x + "," + y + ")", VideoCanvas.palette[colour].rgb, fb[y * 256 + x]);
    }

    @Test
    public void modesSpritesAndTheDirtyListDrawIntoTheFrameBuffer()
    {
        // Text: names at 0, patterns at 0x800, white on blue; cell 41 is column 1 of row 1
        reg(2, 0);
        reg(4, 1);
        // Foreground 15 is in the high nibble and background 4 in the low one.
        reg(7, 0xf4);
        reg(0, 0);
        reg(1, 0x50);
        write(0x0808, 0xfc);
        write(41, 1);
        core.vdp.endFrame();
        assertPixel(15, 6, 8);
        assertPixel(15, 11, 8);
        assertPixel(4, 12, 8);
        // Redrawn from the dirty list, the cell keeps to its 6 pixels
        write(0x0808, 0xff);
        core.vdp.endFrame();
        assertPixel(4, 12, 8);

        // Graphics 1: one colour byte for each 8 patterns
        reg(2, 6);
        // Colours are at 0x2000, names at 0x1800 and patterns at 0. Pattern 9 shares colour byte
        // 0x2001 (foreground 10, background 5) with patterns 8 to 15.
        reg(3, 0x80);
        reg(4, 0);
        reg(0, 0);
        reg(1, 0x40);
        write(0x0048, 0x80);
        write(0x2001, 0xa5);
        write(0x1800, 9, 9);
        core.vdp.endFrame();
        assertPixel(10, 0, 0);
        assertPixel(5, 1, 0);
        assertPixel(10, 8, 0);

        // Graphics 2: the middle third has its own patterns and a colour byte for each line
        reg(3, 0xff);
        reg(4, 3);
        // Sprite attributes are at 0x36 * 0x80 = 0x1B00 and sprite patterns at 0x3800.
        reg(5, 0x36);
        reg(6, 7);
        reg(0, 2);
        reg(1, 0x40);
        // Name 5 at 0x1900 is row 8, the middle third. Its pattern row 0 is at 0x800 + 5 * 8 and
        // its colour at 0x2800 + 5 * 8 (foreground 6, background 15). In the top third, name 5 has
        // zero pattern and colour bytes.
        write(0x0828, 0x80);
        write(0x2828, 0x6f);
        write(0x1900, 5);
        write(0x1800, 5);
        core.vdp.endFrame();
        assertPixel(6, 0, 64);
        assertPixel(15, 1, 64);
        assertPixel(0, 0, 0);

        // Sprite 0 at x 20, y 99 + 1: 8x8, then 16x16 with register 1 bit 1
        write(0x3800, 0xff);
        // Row 0 of pattern 3, the bottom-right quarter of a 16x16 sprite, lands at x 28, y 108.
        write(0x3818, 0x80);
        // Y, x, pattern, colour, then 208, which ends the list.
        write(0x1b00, 99, 20, 0, 15, 208);
        core.vdp.endFrame();
        assertPixel(15, 20, 100);
        assertPixel(15, 27, 100);
        assertNotEquals(VideoCanvas.palette[15].rgb, fb[108 * 256 + 28]);
        reg(1, 0x42);
        core.vdp.endFrame();
        assertPixel(15, 28, 108);

        // Display off: the old frame stays; on again, only the written cell is redrawn
        reg(1, 0x02);
        write(0x1b00, 208);
        write(0x1900, 0);
        core.vdp.endFrame();
        assertPixel(6, 0, 64);
        // This pixel lies in no written cell, so it survives the redraw.
        fb[150 * 256 + 200] = 0x123456;
        reg(1, 0x42);
        core.vdp.endFrame();
        assertPixel(0, 0, 64);
        assertEquals(0x123456, fb[150 * 256 + 200]);

        // 32 sprites of colour 0 in the last 128 bytes, with no end mark: none is drawn
        write(0x2804, 0x44);
        reg(5, 0x7f);
        for (int i = 0; i < 32; i++)
            write(0x3f80 + 4 * i, 99, 16, 0, 0);
        core.vdp.endFrame();
        assertPixel(4, 20, 100);
    }

    @Test
    public void statusFrameFlagAndReadAhead()
    {
        core.vdp.endFrame();
        // endFrame sets bit 7 of the status, and reading the status clears it.
        assertEquals(0x80, core.readPort(0x99) & 0x80);
        assertEquals(0, core.readPort(0x99));

        write(0x0100, 0x11, 0x22);
        // A second byte without 0x40 sets a read address and fetches the first byte ahead, so the
        // reads below get 0x11, then 0x22.
        core.writePort(0x99, 0x00);
        core.writePort(0x99, 0x01);
        assertEquals(0x11, core.readPort(0x98));
        assertEquals(0x22, core.readPort(0x98));
    }
}
