import static org.junit.Assert.*;

import org.junit.Test;

public class PatchRecordTest {

    @Test
    public void fieldsKeepTheirByteLayout() throws Exception {
        PatchRecord record = new PatchRecord(1, new byte[] {(byte) 0x5A}, true);

        // A bits write keeps the other bits of its byte.
        record.writeBits(new FieldSpec("offset=0; shift=2; mask=3"), 1);
        // 0x5A with bits 2 and 3 cleared is 0x52; 1 shifted by 2 makes 0x56.
        assertEquals(0x56, record.data[0]);

        // A short reads back sign-extended.
        FieldSpec word = new FieldSpec("offset=2");
        record.writeShort(word, -2);
        // -2 is stored as FE FF and reads back as -2, not 65534.
        assertEquals(-2, record.readShort(word));

        // A hex int is stored little-endian, and all zero reads as NULL.
        FieldSpec address = new FieldSpec("offset=4");
        record.writeHexInt(address, "A0001234");
        assertEquals(0x34, record.data[4]);
        assertEquals((byte) 0xA0, record.data[7]);
        assertEquals("a0001234", record.readHexInt(address));
        record.writeHexInt(address, "A0");
        // Short hex text fills from the high byte: "A0" reads back as a0000000.
        assertEquals("a0000000", record.readHexInt(address));
        record.writeHexInt(address, "0");
        assertEquals("NULL", record.readHexInt(address));

        // UTF-16 text is cut at its size.
        FieldSpec text = new FieldSpec("offset=8; size=3");
        record.writeUtf16(text, "abcdef");
        // size counts characters, so "abcdef" keeps three.
        assertEquals("abc", record.readUtf16(text));

        // writeBytes past the end grows the record and keeps what it held.
        int length = record.data.length;
        // The two bytes at length and length + 1 are the gap left before the written pair.
        record.writeBytes(length + 2, new byte[] {7, 8}, 2);
        assertEquals(length + 4, record.data.length);
        assertEquals(0x56, record.data[0]);
        assertEquals(8, record.data[length + 3]);
    }
}
