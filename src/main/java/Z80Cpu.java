/**
 * Z80 CPU. The machine that extends it supplies memory and I/O through the abstract accessors;
 * runFrame runs one 60 Hz frame of T-states and then the frame interrupt.
 */
public abstract class Z80Cpu
{
    // Flag bits
    static final int CF=0x01, NF=0x02, PF=0x04, XF=0x08, HF=0x10, YF=0x20, ZF=0x40, SF=0x80;

    // Sign, zero and bits 5 and 3 of each byte, and the same with the parity flag
    private static final int[] SZ=new int[256], SZP=new int[256];

    // The flag tested by conditions NZ/Z, NC/C, PO/PE and P/M
    private static final int[] CONDITION_FLAGS={ZF, CF, PF, SF};

    // Interrupt modes set by ED 46, 56, 5E and their copies
    private static final int[] IM_MODES={0, 0, 1, 2};

    // T-states of the unprefixed opcodes; conditional jumps, calls and returns add theirs when taken
    private static final int[] CYCLES=new int[256];

    static
    {
        // Opcodes 0x00 to 0x3F. DJNZ and JR cc hold their untaken time (8 and 7); step adds 5 when
        // they jump.
        int[] low={
             4,10, 7, 6, 4, 4, 7, 4,  4,11, 7, 6, 4, 4, 7, 4,
             8,10, 7, 6, 4, 4, 7, 4, 12,11, 7, 6, 4, 4, 7, 4,
             7,10,16, 6, 4, 4, 7, 4,  7,11,16, 6, 4, 4, 7, 4,
             7,10,13, 6,11,11,10, 4,  7,11,13, 6, 4, 4, 7, 4};
        // Opcodes 0xC0 to 0xFF. RET cc holds 5 and adds 6 when taken, giving 11; CALL cc holds 10
        // and adds 7, giving 17. The CB and ED entries go unused, because cb and ed return their
        // own counts.
        int[] high={
             5,10,10,10,10,11, 7,11,  5,10,10, 4,10,17, 7,11,
             5,10,10,11,10,11, 7,11,  5, 4,10,11,10, 4, 7,11,
             5,10,10,19,10,11, 7,11,  5, 4,10, 4,10, 4, 7,11,
             5,10,10, 4,10,11, 7,11,  5, 6,10, 4,10, 4, 7,11};
        for (int i = 0; i < 256; i++)
        {
            SZ[i] = (i & (SF | YF | XF)) | (i == 0 ? ZF : 0);
            // Folding the byte onto itself leaves the parity of all 8 bits in bit 0. For 0x03: p
            // is 0x03, then 0x03, then 0x02, so bit 0 is clear, parity is even and PF is set.
            int p = i ^ (i >> 4);
            p ^= p >> 2;
            p ^= p >> 1;
            SZP[i] = SZ[i] | ((p & 1) == 0 ? PF : 0);
            // The (HL) test in the else branch excludes 0x76: as HALT it takes 4, though its bits
            // match LD (HL),(HL).
            if (i < 0x40)
                CYCLES[i] = low[i];
            else if (i >= 0xc0)
                CYCLES[i] = high[i - 0xc0];
            else
                // LD r,r' and the ALU ops take 7 with (HL), else 4
                CYCLES[i] = ((i & 7) == 6 || (i < 0x80 && (i & 0x38) == 0x30)) && i != 0x76 ? 7 : 4;
        }
    }

    // Registers: A and F apart, the others as 16-bit pairs
    int a, f, bc, de, hl, ix, iy, sp, pc, i, r;
    int af2, bc2, de2, hl2;
    boolean iff1, iff2, halted;
    int im;

    // True for the instruction that follows EI, which no interrupt may precede
    private boolean afterEi;

    // 0 for HL, 1 for IX, 2 for IY while a DD or FD prefix is in force
    private int prefix;

    // T-states an instruction adds to its table entry
    private int extra;

    // T-states of one 60 Hz frame
    private int frameCycles;

