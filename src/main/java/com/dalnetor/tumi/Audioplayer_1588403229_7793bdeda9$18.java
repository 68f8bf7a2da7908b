package com.dalnetor.tumi;

final class Audioplayer_1588403229_7793bdeda9$18 implements Runnable
{
    final Audioplayer_1588403229_7793bdeda9 outer;
    final AudioItem item;

    Audioplayer_1588403229_7793bdeda9$18(Audioplayer_1588403229_7793bdeda9 _outer,
                                         AudioItem _item)
    {
        outer = _outer;
        item = _item;
    }


    @Override
    public final void run()
    {
        // Sets the same fields as $17 with empty info. Here access$5500 runs before the fields are
        // set, whereas $17 runs it after setting trackInfoShown.
        outer.removeDialog(3);

        Audioplayer_1588403229_7793bdeda9.access$5300(outer);

        Audioplayer_1588403229_7793bdeda9.access$5500(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoAuthor = "";
        outer.trackInfoSource = "";
        outer.trackInfoNotes = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;

        Audioplayer_1588403229_7793bdeda9.access$5100(outer);

        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
