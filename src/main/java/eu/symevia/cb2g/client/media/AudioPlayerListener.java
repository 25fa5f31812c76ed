/*
 * Callbacks the player service uses to tell the audio screen about controller refreshes, new
 * media, metadata, download progress or cancellation, and errors.
 */
package eu.symevia.cb2g.client.media;

import android.graphics.Bitmap;

import eu.symevia.cb2g.rest.SdsResponseCode;

interface AudioPlayerListener
{
    void onUpdateController();

    void onMediaChanged(String title, String artistAlbum, Bitmap bitmap);

    void onReceivedInfo(String title, String artistAndAlbum, Bitmap bitmap);

    void onDownloadProgress(int progress);

    void onDownloadCanceled();

    void onError(SdsResponseCode errorCode);
}
