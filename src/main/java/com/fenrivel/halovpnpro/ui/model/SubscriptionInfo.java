/*
 * Holds week, month and year subscription offers, each with a title, description, offer token,
 * offer type and a price in micros, plus currency and savings figures. Only month and year carry a
 * free-trial flag. Prices and savings are primitive longs that default to 0, while the two
 * savePercent fields are boxed and may be null.
 */
package com.fenrivel.halovpnpro.ui.model;

public class SubscriptionInfo {
    public String userType;

    public String weekTitle;
    public String weekDesc;
    public String weekOfferToken;
    public String weekOfferType;
    public long weekPriceMicros;

    public String monthTitle;
    public String monthDesc;
    public String monthOfferToken;
    public String monthOfferType;
    public long monthPriceMicros;
    public boolean monthHasFreeTrial;

    public String yearTitle;
    public String yearDesc;
    public String yearOfferToken;
    public String yearOfferType;
    public long yearPriceMicros;
    public boolean yearHasFreeTrial;

    public String priceCurrencyCode;
    public long originalPriceMonthMicros;
    public long saveAmountMonthMicros;
    public Integer savePercentMonth;

    public long originalPriceYearMicros;
    public long saveAmountYearMicros;
    public Integer savePercentYear;
}