    /**
     * @param clock Clock in MHz
     */
    public Z80Cpu(long clock)
    {
        // Whole T-states per frame, with the fraction dropped. A clock of 4 gives 4000000 / 60 =
        // 66666.
        frameCycles = (int)(clock * 1000000 / 60);
    }

    public abstract int readMemory(int address);
    public abstract void writeMemory(int address, int value);
    public abstract int readWord(int address);
    public abstract void writeWord(int address, int value);
    public abstract int readPort(int port);
    public abstract void writePort(int port, int value);

    /**
     * Puts the CPU in its power-on state: PC 0, interrupts off, IM 0, not halted.
     */
    public void initMemory()
    {
        pc = 0;
        i = 0;
        r = 0;
        im = 0;
        iff1 = iff2 = halted = afterEi = false;
    }

    /** Runs frames until the thread ends. */
    public void execute()
    {
        for (;;)
            runFrame();
    }

    /**
     * Runs one frame of T-states, then raises the maskable interrupt if interrupts are enabled.
     * @return T-states run
     */
    public int runFrame()
    {
        int t = 0;
        // An EI at the end of the frame takes effect after the next instruction
        while (t < frameCycles || afterEi)
            t += step();
        // The interrupt is only checked here, between frames. With interrupts off it is dropped,
        // not kept pending.
        if (iff1)
        {
            // pc already points past the HALT, so the pushed return address is the instruction
            // after it.
            halted = iff1 = iff2 = false;
            // The acknowledge counts in R like an opcode fetch.
            incR();
            push(pc);
            // In IM 2 the vector byte from the bus is taken as 0xFF, so I = 0x80 reads the handler
            // address from 0x80FF. IM 0 and IM 1 both go to 0x38.
            if (im == 2)
            {
                pc = readWord((i << 8) | 0xff);
                return t + 19;
            }
            pc = 0x38;
            t += 13;
        }
        return t;
    }

    private void incR()
    {
        // Bit 7 of R is kept and only the low 7 bits count, so 0x7F becomes 0x00 and 0xFF becomes
        // 0x80.
        r = (r & 0x80) | ((r + 1) & 0x7f);
    }

    private int fetch()
    {
        int v = readMemory(pc);
        pc = (pc + 1) & 0xffff;
        return v;
    }

    // An opcode fetch, which counts in R
    private int fetchOp()
    {
        // Each DD or FD prefix fetched this way also counts in R.
        incR();
        return fetch();
    }

    private int fetchWord()
    {
        int v = readWord(pc);
        pc = (pc + 2) & 0xffff;
        return v;
    }

    private void push(int v)
    {
        // SP is decremented before the write, so it always points at the last word pushed; pop
        // undoes this in the reverse order.
        sp = (sp - 2) & 0xffff;
        writeWord(sp, v);
    }

    private int pop()
    {
        int v = readWord(sp);
        sp = (sp + 2) & 0xffff;
        return v;
    }

    private int idx()
    {
        return prefix == 0 ? hl : prefix == 1 ? ix : iy;
    }

    private void setIdx(int v)
    {
        if (prefix == 0) hl = v; else if (prefix == 1) ix = v; else iy = v;
    }

    // Register pairs BC, DE, HL (or IX, IY), SP
    private int getPair(int p)
    {
        return p == 0 ? bc : p == 1 ? de : p == 2 ? idx() : sp;
    }

    private void setPair(int p, int v)
    {
        if (p == 0) bc = v; else if (p == 1) de = v; else if (p == 2) setIdx(v); else sp = v;
    }

    // The address of (HL), or of (IX+d) with its displacement fetched
    private int memAddr()
    {
        if (prefix == 0)
            return hl;
        extra += 8;
        // The displacement is signed. IX = 0x0005 with d = 0xFE gives 0x0003. The extra 8 makes LD
        // A,(IX+d) cost 4 + 7 + 8 = 19.
        return (idx() + (byte)fetch()) & 0xffff;
    }

