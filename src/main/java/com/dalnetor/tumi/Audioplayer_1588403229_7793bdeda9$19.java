package com.dalnetor.tumi;

import android.widget.Toast;

/**
 * Runs when track info cannot be obtained: removes dialog 3 from the outer object and shows a long
 * toast with the unable_to_get_track_info string.
 */
final class Audioplayer_1588403229_7793bdeda9$19 implements Runnable
{
    final Audioplayer_1588403743_0ef8402f6f outer;

    Audioplayer_1588403229_7793bdeda9$19(Audioplayer_1588403743_0ef8402f6f _outer)
    {
        outer = _outer;
    }


    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
