/**
 * The loop that drives the suite: every 100 ms it runs the screen that mode names. 0 is the menu
 * canvas, 1 the game, 3 the score submitter.
 */
public class Controller implements Runnable {

    TaxiRace midlet;
    int mode;
    boolean running = true, paused;

    Controller(TaxiRace midlet) {
        this.midlet = midlet;
    }

    public void run() {
        while (running) {
            if (!paused) {
                if (mode == 0) {
                    midlet.menuCanvas.resumeSound();
                } else if (mode == 1) {
                    midlet.gameCanvas.tick();
                } else if (mode == 3) {
                    midlet.scoreSubmitter.repaint();
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
