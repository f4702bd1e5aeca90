/*
 * Plays the game in the emulator on one MIDlet started once for the class. playLevel steers the
 * scooter by each order's state. The tests cover six completed levels, the clock running out, and
 * the rules for registering and paying orders.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameTest {

    static TaxiRace midlet;

    @BeforeClass
    public static void start() {
        midlet = Phone.startAtMenu();
    }

    /** Takes, registers and collects every order of the level, the way a player would. */
    static void playLevel(GameCanvas game) throws InterruptedException {
        // The round cap ends the loop if the level never finishes. The loop stops as soon as the
        // last payment sends the display back to the menu.
        for (int round = 0; round < 100 && midlet.display.getCurrent() == game; round++) {
            for (int i = 0; i < GameCanvas.ORDERS; i++) {
                // Waiting and delivered orders are handled at their own block, taken orders at
                // their restaurant. Registered orders need no action: tick turns them green after
                // DELIVERY_TICKS, 30 ticks or about three seconds.
                if (game.orderState[i] == 0 || game.orderState[i] == 3) {
                    Phone.fireBeside(game, game.orderBlock[i]);
                } else if (game.orderState[i] == 1) {
                    Phone.fireBeside(game, game.restaurantBlock[game.orderRestaurant[i]]);
                }
            }
            // Gives the controller time to tick, so the delivery timers keep counting down.
            Thread.sleep(100);
        }
    }

    @Test
    public void sixLevelsPlayedThroughEndAtTheSubmitPrompt() throws InterruptedException {
        GameCanvas game = Phone.startGame(midlet);
        PizzaManiaCanvas menu = midlet.menuCanvas;
        for (int level = 1; level <= 6; level++) {
            Phone.waitFor(() -> midlet.display.getCurrent() == game);
            // startLevel sizes restaurantBlock from levelIndex + 1, so level n has n restaurants.
            assertEquals(level, game.restaurantBlock.length);
            playLevel(game);
            Phone.waitFor(() -> menu.state == 32 && midlet.display.getCurrent() == menu);
            assertTrue(game.levelCompleted);
            // Three orders at 100 each add 300 per level, so after level n the score is 300n.
            assertEquals(300 * level, game.score);
            String screen = Phone.screenText(menu);
            assertTrue(screen, screen.contains(level < 6 ? "Thanks to you, Papa" : "Game Over"));
            assertTrue(screen, screen.contains("Score: " + 300 * level));
            Phone.press(menu, Canvas.FIRE);
        }
        // After the sixth level, FIRE leads to state 29, the submit prompt.
        assertEquals(29, menu.state);
    }

    @Test
    public void clockOutEndsTheGameWithItsScoreThenTheSubmitPrompt() {
        GameCanvas game = Phone.startGame(midlet);
        game.score = 200;
        // Three ticks, about 300 ms, bring the clock to 0 with the level unfinished, so tick ends
        // the game and goes to state 32.
        game.clock = 3;
        PizzaManiaCanvas menu = midlet.menuCanvas;
        Phone.waitFor(() -> menu.state == 32 && midlet.display.getCurrent() == menu);
        assertTrue(game.gameOver);
        assertFalse(game.levelCompleted);
        assertEquals(0, midlet.controller.mode);
        assertEquals("Game Over\nScore: 200\n", Phone.screenText(menu));
        Phone.press(menu, Canvas.FIRE);
        assertEquals(29, menu.state);
    }

    @Test
    public void onlyTheOwnRestaurantRegistersAndAGreenOrderPaysOnce() {
        midlet.menuCanvas.levelIndex = 1;
        GameCanvas game = Phone.startGame(midlet);
        // Restaurants on blocks 0 and 4, orders on 12, 20 and 24: the cell left of each is clear.
        game.restaurantBlock = new int[] {0, 4};
        game.orderBlock = new int[] {12, 20, 24};
        game.orderRestaurant = new int[] {0, 1, 1};

        Phone.fireBeside(game, 12);
        assertEquals(1, game.orderState[0]);
        // Block 4 holds restaurant 2, but order 0 belongs to restaurant 1, so its state stays
        // taken.
        Phone.fireBeside(game, 4);
        assertEquals(1, game.orderState[0]);
        Phone.fireBeside(game, 0);
        assertEquals(2, game.orderState[0]);
        // A registered order matches neither branch of fireAt, so firing beside it changes
        // nothing.
        Phone.fireBeside(game, 12);
        assertEquals(2, game.orderState[0]);
        Phone.waitFor(() -> game.orderState[0] == 3);
        // The scooter has not moved, so FIRE acts on block 12 again and collects the green order.
        Phone.press(game, Canvas.FIRE);
        assertEquals(4, game.orderState[0]);
        assertEquals(100, game.score);
        // A paid order matches no branch, and with two orders still unpaid the level does not end,
        // so the game canvas stays current.
        Phone.press(game, Canvas.FIRE);
        assertEquals(100, game.score);
        assertEquals(midlet.display.getCurrent(), game);
    }
}
