package com.dalnetor.tumi;

final class Audioplayer_1588403229_7793bdeda9$18 implements Runnable
{
    final Audioplayer_1588403743_0ef8402f6f outer;
    final AudioItem item;

    Audioplayer_1588403229_7793bdeda9$18(Audioplayer_1588403743_0ef8402f6f _outer,
                                         AudioItem _item)
    {
        outer = _outer;
        item = _item;
    }


    @Override
    public final void run()
    {
        // Sets the same fields as $17 with empty info. Here refreshState runs before the fields are
        // set, whereas $17 runs it after setting infoDialogShown.
        outer.removeDialog(3);

        Audioplayer_1588403743_0ef8402f6f.hideProgress(outer);

        Audioplayer_1588403743_0ef8402f6f.refreshState(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoExtra = "";
        outer.infoLocation = item.location;

        Audioplayer_1588403743_0ef8402f6f.updateInfoText(outer);

        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
