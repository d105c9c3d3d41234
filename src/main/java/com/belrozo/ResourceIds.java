/*
 * Declares three private static int fields, all starting at zero.
 */
package com.belrozo;

public final class ResourceIds
{
    private static int bufferSize;
    private static int connectTimeout;
    private static int readTimeout;
}
