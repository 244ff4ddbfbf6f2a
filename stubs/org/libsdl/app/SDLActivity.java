/*
 * Stand-in for the SDL engine's Java side (not rebuilt here): an Activity with only the members
 * that AdActivity uses. The native calls only log, so a run shows when the game is told.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The content view; the game's surface would be its first child. */
    protected static ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    public static void nativePause() {
        Log.i(TAG, "nativePause");
    }

    public static void nativeResume() {
        Log.i(TAG, "nativeResume");
    }

    public static void nativeQuit() {
        Log.i(TAG, "nativeQuit");
    }

    /** The library holding the game's main function. */
    protected String getMainSharedObject() {
        return "libmain.so";
    }

    protected String getMainFunction() {
        return "SDL_main";
    }
}
