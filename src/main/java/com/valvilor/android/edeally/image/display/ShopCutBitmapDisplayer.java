/*
 * Shops reuse the deal outline and scaling without any change.
 */
package com.valvilor.android.edeally.image.display;

public class ShopCutBitmapDisplayer extends DealCutBitmapDisplayer {

}
