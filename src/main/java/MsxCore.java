/*
 * Emulates an MSX machine's memory, I/O ports and frame loop on top of Z80Cpu by supplying
 * readMemory, writeMemory, readWord, writeWord, readPort and writePort. Port 0xa8 holds the slot
 * register, which picks one of four 64K slot arrays for each 16K page. A cartridge over 32K
 * instead serves 0x4000-0xbfff in its slot from 8K banks in cartRom, which are switched by writes
 * decoded per mapper mode. loadBios fills slot 0, and loadCart fills cartRom and the cart slot,
 * then flags a reset that runFrame performs on its next call. runFrame also paces frames to about
 * 60 a second, finishes the screen every fourth frame and feeds keypad presses into the keyboard
 * matrix read through port 0xa9.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * MSX Core
 */
public final class MsxCore extends Z80Cpu
{
    /**
     * Stays null if VideoCanvas construction throws; the port handlers check for that, and its
     * pressedKey and releasedKey fields feed the keyboard matrix each frame.
     */
    public VideoCanvas vdp=null;

    // PSG
    public RegisterBank psg=null;

    // ROM
    private boolean megaRom=false;
    /**
     * Port 0xa8 value, two bits per 16K page: bits 0-1 for 0x0000-0x3fff up to bits 6-7 for
     * 0xc000-0xffff; zero puts every page in slot 0.
     */
    private int slotSelect=0;
    /**
     * Port 0xaa value; its low four bits pick the keyboard row returned by port 0xa9.
     */
    private int ioPortAA;
    private int ioPortAB;
    /**
     * cartRom bank shown in each 8K window of 0x4000-0xbfff, index 0 for 0x4000 up to 3 for
     * 0xa000; the start values map the first 32K of the ROM in order.
     */
    private int[] segmentPages={0,1,2,3};
    /**
     * Mapper decoding used by writeMemory and writeWord, 0 to 3, set from the loadCart type
     * string; an unknown string keeps the previous mode.
     */
    private int megaromMode=0;

    // ports
    private int[] ioPorts = new int[256];

    // Keyboard matrix
    private int[] keyboardRows = {0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff,0xff};

    // RAM & ROM memory, one 64K array per slot
    public int[][] memory;

    // Slots are ram or rom ?
    public boolean[] writable={false,false,false,true};

    // Only for initial video refresh
    private boolean firstFrame=true;

    public MIDlet midlet = null;

    // module variables
    private int cartSlot;
    /**
     * 32 banks of 8K, 256K in all, the same size as the loadCart read buffer, so every byte
     * readFully can return has a bank.
     */
    private int[][] cartRom = new int[32][8192];
    private int frameCounter=0;
    /**
     * runFrame calls vdp.endFrame only when frameCounter is a multiple of this, so with 4 the
     * screen is finished on one frame in four.
     */
    private int frameSkip=4;
    /**
     * Set by loadCart and cleared by runFrame, which re-runs initMemory before that frame's work.
     */
    private boolean resetPending=false;
    private boolean paused=false;
    public long frameTime=0;
    private  long lastFrameTime=0;

    public MsxCore(MIDlet m) throws Exception
    {
        super(4L);

        // unwritten ports read as -1 (0xff returned)
        for (int i = 0; i < 256; i++)
            ioPorts[i] = -1;

        this.midlet = m;

        System.out.println("Iniciando a memoria");
        // Four slots of 64K ints, one value 0-255 per address; the accessors pick the slot for an
        // address from slotSelect.
        memory = new int[4][65536];

        // Init memory
        initMemory();

        System.out.println("Iniciando o vdp");
        if ( vdp == null )
        {
            // init video
            try
            {
                vdp = new VideoCanvas();
            }
            catch (Exception ex)
            {
            }
        }
        System.out.println("vdp ok");

        System.out.println("Iniciando o psg (Silent Emulation)");
        if ( psg == null )
        {
            // init psg
            try
            {
                psg = new RegisterBank();
            }
            catch (Exception ex)
            {
            }
        }
        System.out.println("psg ok");
    }

