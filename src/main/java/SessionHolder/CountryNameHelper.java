package SessionHolder;

import java.util.Locale;

/**
 * Turns an ISO country code into the country's name.
 */
public final class CountryNameHelper {

    private CountryNameHelper() {
    }

    /**
     * The name in the device language, for example "JP" gives "Japan" in English; an empty or
     * null code gives "".
     */
    public static String getCountryName(String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) {
            return "";
        }
        return new Locale("", countryCode.toUpperCase(Locale.US)).getDisplayCountry();
    }
}
