// Stand-in for the phone maker's com.hellomoto.fullscreen.FullCn, which no registry serves:
// a plain MIDP Canvas, so that the game's casts to FullCn compile and hold.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
