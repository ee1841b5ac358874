package com.meldetec.teloletbusmajulancar;

/**
 * Forwards metadata to the owner.
 */
final class Audio144629_TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback {
	final Audio144629 owner;
	final AudioItem item;
	
	Audio144629_TrackInfoDownloadCallback(Audio144629 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}
	
    @Override
    public final void onStreamInfo(StreamInfo trackMetadata) {
    	owner.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onError(String badHtml, int iterationCount) {
    	// Only iteration counts -1 and -3 keep the bad HTML. All other counts are ignored.
    	switch (iterationCount) {
    	case -1:
    	case -3:
    		owner.lastBadHtml = badHtml;
    		break;
    	}
    }
}
