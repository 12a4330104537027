/*
 * Single-method listener through which the tag readers deliver a TrackInfo.
 */
package com.velvevex.sidhumoosewala;

/**
 * Gets a file's tags when AssetInfoTask or HttpInfoTask found any.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
