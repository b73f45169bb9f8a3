/*
 * Starts the game by creating one MahjongCanvas and passing MIDlet lifecycle calls to it. startApp
 * shows the canvas and starts its thread only on the first start. Later calls resume it through
 * showNotify, and pauseApp calls hideNotify.
 */
package mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MahjongCanvas;

public class MyMIDlet extends MIDlet {

    public MahjongCanvas game;

    public MyMIDlet(){
        game = new MahjongCanvas(this);
    }

	public final void startApp() {
        final Display disp = Display.getDisplay(this);
        Displayable d = disp.getCurrent();
        // No current screen means the first start, so the canvas thread is started once only.
        if(d == null)
        {
            try{
                disp.setCurrent(game);
                game.startThread();
            }catch(Exception e){
                System.out.println("problem in startApp");
                e.printStackTrace();
            }
        } else {
            game.showNotify();
        }
	}

	public final void pauseApp() {
        game.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
	}
}
