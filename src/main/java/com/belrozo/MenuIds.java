/*
 * Holds the menu resource id that MainActivity inflates into its options menu.
 */
package com.belrozo;

public final class MenuIds
{
    public static int menuMain = 2131165184;
}
