package com.fenrivel.halovpnpro.pay;

import android.text.TextUtils;

/**
 * Maps subscription product ids to tiers and back.
 */
public abstract class TierResolver {

  public enum Tier { WEEK, MONTH, YEAR }

  private static final String SKU_WEEK_V2 = "one_week_v2";
  private static final String SKU_MONTH_V2 = "one_month_v2";
  private static final String SKU_YEAR_V2 = "one_year_v2";

  private static final String SKU_MONTH_V1 = "one_month";
  private static final String SKU_YEAR_V1 = "one_year";
  private static final String SKU_MONTH_V0 = "monthly";

  /**
   * @return whether the id is one of the known subscription product ids
   */
  public static boolean isKnownSku(String productId) {
    // Null or empty ids are never known.
    if (TextUtils.isEmpty(productId)) {
      return false;
    }
    // Exact, case-sensitive matches only. tierOf uses substrings, so it resolves ids this rejects,
    // such as "two_week".
    return SKU_WEEK_V2.equals(productId)
        || SKU_MONTH_V2.equals(productId)
        || SKU_YEAR_V2.equals(productId)
        || SKU_MONTH_V1.equals(productId)
        || SKU_YEAR_V1.equals(productId)
        || SKU_MONTH_V0.equals(productId);
  }

  /**
   * Product id of a tier. The v2 flag is currently ignored; every tier maps to its v2 product id.
   */
  public static String productId(Tier tier, boolean v2) {
    switch (tier) {
      case WEEK:
        return SKU_WEEK_V2;
      case MONTH:
        return SKU_MONTH_V2;
      case YEAR:
        return SKU_YEAR_V2;
      default:
        // A null tier throws NullPointerException at the switch, not here.
        return "";
    }
  }

  /**
   * Resolves the tier of a product id.
   *
   * @return the tier, or {@code null} when the id matches none
   */
  public static Tier tierOf(String productId) {
    if (TextUtils.isEmpty(productId)) {
      return null;
    }
    // Checked in order: week, month, year
    if (productId.contains("week") || SKU_WEEK_V2.equals(productId)) {
      return Tier.WEEK;
    }
    if (productId.contains("month")
        || SKU_MONTH_V2.equals(productId)
        || SKU_MONTH_V1.equals(productId)
        || SKU_MONTH_V0.equals(productId)) {
      return Tier.MONTH;
    }
    if (productId.contains("year")
        || SKU_YEAR_V2.equals(productId)
        || SKU_YEAR_V1.equals(productId)) {
      return Tier.YEAR;
    }
    // subscription_v3:<...> ids carry the period as the suffix after ':'
    if (productId.startsWith("subscription_v3:")) {
      String tail = productId.substring(productId.indexOf(':') + 1);
      if (tail.endsWith("week")) {
        return Tier.WEEK;
      }
      if (tail.endsWith("month")) {
        return Tier.MONTH;
      }
      if (tail.endsWith("year")) {
        return Tier.YEAR;
      }
    }
    return null;
  }
}
