/*
 * Bridges an HtmlFetchTask to Audio144629 for one AudioItem. StreamInfo goes to showTrackInfo with
 * that item. Each stored error page replaces any earlier one.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Forwards metadata to the owner.
 */
final class Audio144629_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback {
	final Audio144629 owner;
	final AudioItem item;
	
	Audio144629_TrackInfoDownloadCallback(Audio144629 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onStreamInfo(StreamInfo trackMetadata) {
    	owner.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onError(String badHtml, int errorCode) {
    	// Only these two codes keep the bad HTML. All other codes are ignored.
    	switch (errorCode) {
    	case HtmlFetchTask.ERROR_BAD_HTML:
    	case HtmlFetchTask.ERROR_BAD_FIELDS:
    		owner.lastBadHtml = badHtml;
    		break;
    	}
    }
}
