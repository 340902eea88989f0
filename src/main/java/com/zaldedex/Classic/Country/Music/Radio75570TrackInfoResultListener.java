/*
 * StreamInfoTask listener for one item: each result is forwarded with that item to
 * Radio75570.showTrackInfo, and errors may keep their message.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75570TrackInfoResultListener implements StreamInfoTask.ResultListener
{
    final Radio75570 owner;
    final AudioItem item;

    // Constructor to allow this class access to aspects of the containing class
    Radio75570TrackInfoResultListener(Radio75570 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult result)
    {
        Radio75570.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(final String message, int code)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = message;
        }
    }
}
