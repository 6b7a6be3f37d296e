import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a list of the project's patches, and a form that edits the record of the one chosen.
 */

public class Master extends MIDlet
implements CommandListener, ItemStateListener
{

    static Display display;

    Project project;
    List list;
    Command exitCommand = new Command("Exit", Command.EXIT, 1);
    Command saveCommand = new Command("Save", Command.SCREEN, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);

    // The patch being edited: its record, its form and its fields' cells.
    PatchRecord record;
    Form form;
    int first, last;


    // ----------------------------------------------------------------
    // MIDlet.
    // ----------------------------------------------------------------

    protected void startApp() {
        display = Display.getDisplay(this);
        // startApp runs again after a pause; a list means the project is already loaded, and its
        // state is kept.
        if (list != null) return;
        try {
            project = new Project();
        } catch (Exception e) {
            display.setCurrent(new ErrorScreen(e, null));
            return;
        }
        list = new List("Patches", List.IMPLICIT);
        list.addCommand(exitCommand);
        list.setCommandListener(this);
        showList();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }


    // ----------------------------------------------------------------
    // Screens.
    // ----------------------------------------------------------------

    // Lists the patches (the type 0 cells), a patch whose flag is set marked with "* ".
    void showList() {
        list.deleteAll();
        for (int i = 0; i < project.count; i++) {
            Cell cell = project.cells[i];
            if (cell.type != 0) continue;
            String name = cell.spec.lookupString("name");
            // A leading "* " marks a patch whose flag is set.
            list.append(PatchRecord.isFlagSet(cell.spec.lookup("id")) ? "* " + name : name, null);
        }
        display.setCurrent(list);
    }

    // Opens the record of the n-th patch and shows a form with an item for each of its fields.
    void showPatch(int n) {
        int i = 0;
        while (project.cells[i].type != 0 || n-- > 0) i++;
        Cell patch = project.cells[i];
        // The patch line's size is the record's size.
        record = PatchRecord.open(patch.spec.lookup("id"), patch.spec.size);
        form = new Form(patch.spec.lookupString("name"));
        // first and last bound this patch's fields: from the cell after it to the next patch or
        // the end.
        first = i + 1;
        for (last = first; last < project.count && project.cells[last].type != 0; last++) {
            form.append(project.cells[last].read(record));
        }
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);
        display.setCurrent(form);
    }

    // Stores every field, then writes the record; the first field refused shows its error.
    void save() {
        // Only record.save writes the file, so a refused field leaves it as it was.
        try {
            for (int i = first; i < last; i++) {
                project.cells[i].write(record);
            }
        } catch (Exception e) {
            display.setCurrent(new ErrorScreen(e, form));
            return;
        }
        record.save();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND) {
            // List indexes follow patch order, since showList appends only type 0 cells, in order.
            showPatch(list.getSelectedIndex());
        } else if (c == saveCommand) {
            save();
        } else if (c == backCommand) {
            // Rebuilding the list shows a flag that the last save set.
            showList();
        }
    }

    // Checking a position's box opens the editor; clearing it marks the position unset.
    public void itemStateChanged(Item item) {
        // Only the open patch's cells are searched.
        for (int i = first; i < last; i++) {
            Cell cell = project.cells[i];
            if (cell.choice != item || (cell.type != 15 && cell.type != 16)) continue;
            if (((ChoiceGroup) item).isSelected(0)) {
                new EditorCanvas(project, cell);
            } else {
                cell.unset();
            }
        }
    }
}