    /**
     * Reads an I/O port.
     */
    public final int readPort(int port)
    {
       // Ports handled here return live device or register state; any other port returns the last
       // value writePort stored for it, or 0xff if none was stored.
       switch (port)
       {
            case 0x98:
                if (vdp != null)
                    return VideoCanvas.readData();
            case 0x99:
                if (vdp != null)
                    return VideoCanvas.readStatus();
                break;
            case 0xa2:
                if (psg != null)
                    return psg.read();
            case 0xa8:
                return slotSelect;
            case 0xa9:
                // The row comes from the low nibble of the 0xaa value, so 0xfa selects row 10;
                // bits read 0 for pressed keys, as updateKeyMatrix clears them.
                return keyboardRows[ioPortAA & 0x0f];
            case 0xaa:
                return ioPortAA;
            case 0xab:
                return ioPortAB;
            default:
                break;
       }
       // -1 marks a port never written, since stored values are kept as written and cannot clash
       // with it when they are 0-255.
       if (ioPorts[port] != -1)
            return ioPorts[port];
       else
            return 0xff;
    }

    public final int runFrame()
    {
        // Blocks the calling thread, polling every 30 ms, until paused turns false.
        if (paused)
        {
            while (paused)
            {
                try
                  {
                    Thread.sleep(30);
                  }
                  catch (Exception e)
                  {
                  }
            }
        }

        // loadCart only sets the flag; memory is rebuilt here, before the frame's instructions
        // run.
        if (resetPending)
        {
            resetPending = false;
            initMemory();
        }


        frameCounter ++;

        // refresh runs once, on frame 1, even though with frameSkip 4 endFrame first runs on frame
        // 4.
        if (firstFrame)
        {
            vdp.refresh();
            firstFrame = false;
        }

        if (frameCounter % frameSkip == 0)
        {
            vdp.endFrame();
        }

        // Perform 60Hz sync
        frameTime = System.currentTimeMillis();
        // On the first call lastFrameTime is 0, so elapsed is the whole clock value and no sleep
        // happens.
        long elapsed = frameTime - lastFrameTime;

        // Stored before sleeping, so the sleep itself counts toward the next frame's elapsed time.
        lastFrameTime = frameTime;

        // Pads each frame to 17 ms, about 60 per second: if 5 ms passed it sleeps 12 ms, and a
        // frame that took 17 ms or more does not sleep.
        if (elapsed < 17)
        try
        {
            Thread.sleep(17 - elapsed);
        }
        catch(Exception e)
        {
        }

        // update Matrix
        updateKeyMatrix(vdp.pressedKey, true);
        // The release is applied after the press, so a key reported in both fields ends up
        // released in the matrix.
        updateKeyMatrix(vdp.releasedKey, false);

        // The base class runFrame runs after all the housekeeping above, and its result is passed
        // back unchanged.
        return super.runFrame();
    }

    /**
     * Loads Bios/Basic roms.
     */
    public final void loadBios()
    {
        // 32K covers 0x0000-0x7fff of slot 0; a shorter file leaves the rest of the buffer zero,
        // and a missing resource ends in the catch with slot 0 untouched.
        byte[] bfr = new byte[32768];
        int nread = 0;
        int off = 0;

        System.out.print("Reading BIOS/BASIC roms... ");
        try
        {
            // open file

            InputStream is = getClass().getResourceAsStream("msx.rom");
            int count = 32768;

            // read bios and basic rom
            for (int left = count; left > 0; off += nread)
            {
                // Each read fills from offset count-left, so partial reads append; off totals the
                // bytes read because the loop update does not run on the break.
                nread = is.read(bfr, count - left, left);
                if (nread == -1)
                    break;
                left -= nread;
            }
            is.close();

            // The whole buffer is copied even after a short read; (b+256)&0xff turns a signed byte
            // such as -1 into 255.
            System.out.println(off + " bytes read");

            // send file to ram
            for(int i=0; i<=32767;i++)
            memory[0][i] = (bfr[i]+256) & 0xff;

        }
        catch (Exception e)
        {
            System.out.println("Error loading MSX BIOS rom");
        }
    }

