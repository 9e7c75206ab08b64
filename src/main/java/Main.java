/*
 * Runs the game as a MIDlet. The first startApp builds the canvas, shows it and starts loading.
 * destroyApp saves settings before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public static Main currentMidlet = null;
    private GameCanvas canvas = null;

    public Main() {
        currentMidlet = this;
    }

    protected final void startApp() {
        // startApp runs again after each resume, so the null check keeps one canvas and one load.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startLoading();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.saveSettings();
        this.notifyDestroyed();
    }
}
