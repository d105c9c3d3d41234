/*
 * Holds the layout resource id that MainActivity passes to setContentView.
 */
package com.belrozo;

public final class LayoutIds
{
    public static int layoutMain = 2130903040;
}