    /**
     * Reads up to 256K from is into bfr, which must hold at least that much, and returns the byte
     * count; a null stream gives 0, and an exception stops reading but keeps the count so far.
     */
    private static int readFully(InputStream is, byte[] bfr)
    {
        int nread = 0;
        int totalsize = 0;
        int count = 256*1024;
        int left = 256*1024;

        // read until the buffer is full or the stream ends
        if (is != null)
            try
            {

                // Stops when the buffer is full or read returns -1, so a file over 256K is cut at
                // 256K.
                while (left > 0 && (nread = is.read(bfr, count - left, left)) != -1)
                {
                    left -= nread;
                    totalsize += nread;
                }
            }
            catch (Exception e) {}
        return totalsize;
    }


    /**
     * Loads cart rom.
     * @param cartFile Cart file to load.
     * @param slot Slot where the cart rom is located
     * @param megaromType Megarom mapper type ("0" to "3")
     */

    public final void loadCart(String cartFile, int slot, String megaromType)
    {
        byte[] buf = new byte[256*1024];
        int totalsize ;

        int startAdr=0;

        if (cartFile == null)
            return;

        System.out.println("Reading CART rom "+cartFile);
        cartSlot = slot;

        try
        {

             int size;
             InputStream is = getClass().getResourceAsStream(cartFile);
             // A missing resource gives a null stream and a total of 0, which leaves cartRom
             // unchanged and the start address at 0.
             totalsize = readFully(is, buf);
             if (is != null)
                 is.close();


             System.out.println(totalsize + " bytes read");

             // Load rom to cartRom
             for (int i = 0; i < totalsize; i++)
                 cartRom[i / 0x2000][i & 0x1fff] = (buf[i]+256) & 0xff;

             // calculate start address
             if (totalsize > 0)
                 startAdr = (buf[2] & 0xff) + 256 * (buf[3] & 0xff);

             // Bytes 2 and 3 of the header form the little-endian start address, rounded down to a
             // load base: bytes 0x10 and 0x40 give 0x4010, so the ROM is copied from 0x4000.
             if (startAdr < 0x2000)
             {
                 startAdr = 0;
                 // Also stores 0xfa as the port 0xaa value, so port 0xa9 then reads keyboard row
                 // 10.
                 ioPortAA = 0xfa;
             }
             else if (startAdr < 0x4000)
                 startAdr = 0x2000;
             else if (startAdr < 0x8000)
                 startAdr = 0x4000;
             else
                 startAdr = 0x8000;

             System.out.println("Start adress:" + startAdr);

             // Bigger than 32K
             if (totalsize > 32*1024)
             {
                 // Megarom
                 megaRom = true;
                 // Only the first 16K goes into slot memory; reads of 0x4000-0xbfff in the cart
                 // slot come from cartRom banks while megaRom is set.
                 size = 16*1024;
                 // A null or unknown type leaves megaromMode as it was, 0 by default.
                 setMegaromType(megaromType);
                 System.out.println("Megarom type "+megaromType);
             }
             else
             {
                 // Up to 32K is copied whole; with a start of 0x4000 a 32K ROM fills
                 // 0x4000-0xbfff.
                 size = totalsize;
             }

             // Transfer rom cart to ram
             for (int i = 0; i < size; i++)
                 memory[slot][i + startAdr] = (buf[i]+256) & 0xff;

             // The BIOS starts again at the next frame and finds the cartridge
             resetPending = true;
        }
        catch (Exception e)
        {
          System.out.println("Error loading MSX CART rom"+e.toString());
        }
    }

    public final void writePort(int port, int value)
    {
       // Handled ports drive the video, sound, slot and keyboard registers; writes to 0xa9 are
       // dropped, and any other port's value is kept in ioPorts so readPort returns it.
       switch (port)
       {
            // Any value switches cart-slot reads to cartRom banks; megaRom is never cleared in
            // this class.
            case 0x8e:
                megaRom = true;
                System.out.println("Megarom mode");
                break;
            case 0x98:
                if (vdp != null)
                   VideoCanvas.writeData(value);
                break;
            case 0x99:
                if (vdp != null)
                   VideoCanvas.writeCommand(value);
                break;
            case 0xa0:
                if (psg != null)
                  psg.select(value);
                break;
            case 0xa1:
                if (psg != null)
                    psg.write(value);
                break;
            case 0xa8:
                slotSelect = value;
                break;
            case 0xa9:
                break;
            case 0xaa:
                ioPortAA = value;
                break;
            case 0xab:
                ioPortAB = value;
                break;
            default:
                ioPorts[port] = value;
         }
    }


