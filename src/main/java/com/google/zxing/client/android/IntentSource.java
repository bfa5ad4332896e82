/*
 * Declares four package-private constants for tagging an intent's source, NONE included.
 */
package com.google.zxing.client.android;

enum IntentSource {
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
}
