/*
 * Links an HtmlFetchTask to one Audio144628 item, and sends the fetched StreamInfo with that item
 * to showTrackInfo. Error pages are kept on the owner, not shown.
 */
package com.meldetec.teloletbusmajulancar;

// StreamInfo callback
final class Audio144628_TrackInfoDownloadCallback
implements HtmlFetchTask.DownloadCallback
{
    final Audio144628 owner;
    final AudioItem item;

    Audio144628_TrackInfoDownloadCallback(Audio144628 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorType) {

        // Only these two error types keep the page in owner.lastBadHtml. Every other failure is
        // ignored here.
        switch (errorType) {

            case HtmlFetchTask.ERROR_BAD_FIELDS:
            case HtmlFetchTask.ERROR_BAD_HTML:

                // Overwrites any earlier page, so only the most recent failure is kept.
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
