package com.lorranix.android.xml;

/**
 * Marker: an Image whose bitmap is kept in the DB image cache by its type (Image.getImageBitMap).
 */
public interface CacheEnable
{
}