    public final int readMemory(int address)
    {
        int slot = 0;
        // The top two address bits give the page, 0 to 3, and that page's two-bit field in
        // slotSelect gives the slot; with slotSelect 0xf0, 0x8000 is page 2 and maps to slot 3.
        int pg = (address & 0xc000) >> 14;
        switch(pg)
        {
            case 0: slot = (slotSelect & 0x3); break;
            case 1: slot = (slotSelect & 0xc) >> 2; break;
            case 2: slot = (slotSelect & 0x30) >> 4; break;
            case 3: slot = (slotSelect & 0xc0) >> 6; break;
        }

        // 0x6123 in the cart slot reads window (0x6123/0x2000)-2 = 1, so it returns bank
        // segmentPages[1] at offset 0x0123.
        if ((slot == cartSlot) && megaRom && (address <= 0xbfff) && (address >= 0x4000))
          return cartRom[segmentPages[(address / 0x2000)-2]][address % 0x2000];
        else
          return memory[slot][address];
    }

    public final int readWord(int address)
    {
        // The slot decode matches readMemory and applies to the low byte only.
        int slot = 0;
        int pg = (address & 0xc000) >> 14;
        switch(pg)
        {
            case 0: slot = (slotSelect & 0x3); break;
            case 1: slot = (slotSelect & 0xc) >> 2; break;
            case 2: slot = (slotSelect & 0x30) >> 4; break;
            case 3: slot = (slotSelect & 0xc0) >> 6; break;
        }

        // Words are little-endian. The high byte is read on its own because address+1 may fall in
        // the next segment or page, for example 0x5fff and 0x6000, or 0xbfff and 0xc000; 0xffff
        // wraps to 0.
        if ((slot == cartSlot) && megaRom && (address >= 0x4000) && (address < 0xc000))
          return cartRom[segmentPages[(address / 0x2000)-2]][address % 0x2000]
                | readMemory((address+1) & 0xffff) << 8;
        else
          return memory[slot][address]
                | readMemory((address+1) & 0xffff) << 8;
    }

    public final void writeMemory(int address, int value)
    {
        int slot = 0;
        int pg = (address & 0xc000) >> 14;
        switch(pg)
        {
            case 0: slot = (slotSelect & 0x3); break;
            case 1: slot = (slotSelect & 0xc) >> 2; break;
            case 2: slot = (slotSelect & 0x30) >> 4; break;
            case 3: slot = (slotSelect & 0xc0) >> 6; break;
        }

        // Bank-switch writes in the cart slot are decoded first, whether or not the slot is
        // writable; the byte itself is stored afterwards only in a writable slot.
        if (megaRom)
          if (slot == cartSlot){
            switch (megaromMode)
            {
              // Mode 0 has one register per 8K window, written at its base or base+0x1000, and
              // only those exact addresses switch: writing 9 to 0x4000 maps bank 9 at
              // 0x4000-0x5fff.
              case 0:
                switch (address)
                {
                    case 0x4000:
                    case 0x5000:
                       segmentPages[0] = value & 0xff;
                       break;
                    case 0x6000:
                    case 0x7000:
                       segmentPages[1] = value & 0xff;
                       break;
                    case 0x8000:
                    case 0x9000:
                       segmentPages[2] = value & 0xff;
                       break;
                    case 0xa000:
                    case 0xb000:
                       segmentPages[3] = value & 0xff;
                       break;
                }
                break;
              // Mode 1 switches 16K pairs, putting bank n in the lower window and n+1 in the
              // upper: writing 6 to 0x8000 shows banks 6 and 7 at 0x8000-0xbfff.
              case 1:
                  switch (address)
                  {
                    case 0x4000:
                    case 0x5000:
                       segmentPages[0] = value & 0xff;
                       segmentPages[1] = segmentPages[0] + 1;
                       break;
                    case 0x8000:
                    case 0x9000:
                       segmentPages[2] = value & 0xff;
                       segmentPages[3] = segmentPages[2] + 1;
                       break;
                  }
                  break;
              // Mode 2 has four 2K register ranges in 0x6000-0x7fff, each setting one window; for
              // example 0x6800-0x6fff sets the 0x6000-0x7fff window.
              case 2:
                  if ((address>=0x6000) && (address<=0x67ff))
                      segmentPages[0] = value & 0xff;
                  else if ((address>=0x6800) && (address<=0x6fff))
                      segmentPages[1] = value & 0xff;
                  else if ((address>=0x7000) && (address<=0x77ff))
                      segmentPages[2] = value & 0xff;
                  else if ((address>=0x7800) && (address<=0x7fff))
                      segmentPages[3] = value & 0xff;
                  break;
              // Mode 3 uses 0x6000-0x67ff for the 0x4000-0x7fff pair and 0x7000-0x77ff for the
              // 0x8000-0xbfff pair, again as banks n and n+1.
              case 3:
                  if ((address>=0x6000) && (address<=0x67ff))
                  {
                      segmentPages[0] = value & 0xff;
                      segmentPages[1] = segmentPages[0] + 1;
                  }else if ((address>=0x7000) && (address<=0x77ff))
                  {
                      segmentPages[2] = value & 0xff;
                      segmentPages[3] = segmentPages[2] + 1;
                  }
                  break;
            }
          }

        // Slot arrays hold bytes, so the value is masked to 0-255; with the default writable flags
        // only slot 3 accepts stores.
        if (writable[slot])
            memory[slot][address] = value & 0xff;

        //Reset fix
        if (address == 0xffff)
            memory[slot][0xffff] = 255;
    }

