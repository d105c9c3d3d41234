/*
 * Declares an empty final class with no fields or methods.
 */
package com.belrozo;

public final class PlaceholderC
{
}
