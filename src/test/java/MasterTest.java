import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MasterTest {

    static File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/0:/Misc/Patches/ptc");
    Master master;

    // Starts the MIDlet headless on an empty patch folder.
    @Before
    public void emptyFolder() throws Exception {
        folder.mkdirs();
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) files[i].delete();
        start();
    }

    void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Master"});
        master = (Master) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable shown() throws Exception {
        Thread.sleep(200);
        return Master.display.getCurrent();
    }

    static void writeFile(String name, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(bytes);
        out.close();
    }

    @Test
    public void startListsPatchesMarkingFlaggedAndExitEnds() throws Exception {
        writeFile("0000001a.ptc", new byte[] {(byte) 0x80});
        start();
        List list = (List) shown();
        assertEquals(2, list.size());
        assertEquals("* Clock", list.getString(0));
        assertEquals("Caller", list.getString(1));

        master.commandAction(master.exitCommand, list);
        Thread.sleep(200);
        assertNotSame(master, MIDletBridge.getCurrentMIDlet());
    }
}
