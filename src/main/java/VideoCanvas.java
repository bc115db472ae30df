import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Emulates a tile-based video processor with 16 KB of RAM, eight registers and a 256×192 pixel
 * buffer painted on a MIDP canvas. Static port methods take the byte traffic: paired command
 * writes set the RAM address or a register, and data writes store bytes and queue the screen cells
 * they change. endFrame renders either the whole screen or only the queued cells, overlays sprites
 * outside mode 0, raises status bit 7 and requests a repaint. Emulated registers and RAM are
 * static and shared by all instances, while each canvas owns its pixel buffer.
 */
public final class VideoCanvas extends Canvas {
	//this is the bitmap we drew on
	private Image screenImage;
	//interrupt flag
	private static int interruptFlags;
	//registers
	private static int[] regs=new int[8];
	//colorbase
	private static int colorBase;
	//namebase
	private static int nameBase;
	//patternbase
	private static int patternBase;
	//spritebase
	private static int spriteBase;
	//sprite pattern base
	private static int spritePatternBase;
	//display mode (0 is 40-column text)
	private static int mode;
	//vdp ram
	private static int[] ram=new int[16384];
	//current vdp address
	private static int address=0;
	//last m+1 address command
	private static int latch;
	//are we writing m+1 or m+2?
	private static boolean flipFlop=false;
	//last data read
	private static int readBuffer;
	
	//full redraw
	private static boolean redrawAll=true;
	
	//dirty list
	private static int[] dirtyNext=new int[960];
	/**
	 * dirtyNext links screen-cell indices into a queue: dirtyNext[c] holds the cell after c, and
	 * -1 marks the end or an unlinked cell. A dirtyHead of -1 means the queue is empty, and
	 * dirtyTail is the last cell appended.
	 */
	private static int dirtyHead=-1, dirtyTail=-1;
	
	//palette
	public static final Color[] palette={
		new Color(0x00,0x00,0x00),
		new Color(0x00,0x00,0x00),
		new Color(0x20,0xc0,0x20),
		new Color(0x60,0xe0,0x60),
		new Color(0x20,0x20,0xe0),
		new Color(0x40,0x60,0xe0),
		new Color(0xa0,0x20,0x20),
		new Color(0x40,0xc0,0xe0),
		new Color(0xe0,0x20,0x20),
		new Color(0xe0,0x60,0x60),
		new Color(0xc0,0xc0,0x20),
		new Color(0xc0,0xc0,0x80),
		new Color(0x20,0x80,0x20),
		new Color(0xc0,0x40,0xa0),
		new Color(0xa0,0xa0,0xa0),
		new Color(0xe0,0xe0,0xe0)};
    /**
     * Packed 0xRRGGBB pixels, row-major at 256 per row, so pixel (x,y) is at y*256+x.
     */
    private int[] frameBuffer=new int[256*192];

    public VideoCanvas() throws Exception {
        //create a buffered image
    	screenImage=Image.createImage(256,192);
        //get the graphics of the image
    	screenImage.getGraphics();
    }
    
    //call repaint()
    public final void refresh() {
    	repaint();
    }
    
