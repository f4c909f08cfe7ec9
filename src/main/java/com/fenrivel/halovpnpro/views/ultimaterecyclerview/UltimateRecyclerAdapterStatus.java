/*
 * Header, footer and none markers, each carrying a fixed int code near Integer.MAX_VALUE, with
 * fromCode mapping a code back to its constant.
 */
package com.fenrivel.halovpnpro.views.ultimaterecyclerview;

public enum UltimateRecyclerAdapterStatus {
    NONE(2147483646),
    HEADER(2147483637),
    FOOTER(2147483627);

    public int code;

    private UltimateRecyclerAdapterStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return String.valueOf(this.code);
    }

    public static UltimateRecyclerAdapterStatus[] all() {
        return new UltimateRecyclerAdapterStatus[]{NONE, HEADER, FOOTER};
    }

    /**
     * Only the FOOTER and HEADER codes are matched; any other int, such as 5 or NONE's own code,
     * yields NONE.
     */
    public static UltimateRecyclerAdapterStatus fromCode(int i) {
        if (i != 2147483627) {
            return i != 2147483637 ? NONE : HEADER;
        }
        return FOOTER;
    }
}
