import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the suite. The first startApp creates the screens and the controller;
 * a later one, after the host paused the MIDlet, only lets the controller run again.
 */
public class TaxiRace extends MIDlet {

    Display display;
    PizzaManiaCanvas menuCanvas;
    GameCanvas gameCanvas;
    Controller controller;
    ScoreStore scoreStore;
    UserForm userForm;
    ScoreSubmitter scoreSubmitter;

    protected void startApp() {
        if (display != null) {
            controller.paused = false;
            return;
        }
        display = Display.getDisplay(this);
        scoreStore = new ScoreStore(this);
        menuCanvas = new PizzaManiaCanvas(this);
        gameCanvas = new GameCanvas(this);
        userForm = new UserForm(this);
        scoreSubmitter = new ScoreSubmitter(this);
        controller = new Controller(this);
        new Thread(controller).start();
        display.setCurrent(menuCanvas);
    }

    protected void pauseApp() {
        controller.paused = true;
        try {
            menuCanvas.player.stop();
        } catch (Exception e) {
        }
    }

    protected void destroyApp(boolean unconditional) {
        controller.running = false;
    }
}
