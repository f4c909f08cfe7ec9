package app.theme;

import com.fenrivel.halovpnpro.R;

/**
 * Attribute arrays for the project's custom views, read by position.
 */
public final class StyleableAttrIds {

    private StyleableAttrIds() {
    }

    /**
     * CoverView: 0 the overlap (dimension), 1 the layout direction (ltr/rtl), 2 the item size
     * (dimension).
     */
    public static final int[] coverViewAttrs = {
            R.attr.coverOverlap, R.attr.coverRowDirection, R.attr.coverSize
    };
}
