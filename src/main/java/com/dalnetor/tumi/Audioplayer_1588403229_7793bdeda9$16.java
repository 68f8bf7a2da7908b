package com.dalnetor.tumi;

final class Audioplayer_1588403229_7793bdeda9$16 implements TrackAnnotationsLoader.Listener
{
    final Audioplayer_1588403229_7793bdeda9 outer;
    final AudioItem item;

    Audioplayer_1588403229_7793bdeda9$16(Audioplayer_1588403229_7793bdeda9 _outer, AudioItem _item)
    {
        outer = _outer;
        item = _item;
    }


    @Override
    public final void onLoaded(TrackAnnotations trackAnnotations)
    {
        Audioplayer_1588403229_7793bdeda9.access$3300(outer, item, trackAnnotations);
    }


    @Override
    public final void onError(String errorMessage, int errorType)
    {
        // Only error types -3 and -1 record the message. Other types leave trackAnnotationsError
        // unchanged.
        switch (errorType)
        {
            case -3:
            case -1:
                outer.trackAnnotationsError = errorMessage;
                break;
        }
    }
}
