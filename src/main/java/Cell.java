import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * One line of the project description: a patch (type 0) or one of its fields.
 */

public class Cell {

    /**
     * Each lookup below gives 0 for an absent attribute, so a line without type is read as a
     * patch.
     */
    public FieldSpec spec;
    public int type;

    // The position of a type 15 or 16 field, with its rectangle size.
    public int x, y, w, h;
    public int defaultX, defaultY;

    // The form item that edits this field.
    public Item choice;


    /**
     * Constructor.
     */

    public Cell(String line) {
        spec = new FieldSpec(line);
        type = spec.lookup("type");
        x = spec.lookup("x");
        y = spec.lookup("y");
        w = spec.lookup("w");
        h = spec.lookup("h");
    }


    // ----------------------------------------------------------------
    // Methods.
    // ----------------------------------------------------------------

    /**
     * Makes the form item that shows this field's value in the record.
     */

    public Item read(PatchRecord record) {
        String name = spec.lookupString("name");
        String text;
        switch (type) {
          case 15: case 16: {
            int[] pair = (type == 15) ? record.readBytePair(spec) : record.readWordPair(spec);
            // x must be set before isSet below, which reads it.
            defaultX = x = pair[0];
            defaultY = y = pair[1];
            ChoiceGroup group = new ChoiceGroup(null, Choice.MULTIPLE);
            group.append(name, null);
            group.setSelectedIndex(0, isSet());
            choice = group;
            return choice;
          }
          // Types 1 to 3 show decimal text and get a NUMERIC field; every type not listed reads as
          // a hex int.
          case 1: text = "" + record.readInt(spec); break;
          case 2: text = "" + record.readShort(spec); break;
          case 3: text = "" + record.readBits(spec); break;
          case 4: text = record.readString(spec); break;
          case 5: text = record.readUtf16(spec); break;
          case 6: text = record.readHex(spec); break;
          default: text = record.readHexInt(spec); break;
        }
        // Leaves room to type more than the field holds, so that the writers' checks can refuse it.
        choice = new TextField(name, text, spec.size * 2 + 32,
            (type <= 3) ? TextField.NUMERIC : TextField.ANY);
        return choice;
    }

    /**
     * Writes the item's value into the record; the writers' checks throw.
     */

    public void write(PatchRecord record) throws Exception {
        if (type == 15 || type == 16) {
            int[] pair = new int[] { x, y };
            if (type == 15) record.writeBytePair(spec, pair); else record.writeWordPair(spec, pair);
            return;
        }
        // The cast holds only after read, which makes a TextField for every type but 15 and 16.
        String text = ((TextField) choice).getString();
        switch (type) {
          // Types 1 and 2 parse as long, so a value past the int range still reaches the writer's
          // range check; text that is not a number throws here.
          case 1: record.writeInt(spec, Long.parseLong(text)); break;
          case 2: record.writeShort(spec, Long.parseLong(text)); break;
          case 3: record.writeBits(spec, Integer.parseInt(text)); break;
          case 4: record.writeString(spec, text); break;
          case 5: record.writeUtf16(spec, text); break;
          case 6: record.writeHex(spec, text); break;
          default: record.writeHexInt(spec, text); break;
        }
    }

    /**
     * Whether a position holds a value; type 16 marks unset with the 0x8000 bit of x, type 15
     * with 0xFF.
     */

    public boolean isSet() {
        // For type 15, x = 0xFF is unset. For type 16, x = 0x8064 is unset and 0x0064 is set.
        return (type == 16) ? (x & 0x8000) == 0 : x != 0xFF;
    }

    /**
     * Marks a position unset, the way EditorCanvas's cancel does.
     */

    public void unset() {
        if (type == 16) {
            // Only the flag bit changes, so x = 0x0064 becomes 0x8064 and y is kept.
            x |= 0x8000;
        } else {
            x = y = 0xFF;
        }
    }
}
