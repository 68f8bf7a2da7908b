/*
 * Passes an AudioItemLoader's callbacks for one item on to the outer object: a finished load goes
 * to the static handleLoadResult with that item, and some status reports store an error message on
 * the outer object.
 */
package com.dalnetor.tumi;

final class Audioplayer_1588403229_7793bdeda9$16 implements AudioItemLoader.LoadListener
{
    final Audioplayer_1588403743_0ef8402f6f outer;
    final AudioItem item;

    /**
     * Both references are fixed at construction, so each listener serves a single item.
     */
    Audioplayer_1588403229_7793bdeda9$16(Audioplayer_1588403743_0ef8402f6f _outer, AudioItem _item)
    {
        outer = _outer;
        item = _item;
    }


    @Override
    public final void onLoaded(PlaylistResult result)
    {
        Audioplayer_1588403743_0ef8402f6f.handleLoadResult(outer, item, result);
    }


    @Override
    public final void onStatus(String errorMessage, int errorType)
    {
        // Only error types -3 and -1 record the message. Other types leave errorMessage
        // unchanged.
        switch (errorType)
        {
            case -3:
            case -1:
                outer.errorMessage = errorMessage;
                break;
        }
    }
}
