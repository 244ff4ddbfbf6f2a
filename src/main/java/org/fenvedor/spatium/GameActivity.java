package org.fenvedor.spatium;

import org.libsdl.app.SDLActivity;

/** The game's activity: the game runs natively on the SDL engine. */
public class GameActivity extends SDLActivity {
}