    // Registers B, C, D, E, H, L, (HL) at address ad, A; H and L are IXH/IXL or IYH/IYL when prefixed
    private int getReg(int n, int ad)
    {
        switch (n)
        {
            case 0: return bc >> 8;
            case 1: return bc & 0xff;
            case 2: return de >> 8;
            case 3: return de & 0xff;
            case 4: return idx() >> 8;
            case 5: return idx() & 0xff;
            // ad is only read for n == 6, so other registers may be passed 0.
            case 6: return readMemory(ad);
            default: return a;
        }
    }

    private void setReg(int n, int v, int ad)
    {
        switch (n)
        {
            // v must already be within 0 to 255; values above that would spill into the other half
            // of the pair.
            case 0: bc = (bc & 0xff) | v << 8; break;
            case 1: bc = (bc & 0xff00) | v; break;
            case 2: de = (de & 0xff) | v << 8; break;
            case 3: de = (de & 0xff00) | v; break;
            case 4: setIdx((idx() & 0xff) | v << 8); break;
            case 5: setIdx((idx() & 0xff00) | v); break;
            case 6: writeMemory(ad, v); break;
            default: a = v;
        }
    }

    private boolean cond(int y)
    {
        // y >> 1 picks the flag and odd y wants it set. y 0 (NZ) holds when ZF is clear; y 7 (M)
        // holds when SF is set.
        return ((f & CONDITION_FLAGS[y >> 1]) != 0) == ((y & 1) != 0);
    }

    // ADD, ADC, SUB, SBC, AND, XOR, OR, CP
    private void alu(int op, int v)
    {
        int res;
        if (op < 2)
        {
            res = a + v + (op == 1 ? f & CF : 0);
            // res is at most 0x1FF, so res >> 8 is the carry. Overflow means both operands had the
            // same sign and the result's sign differs; bit 7 is shifted down to bit 2, which is
            // PF.
            f = SZ[res & 0xff] | (res >> 8) | ((a ^ v ^ res) & HF) | ((~(a ^ v) & (a ^ res) & 0x80) >> 5);
            a = res & 0xff;
        }
        else if (op < 4 || op == 7)
        {
            res = a - v - (op == 3 ? f & CF : 0);
            // A borrow leaves res negative, and the arithmetic shift makes bit 0 set: 0x00 - 0x01
            // gives -1, so CF is set. Overflow here means the operands' signs differ and the
            // result's sign differs from A.
            int fl = SZ[res & 0xff] | ((res >> 8) & CF) | NF | ((a ^ v ^ res) & HF) | (((a ^ v) & (a ^ res) & 0x80) >> 5);
            // CP keeps A and only sets the flags of the subtraction.
            if (op == 7)
            {
                // CP takes bits 5 and 3 from the operand
                f = (fl & ~(XF | YF)) | (v & (XF | YF));
                return;
            }
            f = fl;
            a = res & 0xff;
        }
        else
        {
            a = op == 4 ? a & v : op == 5 ? a ^ v : a | v;
            // AND sets H while XOR and OR clear it. C and N end up clear and P/V holds the parity.
            f = SZP[a] | (op == 4 ? HF : 0);
        }
    }

    private int inc(int v)
    {
        v = (v + 1) & 0xff;
        // C is kept. P/V is set only for 0x7F becoming 0x80, and H when the low nibble wraps to 0.
        f = (f & CF) | SZ[v] | (v == 0x80 ? PF : 0) | ((v & 0xf) == 0 ? HF : 0);
        return v;
    }

    private int dec(int v)
    {
        v = (v - 1) & 0xff;
        // P/V is set only for 0x80 becoming 0x7F, and H when the low nibble wraps to 0xF.
        f = (f & CF) | SZ[v] | NF | (v == 0x7f ? PF : 0) | ((v & 0xf) == 0xf ? HF : 0);
        return v;
    }

    private int add16(int x, int y)
    {
        int res = x + y;
        // S, Z and P/V are kept. C comes from bit 16, H from the carry into bit 12 (shifted down
        // to bit 4), and bits 5 and 3 from the high byte of the result.
        f = (f & (SF | ZF | PF)) | ((res >> 16) & CF) | (((x ^ y ^ res) >> 8) & HF) | ((res >> 8) & (XF | YF));
        return res & 0xffff;
    }

