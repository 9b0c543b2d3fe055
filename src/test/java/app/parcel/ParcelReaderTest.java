/*
 * Checks ParcelReader's field framing on one real Parcel. A writer marks fields 1 to 3 with
 * beginField, and a nested reader writes fields 1 and 2 inside field 3. A reader started at
 * position 0 then seeks fields by number, and a child reader searches only within field 3.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: fields written with beginField are found by seekToField, a child reads inside one. */
@RunWith(RobolectricTestRunner.class)
public class ParcelReaderTest {
    @Test
    public void writesSeeksAndReadsInsideFields() {
        Parcel p = Parcel.obtain();
        ParcelReader w = new ParcelReader(p);
        w.beginField(1);
        p.writeInt(11);
        w.beginField(2);
        p.writeString("two");
        w.beginField(3);
        ParcelReader inner = new ParcelReader(p);
        inner.beginField(1);
        p.writeInt(31);
        inner.beginField(2);
        p.writeInt(32);
        // Rewinds so the reader starts at the first field marker.
        p.setDataPosition(0);
        ParcelReader r = new ParcelReader(p);
        assertTrue(r.seekToField(2));
        assertEquals("two", p.readString());
        assertTrue(r.seekToField(3));
        ParcelReader child = r.createChild();
        assertTrue(child.seekToField(2));
        assertEquals(32, p.readInt());
        // Field 1 lies behind the position reached at field 2, and the test expects this seek to
        // fail.
        assertFalse(child.seekToField(1));
        // No field 4 was written, so seeking past field 3 finds nothing.
        assertFalse(r.seekToField(4));
        p.recycle();
    }
}
