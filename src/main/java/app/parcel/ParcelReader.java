/*
 * Reads and writes a layout of size-prefixed fields in one region of a Parcel, from offset to end.
 * Each field is a size word, an id word and its payload. beginField reserves the size word and
 * fills in the previous field's size once the next field begins. seekToField scans forward from
 * position, jumping from header to header until it reaches the requested id or passes it.
 * createChild makes a reader for a nested region that shares the parcel and the slot maps.
 */
package app.parcel;

import android.os.Parcel;
import android.util.ArrayMap;
import android.util.SparseIntArray;

public final class ParcelReader extends ParcelReaderBase {
    public final Parcel parcel;
    public final int offset;
    public final int end;
    public final String prefix;
    public int position;
    public final SparseIntArray fieldStarts = new SparseIntArray();
    /**
     * Id of the field being written, whose size word is still waiting to be filled in; -1 before
     * any field.
     */
    public int currentField = -1;
    /**
     * Id from the last header seekToField read; -1 before any.
     */
    public int fieldId = -1;

    @Override
    public final boolean seekToField(int field) {
        while (true) {
            int current = this.position;
            int limit = this.end;
            if (current >= limit) {
                // At the region's end, the last header read decides the result.
                return this.fieldId == field;
            }
            int id = this.fieldId;
            if (id == field) {
                return true;
            }
            // Ids are compared as decimal strings: at id 3, a seek for 12 stops here because "3"
            // sorts after "12".
            if (String.valueOf(id).compareTo(String.valueOf(field)) > 0) {
                return false;
            }
            // Each field starts with its size followed by its id
            Parcel parcel = this.parcel;
            parcel.setDataPosition(this.position);
            // For a field whose header sits at 100 with size 24, the next header is read at 124.
            int size = parcel.readInt();
            this.fieldId = parcel.readInt();
            // The stored size counts from the field's size word, so this lands on the start of the
            // next field. The last field's size stays 0 (only the next beginField backfills it), so
            // it runs to the end.
            this.position += size > 0 ? size : limit - current;
        }
    }

    @Override
    public final ParcelReader createChild() {
        // The child starts at the parcel's current data position. It ends at the parent's end
        // while the parent has not moved, and at the parent's position otherwise.
        ParcelReader parcelReader = new ParcelReader(this.parcel, this.parcel.dataPosition(), this.position == this.offset ? this.end : this.position, this.prefix + "  ", this.primarySlots, this.secondarySlots, this.tertiarySlots);
        return parcelReader;
    }

    public ParcelReader(Parcel parcel, int offset, int end, String prefix, ArrayMap primarySlots, ArrayMap secondarySlots, ArrayMap tertiarySlots) {
        super(primarySlots, secondarySlots, tertiarySlots);
        this.parcel = parcel;
        this.offset = offset;
        this.end = end;
        this.position = offset;
        this.prefix = prefix;
    }

    @Override
    public final void beginField(int field) {
        int previous = this.currentField;
        SparseIntArray sparseIntArray = this.fieldStarts;
        Parcel parcel = this.parcel;
        if (previous >= 0) {
            // Backfill the size of the previous field
            int start = sparseIntArray.get(previous);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(start);
            parcel.writeInt(dataPosition - start);
            parcel.setDataPosition(dataPosition);
        }
        this.currentField = field;
        sparseIntArray.put(field, parcel.dataPosition());
        // Zero placeholder for the size, filled in when the next field begins.
        parcel.writeInt(0);
        parcel.writeInt(field);
    }

    public ParcelReader(Parcel parcel) {
        // A top-level reader covers from the current data position to the end of the parcel data,
        // with new empty slot maps.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }
}
