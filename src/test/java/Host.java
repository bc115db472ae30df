import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MsxEmu once, headless, as MicroEmulator starts it, and gives the tests what they share.
 */
final class Host
{
    /**
     * One MIDlet is shared by every test class, since MicroEmulator starts only one.
     */
    private static MsxEmu midlet;

    /**
     * synchronized so that concurrent first calls start it only once.
     */
    static synchronized MsxEmu midlet()
    {
        if (midlet == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "msxemu/device.xml", "MsxEmu"});
            midlet = (MsxEmu) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** A core of its own beside the MIDlet's, once MicroEmulator's device is up. */
    static MsxCore core() throws Exception
    {
        // midlet() runs first so the device is up before the new core is built.
        return new MsxCore(midlet());
    }

    /** Writes a class-path resource into the test classes. */
    static void resource(String name, byte[] data) throws Exception
    {
        // target/test-classes is on the class path, so getResourceAsStream finds the file.
        FileOutputStream out = new FileOutputStream(new File("target/test-classes", name));
        out.write(data);
        out.close();
    }

    /**
     * For a static field, o is null.
     */
    static Object field(Class<?> c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setField(Class<?> c, Object o, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int[] frameBuffer(MsxCore core) throws Exception
    {
        return (int[]) field(VideoCanvas.class, core.vdp, "frameBuffer");
    }

    /** Waits up to 10 s for a condition that the core thread brings about. */
    static boolean await(Condition c) throws Exception
    {
        // 200 sleeps of 50 ms make 10 s, and the condition is checked once more after the last.
        for (int i = 0; i < 200 && !c.holds(); i++)
            Thread.sleep(50);
        return c.holds();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }
}