    // RLC, RRC, RL, RR, SLA, SRA, SLL, SRL
    private int rot(int y, int v)
    {
        // Even y rotate left and carry out bit 7; odd y rotate right and carry out bit 0.
        int cy = (y & 1) == 0 ? v >> 7 : v & 1;
        // The bit shifted in is the carry-out for RLC and RRC, the old C for RL and RR, the old
        // bit 7 for SRA, 1 for SLL, and 0 for SLA and SRL. SRA of 0x81 gives 0xC0 with C set.
        int in = y < 2 ? cy : y < 4 ? f & CF : y == 5 ? v >> 7 : y == 6 ? 1 : 0;
        v = (y & 1) == 0 ? ((v << 1) | in) & 0xff : (v >> 1) | (in << 7);
        // H and N end up clear.
        f = SZP[v] | cy;
        return v;
    }

    private void daa()
    {
        int corr = 0, cy = f & CF, hf;
        // The a > 0x99 test below must see A before correction. After adding 0x9A, both
        // corrections apply: 0x9A + 0x66 gives 0x00 with C set.
        if ((f & HF) != 0 || (a & 0x0f) > 9)
            corr = 0x06;
        if (cy != 0 || a > 0x99)
        {
            corr |= 0x60;
            cy = CF;
        }
        if ((f & NF) != 0)
        {
            // After a subtraction, H stays set only if it was set and the low digit is below 6.
            hf = (f & HF) != 0 && (a & 0x0f) < 6 ? HF : 0;
            a = (a - corr) & 0xff;
        }
        else
        {
            hf = (a & 0x0f) > 9 ? HF : 0;
            a = (a + corr) & 0xff;
        }
        f = SZP[a] | cy | hf | (f & NF);
    }

