/*
 * Declares an empty class with no fields or methods.
 */
package com.prividex.android.timeline;

public class Image {
}
