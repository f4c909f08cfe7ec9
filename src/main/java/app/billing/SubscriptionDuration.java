/*
 * Turns a product id into how long its subscription lasts, and decides from a purchase time
 * whether that length has run out. getPeriodMillis picks a base week, 30-day month or 365-day year
 * from the id and adds grace days from getPeriodDays. isExpired compares the elapsed time against
 * that sum for the first listed product.
 */
package app.billing;

import android.text.format.DateUtils;

import com.fenrivel.halovpnpro.SwanApplication;

import app.logging.Logger;

import java.util.List;

/**
 * 产品 → 订阅时长 换算
 */
 public abstract class SubscriptionDuration {

     /**
      * 订阅周期之外额外宽限的天数，测试模式下为 0
      */
     public static int getPeriodDays(String period) {
          // In test mode every grace is zero, so a product expires exactly at its base length.
          if (SwanApplication.getInstance().isTestMode()) {
               return 0;
          }
          if ("week".equals(period)) {
               return 3;
          }

          if ("year".equals(period)) {
               return 14;
          }

          // Any period other than week or year, including month, gets 7 grace days.
          return 7;
     }

     /**
      * Returns period in milliseconds as defined by productId.
      */
     public static long getPeriodMillis(final String productId) {
          if (productId == null) {
               // A null id is treated as empty, which falls through to the default month: 30 + 7 =
               // 37 days outside test mode.
               return getPeriodMillis("");
          }

          final long dayMillis = DateUtils.DAY_IN_MILLIS;
          final long weekMillis = 7 * dayMillis;
          final long monthMillis = 30 * dayMillis;
          final long yearMillis = 365 * dayMillis;

          final long viAdditionalPeriod = getPeriodDays("year") * dayMillis;
          final long miAdditionalPeriod = getPeriodDays("month") * dayMillis;
          final long wiAdditionalPeriod = getPeriodDays("week") * dayMillis;

          if ("one_year".equals(productId)
              || "one_year_v2".equals(productId)
          ) {
               return yearMillis + viAdditionalPeriod;
          }

          if ("one_month".equals(productId)
              || "one_month_v2".equals(productId)
              || "monthly".equals(productId)
          ) {
               return monthMillis + miAdditionalPeriod;
          }

          if ("one_week_v2".equals(productId)) {
               return weekMillis + wiAdditionalPeriod;
          }

          // Ids outside the subscription_v3 family that matched nothing above default to a month.
          if (!productId.startsWith("subscription_v3")) {
               return monthMillis + miAdditionalPeriod;
          }

          /// 解析 ':' 之后的订阅周期
          String period = "";
          if (productId.contains(":")) {
               // Everything after the first ':' is the period. For subscription_v3:basic:week the
               // period is basic:week, which ends with week and gives 7 + 3 = 10 days.
               period = productId.substring(productId.indexOf(':') + 1);
          }

          if (period.endsWith("week")) {
               return weekMillis + wiAdditionalPeriod;
          }

          if (period.endsWith("year")) {
               return yearMillis + viAdditionalPeriod;
          }

          if (period.endsWith("month")) {
               return monthMillis + miAdditionalPeriod;
          }

          return monthMillis + miAdditionalPeriod;
     }

     public static boolean isExpired(long timeNowMs, long purchaseTimeMs, List<String> products) {
          // An empty product list uses an empty id, so the limit is the default month plus grace.
          String productId = products.size() > 0 ? products.get(0) : "";
          long limit = getPeriodMillis(productId);
          long elapsed = timeNowMs - purchaseTimeMs;
          // The comparison is strict: with a 37-day limit, exactly 37 days elapsed still counts as
          // not expired.
          boolean outdate = elapsed > limit;
          if (outdate) {
               Logger.log("isOutDate", "subscription expired productId=" + productId + " elapsed=" + elapsed + " limit=" + limit);
          } else {
               Logger.log("isOutDate", "subscription not expired productId=" + productId + " elapsed=" + elapsed + " limit=" + limit);
          }
          return outdate;
     }
 }
