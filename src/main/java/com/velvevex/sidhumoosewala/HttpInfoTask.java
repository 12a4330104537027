/*
 * Points the shared tag-reading task at a web url, passing an empty header map so
 * MediaMetadataRetriever reads the file over the network.
 */
package com.velvevex.sidhumoosewala;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on the web. execute(new String[]{url}).
 */
public class HttpInfoTask extends MetadataLoader.TagLoader<String> {

    public HttpInfoTask(MetadataLoader.IMetadataAvailable callback) {
        super(callback);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
