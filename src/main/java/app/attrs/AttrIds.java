package app.attrs;

/** Attribute array with the index of its single entry. */
public abstract class AttrIds {
    /**
     * Index into attributeIds. The array has one entry, so 0 is its only valid index.
     */
    public static final int attributeId = 0;
    public static final int[] attributeIds = {android.R.attr.orientation};
}
