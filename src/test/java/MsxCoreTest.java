/*
 * Checks MsxCore's cartridge loading, slot selection, megarom banking, BIOS loading, keypad rows
 * and PSG ports. Each test gets a new core from Host.core and drives it through loadCart,
 * writePort, writeMemory, writeWord and the canvas's key events. It then reads the results back
 * through the core's memory array, readMemory, readWord and readPort. Cartridge images are written
 * into the test classes by cart, so any page's contents name the 8 KB segment it shows.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MsxCoreTest
{
    // A cartridge resource whose 8 KB segments hold their own numbers, with header "AB" and INIT
    private static String cart(String name, int size, int init) throws Exception
    {
        byte[] rom = new byte[size];
        // Every byte holds its segment number, so byte 0x6000 of the image holds 3 and one read
        // names the segment mapped at an address.
        for (int i = 0; i < size; i++)
            rom[i] = (byte) (i / 0x2000);
        rom[0] = 'A';
        rom[1] = 'B';
        // INIT is stored low byte first: 0x4080 gives bytes 0x80 and 0x40.
        rom[2] = (byte) init;
        rom[3] = (byte) (init >> 8);
        Host.resource(name, rom);
        return "/" + name;
    }

    @Test
    public void cartridgeIsPlacedAtItsInitAddressRoundedDown() throws Exception
    {
        MsxCore core = Host.core();
        // INIT 0x4080 places the image at 0x4000 in slot 2, so offset 0x2000 below it keeps 0.
        core.loadCart(cart("init4080.rom", 0x4000, 0x4080), 2, null);
        assertEquals('A', core.memory[2][0x4000]);
        assertEquals(0, core.memory[2][0x2000]);
        core = Host.core();
        core.loadCart(cart("init8010.rom", 0x4000, 0x8010), 2, null);
        assertEquals('A', core.memory[2][0x8000]);
        assertEquals(0, core.memory[2][0x0000]);
    }

    @Test
    public void keypadKeysReachKeyboardRow8ActiveLow() throws Exception
    {
        MsxCore core = Host.core();
        // Port 0xaa selects keyboard row 8, which port 0xa9 then returns with a pressed key's bit
        // cleared.
        core.writePort(0xaa, 8);
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
        int[] bits = {0x20, 0x10, 0x01, 0x80, 0x40};
        for (int i = 0; i < keys.length; i++)
        {
            core.vdp.keyPressed(keys[i]);
            core.runFrame();
            assertEquals(0xff & ~bits[i], core.readPort(0xa9));
            core.vdp.keyReleased(keys[i]);
            core.runFrame();
            assertEquals(0xff, core.readPort(0xa9));
        }
    }

    @Test
    public void megaromMappersSwitchSegmentsOnDecodedWrites() throws Exception
    {
        String rom = cart("mega.rom", 0x10000, 0x4010);
        // mapper type, address, word (1) or byte write, value, address read, segment found there
        int[][] cases = {
            {0, 0x6000, 0, 5, 0x6000, 5},
            {0, 0x5fff, 1, 0x0600, 0x6000, 6},
            {1, 0x8000, 0, 4, 0xa000, 5},
            {1, 0x3fff, 1, 0x0200, 0x6000, 3},
            {2, 0x7000, 0, 7, 0x8000, 7},
            {2, 0x67ff, 1, 0x0301, 0x6000, 3},
            {3, 0x7000, 0, 2, 0xa000, 3}};
        for (int[] c : cases)
        {
            MsxCore core = Host.core();
            core.loadCart(rom, 2, String.valueOf(c[0]));
            // Pages 0 to 2 from slot 2
            core.writePort(0xa8, 0x2a);
            // The word case at 0x5fff with 0x0600 puts its high byte 6 at 0x6000, where the case
            // expects segment 6.
            if (c[2] == 0)
                core.writeMemory(c[1], c[3]);
            else
                core.writeWord(c[1], c[3]);
            assertEquals("type " + c[0] + " at " + Integer.toHexString(c[1]), c[5], core.readMemory(c[4]));
        }

        // A word read at 0xbfff takes its high byte from page 3, here RAM in slot 3
        MsxCore core = Host.core();
        core.loadCart(rom, 2, "0");
        // 0xea gives pages 0 to 2 to slot 2 and page 3 to slot 3.
        core.writePort(0xa8, 0xea);
        core.writeMemory(0xc000, 0x77);
        // 0x7703 pairs segment 3 read at 0xbfff with the 0x77 written at 0xc000.
        assertEquals(0x7703, core.readWord(0xbfff));

        // Up to 32 KB there is no banking until port 0x8e is written
        core = Host.core();
        core.loadCart(cart("plain.rom", 0x8000, 0x4010), 2, null);
        core.writePort(0xa8, 0x2a);
        core.writeMemory(0x6000, 0);
        // A 32 KB image at 0x4000 shows segment 1 at 0x6000, and the write leaves it there.
        assertEquals(1, core.readMemory(0x6000));
        core.writePort(0x8e, 0);
        core.writeMemory(0x6000, 0);
        // After port 0x8e, writing 0 maps segment 0, whose first byte is the header's 'A'.
        assertEquals('A', core.readMemory(0x6000));
    }

    @Test
    public void portA8PicksTheSlotOfEachPageAndOnlyRamKeepsWrites() throws Exception
    {
        MsxCore core = Host.core();
        // Page 2 from slot 3, the others from slot 0
        core.writePort(0xa8, 0x30);
        assertEquals(0x30, core.readPort(0xa8));
        core.writeMemory(0x8000, 0x34);
        core.writeMemory(0xc000, 0x56);
        assertEquals(0x34, core.readMemory(0x8000));
        // Page 3 is still in slot 0, so the write to 0xc000 is not kept.
        assertEquals(0, core.readMemory(0xc000));
        // 0xc0 moves page 3 to slot 3 and page 2 back to slot 0; 0xc000 of slot 3 was never
        // written.
        core.writePort(0xa8, 0xc0);
        assertEquals(0, core.readMemory(0x8000));
        assertEquals(0, core.readMemory(0xc000));
        core.writeMemory(0xffff, 0);
        assertEquals(255, core.readMemory(0xffff));
    }

    @Test
    public void biosShorterThan32KIsLoaded() throws Exception
    {
        MsxCore core = Host.core();
        // Found before the build's msx.rom on the class path
        Host.resource("msx.rom", new byte[] {1, 2, 3});
        try
        {
            core.loadBios();
        }
        finally
        {
            // Deleted in finally so that later loads find the build's msx.rom again.
            new File("target/test-classes/msx.rom").delete();
        }
        // The third byte of the short image lands at offset 2 of slot 0.
        assertEquals(3, core.memory[0][2]);
    }

    @Test
    public void psgRegistersThroughPorts() throws Exception
    {
        MsxCore core = Host.core();
        core.writePort(0xa0, 7);
        core.writePort(0xa1, 0x3f);
        // Register 7 written with 0x3f reads back with bit 7 set.
        assertEquals(0xbf, core.readPort(0xa2));
        core.writePort(0xa0, 14);
        core.writePort(0xa1, 0);
        assertEquals(0xff, core.readPort(0xa2));
        // There is no register 16: the selection stays on register 2
        core.writePort(0xa0, 2);
        core.writePort(0xa0, 16);
        core.writePort(0xa1, 0x55);
        assertEquals(0x55, core.readPort(0xa2));
        core.writePort(0xa0, 2);
        assertEquals(0x55, core.readPort(0xa2));
    }
}
