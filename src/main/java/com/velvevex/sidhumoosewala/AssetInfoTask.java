/*
 * A TagLoader for asset descriptors: it points the retriever at the descriptor's byte range and
 * closes the descriptor in every case, even when setDataSource throws.
 */
package com.velvevex.sidhumoosewala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file in the app's assets. execute(new AssetFileDescriptor[]{afd}); the
 * descriptor is closed once read.
 */
public class AssetInfoTask extends MetadataLoader.TagLoader<AssetFileDescriptor> {

    public AssetInfoTask(MetadataLoader.IMetadataAvailable callback) {
        super(callback);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
        try {
            // The offset and length are needed because the descriptor covers the whole package
            // file that contains the asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