    /**
     * Runs one instruction.
     * @return T-states taken
     */
    private int step()
    {
        // Cleared on every step, so only the one instruction right after EI is shielded from the
        // interrupt.
        afterEi = false;
        if (halted)
        {
            // HALT repeats NOPs until an interrupt
            incR();
            return 4;
        }
        int op = fetchOp();
        int t = 0;
        prefix = 0;
        // In a run of DD and FD bytes the last one counts. Each costs 4 T-states and one R
        // increment.
        while (op == 0xdd || op == 0xfd)
        {
            prefix = op == 0xdd ? 1 : 2;
            t += 4;
            op = fetchOp();
        }
        extra = 0;
        // Standard decoding: op = xx yyy zzz, p = y >> 1, q = y & 1.
        int x = op >> 6, y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
        int v, ad;
        switch (x)
        {
        case 0:
            switch (z)
            {
            case 0:
                if (y == 1)
                {
                    v = (a << 8) | f;
                    a = af2 >> 8;
                    f = af2 & 0xff;
                    af2 = v;
                }
                else if (y >= 2)
                {
                    // DJNZ, JR, JR cc
                    v = (byte)fetch();
                    // Subtracting 0x100 within 16 bits decrements B alone, and B wraps from 0 to
                    // 0xFF without touching C.
                    if (y == 2)
                        bc = (bc - 0x100) & 0xffff;
                    // y 3 is JR, which always jumps; y 4 to 7 are JR NZ, Z, NC and C.
                    if (y == 2 ? (bc >> 8) != 0 : y == 3 || cond(y - 4))
                    {
                        pc = (pc + v) & 0xffff;
                        // JR's table entry of 12 already includes the jump. DJNZ becomes 8 + 5 =
                        // 13 and JR cc becomes 7 + 5 = 12.
                        extra = y == 3 ? 0 : 5;
                    }
                }
                break;
            case 1:
                if (q == 0)
                    setPair(p, fetchWord());
                else
                    setPair(2, add16(getPair(2), getPair(p)));
                break;
            case 2:
                switch (y)
                {
                    case 0: writeMemory(bc, a); break;
                    case 1: a = readMemory(bc); break;
                    case 2: writeMemory(de, a); break;
                    case 3: a = readMemory(de); break;
                    case 4: writeWord(fetchWord(), idx()); break;
                    case 5: setIdx(readWord(fetchWord())); break;
                    case 6: writeMemory(fetchWord(), a); break;
                    default: a = readMemory(fetchWord());
                }
                break;
            case 3:
                // Adding 0xFFFF within 16 bits subtracts 1. INC rr and DEC rr leave the flags
                // alone.
                setPair(p, (getPair(p) + (q == 0 ? 1 : 0xffff)) & 0xffff);
                break;
            case 4:
            case 5:
                // memAddr is called once so the displacement is fetched once and shared by the
                // read and the write.
                ad = y == 6 ? memAddr() : 0;
                v = getReg(y, ad);
                setReg(y, z == 4 ? inc(v) : dec(v), ad);
                break;
            case 6:
                ad = 0;
                if (y == 6)
                {
                    // 4 for the prefix, 10 from the table and 8 from memAddr makes 22; the line
                    // below takes 3 off that.
                    ad = memAddr();
                    // LD (IX+d),n takes 19 T-states
                    if (prefix != 0)
                        extra -= 3;
                }
                // The immediate byte follows the displacement: DD 36 d n.
                setReg(y, fetch(), ad);
                break;
            default:
                // y 4 to 7 are DAA, CPL, SCF and CCF. CCF moves the old C into H (bit 0 shifted to
                // bit 4) and then inverts C.
                if (y < 4)
                {
                    // RLCA, RRCA, RLA, RRA keep S, Z and P/V
                    v = f;
                    a = rot(y, a);
                    // H and N end up clear and bits 5 and 3 come from A.
                    f = (v & (SF | ZF | PF)) | (f & CF) | (a & (XF | YF));
                }
                else if (y == 4)
                    daa();
                else if (y == 5)
                {
                    a ^= 0xff;
                    f = (f & (SF | ZF | PF | CF)) | HF | NF | (a & (XF | YF));
                }
                else if (y == 6)
                    f = (f & (SF | ZF | PF)) | CF | (a & (XF | YF));
                else
                    f = ((f & (SF | ZF | PF | CF)) | ((f & CF) << 4) | (a & (XF | YF))) ^ CF;
            }
            break;
        case 1:
            if (op == 0x76)
            {
                halted = true;
                break;
            }
            ad = 0;
            if (y == 6 || z == 6)
            {
                ad = memAddr();
                // Beside (IX+d) the other operand is H or L itself
                prefix = 0;
            }
            setReg(y, getReg(z, ad), ad);
            break;
        case 2:
            alu(y, getReg(z, z == 6 ? memAddr() : 0));
            break;
        default:
            switch (z)
            {
            case 0:
                if (cond(y))
                {
                    pc = pop();
                    extra = 6;
                }
                break;
            case 1:
                if (q == 0)
                {
                    v = pop();
                    if (p == 3)
                    {
                        a = v >> 8;
                        f = v & 0xff;
                    }
                    else
                        setPair(p, v);
                }
                else if (p == 0)
                    pc = pop();
                else if (p == 1)
                {
                    // EXX swaps only BC, DE and HL; AF, IX and IY stay.
                    v = bc; bc = bc2; bc2 = v;
                    v = de; de = de2; de2 = v;
                    v = hl; hl = hl2; hl2 = v;
                }
                else if (p == 2)
                    pc = idx();
                else
                    sp = idx();
                break;
            case 2:
                // The operand is fetched even when the jump is not taken, so pc moves past it; JP
                // cc takes 10 either way.
                v = fetchWord();
                if (cond(y))
                    pc = v;
                break;
            case 3:
                switch (y)
                {
                    case 0: pc = fetchWord(); break;
                    // cb returns its full count, and t carries the 4 of any prefix.
                    case 1: return t + cb();
                    // The port number is only the 8-bit operand.
                    case 2: writePort(fetch(), a); break;
                    case 3: a = readPort(fetch()); break;
                    case 4:
                        v = readWord(sp);
                        writeWord(sp, idx());
                        setIdx(v);
                        break;
                    // EX DE,HL always uses HL, whatever the prefix.
                    case 5: v = de; de = hl; hl = v; break;
                    case 6: iff1 = iff2 = false; break;
                    // afterEi makes runFrame run one more instruction before taking the interrupt.
                    default: iff1 = iff2 = afterEi = true;
                }
                break;
            case 4:
                v = fetchWord();
                if (cond(y))
                {
                    push(pc);
                    pc = v;
                    extra = 7;
                }
                break;
            case 5:
                if (q == 0)
                    push(p == 3 ? (a << 8) | f : getPair(p));
                else if (p == 0)
                {
                    v = fetchWord();
                    push(pc);
                    pc = v;
                }
                else
                    // ED; DD and FD were taken as prefixes above
                    return t + ed();
                break;
            case 6:
                alu(y, fetch());
                break;
            default:
                push(pc);
                // y << 3 gives the restart addresses 0x00 to 0x38 in steps of 8.
                pc = y << 3;
            }
        }
        return t + CYCLES[op] + extra;
    }

