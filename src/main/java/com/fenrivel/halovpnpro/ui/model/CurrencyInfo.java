/*
 * Describes a currency by name and fraction size, with two symbols that each carry a grapheme, a
 * template and a right-to-left flag.
 */
package com.fenrivel.halovpnpro.ui.model;

public class CurrencyInfo {
    public int fractionSize;
    public Symbol symbol;
    public String name;
    public Symbol uniqSymbol;

    public static class Symbol {
        public String grapheme;
        public String template;
        public boolean rtl;
    }
}
