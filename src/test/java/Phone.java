import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the suite in MicroEmulator inside the test JVM and drives it as a user would. */
final class Phone {

    static TaxiRace start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TaxiRace"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TaxiRace
                && ((TaxiRace) MIDletBridge.getCurrentMIDlet()).controller != null);
        return (TaxiRace) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the suite and passes the intro to the main menu. */
    static TaxiRace startAtMenu() {
        TaxiRace midlet = start();
        waitFor(() -> midlet.menuCanvas.state == 1);
        press(midlet.menuCanvas, Canvas.FIRE);
        return midlet;
    }

    static void press(Canvas canvas, int gameAction) {
        key(canvas, canvas.getKeyCode(gameAction));
    }

    static void key(Canvas canvas, int keyCode) {
        if (canvas instanceof PizzaManiaCanvas) {
            ((PizzaManiaCanvas) canvas).keyPressed(keyCode);
        } else if (canvas instanceof GameCanvas) {
            ((GameCanvas) canvas).keyPressed(keyCode);
        } else {
            ((ScoreSubmitter) canvas).keyPressed(keyCode);
        }
    }

    /** Starts a new game from the main menu, through the story. */
    static GameCanvas startGame(TaxiRace midlet) {
        select(midlet, 0);
        press(midlet.menuCanvas, Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.gameCanvas && midlet.controller.mode == 1);
        return midlet.gameCanvas;
    }

    /** Drives the scooter along the roads to the cell left of block, then presses FIRE. */
    static void fireBeside(GameCanvas game, int block) {
        int x = block % 5 * 3, y = block / 5 * 3 + 1;
        for (int i = 0; i < 40 && game.scooterY % 3 != 0; i++) {
            press(game, Canvas.UP);
        }
        for (int i = 0; i < 40 && game.scooterX != x; i++) {
            press(game, game.scooterX < x ? Canvas.RIGHT : Canvas.LEFT);
        }
        for (int i = 0; i < 40 && game.scooterY != y; i++) {
            press(game, game.scooterY < y ? Canvas.DOWN : Canvas.UP);
        }
        assertTrue("scooter stuck", game.scooterX == x && game.scooterY == y);
        press(game, Canvas.FIRE);
    }

    /** Waits up to ten seconds: the controller thread paints and ticks on its own. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text that one paint of the menu canvas draws, line by line. */
    static String screenText(PizzaManiaCanvas canvas) {
        StringBuffer text = new StringBuffer();
        canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void setFont(Font font) {
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }
        });
        return text.toString();
    }

    /** Main menu, as after the intro, whatever the test before left on screen. */
    static void toMainMenu(TaxiRace midlet) {
        midlet.controller.mode = 0;
        midlet.menuCanvas.loadImages();
        midlet.menuCanvas.menuIndex = 0;
        midlet.menuCanvas.state = 2;
        midlet.display.setCurrent(midlet.menuCanvas);
        waitFor(() -> midlet.display.getCurrent() == midlet.menuCanvas);
    }

    /** Selects row index of the main menu. */
    static void select(TaxiRace midlet, int index) {
        toMainMenu(midlet);
        for (int i = 0; i < index; i++) {
            press(midlet.menuCanvas, Canvas.DOWN);
        }
        press(midlet.menuCanvas, Canvas.FIRE);
    }
}
