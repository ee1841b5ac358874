/*
 * Opens Audio144628's track-info dialog using only the AudioItem's title and description. Before
 * that it clears pendingTrackTask and pendingTrackItem and resets the scroll offset.
 * showingTrackInfo is set before showDialog(2), which prepares the dialog at once.
 */
package com.meldetec.teloletbusmajulancar;

final class Audio144628_TrackInfoFallback
implements Runnable {

    final Audio144628 owner;
    final AudioItem item;

    Audio144628_TrackInfoFallback(Audio144628 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // This fills the same fields as a null TrackInfo.
        owner.removeDialog(3);
        owner.pendingTrackTask = null; owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