    /**
     * CB opcodes: rotates and shifts, BIT, RES, SET; DD CB d op and FD CB d op on (IX+d) and (IY+d).
     */
    private int cb()
    {
        int ad = 0, op;
        boolean indexed = prefix != 0;
        if (indexed)
        {
            // In DD CB d op the displacement comes before the opcode, and the opcode is read with
            // fetch, so it does not count in R. The 8 that memAddr adds to extra is unused, since
            // the returned count is used instead.
            ad = memAddr();
            op = fetch();
        }
        else
        {
            op = fetchOp();
            ad = hl;
        }
        int x = op >> 6, y = (op >> 3) & 7, z = op & 7;
        boolean mem = indexed || z == 6;
        // The indexed forms always operate on memory, whatever z is.
        int v = mem ? readMemory(ad) : getReg(z, 0);
        if (x == 1)
        {
            // BIT tests one bit: Z and P/V are set when it is clear, S only for bit 7 set, H is
            // set and C is kept.
            f = (f & CF) | HF | (SZP[v & (1 << y)] & (SF | ZF | PF));
            // DD CB takes 20 with its prefix's 4
            return indexed ? 16 : mem ? 12 : 8;
        }
        v = x == 0 ? rot(y, v) : x == 2 ? v & ~(1 << y) : v | (1 << y);
        if (mem)
            writeMemory(ad, v);
        // prefix is cleared first, so z 4 and 5 mean H and L, not IXH and IXL.
        if (z != 6)
        {
            // The indexed forms also copy the result to the register
            prefix = 0;
            setReg(z, v, 0);
        }
        // The indexed forms come to 23 with the prefix's 4.
        return indexed ? 19 : mem ? 15 : 8;
    }

