/*
 * Fills the outer object's info fields for one item from received track info, using empty strings
 * when the info is null. It then refreshes the text and state and replaces dialog 3 with dialog 2.
 */
package com.dalnetor.tumi;

final class Audioplayer_1588403229_7793bdeda9$17 implements TrackInfoListener
{
    final Audioplayer_1588403743_0ef8402f6f outer;
    final AudioItem item;

    Audioplayer_1588403229_7793bdeda9$17(Audioplayer_1588403743_0ef8402f6f _outer,
                                         AudioItem _item)
    {
        outer = _outer;
        item = _item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);

        Audioplayer_1588403743_0ef8402f6f.hideProgress(outer);

        outer.infoTitle = item.title;
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoComment = trackInfo.comment;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }
        // The extra is always cleared, and the location always comes from the item, not from
        // trackInfo.
        outer.infoExtra = "";
        outer.infoLocation = item.location;

        // updateInfoText runs only after all six info fields are set, so it sees a complete set
        // for this item.
        Audioplayer_1588403743_0ef8402f6f.updateInfoText(outer);

        // The flag is set before refreshState so that the refreshed state already reflects it.
        outer.infoDialogShown = true;
        Audioplayer_1588403743_0ef8402f6f.refreshState(outer);

        outer.showDialog(2);
    }
}
