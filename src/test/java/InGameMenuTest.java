/*
 * Walks one session through the in-game menu that the star key or key -6 opens. Continue resumes
 * the same level, New Game restarts through the story, Main menu leaves the game paused so that
 * Start Game returns to it, and Exit ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class InGameMenuTest {

    @Test
    public void continueNewGameMainMenuAndExit() {
        TaxiRace midlet = Phone.startAtMenu();
        PizzaManiaCanvas menu = midlet.menuCanvas;
        GameCanvas game = Phone.startGame(midlet);
        game.score = 300;
        // Lets at least six ticks pass, so a resumed clock can be told apart from a fresh one.
        Phone.waitFor(() -> game.clock < GameCanvas.LEVEL_TICKS - 5);

        // Continue: the same level, clock and score.
        Phone.key(game, Canvas.KEY_STAR);
        // toMenu(3) opens the in-game menu and marks the game as in progress.
        assertEquals(3, menu.state);
        assertTrue(game.gameInProgress);
        int clock = game.clock;
        int[] restaurants = game.restaurantBlock;
        Phone.press(menu, Canvas.FIRE);
        Phone.waitFor(() -> midlet.display.getCurrent() == game && midlet.controller.mode == 1);
        assertEquals(300, game.score);
        // startLevel allocates new arrays, so keeping the same array object shows the level was
        // not restarted.
        assertSame(restaurants, game.restaurantBlock);
        // The clock may run up to 20 ticks, two seconds, between the two reads.
        assertTrue(game.clock <= clock && game.clock > clock - 20);

        // New Game: the story, then a game from 0.
        Phone.key(game, -6);
        // One DOWN selects row 1, New Game, which opens the story in state 10 before the new game
        // starts.
        Phone.press(menu, Canvas.DOWN);
        Phone.press(menu, Canvas.FIRE);
        Phone.waitFor(() -> menu.state == 10);
        Phone.press(menu, Canvas.FIRE);
        Phone.waitFor(() -> midlet.display.getCurrent() == game);
        assertEquals(0, game.score);
        assertEquals(GameCanvas.LEVEL_TICKS, game.clock, 20);

        // Main menu.
        Phone.key(game, Canvas.KEY_STAR);
        // Two DOWNs select row 2, the main menu.
        Phone.press(menu, Canvas.DOWN);
        Phone.press(menu, Canvas.DOWN);
        Phone.press(menu, Canvas.FIRE);
        Phone.waitFor(() -> menu.state == 2);

        // Start Game goes back to the paused game; there Exit ends the MIDlet.
        Phone.press(menu, Canvas.FIRE);
        Phone.waitFor(() -> midlet.display.getCurrent() == game);
        Phone.key(game, Canvas.KEY_STAR);
        // UP wraps from the first row to the last one, Exit.
        Phone.press(menu, Canvas.UP);
        Phone.press(menu, Canvas.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet && !midlet.controller.running);
    }
}