    /**
     * ED opcodes; the others of the ED table act as NOP.
     */
    private int ed()
    {
        int op = fetchOp();
        // Any DD or FD before ED is dropped, so getPair(2) means HL here.
        prefix = 0;
        int x = op >> 6, y = (op >> 3) & 7, z = op & 7, p = y >> 1, v, res;
        // ED A0 to A3, A8 to AB, B0 to B3 and B8 to BB.
        if (x == 2 && z < 4 && y >= 4)
            return block(y, z);
        if (x != 1)
            return 8;
        switch (z)
        {
        case 0:
            // The port is C alone. y 6 is IN (C), which only sets the flags.
            v = readPort(bc & 0xff);
            f = (f & CF) | SZP[v];
            if (y != 6)
                setReg(y, v, 0);
            return 12;
        case 1:
            // y 6 writes 0 to the port.
            writePort(bc & 0xff, y == 6 ? 0 : getReg(y, 0));
            return 12;
        case 2:
            v = getPair(p);
            if ((y & 1) == 0)
            {
                res = hl - v - (f & CF);
                // Overflow is taken from bit 15 and shifted by 13 into PF.
                f = NF | (((hl ^ v) & (hl ^ res) & 0x8000) >> 13);
            }
            else
            {
                res = hl + v + (f & CF);
                f = (~(hl ^ v) & (hl ^ res) & 0x8000) >> 13;
            }
            // S comes from bit 15, Z from the whole 16-bit result and H from the carry into bit
            // 12. A borrow makes res negative, which sets C.
            f |= ((res >> 16) & CF) | (((hl ^ v ^ res) >> 8) & HF) | ((res >> 8) & (SF | XF | YF)) | ((res & 0xffff) == 0 ? ZF : 0);
            hl = res & 0xffff;
            return 15;
        case 3:
            if ((y & 1) == 0)
                writeWord(fetchWord(), getPair(p));
            else
                setPair(p, readWord(fetchWord()));
            return 20;
        case 4:
            // NEG
            v = a;
            a = 0;
            // NEG works out 0 - A with SUB, so C is set unless A was 0, and P/V is set only for
            // 0x80.
            alu(2, v);
            return 8;
        case 5:
            // RETN, RETI
            iff1 = iff2;
            pc = pop();
            return 14;
        case 6:
            // ED 46 and 4E give IM 0, ED 56 gives IM 1, and ED 5E gives IM 2, along with their
            // copies.
            im = IM_MODES[y & 3];
            return 8;
        default:
            switch (y)
            {
            case 0: i = a; return 9;
            case 1: r = a; return 9;
            case 2:
            case 3:
                a = y == 2 ? i : r;
                // P/V shows IFF2.
                f = (f & CF) | SZ[a] | (iff2 ? PF : 0);
                return 9;
            case 4:
            case 5:
                // RRD, RLD
                v = readMemory(hl);
                if (y == 4)
                {
                    // A = 0x12 with (HL) = 0x34 gives (HL) = 0x23, A = 0x14 for RRD and (HL) =
                    // 0x42, A = 0x13 for RLD.
                    writeMemory(hl, ((a << 4) | (v >> 4)) & 0xff);
                    a = (a & 0xf0) | (v & 0x0f);
                }
                else
                {
                    writeMemory(hl, ((v << 4) | (a & 0x0f)) & 0xff);
                    a = (a & 0xf0) | (v >> 4);
                }
                f = (f & CF) | SZP[a];
                return 18;
            }
            // ED 77 and ED 7F act as NOP.
            return 8;
        }
    }

    /**
     * LDI, CPI, INI, OUTI and their decrementing (y 5, 7) and repeating (y 6, 7) forms.
     */
    private int block(int y, int z)
    {
        // 0xFFFF is -1 within 16 bits.
        int dir = (y & 1) == 0 ? 1 : 0xffff;
        boolean again;
        int v, res;
        switch (z)
        {
        case 0:
            writeMemory(de, readMemory(hl));
            de = (de + dir) & 0xffff;
            bc = (bc - 1) & 0xffff;
            // P/V stays set while BC is not yet 0; H and N are cleared.
            f = (f & (SF | ZF | CF)) | (bc != 0 ? PF : 0);
            again = bc != 0;
            break;
        case 1:
            v = readMemory(hl);
            res = (a - v) & 0xff;
            bc = (bc - 1) & 0xffff;
            f = (f & CF) | NF | (SZ[res] & (SF | ZF)) | ((a ^ v ^ res) & HF) | (bc != 0 ? PF : 0);
            // CPIR stops when a match is found or when BC reaches 0. A is never changed.
            again = bc != 0 && res != 0;
            break;
        case 2:
            // The port is C alone. INI decrements B after the input; OUTI decrements it before the
            // output.
            writeMemory(hl, readPort(bc & 0xff));
            bc = (bc - 0x100) & 0xffff;
            f = (f & CF) | NF | SZ[bc >> 8];
            again = (bc >> 8) != 0;
            break;
        default:
            bc = (bc - 0x100) & 0xffff;
            writePort(bc & 0xff, readMemory(hl));
            f = (f & CF) | NF | SZ[bc >> 8];
            again = (bc >> 8) != 0;
        }
        hl = (hl + dir) & 0xffff;
        if (y >= 6 && again)
        {
            // Repeating sets pc back onto the ED byte, so each pass is a separate step. Every pass
            // counts 2 in R and takes 21, and the last pass takes 16.
            pc = (pc - 2) & 0xffff;
            return 21;
        }
        return 16;
    }
}
