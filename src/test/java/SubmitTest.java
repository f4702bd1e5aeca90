/*
 * Drives one shared MIDlet through score submission, the local top-five store and the global
 * scorecard. It talks to the score server in stubs/, which is started once per class as a separate
 * process on a free port. HTTP reaches that server because the proxy system properties point at
 * its port. Before each test, the menu canvas is taken again and the game is returned to the main
 * menu. Tests that redirect the proxy port restore it in a finally block, so later tests still
 * reach the server.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Score submission and the global scorecard, against the score server's stand-in in stubs/ on a free port. */
public class SubmitTest {

    /**
     * The host is never resolved. With the proxy properties set, the full URL goes to the local
     * server, which routes requests by path only.
     */
    static final String SERVER = "http://www.acmegames.example/backend/";
    static Process server;
    static String port;
    static TaxiRace midlet;
    PizzaManiaCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the OS pick a free port. The socket is closed on return so the server
        // process can bind to it.
        port = "" + freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", port)
                .redirectErrorStream(true).start();
        // Blocks until the server prints its startup line, so no request is sent before it is
        // listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // One MIDlet serves every test, so its score store and the server's in-memory scores carry
        // over from test to test.
        midlet = Phone.startAtMenu();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Before
    public void mainMenu() {
        canvas = midlet.menuCanvas;
        Phone.toMainMenu(midlet);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String get(String path) throws Exception {
        try (InputStream in = new URL(SERVER + path).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole response body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void declinedHighScoreIsStoredAndTheMainMenuShown() {
        // Example: 650 lands between 700 and 600, and 500 drops out of the five. A fresh
        // ScoreStore re-reads the stored scores, which shows the insertion was persisted and not
        // only held in memory.
        midlet.scoreStore.topScores = new int[] {900, 800, 700, 600, 500};
        midlet.gameCanvas.score = 650;
        // The state is set directly so no game has to be played. In this state # declines and *
        // accepts.
        canvas.state = 29;
        Phone.key(canvas, Canvas.KEY_POUND);
        assertEquals(2, canvas.state);
        assertArrayEquals(new int[] {900, 800, 700, 650, 600}, new ScoreStore(midlet).topScores);
    }

    @Test
    public void acceptedScoreGoesThroughFormAndCountryToTheServer() throws Exception {
        UserForm form = midlet.userForm;
        midlet.gameCanvas.score = 1200;
        canvas.state = 29;
        Phone.key(canvas, Canvas.KEY_STAR);
        Phone.waitFor(() -> midlet.display.getCurrent() == form);
        form.nameField.setString("Ann Lee");
        form.emailField.setString("ann@example.com");
        form.commandAction(new Command("OK", Command.OK, 1), form);
        assertEquals(60, canvas.state);
        Phone.waitFor(() -> midlet.display.getCurrent() == canvas);

        canvas.countryIndex = 0;
        canvas.countryItemIndex = 0;
        Phone.press(canvas, Canvas.RIGHT);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.FIRE);
        // The record is name, email and country, each followed by "::".
        assertEquals("Ann Lee::ann@example.com::Bangladesh::", midlet.scoreStore.userRecord);
        assertEquals("Ann Lee::ann@example.com::Bangladesh::", new ScoreStore(midlet).userRecord);
        assertEquals(3, midlet.controller.mode);
        ScoreSubmitter submitter = midlet.scoreSubmitter;
        Phone.waitFor(() -> submitter.done);
        // Only the format is checked, because scores submitted earlier stay in the server's memory
        // and shift the rank.
        assertTrue(submitter.answer, submitter.answer.matches("Rank \\d+ of \\d+"));
        assertTrue(get("globalhighscore1.asp?game=pizzamania").contains(". Ann Lee 1200~~"));

        Phone.key(submitter, Canvas.KEY_NUM0);
        assertEquals(2, canvas.state);
        assertEquals(0, midlet.controller.mode);
        assertFalse(form.submitPending);
    }

    @Test
    public void globalScorecardListsTheTenBestAndScrolls() throws Exception {
        // Scores 10000 to 10011 beat the 1200 submitted elsewhere, so the top ten are P11 down to
        // P2.
        for (int i = 0; i < 12; i++) {
            get("submitscore.asp?game=pizzamania&name=P" + i + "&email=e&country=other&score=" + (10000 + i));
        }
        Phone.select(midlet, 4);
        // At menu item 4, # returns to the main menu and * fetches the scorecard.
        Phone.key(canvas, Canvas.KEY_POUND);
        assertEquals(2, canvas.state);
        Phone.select(midlet, 4);
        Phone.key(canvas, Canvas.KEY_STAR);
        Phone.waitFor(() -> canvas.state == 28 && canvas.scoreNames[9] != null);
        for (int i = 0; i < 10; i++) {
            // Example: i=0 expects "1. P11 10011" and i=9 expects "10. P2 10002".
            assertEquals((i + 1) + ". P" + (11 - i) + " " + (10011 - i), canvas.scoreNames[i]);
        }
        for (int i = 0; i < 6; i++) {
            Phone.press(canvas, Canvas.DOWN);
        }
        assertTrue(Phone.screenText(canvas).startsWith("6. P6 10006\n7. P5 10005\n8. P4 10004\n9. P3 10003\n10. P2 10002\n"));
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(2, canvas.state);
    }

    @Test
    public void unreachableServerSendsTheScorecardBackToTheMainMenu() throws Exception {
        // Nothing listens on a freshly closed port, so the connection is refused and the canvas
        // falls back to state 2.
        System.setProperty("http.proxyPort", "" + freePort());
        try {
            Phone.select(midlet, 4);
            Phone.key(canvas, Canvas.KEY_STAR);
            Phone.waitFor(() -> canvas.state == 2);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void silentServerLeavesTheKeysFree() throws Exception {
        // This socket accepts the request but never answers. The key press must still return
        // within three seconds, so the fetch cannot run on the key thread.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + silent.getLocalPort());
            Phone.select(midlet, 4);
            Thread star = new Thread(() -> Phone.key(canvas, Canvas.KEY_STAR));
            star.start();
            silent.setSoTimeout(10000);
            try (Socket request = silent.accept()) {
                star.join(3000);
                assertFalse("the key waits for the server", star.isAlive());
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Closing the silent socket makes the pending fetch fail, which sends the canvas back to
        // the main menu.
        Phone.waitFor(() -> canvas.state == 2);
    }

    @Test
    public void shorterGlobalListPaintsAndScrolls() {
        // With only three rows, one DOWN press moves the window by one row.
        canvas.scoreNames = new String[] {"1. Ann 300", "2. Bob 100", "3. Cy 50"};
        canvas.scoreScroll = 0;
        canvas.state = 28;
        assertTrue(Phone.screenText(canvas).startsWith("1. Ann 300\n2. Bob 100\n3. Cy 50\n{\n"));
        Phone.press(canvas, Canvas.DOWN);
        assertTrue(Phone.screenText(canvas).startsWith("2. Bob 100\n3. Cy 50\n}\n"));
    }

    @Test
    public void countrySelectionWrapsLettersAndItems() {
        canvas.state = 60;
        canvas.countryIndex = 0;
        // LEFT from letter 0 wraps to 25, and RIGHT wraps back to 0.
        Phone.press(canvas, Canvas.LEFT);
        assertEquals(25, canvas.countryIndex);
        Phone.press(canvas, Canvas.RIGHT);
        assertEquals(0, canvas.countryIndex);
        Phone.press(canvas, Canvas.UP);
        assertEquals("other", canvas.countries[0][canvas.countryItemIndex]);
    }

    @Test
    public void urlEncodeEscapesSpaceAmpersandAndUtf8() {
        // The space becomes %20, & becomes %26, and é becomes its two UTF-8 bytes C3 A9.
        assertEquals("a%20b%26c%C3%A9", PizzaManiaCanvas.urlEncode("a b&c\u00e9"));
    }
}
