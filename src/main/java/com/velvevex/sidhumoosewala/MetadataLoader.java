/*
 * Holds the callback types of the track-info tasks and TagLoader, the shared tag reader.
 * TagLoader's doInBackground opens a MediaMetadataRetriever on the worker, reads artist, album and
 * year, and always releases the retriever. onPostExecute then picks one callback on the main
 * thread from the result and the failed flag. setTrackInfoCallbacks must be called before execute
 * for its callbacks to be used.
 */
package com.velvevex.sidhumoosewala;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common type of the track-info tasks (RemoteInfoTask, AssetInfoTask, HttpInfoTask), so a screen
 * can hold whichever one runs and cancel it. Every callback is called on the main thread, from
 * onPostExecute; a cancelled task calls none.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the info to show for a track. StreamInfo.empty() means there is none.
     */
    public interface IMetadataAvailable {
        void onMetadataAvailable(StreamInfo info);
    }

    /**
     * Gets a live stream's station info. After a failure onError comes first, with the stream uri
     * and a RemoteInfoTask.ERROR_ code, then onResolved with StreamInfo.empty(), so the info
     * dialog still opens.
     */
    public interface DownloadCallback {
        void onResolved(StreamInfo info);

        void onError(String uri, int code);
    }

    /**
     * Reads a file's tags with MediaMetadataRetriever; the subclass only points the retriever at
     * the file. Tags found go to the TrackInfoCallback, a file without artist, album and year runs
     * the no-info Runnable, and a file that cannot be read runs the failure Runnable. Where one of
     * these is not set, the IMetadataAvailable gets StreamInfo.empty() instead.
     */
    abstract static class TagLoader<Source> extends MetadataLoader<Source, TrackInfo> {
        private final IMetadataAvailable callback;
        private TrackInfoCallback onTrackInfo;
        private Runnable onNoInfo;
        private Runnable onFailure;
        /**
         * Set only on the worker, when setDataSource or a read throws. onPostExecute reads it
         * after doInBackground has finished, an order that AsyncTask guarantees.
         */
        private boolean failed;

        TagLoader(IMetadataAvailable callback) {
            this.callback = callback;
        }

        /**
         * The three outcomes of reading the tags: found, none, failed.
         */
        public void setTrackInfoCallbacks(TrackInfoCallback onTrackInfo, Runnable onNoInfo, Runnable onFailure) {
            this.onTrackInfo = onTrackInfo;
            this.onNoInfo = onNoInfo;
            this.onFailure = onFailure;
        }

        protected abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws Exception;

        @Override
        protected TrackInfo doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read. Calling execute with no argument throws inside
                // the try, which counts as a failure.
                this.setDataSource(retriever, sources[0]);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // A value of only spaces counts as missing. A file with only a year still yields a
                // TrackInfo, with null artist and album.
                if (isEmpty(artist) && isEmpty(album) && isEmpty(year)) {
                    return null;
                }
                return new TrackInfo(artist, album, year);
            } catch (Exception e) {
                this.failed = true;
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // Nothing is left to do with a retriever that will not close.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Chosen before the branches: a null info leads to the failure runnable after an
            // exception and to the no-info runnable otherwise.
            Runnable outcome = this.failed ? this.onFailure : this.onNoInfo;
            // If tags were found but no TrackInfoCallback is set, control falls to the last
            // branch, so the IMetadataAvailable gets StreamInfo.empty() even though tags were
            // read. A null info with no runnable set for its case does the same.
            if ((info != null) && (this.onTrackInfo != null)) {
                this.onTrackInfo.onTrackInfo(info);
            } else if ((info == null) && (outcome != null)) {
                outcome.run();
            } else if (this.callback != null) {
                this.callback.onMetadataAvailable(StreamInfo.empty());
            }
        }

        private static boolean isEmpty(String text) {
            return (text == null) || (text.trim().length() == 0);
        }
    }
}
