/*
 * Receives the tags read for one Audio144628 item, fills the owner's trackInfo fields from them
 * and from the item, and then shows dialog 2. The pending task and item are cleared whether or not
 * any tags were found.
 */
package com.meldetec.teloletbusmajulancar;

// TrackInfo listener
final class Audio144628_TrackInfoReadyListener
implements TrackInfoListener {

    final Audio144628 owner;
    final AudioItem item;

    Audio144628_TrackInfoReadyListener(Audio144628 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed and the pending request cleared before dialog 2 is shown with the
        // filled fields.
        owner.removeDialog(3);
        owner.pendingTrackTask = null; owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;

        // With no track info, artist, album and year are blank. Title and description still come
        // from the item.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }

        // This path never fills the Shoutcast field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Each new track starts from a scroll offset of 0.
        owner.trackInfoScrollY = 0;
        // The flag is set after the fields are updated and before the dialog appears.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
