/*
 * Shows the result of a score upload. submit records the player name, builds the request from the
 * player's encoded details and the current score, clears the previous answer and starts run on a
 * new thread. run reads the whole response body, sets done and repaints. paint chooses one of
 * three views from done and answer. keyPressed does nothing until done is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Sends the game's score to the score server on a thread of its own and shows the server's answer.
 * A key after the answer returns to the main menu.
 */
public class ScoreSubmitter extends Canvas implements Runnable {

    TaxiRace midlet;
    String url, userName, answer;
    boolean done;

    ScoreSubmitter(TaxiRace midlet) {
        this.midlet = midlet;
    }

    void submit(String userData, String userName) {
        this.userName = userName;
        // userData is appended as it is, so it must already hold encoded query pairs, as
        // UserForm.saveDetails builds them; the score is appended as a decimal number.
        url = "http://www.acmegames.example/backend/submitscore.asp?game=pizzamania&" + userData
                + "&score=" + midlet.gameCanvas.score;
        // Both are reset before the thread starts, so the next paint shows the sending message
        // rather than an earlier answer.
        answer = null;
        done = false;
        new Thread(this).start();
    }

    public void run() {
        HttpConnection hc = null;
        InputStream in = null;
        try {
            // Any exception here leaves answer null, and paint then reports that sending failed.
            hc = (HttpConnection) Connector.open(url);
            in = hc.openInputStream();
            StringBuffer text = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1) {
                // Each byte read becomes one char.
                text.append((char) ch);
            }
            // trim drops leading and trailing whitespace, such as a final newline, before the text
            // is drawn.
            answer = text.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (hc != null) hc.close();
            } catch (IOException e) {
            }
        }
        // done is set after both success and failure, and it is the only thing that enables
        // keyPressed.
        done = true;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Three views: still sending; an answer was received; or the request ended without an
        // answer.
        if (!done) {
            TextRenderer.drawText(g, "Sending score...", 64, 70, Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
        } else if (answer != null) {
            TextRenderer.drawText(g, "Thank you,", 64, 50, Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
            TextRenderer.drawText(g, userName, 64, 62, Graphics.LEFT | Graphics.TOP, TextRenderer.highlightStyle);
            TextRenderer.drawText(g, answer, 64, 80, Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
        } else {
            TextRenderer.drawText(g, "Sending failed", 64, 70, Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
        }
        if (done) {
            TextRenderer.drawText(g, "Press any key", 64, 130, Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
        }
        // mask everything outside the 128x160 play area
        g.setColor(0, 0, 0);
        g.fillRect(0, 160, 128, 50);
        g.fillRect(128, 0, 50, 240);
    }

    protected void keyPressed(int keyCode) {
        if (!done) {
            return;
        }
        // Clears the pending flag and returns the menu canvas to state 2. Controller mode 0 makes
        // the loop serve the menu again instead of repainting this screen.
        midlet.userForm.submitPending = false;
        midlet.menuCanvas.state = 2;
        midlet.controller.mode = 0;
        midlet.display.setCurrent(midlet.menuCanvas);
    }
}
