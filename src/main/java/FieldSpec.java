import java.util.Hashtable;

/**
 * The attributes of one line of the project description, such as
 * "type=1; name=Interval; offset=4; min=0; max=1000; value=250".
 */

public class FieldSpec {

    public int offset;
    public int index;
    public int shift;
    public int mask;
    public int size;

    Hashtable attributes = new Hashtable();


    /**
     * Constructor.
     */

    public FieldSpec(String line) {
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(';', start);
            if (end < 0) end = line.length();
            String pair = line.substring(start, end);
            int equals = pair.indexOf('=');
            // Parts without '=' or with an empty key are dropped; a repeated key keeps its last
            // value.
            if (equals > 0) {
                attributes.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
            start = end + 1;
        }
        offset = lookup("offset");
        // Index -1 means the field has no index.
        index = (lookupString("index") == null) ? -1 : lookup("index");
        shift = lookup("shift");
        mask = lookup("mask");
        size = lookup("size");
    }


    // ----------------------------------------------------------------
    // Methods.
    // ----------------------------------------------------------------

    public String lookupString(String key) {
        return (String) attributes.get(key);
    }

    public int lookup(String key) {
        String s = lookupString(key);
        if (s == null) return 0;
        // The cast wraps, so 0xFFFFFFFF gives -1.
        return (int) parseNumber(s);
    }

    // The attribute is a comma-separated list; returns its element at index.
    public int lookup(String key, int index) {
        String s = lookupString(key);
        if (s == null) return 0;
        int start = 0;
        // Past the list's end, indexOf gives -1 and start falls back to 0: index 2 of "1,2" gives
        // 1.
        for (int i = 0; i < index; ++i) start = s.indexOf(',', start) + 1;
        int end = s.indexOf(',', start);
        if (end < 0) end = s.length();
        return (int) parseNumber(s.substring(start, end).trim());
    }

    // A new array on each call, since writeBits changes the one it gets.
    public long[] range() {
        long[] range = new long[2];
        // Absent bounds let any signed or unsigned 32-bit value pass.
        range[0] = (lookupString("min") == null) ? -2147483648L : parseNumber(lookupString("min"));
        range[1] = (lookupString("max") == null) ? 4294967295L : parseNumber(lookupString("max"));
        return range;
    }

    // Decimal, or hex after 0x.
    static long parseNumber(String s) {
        // Long.parseLong throws NumberFormatException on other text; a minus sign works only in
        // the decimal form.
        if (s.startsWith("0x") || s.startsWith("0X")) return Long.parseLong(s.substring(2), 16);
        return Long.parseLong(s);
    }
}