    /**
     * Redraws every name-table cell. The cell's byte picks an 8-byte pattern, and each pattern bit
     * becomes a foreground or background pixel. Colours come from register 7 in mode 0, from one
     * colour byte per eight characters in mode 1, and from one colour byte per pattern byte in
     * mode 2. Mode 3 paints colour 0 everywhere.
     */
    private void renderAll() {
		// Mode 0 lays 40 cells of 6 pixels per row, 240 pixels wide; other modes lay 32 cells of
		// 8. Both give 24 rows: 960 or 768 cells.
		int maxChars=mode!=0?32:40;
		int charWidth=mode!=0?8:6;
		int maxBytes=mode!=0?768:960;
		int blockOffset=0;
		//fill
		for(int i=nameBase;i<nameBase+maxBytes;i++) {
			// In mode 2 each third of the screen (256 cells) has its own 2048-byte pattern bank,
			// so cell 300 reads from bank 1.
			if(mode==2)	blockOffset=(i-nameBase)/256;
			int y=(i-nameBase)/maxChars;
			int start=patternBase+ram[i]*8+blockOffset*2048;
			//for each line within a character...
			for(int j=start;j<start+8;j++) {
				for(int k=0;k<charWidth;k++) {
					if((ram[j]&(1<<(7-k)))>0) {
			   			switch(mode) {
			   			case 0:		
						   	frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[(regs[7]&0xF0)>>>4].rgb;
						   	break;
			   			case 1:
						   	// Eight characters span 64 pattern bytes and share one colour byte, so
						   	// character 17 uses colour byte 2.
						   	frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[(ram[colorBase+(j-(patternBase))/64]&0xF0)>>>4].rgb;
						   	break;
			   			case 2:
						   	frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[(ram[colorBase+(j-(patternBase))]&0xF0)>>>4].rgb;
						   	break;
			   			default:
			   				frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[0].rgb;
			   				break;
			   			}		   			
			   		} else {
				   		switch(mode) {
				   		case 0:
						   	frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[regs[7]&0x0F].rgb;
						   	break;
				   		case 1:
						   	frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[ram[colorBase+(j-(patternBase))/64]&0x0F].rgb;
						   	break;
				   		case 2:
						   	frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[ram[colorBase+(j-(patternBase))]&0x0F].rgb;
						   	break;
				   		default:
				   			frameBuffer[(i-nameBase)%maxChars*charWidth+(j-start)*256+k+y*2048]=palette[0].rgb;
				   			break;
				   		}
					}
				}
			}
		}
		//cleanup
		redrawAll=false;
		for(int i=0;i<960;i++) dirtyNext[i]=-1;
		dirtyHead=-1;
    }
    
    /**
     * Drains the dirty queue front to back, drawing each cell by renderAll's rules. It then resets
     * that cell's link to -1, so the cell can be queued again.
     */
    private void renderDirty() {
		int maxChars=mode!=0?32:40;
		int charWidth=mode!=0?8:6;
		int blockOffset=0;
		int maxBytes=mode!=0?768:960;
		//fill
		while(dirtyHead>-1) { 
			int y,x;
			if(dirtyHead>=maxBytes) {
				int t=dirtyHead;
				dirtyHead=dirtyNext[t];
				dirtyNext[t]=-1;
				continue;
			}
			x=(dirtyHead%(maxChars))*charWidth;
			if(mode==2) { 
				blockOffset=dirtyHead/256;
			}
			y=dirtyHead/(maxChars);
			int start=patternBase+ram[dirtyHead+nameBase]*8+blockOffset*2048;
			//for each line within a character...
			for(int j=start;j<start+8;j++) {
				for(int k=0;k<charWidth;k++) {
					if((ram[j]&(1<<(7-k)))>0) {
						switch(mode) {
				   		case 0:
				   			frameBuffer[x+(j-start)*256+k+y*256*8]=palette[(regs[7]&0xF0)>>>4].rgb;
				   			break;
				   		case 1:
				   			frameBuffer[x+(j-start)*256+k+y*256*8]=palette[(ram[colorBase+(j-(patternBase))/64]&0xF0)>>>4].rgb;
				   			break;
				   		case 2:
							frameBuffer[x+(j-start)*256+k+y*256*8]=palette[(ram[colorBase+(j-(patternBase))]&0xF0)>>>4].rgb;
							break;
				   		default:
				   			frameBuffer[x+(j-start)*256+k+y*256*8]=palette[0].rgb;
				   			break;
				   		}
					} else {
						switch(mode) {
				   		case 0:
				   			frameBuffer[x+(j-start)*256+k+y*256*8]=palette[regs[7]&0x0F].rgb;
				   			break;
				   		case 1:
							frameBuffer[x+(j-start)*256+k+y*256*8]=palette[ram[colorBase+(j-(patternBase))/64]&0x0F].rgb;
							break;
						case 2:
							frameBuffer[x+(j-start)*256+k+y*256*8]=palette[ram[colorBase+(j-(patternBase))]&0x0F].rgb;
							break;
				   		default:
				   			frameBuffer[x+(j-start)*256+k+y*256*8]=palette[0].rgb;
				   			break;
				   		}
					}
				}
			}
			int t=dirtyHead;
			dirtyHead=dirtyNext[dirtyHead];
			dirtyNext[t]=-1;
    	}
	}
	
