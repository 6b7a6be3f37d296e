/*
 * Drives the Master MIDlet end to end inside a headless MicroEmulator, with its JSR-75 file system
 * mapped onto a folder under the user's home, so the records that Save writes can be read back as
 * plain files. Each test starts from an empty patch folder and a fresh MIDlet. It then opens
 * patches by simulating list selection, edits form items, and calls the MIDlet's listeners
 * directly. setCurrent takes effect asynchronously, so every check of the current screen goes
 * through shown(). The assertions depend on the bundled project description: two patches, Clock
 * and Caller, with their fields in a fixed order.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MasterTest {

    /**
     * The emulator's file system keeps drive 0: here, so the MIDlet's 0:\Misc\Patches\ptc is this
     * folder.
     */
    static File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/0:/Misc/Patches/ptc");
    Master master;

    // Starts the MIDlet headless on an empty patch folder.
    @Before
    public void emptyFolder() throws Exception {
        // mkdirs runs first so that listFiles does not return null on the first run.
        folder.mkdirs();
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) files[i].delete();
        start();
    }

    void start() throws Exception {
        // --usesystemclassloader loads Master with the test's own class loader. That lets the cast
        // below work and lets the test read Master's static display.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Master"});
        master = (Master) MIDletBridge.getCurrentMIDlet();
    }

    // Waits until the display has run the events queued so far, setCurrent's among them.
    static Displayable shown() throws Exception {
        final Object done = new Object();
        synchronized (done) {
            // callSerially runs the Runnable after the events already queued, so earlier
            // setCurrent calls have taken effect by the time it notifies.
            Master.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) { done.notify(); }
                }
            });
            // The lock is taken before queuing, so the notify cannot come before this wait. The
            // 10-second limit keeps a stuck display from hanging the test.
            done.wait(10000);
        }
        return Master.display.getCurrent();
    }

    static void writeFile(String name, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(bytes);
        out.close();
    }

    static byte[] readFile(String name) throws Exception {
        File file = new File(folder, name);
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        // A single read into an array sized from the file length is enough for these small record
        // files.
        in.read(bytes);
        in.close();
        return bytes;
    }

    // Chooses the n-th patch of the list and returns its form.
    Form open(int n) throws Exception {
        master.list.setSelectedIndex(n, true);
        // Calls the listener directly, as the List would on selection.
        master.commandAction(List.SELECT_COMMAND, master.list);
        return (Form) shown();
    }

    static TextField field(Form form, int i) {
        return (TextField) form.get(i);
    }

    // Checks or clears a position's box as the user does.
    void check(Form form, int i, boolean checked) {
        ChoiceGroup box = (ChoiceGroup) form.get(i);
        box.setSelectedIndex(0, checked);
        // Setting the selection in code does not notify the item state listener, so the test
        // passes the change to Master itself.
        master.itemStateChanged(box);
    }

    static void press(EditorCanvas editor, int key) {
        editor.keyPressed(key);
        editor.keyReleased(key);
    }

    @Test
    public void startListsPatchesMarkingFlaggedAndExitEnds() throws Exception {
        // A one-byte record holding 0x80 is enough for the list to mark Clock as flagged. start()
        // runs again so the list is built with the file present.
        writeFile("0000001a.ptc", new byte[] {(byte) 0x80});
        start();
        List list = (List) shown();
        assertEquals(2, list.size());
        assertEquals("* Clock", list.getString(0));
        assertEquals("Caller", list.getString(1));

        master.commandAction(master.exitCommand, list);
        // notifyDestroyed takes effect asynchronously; the pause gives the emulator time to drop
        // the MIDlet.
        Thread.sleep(200);
        assertNotSame(master, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void formShowsDefaultsAndSaveWritesTheRecord() throws Exception {
        Form form = open(0);
        assertEquals("Clock", form.getTitle());
        // With no record file yet, the form shows each field's default.
        assertEquals("0", field(form, 0).getString());
        assertEquals("250", field(form, 1).getString());
        assertEquals("-5", field(form, 2).getString());
        assertEquals("Hello", field(form, 3).getString());
        assertTrue(((ChoiceGroup) form.get(4)).isSelected(0));
        field(form, 0).setString("1");
        field(form, 1).setString("500");
        field(form, 3).setString("Hi there");
        master.commandAction(master.saveCommand, form);
        // When every field is accepted, Save stays on the form instead of showing an error.
        assertSame(form, shown());

        byte[] bytes = readFile("0000001a.ptc");
        // The record grows to 40 bytes. Setting the first field to 1 sets the 0x80 bit of byte 0.
        // 500 is stored little-endian as F4 01 at offset 4, -5 as FB FF at 8, and "Hi there" as
        // UTF-8 at 10 followed by a zero byte. The position 10,20 sits in bytes 26 and 27.
        assertEquals(40, bytes.length);
        assertEquals((byte) 0x80, bytes[0]);
        assertEquals((byte) 0xF4, bytes[4]);
        assertEquals(1, bytes[5]);
        assertEquals((byte) 0xFB, bytes[8]);
        assertEquals((byte) 0xFF, bytes[9]);
        assertEquals("Hi there", new String(bytes, 10, 8, "UTF-8"));
        assertEquals(0, bytes[18]);
        assertEquals(10, bytes[26]);
        assertEquals(20, bytes[27]);

        master.commandAction(master.backCommand, form);
        assertEquals("* Clock", ((List) shown()).getString(0));
        form = open(0);
        assertEquals("1", field(form, 0).getString());
        assertEquals("500", field(form, 1).getString());
        assertEquals("-5", field(form, 2).getString());
        assertEquals("Hi there", field(form, 3).getString());
    }

    @Test
    public void refusedValuesShowErrorsAndWriteNothing() throws Exception {
        // The patch, the field, the text and the message of each case.
        int[][] fields = {{0, 1}, {0, 1}, {0, 3}, {0, 3}, {1, 1}, {1, 1}, {1, 1}, {1, 2}};
        String[] texts = {"1001", "", "0123456789abcdef", "\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9", "abc", "zz", "0a0b0c0d0e", "B0001234"};
        String[] messages = {ErrorScreen.minLabel + "\n0 " + ErrorScreen.maxLabel + " 1000", null, ErrorScreen.stringTooLong,
            ErrorScreen.bytesTooLong, ErrorScreen.oddHexLength, ErrorScreen.invalidHexDigit, ErrorScreen.stringTooLong, ErrorScreen.invalidHexValue};
        // Each case opens a fresh form. folder.list() staying empty shows that no refused save
        // wrote a record.
        for (int i = 0; i < texts.length; i++) {
            Form form = open(fields[i][0]);
            field(form, fields[i][1]).setString(texts[i]);
            master.commandAction(master.saveCommand, form);
            ErrorScreen error = (ErrorScreen) shown();
            // The parser's message for the empty text is not among the fixed texts, so that case
            // checks only that an error screen appears.
            if (messages[i] != null) assertEquals(messages[i], ((StringItem) error.get(0)).getText());
            error.commandAction(null, error);
            assertSame(form, shown());
            assertEquals(0, folder.list().length);
        }

        // A record that cannot be written shows PatchRecord.save's error.
        folder.delete();
        // The ptc folder, emptied by the loop, has just been deleted, so saving has nowhere to
        // create the record.
        Form form = open(0);
        master.commandAction(master.saveCommand, form);
        assertTrue(shown() instanceof ErrorScreen);
    }

    @Test
    public void checkingAPositionPicksItOnTheScreen() throws Exception {
        Form form = open(1);
        assertFalse(((ChoiceGroup) form.get(4)).isSelected(0));
        // The other patch's position stays marked on an opaque background.
        EditorCanvas.background = Image.createImage(8, 8);
        check(form, 4, true);
        EditorCanvas editor = (EditorCanvas) shown();
        int[] pixel = new int[1];
        // Reads the off-screen buffer at 10,20, where Clock's position lies, and compares the
        // colour without its alpha byte.
        editor.buffer.getRGB(pixel, 0, 1, 10, 20, 1, 1);
        assertEquals(0xA5D3DE, pixel[0] & 0xFFFFFF);
        // 6 and 8 each move the cursor one step from its start, giving the width/2+1 and
        // height/2+1 asserted below. 5 then confirms and returns to the form.
        press(editor, Canvas.KEY_NUM6);
        press(editor, Canvas.KEY_NUM8);
        press(editor, Canvas.KEY_NUM5);
        assertSame(form, shown());
        master.commandAction(master.saveCommand, form);

        byte[] bytes = readFile("0000002b.ptc");
        assertEquals(EditorCanvas.width / 2 + 1, bytes[34] & 0xFF);
        assertEquals(EditorCanvas.height / 2 + 1, bytes[35] & 0xFF);
        // Reopening reads the saved position as set, so the box comes up checked.
        assertTrue(((ChoiceGroup) open(1).get(4)).isSelected(0));
    }

    @Test
    public void cancelAndClearingMarkPositionsUnset() throws Exception {
        // Type 15, cleared by hand.
        Form form = open(0);
        check(form, 4, false);
        master.commandAction(master.saveCommand, form);
        byte[] bytes = readFile("0000001a.ptc");
        // Clearing a type 15 box stores 0xFF in both x and y.
        assertEquals(0xFF, bytes[26] & 0xFF);
        assertEquals(0xFF, bytes[27] & 0xFF);

        // Type 15, cancelled in the editor.
        form = open(1);
        check(form, 4, true);
        press((EditorCanvas) shown(), Canvas.KEY_NUM0);
        // 0 cancels the editor, and the box ends up cleared again.
        assertFalse(((ChoiceGroup) form.get(4)).isSelected(0));

        // Type 16 opens at x without its 0x8000 bit; cancelled, then confirmed and cleared by hand.
        check(form, 5, true);
        EditorCanvas editor = (EditorCanvas) shown();
        assertEquals(100, editor.cursor.x);
        press(editor, Canvas.KEY_NUM0);
        master.commandAction(master.saveCommand, form);
        bytes = readFile("0000002b.ptc");
        // After the cancel, the type 15 position reads FF FF and the type 16 word stays 0x8064,
        // stored little-endian: x is 100 with the unset bit set.
        assertEquals(0xFF, bytes[34] & 0xFF);
        assertEquals(0xFF, bytes[35] & 0xFF);
        assertEquals(0x64, bytes[36]);
        assertEquals((byte) 0x80, bytes[37]);

        check(form, 5, true);
        press((EditorCanvas) shown(), Canvas.KEY_NUM5);
        // Confirming and then clearing sets the 0x8000 bit again, so the saved bytes match the
        // cancelled state.
        check(form, 5, false);
        master.commandAction(master.saveCommand, form);
        bytes = readFile("0000002b.ptc");
        assertEquals(0x64, bytes[36]);
        assertEquals((byte) 0x80, bytes[37]);
    }

    @Test
    public void loadImageReadsThePatchFolder() throws Exception {
        // No file exists yet, and loadImage returns null rather than throwing.
        assertNull(EditorCanvas.loadImage("screen.png"));
        byte[] png = new byte[70];
        // Copies a bundled PNG into the patch folder with one read into a 70-byte buffer.
        getClass().getResourceAsStream("/images/grid.png").read(png);
        writeFile("screen.png", png);
        assertNotNull(EditorCanvas.loadImage("screen.png"));
    }
}
