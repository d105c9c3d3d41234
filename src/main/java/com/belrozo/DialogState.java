/*
 * Declares a single private static int field, starting at zero.
 */
package com.belrozo;

public final class DialogState
{
    private static int requestCode;
}
