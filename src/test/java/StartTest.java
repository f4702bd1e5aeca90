import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

    @Test
    public void introAnimationThenIntroScreenThenMainMenu() {
        TaxiRace midlet = Phone.start();
        PizzaManiaCanvas canvas = midlet.menuCanvas;
        Phone.waitFor(() -> midlet.display.getCurrent() == canvas);
        // The controller paints the intro: the red bar fills in 14 paints, then the intro screen.
        Phone.waitFor(() -> canvas.state == 1);
        assertEquals(0, canvas.transitionProgress);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(2, canvas.state);
        Phone.waitFor(() -> Phone.screenText(canvas).startsWith("Start Game\nInstructions\nSound ON\n"));
    }
}