    public final void writeWord(int address, int value)
    {
        int slot = 0;
        int pg = (address & 0xc000) >> 14;
        switch(pg)
        {
            case 0: slot = (slotSelect & 0x3); break;
            case 1: slot = (slotSelect & 0xc) >> 2; break;
            case 2: slot = (slotSelect & 0x30) >> 4; break;
            case 3: slot = (slotSelect & 0xc0) >> 6; break;
        }

        if (megaRom)
          if (slot == cartSlot)
          {
            // The low byte is decoded as in writeMemory, with added cases where address+1 is a
            // register.
            switch (megaromMode)
            {
              case 0:
                switch (address)
                {
                    case 0x4000:
                    case 0x5000:
                       segmentPages[0] = value & 0xff;
                       break;
                    case 0x6000:
                    case 0x7000:
                       segmentPages[1] = value & 0xff;
                       break;
                    case 0x8000:
                    case 0x9000:
                       segmentPages[2] = value & 0xff;
                       break;
                    case 0xa000:
                    case 0xb000:
                       segmentPages[3] = value & 0xff;
                       break;
                    // The word's high byte lands on the register, so the high byte selects the
                    // bank.
                    case 0x5fff:
                    case 0x6fff:
                       segmentPages[1] = (value & 0xff00) >> 8;
                       break;
                    case 0x7fff:
                    case 0x8fff:
                       segmentPages[2] = (value & 0xff00) >> 8;
                       break;
                    case 0x9fff:
                    case 0xafff:
                       segmentPages[3] = (value & 0xff00) >> 8;
                       break;
                }
                break;
              case 1:
                  switch (address)
                  {
                    case 0x4000:
                    case 0x5000:
                       segmentPages[0] = value & 0xff;
                       segmentPages[1] = segmentPages[0] + 1;
                       break;
                    case 0x8000:
                    case 0x9000:
                       segmentPages[2] = value & 0xff;
                       segmentPages[3] = segmentPages[2] + 1;
                       break;
                    // Here the word's high byte lands on 0x4000, 0x5000, 0x8000 or 0x9000, so the
                    // high byte selects the bank.
                    case 0x3fff:
                    case 0x4fff:
                       segmentPages[0] = (value & 0xff00) >> 8;
                       segmentPages[1] = segmentPages[0] + 1;
                       break;
                    case 0x7fff:
                    case 0x8fff:
                       segmentPages[2] = (value & 0xff00) >> 8;
                       segmentPages[3] = segmentPages[2] + 1;
                  }
                  break;
              case 2:
                  if ((address>=0x6000) && (address<0x67ff))
                      segmentPages[0] = value & 0xff;
                  else if ((address>=0x6800) && (address<0x6fff))
                      segmentPages[1] = value & 0xff;
                  else if ((address>=0x7000) && (address<0x77ff))
                      segmentPages[2] = value & 0xff;
                  else if ((address>=0x7800) && (address<0x7fff))
                      segmentPages[3] = value & 0xff;
                  else if (address == 0x5fff)
                      segmentPages[0] = (value & 0xff00) >> 8;
                  else if (address == 0x67ff)
                  {
                      // At 0x67ff the low byte hits the last address of the window-0 range, which
                      // the < tests above exclude, and the high byte hits 0x6800, the first of
                      // window 1's, so both banks change.
                      segmentPages[0] = value & 0xff;
                      segmentPages[1] = (value & 0xff00) >> 8;
                  }
                  else if (address == 0x6fff)
                  {
                      // The same split at 0x6fff and 0x7000 sets windows 1 and 2.
                      segmentPages[1] = value & 0xff;
                      segmentPages[2] = (value & 0xff00) >> 8;
                  }
                  else if (address == 0x77ff)
                  {
                      segmentPages[2] = value & 0xff;
                      segmentPages[3] = (value & 0xff00) >> 8;
                  }
                  else if (address == 0x7fff)
                      segmentPages[3] = value & 0xff;
                  break;
              case 3:
                  if ((address>=0x6000) && (address<=0x67ff))
                  {
                      segmentPages[0] = value & 0xff;
                      segmentPages[1] = segmentPages[0] + 1;
                  }
                  else if ((address>=0x7000) && (address<=0x77ff))
                  {
                      segmentPages[2] = value & 0xff;
                      segmentPages[3] = segmentPages[2] + 1;
                  }
                  break;
            }
          }

        // The low byte goes to address and the high byte to address+1, as readWord expects.
        if (writable[slot])
        {
            memory[slot][address] = value & 0xff;

            // For 0xfffe and 0xffff the high byte is not stored, and the step below then sets
            // 0xffff to 255 in both cases.
            if (++address < 0xffff)
                memory[slot][address] = value >> 8;

            //Reset fix
            if ((address == 0xffff) || (address == 0x10000))
                memory[slot][0xffff] = 255;
        }

    }

