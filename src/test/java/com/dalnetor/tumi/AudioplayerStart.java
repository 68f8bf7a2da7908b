/*
 * Builds the player activity through setup(), has the AndroidHost run the work that launching
 * leaves queued, then prints the text of the status view and of each list cell.
 */
package com.dalnetor.tumi;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches the player screen in Robolectric, lets the host do what Android would,
 * and prints what the screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {
	@Test
	public void start() {
		AndroidHost host = new AndroidHost();
		Audioplayer_1588403743_0ef8402f6f player =
				Robolectric.buildActivity(Audioplayer_1588403743_0ef8402f6f.class).setup().get();
		host.run();
		System.out.println("Status: " + ((TextView) player.findViewById(R.id.status)).getText());
		RecyclerView list = player.findViewById(R.id.list);
		// Only cells the RecyclerView has laid out are its children, so items off screen are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Cell " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
		}
	}
}
