/*
 * Pairs a language tag with an upper-case country code taken from it or passed in directly.
 */
package com.fenrivel.halovpnpro.ui.model;

public class LanguageItem {
    public String languageCountry;
    public String countryCode;

    /**
     * Takes the text after the first hyphen: "pt-br" gives "BR" and "zh-Hant-TW" gives "HANT-TW".
     * A null tag or one with no hyphen gives "".
     */
    public LanguageItem(String languageCountry) {
        this.languageCountry = languageCountry;
        if (this.languageCountry != null && this.languageCountry.contains("-")) {
            this.countryCode = languageCountry.substring(languageCountry.indexOf('-') + 1).toUpperCase();
        } else {
            this.countryCode = "";
        }
    }

    public LanguageItem(String languageCountry, String countryCode) {
        this.languageCountry = languageCountry;
        this.countryCode = countryCode;
    }
}
