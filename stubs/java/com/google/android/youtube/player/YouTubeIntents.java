// Stand-in for the YouTube Android Player API (a vendor jar in no registry), which can't be had here.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds a VIEW intent for the video's watch page; any app that handles it (or the browser)
 * plays it.
 */
public class YouTubeIntents {

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        intent.putExtra("force_fullscreen", fullscreen);
        intent.putExtra("finish_on_end", finishOnEnd);
        return intent;
    }
}
