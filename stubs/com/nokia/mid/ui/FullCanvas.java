// Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas, which no registry serves:
// a MIDP Canvas that fills the whole screen.
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
