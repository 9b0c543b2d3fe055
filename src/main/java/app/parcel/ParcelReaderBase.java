package app.parcel;

import android.util.ArrayMap;

/**
 * Versioned fields in a Parcel: each field is written after a header (size, id) and found again
 * by its id. The three maps are shared by a reader and the children it creates.
 */
public abstract class ParcelReaderBase {
    public final ArrayMap primarySlots;
    public final ArrayMap secondarySlots;
    public final ArrayMap tertiarySlots;

    public ParcelReaderBase(ArrayMap primarySlots, ArrayMap secondarySlots, ArrayMap tertiarySlots) {
        this.primarySlots = primarySlots;
        this.secondarySlots = secondarySlots;
        this.tertiarySlots = tertiarySlots;
    }

    /** Moves to the field with that id; false when it is not there. */
    public abstract boolean seekToField(int field);

    /** A reader of the field just found. */
    public abstract ParcelReaderBase createChild();

    /** Starts writing the field with that id. */
    public abstract void beginField(int field);
}
