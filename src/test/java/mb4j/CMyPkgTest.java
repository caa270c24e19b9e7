/*
 * Unit tests for CMyPkg, built around a shared fixture: filled stores five typed fields, three in
 * the default group and two in "ACC", and check reads them back by the same group and type.
 * COrbCliTest reuses this pair to confirm that a package comes back intact from the broker.
 */
package mb4j;

import static org.junit.Assert.*;
import java.util.*;
import org.junit.Test;

public class CMyPkgTest
{
    static CMyPkg filled()
    {
        CMyPkg p = new CMyPkg();
        p.addShort("s", (short) -3);
        p.addInt("i", 70000);
        p.addLong("l", Long.MAX_VALUE, "ACC");
        p.addDouble("d", 2.5);
        p.addString("t", "a b\nc", "ACC");
        return p;
    }

    static void check(CMyPkg p)
    {
        assertEquals(-3, p.getShort("s"));
        assertEquals(70000, p.getInt("i"));
        assertEquals(Long.MAX_VALUE, p.getLong("l", "ACC"));
        assertEquals(2.5, p.getDouble("d"), 0);
        assertEquals("a b\nc", p.getString("t", "ACC"));
    }

    @Test
    public void fieldsByGroupAndType()
    {
        CMyPkg p = filled();
        check(p);
        // The double 2.5 read through getInt comes back as 2.
        assertEquals(2, p.getInt("d"));
        // "t" exists only in the ACC group, so reading it from the default group yields "".
        assertEquals("", p.getString("t"));
        // Adding under an existing name replaces the value instead of adding a second field.
        p.addInt("i", 5);
        assertEquals(5, p.getInt("i"));
        List<String> names = new ArrayList<>();
        for (Object o : p.getFields())
            names.add(String.join(".", (String[]) o));
        // Only default-group names are listed, and "i" keeps its place after being replaced.
        assertEquals(Arrays.asList("DEFAULT.s", "DEFAULT.i", "DEFAULT.d"), names);
    }

    @Test
    public void packUnpack()
    {
        CMyPkg q = new CMyPkg();
        q.addInt("old", 1);
        assertEquals(0, q.unpack(filled().pack()));
        check(q);
        // Unpacking discards earlier contents, so the missing int reads as 0.
        assertEquals(0, q.getInt("old"));
        assertEquals(-1, q.unpack("no package"));
        // Text that starts like a packed package but is incomplete is also rejected.
        assertEquals(-1, q.unpack("mb4j1\ni 9 1\nDEFAULT.x"));
    }

    @Test
    public void parseXml()
    {
        CMyPkg p = new CMyPkg();
        // An empty return means success; a field without a type attribute is read as a string.
        assertEquals("", p.parse("<pkg><DEFAULT><id type=\"int\">7</id><name>Ann</name></DEFAULT><ACC><bal type=\"double\">2.5</bal></ACC></pkg>"));
        assertEquals(7, p.getInt("id"));
        assertEquals("Ann", p.getString("name"));
        assertEquals(2.5, p.getDouble("bal", "ACC"), 0);
        assertNotEquals("", p.parse("<pkg><DEFAULT>"));
        // The error for an unsupported type names that type.
        assertTrue(p.parse("<pkg><G><x type=\"date\">1</x></G></pkg>").contains("date"));
    }

    @Test
    public void filesAndClear()
    {
        CMyPkg p = filled();
        p.addFile("/tmp/a");
        p.addFile("b");
        // File names keep their insertion order and are stored exactly as given.
        assertEquals(Arrays.asList("/tmp/a", "b"), p.getFiles());
        p.clear();
        assertEquals(0, p.getFields().size());
        assertEquals(0, p.getFiles().size());
    }
}
