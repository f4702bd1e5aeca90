/*
 * Tests the main menu and the screens it opens on one shared MIDlet. Before each test,
 * Phone.toMainMenu puts the menu canvas back at state 2 and row 0, so no test depends on where the
 * previous one left off. The emulator's record store lives in memory, so scores saved by one test
 * are still there in later tests of the same run.
 */
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    static TaxiRace midlet;
    PizzaManiaCanvas canvas;

    @BeforeClass
    public static void start() {
        midlet = Phone.startAtMenu();
    }

    @Before
    public void mainMenu() {
        canvas = midlet.menuCanvas;
        Phone.toMainMenu(midlet);
    }

    @Test
    public void mainMenuWrapsBothWaysAndOpensTheSelectedRow() {
        // UP from row 0 gives 6 and DOWN from 6 gives 0, so the seven rows wrap both ways.
        Phone.press(canvas, Canvas.UP);
        assertEquals(6, canvas.menuIndex);
        Phone.press(canvas, Canvas.DOWN);
        assertEquals(0, canvas.menuIndex);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        // Three DOWNs select row 3, which opens state 13.
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(13, canvas.state);
    }

    @Test
    public void startGameShowsTheStoryThenStartsTheGame() {
        Phone.select(midlet, 0);
        assertEquals(10, canvas.state);
        // Six DOWNs leave textScroll at 4, so scrolling stops at the last position.
        for (int i = 0; i < 6; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        assertEquals(4, canvas.textScroll);
        // At the last scroll position, the story text ends with its closing lines.
        assertTrue(Phone.screenText(canvas).endsWith("trusted scooter.\n}\n"));
        Phone.press(canvas, Canvas.UP);
        assertEquals(3, canvas.textScroll);
        Phone.press(canvas, Canvas.FIRE);
        Phone.waitFor(() -> midlet.display.getCurrent() == midlet.gameCanvas);
        assertEquals(1, midlet.controller.mode);
        assertEquals(0, midlet.gameCanvas.score);
    }

    @Test
    public void instructionsHaveThreePages() {
        Phone.select(midlet, 1);
        // pageIndex is set directly, so the count does not depend on earlier tests. Three DOWNs
        // end at 2, so paging stops at the last of three pages.
        canvas.pageIndex = 0;
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        assertEquals(2, canvas.pageIndex);
        assertTrue(Phone.screenText(canvas).contains("Pizza registered:"));
        Phone.press(canvas, Canvas.UP);
        assertEquals(1, canvas.pageIndex);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(2, canvas.state);
    }

    @Test
    public void soundRowTogglesItsLabel() {
        Phone.select(midlet, 2);
        // The label alternates between the two texts, and the second selection also sets soundOff
        // back to 0.
        Phone.waitFor(() -> canvas.state == 2);
        assertEquals("Sound OFF", canvas.mainMenuText[2]);
        Phone.select(midlet, 2);
        Phone.waitFor(() -> canvas.state == 2 && canvas.soundOff == 0);
        assertEquals("Sound ON", canvas.mainMenuText[2]);
    }

    @Test
    public void topScoreShowsTheFiveKeptInTheRecordStore() {
        midlet.gameCanvas.score = 7000;
        // 7000 is above every score the other tests save, so it is ranked first.
        midlet.scoreStore.save();
        // A later run reads the record store afresh.
        midlet.scoreStore = new ScoreStore(midlet);
        Phone.select(midlet, 3);
        assertTrue(Phone.screenText(canvas).startsWith("Top5\nScore\n1\n7000\n"));
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(2, canvas.state);
    }

    @Test
    public void saveKeepsTheFiveBestInOrderAcrossAReload() {
        ScoreStore store = midlet.scoreStore;
        // Sets a known ranking first. 250 goes in between 300 and 200 and pushes out 100. The
        // later 200 only equals the lowest score, so it does not enter.
        store.topScores = new int[] {500, 400, 300, 200, 100};
        midlet.gameCanvas.score = 250;
        store.save();
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, store.topScores);
        midlet.gameCanvas.score = 200;
        store.save();
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, store.topScores);
        // A fresh instance reading the store gets the same five scores in the same order.
        assertArrayEquals(store.topScores, new ScoreStore(midlet).topScores);
    }

    @Test
    public void aboutShowsTheNoticeAndSelectGoesBack() {
        Phone.select(midlet, 5);
        assertEquals(15, canvas.state);
        assertTrue(Phone.screenText(canvas).contains("www.acmegames.example."));
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(2, canvas.state);
    }

    @Test
    public void pauseStopsTheMusicAndResumeBringsItBackInTheMenu() throws Exception {
        Vector calls = new Vector();
        // A dynamic proxy records the name of each Player method called and returns null, which
        // suits start and stop.
        canvas.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    calls.addElement(method.getName());
                    return null;
                });
        // In mode 0 the controller calls resumeSound every 100 ms, and that call is expected to
        // reach start.
        Phone.waitFor(() -> calls.contains("start"));
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // pauseApp sets controller.paused and stops the player.
        host.pauseApp();
        assertEquals("stop", calls.lastElement());
        // Four controller periods pass. While paused, the loop makes no calls, so stop stays the
        // last call.
        Thread.sleep(400);
        assertEquals("stop", calls.lastElement());
        // Because display is already set, startApp only clears paused, and the same canvas
        // remains.
        host.startApp();
        assertSame(canvas, midlet.menuCanvas);
        Phone.waitFor(() -> "start".equals(calls.lastElement()));
        // Clears the proxy so that later tests do not drive it.
        canvas.player = null;
    }
}
