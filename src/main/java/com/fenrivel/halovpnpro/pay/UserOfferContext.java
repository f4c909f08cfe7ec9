package com.fenrivel.halovpnpro.pay;

/**
 * Offer context of the current user.
 */
public enum UserOfferContext {

  NEW_USER,

  RETENTION,

  WINBACK,

  NORMAL;

  /**
   * Returns a new array in declaration order on each call.
   */
  public static UserOfferContext[] all() {
    return new UserOfferContext[]{
        NEW_USER, RETENTION, WINBACK, NORMAL
    };
  }

  /** True for {@link #NORMAL} and {@link #WINBACK}. */
  public boolean isWinbackEligible() {
    // NORMAL passes both eligibility checks; NEW_USER passes neither.
    return this == NORMAL || this == WINBACK;
  }

  /** True for {@link #NORMAL} and {@link #RETENTION}. */
  public boolean isRetentionEligible() {
    return this == NORMAL || this == RETENTION;
  }
}
