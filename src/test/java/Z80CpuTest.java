import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Small programs run from address 0 of RAM (slot 3, selected for every page) by MsxCore.
 */
public class Z80CpuTest
{
    // Flags without the undocumented bits 5 and 3
    private static final int FLAGS = 0xd7;

    // A new core in its power-on state with the program at 0, followed by DI, HALT
    private static MsxCore load(int... program) throws Exception
    {
        MsxCore core = Host.core();
        // 0xff puts slot 3 in the two-bit field of each of the four pages.
        core.writePort(0xa8, 0xff);
        for (int i = 0; i < program.length; i++)
            core.memory[3][i] = program[i];
        // DI then HALT stops the CPU where no interrupt can resume it.
        core.memory[3][program.length] = 0xf3;
        core.memory[3][program.length + 1] = 0x76;
        return core;
    }

    // Runs the program of a case, which follows its two expected values
    private static MsxCore run(int[] c) throws Exception
    {
        int[] program = new int[c.length - 2];
        System.arraycopy(c, 2, program, 0, program.length);
        MsxCore core = load(program);
        core.runFrame();
        return core;
    }

    @Test
    public void arithmeticSetsItsFlags() throws Exception
    {
        // A and F expected, program
        int[][] cases = {
            {0x80, 0x94, 0x3e, 0x7f, 0x06, 0x01, 0x80},        // ADD A,B: overflow, half carry
            {0x00, 0x51, 0x3e, 0xff, 0x06, 0x00, 0x37, 0x88},  // SCF; ADC A,B: zero, carry
            {0x7f, 0x16, 0x3e, 0x80, 0x06, 0x01, 0x90},        // SUB B: overflow, half borrow
            {0xff, 0x93, 0x3e, 0x00, 0x06, 0x00, 0x37, 0x98},  // SCF; SBC A,B: borrow
            {0x10, 0x83, 0x3e, 0x10, 0x06, 0x20, 0xb8},        // CP B: A kept
            {0x00, 0x51, 0x37, 0x3e, 0xff, 0x3c},              // INC A keeps the carry
            {0x7f, 0x16, 0xb7, 0x3e, 0x80, 0x3d},              // DEC A: overflow
            {0x42, 0x14, 0x3e, 0x15, 0x06, 0x27, 0x80, 0x27},  // 15 + 27, DAA
            {0x27, 0x06, 0x3e, 0x42, 0x06, 0x15, 0x90, 0x27},  // 42 - 15, DAA
            {0x00, 0x55, 0x3e, 0x99, 0x06, 0x01, 0x80, 0x27}}; // 99 + 1, DAA: carry
        for (int[] c : cases)
        {
            MsxCore core = run(c);
            assertEquals(c[0], core.a);
            // The last program byte in hex names the failing case.
            assertEquals(Integer.toHexString(c[c.length - 1]), c[1], core.f & FLAGS);
        }

        // HL and F expected, program
        int[][] words = {
            {0x8000, 0x94, 0x21, 0xff, 0x7f, 0x11, 0x00, 0x00, 0x37, 0xed, 0x5a},  // SCF; ADC HL,DE
            {0xffff, 0x93, 0x21, 0x00, 0x00, 0x11, 0x01, 0x00, 0xb7, 0xed, 0x52},  // SBC HL,DE: borrow
            {0x0000, 0x42, 0x21, 0x34, 0x12, 0x11, 0x34, 0x12, 0xb7, 0xed, 0x52}}; // SBC HL,DE: zero
        for (int[] c : words)
        {
            MsxCore core = run(c);
            assertEquals(c[0], core.hl);
            assertEquals(c[1], core.f & FLAGS);
        }
    }

    @Test
    public void blockMoveAndBlockCompare() throws Exception
    {
        MsxCore core = load(
            0x21, 0x00, 0x90, 0x11, 0x00, 0xa0, 0x01, 0x05, 0x00, 0xed, 0xb0,  // LDIR 5 bytes
            0xd9,                                                              // EXX
            0x21, 0x00, 0xa0, 0x01, 0x0a, 0x00, 0x3e, 0x03, 0xed, 0xb1);       // CPIR for 3
        for (int i = 0; i < 5; i++)
            core.memory[3][0x9000 + i] = i + 1;
        core.runFrame();
        for (int i = 0; i < 5; i++)
            assertEquals(i + 1, core.memory[3][0xa000 + i]);
        assertEquals(0, core.memory[3][0xa005]);
        // EXX moved LDIR's final registers into the alternate set, leaving HL and BC free for
        // CPIR.
        assertEquals(0x9005, core.hl2);
        assertEquals(0xa005, core.de2);
        assertEquals(0, core.bc2);
        // Found at 0xa002 with 7 bytes left
        assertEquals(0xa003, core.hl);
        assertEquals(7, core.bc);
        // PF stays set because BC is still nonzero; compares always set NF.
        assertEquals(Z80Cpu.ZF | Z80Cpu.PF | Z80Cpu.NF, core.f & (Z80Cpu.ZF | Z80Cpu.PF | Z80Cpu.NF));
    }

