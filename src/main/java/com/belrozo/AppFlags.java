/*
 * Declares a single private static boolean flag, initialized to true.
 */
package com.belrozo;

public final class AppFlags
{
    private static boolean enabled = true;
}
