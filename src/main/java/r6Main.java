import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads saved progress, then hands over to GameCanvas, which loads the start-up data. */
public class r6Main extends MIDlet {
    static r6Main instance;
    static GameCanvas canvas;

    protected void startApp() {
        // A later startApp, after pauseApp, resumes instead of building a second canvas.
        if (instance != null) {
            canvas.checkResume();
            return;
        }
        instance = this;
        GameCanvas.persistProgress(false);
        canvas = new GameCanvas();
    }

    protected void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
