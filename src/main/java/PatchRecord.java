/*
 * Holds one patch's bytes in memory, loaded from and saved to a file named from the patch id, and
 * decodes or encodes typed fields at the offsets a FieldSpec gives. open reads the file or makes a
 * zeroed buffer and sets loaded, and every read method returns the FieldSpec's default lookup
 * instead of buffer bytes while loaded is false, so defaults show until the first successful save.
 * Every accessor first calls ensureCapacity, so the buffer grows to cover any offset and never
 * shrinks. Multi-byte values are little-endian, the integer writes throw an Exception whose
 * message is built from ErrorScreen labels when out of range, and save writes the whole buffer
 * back.
 */
import java.io.UnsupportedEncodingException;

public class PatchRecord {

    /**
     * Lowercase digits used by toHex, so hex read from the buffer comes back lowercase, while
     * parseHex accepts either case because it upper-cases first.
     */
    public static char[] hexDigits = "0123456789abcdef".toCharArray();


    /**
     * The id of the patch.
     */

    public int patchId;

    /**
     * The data.
     */

    public byte[] data;

    /**
     * Whether the data was loaded from an existing record.
     */

    public boolean loaded;


    /**
     * Constructor.
     */

    protected PatchRecord(int patchId, byte[] data, boolean loaded) {
        this.patchId = patchId;
        this.data = data;
        this.loaded = loaded;
    }

