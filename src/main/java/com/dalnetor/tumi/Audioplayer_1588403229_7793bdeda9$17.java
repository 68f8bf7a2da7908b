package com.dalnetor.tumi;

final class Audioplayer_1588403229_7793bdeda9$17 implements TrackInfoListener
{
    final Audioplayer_1588403229_7793bdeda9 outer;
    final AudioItem item;

    Audioplayer_1588403229_7793bdeda9$17(Audioplayer_1588403229_7793bdeda9 _outer,
                                         AudioItem _item)
    {
        outer = _outer;
        item = _item;
    }


    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        outer.removeDialog(3);

        Audioplayer_1588403229_7793bdeda9.access$5300(outer);

        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls, the same fallback used in $18.
        if (trackInfo != null)
        {
            outer.trackInfoAuthor = trackInfo.author;
            outer.trackInfoSource = trackInfo.source;
            outer.trackInfoNotes = trackInfo.notes;
        }
        else
        {
            outer.trackInfoAuthor = "";
            outer.trackInfoSource = "";
            outer.trackInfoNotes = "";
        }
        // The comment is always cleared, and the description always comes from the item, not from
        // trackInfo.
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;

        Audioplayer_1588403229_7793bdeda9.access$5100(outer);

        outer.trackInfoShown = true;
        Audioplayer_1588403229_7793bdeda9.access$5500(outer);

        outer.showDialog(2);
    }
}
