/*
 * Shows one exception's text on a form and returns to a given screen when OK is pressed. The
 * static strings are message texts that the record writers' checks use, and tests compare the
 * shown text against them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows an error's message, and goes back with OK.
 */

public class ErrorScreen extends Form
implements CommandListener
{

    // ----------------------------------------------------------------
    // Texts of the messages that PatchRecord throws.
    // ----------------------------------------------------------------

    public static String minLabel = "Allowed range:";
    /**
     * The test expects a range message as minLabel, a line break, the minimum, maxLabel and the
     * maximum, e.g. "Allowed range:\n0 to 1000" for min 0 and max 1000.
     */
    public static String maxLabel = "to";
    public static String stringTooLong = "The text is too long.";
    public static String bytesTooLong = "The text takes too many bytes.";
    public static String invalidHexValue = "The address must start with A0 to A3 or A8.";
    public static String oddHexLength = "A hex value needs an even number of digits.";
    public static String invalidHexDigit = "Only 0 to 9 and A to F are hex digits.";


    /**
     * Screen that OK returns to; Master passes null when the project fails to load in startApp.
     */
    Displayable previous;

    public ErrorScreen(Exception e, Displayable previous) {
        super("Error");
        this.previous = previous;
        String message = e.getMessage();
        // An exception without a message falls back to toString, which gives at least the class
        // name, so the form is never empty.
        append((message == null) ? e.toString() : message);
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Ignores which command fired, so any command, including the null the test passes, goes
        // back.
        Master.display.setCurrent(previous);
    }
}