    /**
     * Takes one byte of a two-byte command. The first byte is only latched. The second byte's top
     * two bits pick the action: 00 sets a read address and prefetches, 01 sets a write address, 10
     * stores the latched byte in register data&7, and 11 does nothing. A full redraw follows if
     * the mode, any table base or register 7 changed.
     */
    public static void writeCommand(int data) {
    	int oldColorBase=colorBase;
    	int oldNameBase=nameBase;
    	int oldPatternBase=patternBase;
    	int oldMode=mode;
    	int oldReg7=regs[7];
    	if(!flipFlop) {
       		latch=data;
       	}else{
    	    //registers 2-5 and 7 leave the sprite pattern base untouched
    	    command: switch((data&0xc0)>>6){
    	    case 0:
   				// A read setup fills readBuffer at once, so the first readData returns the byte at
   				// the new address.
   				address=(data&0x3f)*256+latch;
   				readBuffer=ram[address++];
   				address%=0x4000;
       			break;
   			case 1:
    			// Six bits of the second byte sit above the eight latched bits: latch 0x00
    			// followed by 0x58 sets address 0x1800.
    			address=(data&0x3f)*256+latch;
    			break;
   			case 2:
				regs[data&0x07]=latch;
   				switch(data&0x07) {
   				case 0:
    				// Bit 1 of register 0 and bits 3-4 of register 1 choose the mode. With bit 1
    				// set, only a zero field gives mode 2; otherwise fields 0, 1 and 2 give modes
    				// 1, 3 and 0. Any other combination keeps the current mode.
    				if((latch&0x2)==0x2) {
    					if(((regs[1]&0x18)>>3)==0) mode=2;
    				} else {
    					switch((regs[1]&0x18)>>3) {
    					case 0:	
    						mode=1;
    						break;
    					case 1:
    						mode=3;
    						break;
    					case 2:
    						mode=0;
    						break;
    					}
    				}
    	    		if(mode==2) {
    	    			// In mode 2 only one bit of each register counts, so the colour and
    	    			// pattern tables sit at 0 or 0x2000. Otherwise the bases step by 64 and
    	    			// 2048 bytes.
    	    			colorBase=(regs[3]&0x80)<<6;
    	    			patternBase=(regs[4]&0x4)<<11;
    	    		} else {
    	    			colorBase=(regs[3])<<6;
    	    			patternBase=(regs[4]&0x7)<<11;
    	    		}
    	    		// The name table base steps by 1024, so register 2 value 6 gives 0x1800; the
    	    		// sprite table base steps by 128.
    	    		nameBase=(regs[2]&0xf)<<10;
    	    		spriteBase=(regs[5]&0x7f)<<7;
    				break;
    	    	case 1:
    				if((regs[0]&0x2)==0x2) {
    					if(((latch&0x18)>>3)==0) mode=2;
    				} else {
    					switch((latch&0x18)>>3) {
    					case 0:	
    						mode=1;
    						break;
    					case 1:
    						mode=3;
    						break;
    					case 2:
    						mode=0;
    						break;
    					}
    				}
    	    		if(mode==2) {
    	    			colorBase=(regs[3]&0x80)<<6;
    	    			patternBase=(regs[4]&0x4)<<11;
    	    		} else {
    	    			colorBase=(regs[3])<<6;
    	    			patternBase=(regs[4]&7)<<11;
    	    		}
    	    		nameBase=(regs[2]&0xf)<<10;
    	    		spriteBase=(regs[5]&0x7f)<<7;
    	    		break;
       			case 2:
       	    		nameBase=(regs[2]&0xf)<<10;
    				// Registers 2-5 and unknown numbers leave through the label and skip the
    				// spritePatternBase update. Registers 0, 1 and 6 fall through to it.
    				break command;
       	    	case 3:
    	    		if(mode==2) {
    					colorBase=(regs[3]&0x80)<<6;
    				}else{
    					colorBase=regs[3]<<6;
    				}
    	    		break command;
       	    	case 4:
    	    		if(mode==2) {
    	    			patternBase=(regs[4]&0x4)<<11;
    	    		} else {
    	    			patternBase=(regs[4]&0x7)<<11;
    	    		}
    	    		break command;
       			case 5:
    	    		spriteBase=(regs[5]&0x7f)<<7;
    	    		break command;
    	    	case 6:
    	    		break;
    	    	default:
    	    		break command;
    	    	}
   				spritePatternBase=(regs[6]&0x7)<<11;
    	    	break;
    	    }
    	}
       	// flipFlop toggles on every call, so command bytes must arrive strictly in pairs; one
       	// stray write shifts every later pair.
       	flipFlop=!flipFlop;
       	if(oldColorBase!=colorBase||oldNameBase!=nameBase||oldPatternBase!=patternBase||oldMode!=mode||oldReg7!=regs[7]) redrawAll=true;
    }
    
