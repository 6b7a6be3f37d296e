import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The project description, /project.txt in the JAR: one Cell for each line, in file order.
 * Blank lines and lines starting with # are skipped; a field belongs to the patch line above it.
 */

public class Project {

    public Cell[] cells;
    public int count;


    /**
     * Constructor.
     */

    public Project() throws Exception {
        // A missing resource makes this throw, and startApp shows the error.
        InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/project.txt"), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int ch;
        do {
            ch = in.read();
            // -1 also ends a line, so the last line needs no newline; trim drops a '\r' before
            // '\n'.
            if (ch == '\n' || ch == -1) {
                String s = line.toString().trim();
                // The check follows trim, so an indented # line is skipped too.
                if (s.length() > 0 && !s.startsWith("#")) lines.addElement(new Cell(s));
                line.setLength(0);
            } else {
                line.append((char) ch);
            }
        } while (ch != -1);
        in.close();

        count = lines.size();
        cells = new Cell[count];
        lines.copyInto(cells);
    }
}
