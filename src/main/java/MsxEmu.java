/*
 * Runs the MSX emulator as a MIDlet. Construction builds the core, loads the BIOS and an initial
 * cart into slot 2, starts a thread that runs core.execute, and shows a list of ROM names read
 * from /roms.txt. Choosing OK loads the selected name as /<name>.rom into slot 2 and switches to
 * the video canvas, BACK returns to the list, and EXIT ends the MIDlet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * MSX emulator J2ME
 */
public class MsxEmu extends MIDlet implements Runnable, CommandListener
{

    Thread thread;
    Display display = Display.getDisplay( this );
    MsxCore core;
    String romPath;
    private static String defaultCartPath = null;
    private static String cartPath = null;
    private static String megaromType = null;
    private static String defaultMegaromType = null;
    Command okCommand = new Command( "OK", Command.OK, 0 );
    Command backCommand = new Command( "BACK", Command.BACK, 1 );
    Command exitCommand = new Command( "EXIT", Command.EXIT, 2 );
    /**
     * Built during field initialization, so readLines runs before the constructor body; each line
     * is a ROM name without the leading slash or the .rom suffix.
     */
    List romList = new List("Roms", List.IMPLICIT, readLines("/roms.txt"), null);

    public MsxEmu()
    {
        romList.addCommand( okCommand );
        romList.addCommand( exitCommand );
        romList.setCommandListener( this );
        core = null;
        romPath = null;
        try {romPath = ""; } catch (Exception e) { romPath=null;}
        try {cartPath = ""; } catch (Exception e) { cartPath=defaultCartPath; }
        try {megaromType = ""; } catch (Exception e) { megaromType=defaultMegaromType; }
        if ( core == null )
        {
            try
            {
                System.out.println("Iniciando o MSX");
                core = new MsxCore(this);
                core.loadBios();
                core.loadCart(cartPath, 2, megaromType);
                System.out.println("Leitura Ok");
            }
            catch ( Exception et )
            {
                // Without a core the MIDlet cannot run, so the start fails with the cause.
                throw new RuntimeException("MSX start failed: " + et);
            }
        }

        // BACK is attached to the canvas, while the list carries OK and EXIT; commandAction tells
        // the commands apart by identity.
        core.vdp.addCommand(backCommand);
        // The core starts running here while the list is shown, before any ROM is chosen.
        thread = new Thread(this);
        thread.start();
        display.setCurrent(romList );
    }

    /**
      * Processa os comandos
      * @param c . O comando
      * @param s .A tela Displayable
      */
    public void commandAction(Command c, Displayable s) {
        if(c == okCommand)
        {
          // The chosen name becomes a resource path, so Game becomes /Game.rom; loadCart sets
          // resetPending, so memory is rebuilt at the core's next frame.
          core.loadCart("/"+romList.getString(romList.getSelectedIndex())+".rom", 2, megaromType);
          display.setCurrent(core.vdp);
          // The canvas gets this listener when it is shown, so its BACK command reaches
          // commandAction.
          core.vdp.setCommandListener(this);
        }
        if(c == backCommand)
        {
          display.setCurrent(romList);
          romList.setCommandListener(this);
        }
        if ( c == exitCommand)
            notifyDestroyed();
    }

    /** Um loop para executar o nucleo do MSX em um Thread */
    public void run()
    {
        if ( core != null )
        {
            System.out.println("Executando");
            core.execute();
        }
    }

    public void startApp()
    {
        // The host shows a screen set in the constructor only once it is set again here.
        display.setCurrent(display.getCurrent());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public final String[] readLines(String nomeArq)
    {
            String[] str = null;
            try {
                int nbytes = 0;
                InputStream fb = this.getClass().getResourceAsStream(nomeArq);
                // The resource is read twice: once byte by byte to learn its length, then again
                // into a buffer of exactly that size.
                while (fb.read() != -1)
                    nbytes++;
                fb.close();

                fb = this.getClass().getResourceAsStream(nomeArq);
                byte[] buffer = new byte[nbytes];
                new DataInputStream(fb).readFully(buffer);
                fb.close();

                // One line per CR plus one, so text that ends in CR gets a final empty entry.
                int nlines = 1;
                for (int i = 0; i < buffer.length; i++) {
                    if (buffer[i] == 0x0d) nlines++;
                }
                str = new String[nlines];
                for (int i = 0; i < str.length; i++) {
                    str[i] = "";
                }
                byte ch;
                int nl = 0;
                for (int i = 0; i < buffer.length; i++) {
                    ch = buffer[i];
                    if (ch == 0x0d) {
                        nl++;
                        // Skips the byte after each CR, taking it as the LF of a CR LF pair.
                        i++;
                    } else {
                        // cria string acumulando cada caracter lido
                        str[nl] += (char) ch;
                        // The two characters backslash and n become a space and a real newline, so
                        // one list entry can show on two rows.
                        if ( str[nl].endsWith("\\n") )
                            str[nl] = str[nl].substring(0,str[nl].length()-2)+" \n";
                        if ( str[nl].endsWith("\\r") )
                            str[nl] = str[nl].substring(0,str[nl].length()-2)+" \r";
                    }
                }
            } catch (IOException ex) { ex.printStackTrace(); }
            return str;
    }

}
