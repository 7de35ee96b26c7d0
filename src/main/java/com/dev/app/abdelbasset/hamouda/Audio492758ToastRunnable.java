/*
 * Removes dialog 3 of the given Audio492758 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dev.app.abdelbasset.hamouda;

import android.widget.Toast;

final class Audio492758ToastRunnable
  implements Runnable
{
	final Audio492758 outer;

	Audio492758ToastRunnable(Audio492758 audio492758)
	{
		outer=audio492758;
	}

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }
}