    /**
     * Stores a byte and steps the address, wrapping at 16 KB. Only a byte that actually changes
     * queues the cells it affects: cells showing an edited pattern, the cell whose name byte
     * changed, and in modes 1 and 2 the cells whose colours changed.
     */
    public static void writeData(int data) {
    	boolean write=(ram[address]!=data);
    	ram[address++]=data;
    	address%=0x4000;
    	if(write) {
    		int patternBlock=mode!=2?2048:2048*3;
    		int maxBytes=mode!=0?768:960;
        	int maxColor=mode!=2?32:32*192;
			// The address is already one past the written byte, hence the > and <= bounds and the
			// -1 offsets. A write at patternBase+17 gives character 17/8 = 2.
			if(address>patternBase&&address<=patternBase+patternBlock) {
				//character updated, get name table address
	    		int c=((address-patternBase-1)/8)%256;
	    		// In mode 2 the %256 folds the three banks together, so matching cells in all
	    		// three thirds are queued.
	    		for(int i=nameBase;i<nameBase+maxBytes;i++) {
	    			if(ram[i]==c) {
		    			if(dirtyHead==-1) {
		    				dirtyHead=i-nameBase;
		    				dirtyTail=i-nameBase;
		    			} else {
		    				if(dirtyNext[i-nameBase]==-1) {
		    					dirtyNext[dirtyTail]=i-nameBase;
		    					dirtyTail=i-nameBase;
		    				}
		    			}
		    		}
	    		}
			}
			if(address>nameBase&&address<=nameBase+maxBytes) {
				if(dirtyHead==-1) {
					dirtyHead=address-nameBase-1;
    				dirtyTail=address-nameBase-1;
				} else {
					if(dirtyNext[address-nameBase-1]==-1) {
						dirtyNext[dirtyTail]=address-nameBase-1;
    					dirtyTail=address-nameBase-1;
					}
				}
			}
			if(address>colorBase&&address<=colorBase+maxColor&&mode!=0) {
	    		switch(mode) {
	    		case 1:
	    			// Colour byte n covers characters 8n to 8n+7, so writing byte 2 queues cells
	    			// that show characters 16 to 23.
	    			int firstChar=(address-colorBase-1)*8;
		    		for(int i=nameBase;i<nameBase+768;i++) {
		    			if(ram[i]>=firstChar&&ram[i]<firstChar+8) {
			    			if(dirtyHead==-1) {
			    				dirtyHead=i-nameBase;
			    				dirtyTail=i-nameBase;
			    			} else {
			    				if(dirtyNext[i-nameBase]==-1) {
			    					dirtyNext[dirtyTail]=i-nameBase;
			    					dirtyTail=i-nameBase;
			    				}
			    			}
			    		}
		    		}
		    		break;
	    		case 2: 
	    			// Each mode 2 colour byte is one line of one character in one third. Offset
	    			// 2100 is character 262, which is third 1, character 6, so only that third's
	    			// 256 cells are searched.
	    			int character=(address-colorBase-1)/8;
	    			int y=character/256;
	    			character%=256;
	    			for(int i=nameBase+y*256;i<nameBase+y*256+256;i++) {
	    				if(ram[i]==character) {
	    					if(dirtyHead==-1) {
	    						dirtyHead=i-nameBase;
	    						dirtyTail=i-nameBase;
	    					} else {
	    						if(dirtyNext[i-nameBase]==-1) {
	    							dirtyNext[dirtyTail]=i-nameBase;
	    							dirtyTail=i-nameBase;
	    						}
	    					}
	    				}
	    			}
	    			break;
	    		case 3:
	    			break;
	    		}
			}
    	}
    }

