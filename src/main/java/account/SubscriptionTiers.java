package account;

/**
 * Pure helpers for decisions that depend on the subscription product, not the
 * user's subscription status.
 */
public abstract class SubscriptionTiers {
    public static boolean isProPlan(final String planCode) {
        return "PRO".equalsIgnoreCase(planCode) || "MAX".equalsIgnoreCase(planCode);
    }
}