    public static boolean isFlagSet(int patchId) {
        try {
            String path = pathFor(patchId);
            if (!FileHandle.exists(path)) return false;

            FileHandle file = FileHandle.openFile(path);
            byte[] firstByte = new byte[1];
            try {
                file.read(firstByte, 0, 1);
            } finally {
                file.close();
            }

            // Only the top bit of the first byte counts; a missing file or any exception while
            // reading gives false.
            if ((firstByte[0] & 0x80) != 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Opens an existing PatchRecord or creates a new one.
     */

    public static PatchRecord open(int patchId, int size) {
        byte[] data = null;
        boolean loaded = false;
        // A requested size of zero becomes one byte, so the fallback buffer is never empty.
        if (size == 0) size = 1;

        // look for the patch file
        try {
            String path = pathFor(patchId);
            if (!FileHandle.exists(path)) {
                loaded = false;
            } else {

                // It exists, so open it.
                FileHandle file = FileHandle.openFile(path);
                try {
                    int fileSize = file.length();
                    // An empty file is treated like a missing one, and the defaults apply.
                    if (fileSize == 0) {
                        loaded = false;
                    } else {
                        // The buffer is at least the requested size; for a 10-byte file and size
                        // 16 the buffer has 16 bytes, and bytes the file does not supply stay
                        // zero.
                        if (fileSize < size) fileSize = size;
                        data = new byte[fileSize];
                        file.read(data, 0, fileSize);
                        loaded = true;
                    }
                } finally {
                    file.close();
                }
            }
        } catch (Exception e) {
        }

        // Reached for a missing or empty file, or when an exception occurred before allocation;
        // exceptions are swallowed, so loaded stays false and reads use defaults.
        if (data == null) {
            data = new byte[size];
        }

        return new PatchRecord(patchId, data, loaded);
    }


    /**
     * Saves the data.
     */

    public void save() {
        try {
            FileHandle file = FileHandle.openFile(pathFor(patchId));
            try {
                file.write(data, 0, data.length);
            } finally {
                file.close();
            }
            // Set only after the write succeeds, so later reads come from the buffer rather than
            // from FieldSpec defaults.
            loaded = true;
        } catch (Exception e) {
            // On failure the error screen is given the current screen to return to, and loaded
            // keeps its old value.
            Master.display.setCurrent(new ErrorScreen(e, Master.display.getCurrent()));
        }
    }


    // ----------------------------------------------------------------
    // Methods to access different kinds of fields.
    // ----------------------------------------------------------------

    public int readInt(FieldSpec field) {
        int offset = field.offset;
        ensureCapacity(offset + 4);
        if (!loaded) {
            // An index of -1 means the field has no indexed default, so the plain "value" lookup
            // is used.
            return field.index == -1 ? field.lookup("value") : field.lookup("value", field.index);
        }
        // Bytes 10 27 00 00 give 0x2710, which is 10000.
        return
            (data[offset + 0] & 0xFF) << 0 |
            (data[offset + 1] & 0xFF) << 8 |
            (data[offset + 2] & 0xFF) << 16 |
            (data[offset + 3] & 0xFF) << 24;
    }

    public void writeInt(FieldSpec field, long v) throws Exception {
        int offset = field.offset;
        ensureCapacity(offset + 4);
        // range holds the minimum and maximum; taking v as a long lets values above the signed int
        // maximum be checked before the low 32 bits are stored.
        long[] range = field.range();
        if (v < range[0] || v > range[1]) {
            throw new Exception(ErrorScreen.minLabel + "\n" + range[0] + " " + ErrorScreen.maxLabel + " " + range[1]);
        }
        data[offset + 0] = (byte) ((v >> 0) & 0xFF);
        data[offset + 1] = (byte) ((v >> 8) & 0xFF);
        data[offset + 2] = (byte) ((v >> 16) & 0xFF);
        data[offset + 3] = (byte) ((v >> 24) & 0xFF);
    }


    public short readShort(FieldSpec field) {
        int offset = field.offset;
        ensureCapacity(offset + 2);
        int v;
        if (!loaded) {
            v = field.index == -1 ? field.lookup("value") : field.lookup("value", field.index);
        } else {
            v =
                (data[offset + 0] & 0xFF) << 0 |
                (data[offset + 1] & 0xFF) << 8 ;
        }
        // The cast sign-extends, so bytes FF FF read as -1.
        return (short) v;
    }

    public void writeShort(FieldSpec field, long v) throws Exception {
        int offset = field.offset;
        ensureCapacity(offset + 2);
        long[] range = field.range();
        if (v < range[0] || v > range[1]) {
            throw new Exception(ErrorScreen.minLabel + "\n" + range[0] + " " + ErrorScreen.maxLabel + " " + range[1]);
        }
        data[offset + 0] = (byte) ((v >> 0) & 0xFF);
        data[offset + 1] = (byte) ((v >> 8) & 0xFF);
    }


    public int readBits(FieldSpec field) {
        int offset = field.offset;
        ensureCapacity(offset + 1);
        if (!loaded) {
            return field.index == -1 ? field.lookup("value") : field.lookup("value", field.index);
        }
        // The byte is signed and the shift sign-extends, so the mask is what drops the extra bits:
        // byte 0xA5 with shift 4 and mask 0xF gives 0xA.
        return (data[offset] >> field.shift) & field.mask;
    }

    public void writeBits(FieldSpec field, int v) throws Exception {
        int offset = field.offset;
        ensureCapacity(offset + 1);
        long[] range = field.range();
        // All bits share one byte, so the maximum is capped at 255 whatever the spec allows.
        if (range[1] > 0xFFL) range[1] = 0xFFL;
        if (v < range[0] || v > range[1]) {
            throw new Exception(ErrorScreen.minLabel + "\n" + range[0] + " " + ErrorScreen.maxLabel + " " + range[1]);
        }
        // Only the masked bits are cleared and then set, so other bit fields in the same byte keep
        // their values; byte 0xA5, shift 4, mask 0xF and v 3 give 0x35.
        data[offset] &= ~(field.mask << field.shift);
        data[offset] |= (byte) ((v & field.mask) << field.shift);
    }


    public int[] readBytePair(FieldSpec field) {
        int offset = field.offset;
        ensureCapacity(offset + 2);
        int[] v = new int[2];
        if (!loaded) {
            v[0] = field.lookup("x");
            v[1] = field.lookup("y");
        } else {
            v[0] = (data[offset] & 0xff);
            v[1] = (data[offset + 1] & 0xff);
        }
        return v;
    }

    public void writeBytePair(FieldSpec field, int[] v) throws Exception {
        int offset = field.offset;
        ensureCapacity(offset + 2);
        // No range check here; each value keeps only its low 8 bits, so 300 is stored as 44.
        data[offset + 0] = (byte) (v[0]);
        data[offset + 1] = (byte) (v[1]);
    }


    public int[] readWordPair(FieldSpec field) {
        int offset = field.offset;
        ensureCapacity(offset + 4);
        int[] w = new int[2];
        if (!loaded) {
            w[0] = field.lookup("x");
            w[1] = field.lookup("y");
        } else {
            // Each coordinate is an unsigned 16-bit little-endian value, so bytes 2C 01 give 300.
            w[0] = (data[offset] & 0xff);
        	w[0] |= (data[offset + 1] & 0xff) << 8;
            w[1] = (data[offset + 2] & 0xff);
            w[1] |= (data[offset + 3] & 0xff) << 8 ;
        }
        return w;
    }

    public void writeWordPair(FieldSpec field, int[] v) throws Exception {
        int offset = field.offset;
        ensureCapacity(offset + 4);
        data[offset + 0] = (byte) (v[0] & 0xff);
        data[offset + 1] = (byte) ((v[0] >> 8) & 0xff);
        data[offset + 2] = (byte) (v[1] & 0xff);
        data[offset + 3] = (byte) ((v[1] >> 8) & 0xff);
    }


    public String readString(FieldSpec field) {
        int offset = field.offset;
        // A size of zero means 15 bytes; one extra byte of capacity is kept for a terminating
        // zero.
        int size = field.size; if (size == 0) size = 15;
        ensureCapacity(offset + size + 1);
        if (!loaded) {
            String s = field.lookupString("value");
            if (s == null) s = "";
            return s;
        }
        int limit = offset;
        while (limit - offset < size && data[limit] != 0) ++limit;
        try {
            return new String(data, offset, limit - offset, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, limit - offset);
        }
    }

    public void writeString(FieldSpec field, String s) throws Exception {
        int offset = field.offset;
        int size = field.size; if (size == 0) size = 15;
        ensureCapacity(offset + size + 1);
        // The field and its terminator are zeroed before the checks, so a rejected string still
        // leaves the field empty in the buffer.
        for (int i = 0; i <= size; ++i) data[offset + i] = 0;
        byte[] utf = s.getBytes("utf-8");
        // The character count is checked first, then the UTF-8 byte count; ten characters that
        // each need two bytes pass the first check but give 20 bytes, over the default 15.
        if (s.length() > size) throw new Exception(ErrorScreen.stringTooLong);
        if (utf.length > size) throw new Exception(ErrorScreen.bytesTooLong);
        System.arraycopy(utf, 0, data, offset, utf.length);
    }


    public String readUtf16(FieldSpec field) {
        int offset = field.offset;
        int size = field.size; if (size == 0) size = 15;
        // Each character takes two bytes, plus two bytes for the terminator.
        ensureCapacity(offset + (size * 2) + 2);
        if (!loaded) {
            String s = field.lookupString("value");
            if (s == null) s = "";
            return s;
        }
        char[] buffer = new char[size];
        int i;
        for (i = 0; i < size; ++i) {
            char ch = (char) (
                ((data[offset + i * 2 + 0] & 0xff) << 0) |
                ((data[offset + i * 2 + 1] & 0xff) << 8)
            );
            // A zero character ends the string early; otherwise at most size characters are read.
            if (ch == 0) break;
            buffer[i] = ch;
        }
        return new String(buffer, 0, i);
    }

    public void writeUtf16(FieldSpec field, String s) throws Exception {
        int offset = field.offset;
        int size = field.size; if (size == 0) size = 15;
        ensureCapacity(offset + (size * 2) + 2);
        // Clears 2*size+1 bytes, then copies at most size characters; longer input is cut off
        // without an exception.
        for (int i = 0; i <= size*2; ++i) data[offset + i] = 0;
        char[] utf = s.toCharArray();
        for (int i = 0; i < utf.length && i < size; ++i) {
            data[offset + i * 2 + 0] = (byte) (utf[i] & 0xff);
            data[offset + i * 2 + 1] = (byte) ((utf[i] >> 8) & 0xff);
        }
    }

    public String readHex(FieldSpec field) {
        int offset = field.offset;
        // field.size counts hex digits, so the byte count is half of it: a size of 8 gives 4
        // bytes, and 0 or 1 gives one byte.
        int size = field.size / 2; if (size == 0) size = 1;
        ensureCapacity(offset + size);
        if (!loaded) {
            String s = field.lookupString("value");
            try {
                if (s == null) throw new Exception();
                parseHex(s);
            } catch (Exception e) {
                // A missing default, or one parseHex rejects, is shown as "00".
                s = "00";
            }
            return s;
        }
        return toHex(data, offset, size);
    }

    public void writeHex(FieldSpec field, String s) throws Exception {
        int offset = field.offset;
        int size = field.size / 2; if (size == 0) size = 1;
        ensureCapacity(offset + size);
        for (int i = 0; i < size; ++i) data[offset + i] = 0;
        byte[] hex = parseHex(s);
        // Shorter input fills the leading bytes and leaves the rest zero, since the field was
        // cleared above.
        if (hex.length > size) throw new Exception(ErrorScreen.stringTooLong);
        if (hex != null && hex.length > 0) {
            System.arraycopy(hex, 0, data, offset, hex.length);
        }
    }

    public String readHexInt(FieldSpec field) {
        int offset = field.offset;
        ensureCapacity(offset + 4);
        if (!loaded) {
            String s = field.lookupString("value");
            try {
                if (s == null) throw new Exception();
                if (s.equals("NULL")) return s;
                parseHex(s);
            } catch (Exception e) {
                s = "NULL";
            }
            return s;
        }
        // The stored bytes are little-endian, so they are reversed to print the most significant
        // byte first: 78 56 34 A2 gives "a2345678".
        byte[] rev = new byte[4];
        rev[0] = data[offset + 3]; rev[1] = data[offset + 2];
        rev[2] = data[offset + 1]; rev[3] = data[offset + 0];
        String s = toHex(rev, 0, 4);
        if (s.equals("00000000")) s = "NULL";
        return s;
    }

    public void writeHexInt(FieldSpec field, String s) throws Exception {
        int offset = field.offset;
        ensureCapacity(offset + 4);
        for (int i = 0; i < 4; ++i) data[offset + i] = 0;
        if (s.length() == 0) return;
        // These inputs all leave the four bytes zero, which readHexInt shows as NULL.
        if (s.equals("0") || s.equals("00000000") || s.toUpperCase().equals("NULL")) return;
        byte[] hex = parseHex(s);
        int topByte = (hex[0] & 0xff);
        // The first parsed byte must be 0xa0 to 0xa3 or exactly 0xa8; anything else is rejected
        // after the field was already cleared.
        if (topByte < 0xa0 || topByte > 0xa8 || (topByte > 0xa3 && topByte < 0xa8)) {
            throw new Exception(ErrorScreen.invalidHexValue);
        }
        if (hex != null && hex.length > 0) {
            // Byte order is reversed to little-endian to match readHexInt. Shorter input leaves the
            // low bytes zero.
            for (int i = 0; i < hex.length && i < 4; ++i) data[offset + 3 - i] = hex[i];
        }
    }

    /**
     * Writes a block of bytes to the buffer.
     */

    public void writeBytes(int offset, byte[] bytes, int size) throws Exception {
        ensureCapacity(offset + size);
        System.arraycopy(bytes, 0, data, offset, size);
    }


    // ----------------------------------------------------------------
    // File paths.
    // ----------------------------------------------------------------

    public static String pathFor(int patchId) {
        String hex = Integer.toHexString(patchId);
        while (hex.length() < 8) hex = "0" + hex;
        return "0:\\Misc\\Patches\\ptc\\" + hex + ".ptc";
    }


    // ----------------------------------------------------------------
    // Hex conversion utilities.
    // ----------------------------------------------------------------

    private byte[] parseHex(String s) throws Exception {
        if (s.length() == 0) return new byte[0];
        char[] cs = s.toUpperCase().toCharArray();
        // An odd digit count cannot form whole bytes, so it is rejected before any parsing.
        if ((cs.length & 1) != 0) throw new Exception(ErrorScreen.oddHexLength);
        byte[] bytes = new byte[cs.length / 2];
        char a, b;
        for (int i = 0; i < cs.length; i += 2) {
            // Subtracting 7 maps 'A' (17 after subtracting '0') to 10. Characters below '0' wrap
            // to large char values, and those between '9' and 'A' become 16, so both fail the > 15
            // check.
            a = (char) (cs[i    ] - '0'); if (a > 9) a = (char) (a < 17 ? 16 : a - 7);
            b = (char) (cs[i + 1] - '0'); if (b > 9) b = (char) (b < 17 ? 16 : b - 7);
            if (a < 0 || b < 0 || a > 15 || b > 15) {
                throw new Exception(ErrorScreen.invalidHexDigit);
            }
            // The first digit is the high nibble, so "3F" becomes 0x3F.
            bytes[i / 2] = (byte) ((a << 4) | b);
        }
        return bytes;
    }

    private String toHex(byte[] data, int offset, int size) {
        char[] cs = new char[size * 2];
        for (int i = 0; i < size; ++i) {
            // Masking after the shift drops the sign extension of negative bytes, so 0xF0 prints
            // as "f0".
            cs[i * 2]     = hexDigits[(data[offset + i] >> 4) & 0xf];
            cs[i * 2 + 1] = hexDigits[(data[offset + i]     ) & 0xf];
        }
        return new String(cs);
    }


    // ----------------------------------------------------------------
    // Utilities.
    // ----------------------------------------------------------------

    // Makes sure there are at least 'size' bytes of data available, or
    // expands our buffer.
    private void ensureCapacity(int size) {
        // Grows to exactly the requested size; existing bytes are copied and new ones are zero.
        if (data.length < size) {
            byte[] old = data;
            data = new byte[size];
            System.arraycopy(old, 0, data, 0, old.length);
        }
    }
}
