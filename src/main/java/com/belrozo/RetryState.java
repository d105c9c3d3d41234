/*
 * Declares two private static int fields, both starting at zero.
 */
package com.belrozo;

public final class RetryState
{
    private static int retryCount;
    private static int maxRetries;
}