    @Test
    public void callRetPushPopThroughTheStack() throws Exception
    {
        MsxCore core = load(
            0x31, 0x00, 0xf0,  // LD SP,0xf000
            0x01, 0x34, 0x12,  // LD BC,0x1234
            0xc5,              // PUSH BC
            0xcd, 0x20, 0x00,  // CALL 0x20
            0xd1);             // POP DE
        // XOR A sets Z, so RET NZ falls through. LD A,0x55 keeps Z, so RET Z returns before LD
        // A,0x66.
        int[] sub = {0xaf, 0xc0, 0x3e, 0x55, 0xc8, 0x3e, 0x66, 0xc9};  // XOR A; RET NZ; LD A,0x55; RET Z
        for (int i = 0; i < sub.length; i++)
            core.memory[3][0x20 + i] = sub[i];
        core.runFrame();
        assertEquals(0x55, core.a);
        assertEquals(0x1234, core.de);
        assertEquals(0xf000, core.sp);
        // The return address 0x000a below the pushed BC
        assertEquals(0x0a, core.memory[3][0xeffc]);
        assertEquals(0x00, core.memory[3][0xeffd]);
        assertEquals(0x34, core.memory[3][0xeffe]);
        assertEquals(0x12, core.memory[3][0xefff]);
    }

    @Test
    public void indexedAddressing() throws Exception
    {
        MsxCore core = load(
            0xdd, 0x21, 0x10, 0x90,  // LD IX,0x9010
            0xdd, 0x36, 0x05, 0x41,  // LD (IX+5),0x41
            0xdd, 0x34, 0x05,        // INC (IX+5)
            0xdd, 0x46, 0x05,        // LD B,(IX+5)
            0xdd, 0xcb, 0xfe, 0xfe,  // SET 7,(IX-2)
            0xfd, 0x21, 0x20, 0x90,  // LD IY,0x9020
            0xfd, 0x7e, 0xff,        // LD A,(IY-1)
            0xdd, 0x26, 0x07,        // LD IXH,7
            0xdd, 0xcb, 0x05, 0x46); // BIT 0,(IX+5)
        core.memory[3][0x901f] = 0x77;
        core.runFrame();
        assertEquals(0x42, core.memory[3][0x9015]);
        assertEquals(0x42, core.bc >> 8);
        // The displacement comes before the CB opcode byte; 0xfe is -2, giving 0x900e.
        assertEquals(0x80, core.memory[3][0x900e]);
        assertEquals(0x77, core.a);
        // Only the high byte changes, 0x9010 to 0x0710.
        assertEquals(0x0710, core.ix);
        // IX is now 0x0710, so BIT tests the byte at 0x0715.
        assertEquals(Z80Cpu.ZF, core.f & Z80Cpu.ZF);
    }

    @Test
    public void im1InterruptWakesHaltAfterEi() throws Exception
    {
        MsxCore core = load(
            0x31, 0x00, 0xf0,  // LD SP,0xf000
            0xed, 0x56,        // IM 1
            0xfb,              // EI
            0x76,              // HALT
            0x3e, 0x07);       // LD A,7
        int[] handler = {0x04, 0xfb, 0xc9};  // INC B; EI; RET
        for (int i = 0; i < handler.length; i++)
            core.memory[3][0x38 + i] = handler[i];
        core.runFrame();
        // The interrupt came at the end of the first frame: the handler has not run yet, and the
        // return address 0x0007 after the HALT is on the stack.
        assertEquals(0x38, core.pc);
        assertEquals(0x07, core.memory[3][0xeffe]);
        core.runFrame();
        assertEquals(7, core.a);
        // B counts one interrupt only, since the final DI masks the next frame's.
        assertEquals(1, core.bc >> 8);

        // EI ending the frame's T-states: the interrupt waits for the next instruction, a DI
        int[] program = new int[4 + 16662 + 1];
        program[0] = program[2] = 0x3e;
        for (int i = 4; i < program.length - 1; i++)
            program[i] = 0;
        program[program.length - 1] = 0xfb;
        core = load(program);
        core.runFrame();
        // DI ran before the interrupt could be taken, so it was never accepted.
        assertFalse(core.iff1);
        // The CPU sits on the final HALT at program.length + 1.
        assertEquals(program.length + 1, core.pc);
    }
}
