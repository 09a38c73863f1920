/*
 * MIDlet entry point that creates a FightCanvas, shows it and runs it on its own thread at first
 * start, and on shutdown saves its records and clears its running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public Display display;
    public FightCanvas screen;
    public boolean firstStart = true;

    public void startApp() {
        // startApp runs again on resume after a pause, so this flag keeps a second canvas thread
        // from starting.
        if (firstStart) {
            display.setCurrent(screen);
            new Thread(screen).start();
            firstStart = false;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public Main() {
        display = Display.getDisplay(this);
        screen = new FightCanvas(this);
    }

    public final void shutdown() {
        screen.saveRecords();
        screen.running = false;
        System.out.println("destroy");
        destroyApp(false);
        notifyDestroyed();
    }
}