    /**
     * Maps "0" to "3" onto megaromMode; null or any other string leaves it unchanged.
     */
    private void setMegaromType(String type)
    {
        if (type != null)
        {
            if (type.equals("0"))
                megaromMode = 0;
            else if (type.equals("1"))
                megaromMode = 1;
            else if (type.equals("2"))
                megaromMode = 2;
            else if (type.equals("3"))
                megaromMode = 3;
        }
    }

    /**
     * Rows are active low, so a press clears the key's bit and a release sets it: pressing '6'
     * turns row 8 from 0xff into 0x7f. Keypad digits 2, 8, 4, 6 and 5 map to bits 5, 6, 4, 7 and 0
     * of row 8, the MSX row holding the cursor keys and space.
     */
    private final boolean updateKeyMatrix(int key, boolean pressed)
    {
       // Letters are folded to lower case, but only the five digits change the matrix; every other
       // key leaves it as is, and the result is always true.
       if ((key >= 'A') && (key <= 'Z'))
           key += 'a' - 'A';
       switch (key)
       {
       case '2':
           keyboardRows[8] = pressed ? keyboardRows[8] & 0xdf : keyboardRows[8] | 0x20;
           break;
       case '5':
           keyboardRows[8] = pressed ? keyboardRows[8] & 0xfe : keyboardRows[8] | 0x01;
           break;
       case '8':
           keyboardRows[8] = pressed ? keyboardRows[8] & 0xbf : keyboardRows[8] | 0x40;
           break;
       case '6':
           keyboardRows[8] = pressed ? keyboardRows[8] & 0x7f : keyboardRows[8] | 0x80;
           break;
       case '4':
           keyboardRows[8] = pressed ? keyboardRows[8] & 0xef : keyboardRows[8] | 0x10;
           break;
       default:
           return true;
       }

       return true;
    }
}
