/*
 * Declares two private static int fields, both starting at zero.
 */
package com.belrozo;

public final class ConfigKeys
{
    private static int prefsVersion;
    private static int prefsKey;
}
