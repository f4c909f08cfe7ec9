/*
 * Footer states for a list adapter, each with a fixed int code that counts down from 2147483637,
 * which is ten below Integer.MAX_VALUE. getCode and toString expose that code, and all() returns
 * the constants in declaration order.
 */
package com.fenrivel.halovpnpro.views.ultimaterecyclerview;

public enum UltimateRecyclerAdapterFooterStatus {
    FOOTER_DEFAULT(2147483637),
    FOOTER_LOADING_FINISH(2147483636),
    FOOTER_END(2147483635),
    FOOTER_END_EMPTY(2147483634),
    FOOTER_LOADING_MORE(2147483633);

    public int code;

    private UltimateRecyclerAdapterFooterStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return String.valueOf(this.code);
    }

    public static UltimateRecyclerAdapterFooterStatus[] all() {
        return new UltimateRecyclerAdapterFooterStatus[]{FOOTER_DEFAULT, FOOTER_LOADING_FINISH, FOOTER_END, FOOTER_END_EMPTY, FOOTER_LOADING_MORE};
    }
}
