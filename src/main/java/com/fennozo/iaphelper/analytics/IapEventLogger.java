/*
 * Static purchase-event helpers. Each takes a context and purchase details and builds a string map
 * keyed by "sku", plus "code" and "error" for failures, inside a try block that discards any
 * exception.
 */
package com.fennozo.iaphelper.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class IapEventLogger {
  public static void logSkuAttempt(Context context, String sku) {
    try {
      final Map<String, String> params = new HashMap<>();
      params.put("sku", sku);
    } catch (Exception ignored) {
    }
  }

  public static void logSkuResult(Context context, String sku) {
    try {
      final Map<String, String> params = new HashMap<>();
      params.put("sku", sku);
    } catch (Exception ignored) {
    }
  }

  public static void logSku(Context context, String sku) {
    try {
      final Map<String, String> params = new HashMap<>();
      params.put("sku", sku);
    } catch (Exception ignored) {
    }
  }

  public static void logPurchaseError(Context context, String sku, int code, Throwable error) {
    try {
      final Map<String, String> params = new HashMap<>();
      params.put("code", "" + code);
      params.put("sku", sku);
      // The error entry is added only when a Throwable is given; string concatenation turns a null
      // message into the text "null".
      if (error != null) {
        params.put("error", "" + error.getLocalizedMessage());
      }
    } catch (Exception ignored) {
    }
  }
}
