/*
 * Loads images from bytes or a path at a size, and releases them.
 */
package com.prividex.common.utils;

public interface IImageHelper
{
   Object loadImageBytes(byte[] bytes, int width, int height) throws FlipException;
   Object loadImageFile(String path, int width, int height) throws FlipException;
   void releaseImage(Object image);
}