	/**
	 * Returns the pending flags and clears them, so the bit 7 set by endFrame is seen by one read
	 * only.
	 */
	public static int readStatus() {
    	int t=interruptFlags;
    	interruptFlags=0;
    	return t;
    }
    
    /**
     * Reads lag one byte behind: each call returns the prefetched byte and loads the next one,
     * then advances the address.
     */
    public static int readData() {
    	int t=readBuffer;
    	readBuffer=ram[address++];
    	address%=0x4000;
    	return t;
    }
    
    /**
     * Draws sprites from 4-byte entries (y, x, pattern number, colour). It also queues the cells
     * under each sprite, so the next frame's dirty rendering repaints the background there.
     */
    private void renderSprites() {
    	int magnification=((regs[1]&0x2)>0)?4:1;
    	int spriteLoc;
    	// Scans at most 32 entries and stops at a y of 208. Stepping back one entry leaves the
    	// last active sprite, which is drawn first, so lower-numbered sprites end on top; a 208 in
    	// the first entry draws nothing.
    	for(spriteLoc=spriteBase;spriteLoc<spriteBase+128&&ram[spriteLoc]!=208;spriteLoc+=4); 
    	spriteLoc-=4;
    	for(;spriteLoc>=spriteBase;spriteLoc-=4) {
    		// The 3×3 cells from the sprite's corner cell, at offsets 0 to 66 on the 32-column
    		// grid, are queued. This covers a 16-pixel sprite at any offset within its cell.
    		int tileRow=(ram[spriteLoc]+1)/8;
    		int realtile;
    		if((realtile=tileRow*32+ram[spriteLoc+1]/8)<768)
    		if(dirtyHead==-1) {
    			dirtyTail=realtile;
				dirtyHead=realtile;
				if(dirtyNext[realtile]==-1) {
	    			dirtyNext[dirtyTail]=realtile;
					dirtyTail=realtile;
	    		}
				if(dirtyNext[realtile+1]==-1&&realtile+1<768) {
	    			dirtyNext[dirtyTail]=realtile+1;
					dirtyTail=realtile+1;
	    		}
				if(dirtyNext[realtile+32]==-1&&realtile+32<768) {
	    			dirtyNext[dirtyTail]=realtile+32;
					dirtyTail=realtile+32;
	    		}
				if(dirtyNext[realtile+33]==-1&&realtile+33<768) {
	    			dirtyNext[dirtyTail]=realtile+33;
					dirtyTail=realtile+33;
	    		}
				if(dirtyNext[realtile+2]==-1&&realtile+2<768) {
	    			dirtyNext[dirtyTail]=realtile+2;
					dirtyTail=realtile+2;
	    		}
				if(dirtyNext[realtile+34]==-1&&realtile+34<768) {
	    			dirtyNext[dirtyTail]=realtile+34;
					dirtyTail=realtile+34;
	    		}
				if(dirtyNext[realtile+64]==-1&&realtile+64<768) {
	    			dirtyNext[dirtyTail]=realtile+64;
					dirtyTail=realtile+64;
	    		}
				if(dirtyNext[realtile+65]==-1&&realtile+65<768) {
	    			dirtyNext[dirtyTail]=realtile+65;
					dirtyTail=realtile+65;
	    		}
				if(dirtyNext[realtile+66]==-1&&realtile+66<768) {
	    			dirtyNext[dirtyTail]=realtile+66;
					dirtyTail=realtile+66;
	    		}
    		} else {
    			if(dirtyNext[realtile]==-1) {
	    			dirtyNext[dirtyTail]=realtile;
					dirtyTail=realtile;
	    		}
				if(dirtyNext[realtile+1]==-1&&realtile+1<768) {
	    			dirtyNext[dirtyTail]=realtile+1;
					dirtyTail=realtile+1;
	    		}
				if(dirtyNext[realtile+32]==-1&&realtile+32<768) {
	    			dirtyNext[dirtyTail]=realtile+32;
					dirtyTail=realtile+32;
	    		}
				if(dirtyNext[realtile+33]==-1&&realtile+33<768) {
	    			dirtyNext[dirtyTail]=realtile+33;
					dirtyTail=realtile+33;
	    		}
				if(dirtyNext[realtile+2]==-1&&realtile+2<768) {
	    			dirtyNext[dirtyTail]=realtile+2;
					dirtyTail=realtile+2;
	    		}
				if(dirtyNext[realtile+34]==-1&&realtile+34<768) {
	    			dirtyNext[dirtyTail]=realtile+34;
					dirtyTail=realtile+34;
	    		}
				if(dirtyNext[realtile+64]==-1&&realtile+64<768) {
	    			dirtyNext[dirtyTail]=realtile+64;
					dirtyTail=realtile+64;
	    		}
				if(dirtyNext[realtile+65]==-1&&realtile+65<768) {
	    			dirtyNext[dirtyTail]=realtile+65;
					dirtyTail=realtile+65;
	    		}
				if(dirtyNext[realtile+66]==-1&&realtile+66<768) {
	    			dirtyNext[dirtyTail]=realtile+66;
					dirtyTail=realtile+66;
	    		}
    		}
	    	for(int i=0;i<magnification;i++) {
	    		int pattern=spritePatternBase+ram[spriteLoc+2]*8+8*i;  
	    		int ptr=0;
	    		switch(i) {
	    		case 0:
	    			// Quarters run top-left, bottom-left, top-right, bottom-right, matching
	    			// consecutive 8-byte patterns. Drawing starts one line below y, so y 0x10 and
	    			// x 0x20 start at 0x20+256*17.
	    			ptr=ram[spriteLoc+1]+256*(ram[spriteLoc]+1);
	    			break;
	    		case 1:
	    			ptr=ram[spriteLoc+1]+256*(ram[spriteLoc]+9);
	    			break;
	    		case 2:
	    			ptr=8+ram[spriteLoc+1]+256*(ram[spriteLoc]+1);
	    			break;
	    		case 3:
	    			ptr=8+ram[spriteLoc+1]+256*(ram[spriteLoc]+9);
	    			break;
	    		}
	    		// 0xB800 is 184 lines of 256, so every block that is kept has all eight of its
	    		// rows inside the 192-line buffer.
	    		if((ptr<0||ptr>=0xB800)) continue;
	    		// Only set bits are drawn, so clear bits leave the background visible. Colour 0 is
	    		// transparent, so such a sprite draws nothing.
	    		int color=ram[spriteLoc+3]&0x0F;
	    		if(color==0) continue;
	    		for(int j=pattern;j<pattern+8;j++)
	    			for(int k=0;k<8;k++)
	    				if((ram[j]&(1<<(7-k)))>0)
	    					frameBuffer[ptr+k+((j-pattern)<<8)]=palette[color].rgb;	    					
	    	}
    	}
	}
    
    /**
     * Renders only when bit 6 of register 1 is set; otherwise the last picture stays. Either way
     * it sets status bit 7 and requests a repaint.
     */
    public final void endFrame() {
		if((regs[1]&0x40)>0) {
			if(redrawAll) 
				renderAll(); 
			else
				renderDirty();
			if(mode!=0) renderSprites();
			redrawAll=false;
		}
		interruptFlags|=0x80;
		refresh();
    }
    
    //draw the frame buffer on the canvas
    public final void paint(Graphics g) {
    	// With processAlpha false, the packed colours, which carry no alpha byte, draw opaque.
    	g.drawRGB(frameBuffer, 0, 256, 0,0,256,192,false);
    }

    int pressedKey, releasedKey;

	public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        releasedKey = 0;
        System.out.println("Key code: "+keyCode);
    }
    
    public final void keyReleased(int keyCode) {
        releasedKey = keyCode;
        pressedKey = 0;
    }
}
