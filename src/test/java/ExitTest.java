/*
 * Checks that UP from the first main menu row wraps to the last row, and that FIRE there ends the
 * MIDlet and stops the controller loop.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMainMenuEndsTheMidletAndItsController() {
        TaxiRace midlet = Phone.startAtMenu();
        Phone.press(midlet.menuCanvas, Canvas.UP);
        Phone.press(midlet.menuCanvas, Canvas.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet && !midlet.controller.running);
    }
}
