package com.lorranix.android.xml;

/**
 * Marker: an Image that may be fetched as soon as its URL is set (Image.setImageURL).
 */
public interface PreDownloadable
{
}
