/*
 * Runs every screen outside gameplay as one state machine on a single canvas: the logo loading
 * bar, intro, main and in-game menus, story, instructions, top and global scores, the submit
 * prompt, the level-end screen and a country picker. The int state selects what paint draws, and
 * keyPressed and handleSelect move it between values. Some states (12, 16, 20 to 23, 31, 33) do
 * their work only when paint next runs, then move to another state or hand the display to another
 * screen of the midlet. Global scores are fetched over HTTP on a separate thread, parsed into
 * scoreNames and shown in state 28, while a MIDI player is stopped and started according to
 * soundOff.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PizzaManiaCanvas extends Canvas {

    /**
     * Owning midlet; the game canvas, controller, score store, user form, score submitter, display
     * and menu canvas used for every hand-off are all reached through it.
     */
    TaxiRace midlet;
    /**
     * Layout is fixed at 128 pixels wide, and centerX is half of that; it is the x passed for most
     * text lines.
     */
    int screenWidth;
    int centerX;
    /**
     * releaseImages nulls these when a game starts, so they must be loaded again before paint
     * draws any menu state.
     */
    Image introImage, menuImage, logoImage;
    Player player;
    /**
     * soundOff is 0 while sound is on and 1 when it is off. The state values are: 0 logo bar, 1
     * intro, 2 main menu, 3 in-game menu, 10 to 16 the main menu choices, 20 to 23 the in-game
     * menu choices, 28 global scores, 29 submit prompt, 31 new game, 32 level end, 33 resume, and
     * 60 country picker. menuIndex is shared by both menus.
     */
    int soundOff, state, textScroll, transitionProgress, menuIndex;
    /**
     * countryIndex is the row of countries, 0 to 25, matching the alphabet entry with the same
     * index; countryItemIndex is the entry within that row and is reset to 0 whenever the row
     * changes.
     */
    int countryIndex, countryItemIndex;
    String countries[][];
    /**
     * Order matters: handleSelect turns main menu index i into state 10 + i, so entry 2 is the
     * sound toggle (state 12), which rewrites this label.
     */
    String[] mainMenuText = {
            "Start Game", "Instructions", "Sound ON",
            "Top Score", "Global Scorecard", "About Acmegames", "Exit"};
    /**
     * handleSelect maps index i to state 20 + i.
     */
    String[] gameMenuText = {
            "Continue Game", "New Game", "Main menu", "Exit"};
    String[] retrievalText = {
            "Retrieval of Global", "Scorecard will",
            "depend on carrier", "networks and", "handset compatibility"};
    String[] submitText = {
        "Submit your score to",
        "compete with gamers",
        "all round the globe.",
        "(This feature will",
        "depend on carrier ",
        "networks and handset",
        "compatibility.)"
    };
    
    String[] didYouKnowText = {
            "Did you know that Fugu",
            "is a fatal delicacy?",
            "Now experience the",
            "same heart pounding ",
            "but yet deliciously",
            "prepared menu of",
            "games @", "www.acmegames.example.", "What r u waiting for?", "Get Hooked!"
    };
    String[] instructionsText = {
            "Navigate to the",
            "pizza orders using",
            "keys LEFT-RIGHT-",
            "UP-DOWN. Press",
            "Joystick to take",
            "the order.",
            "Navigate back to",
            "the correct pizza",
            "restaurant to",
            "register the order.",
            "Once the pizza",
            "has been delivered,",
            "navigate back to",
            "the delivered pizza",
            "order and collect",
            "the money. Refer to",
            "the map to track",
            "the pizza orders."};
    String[] storyText = {
            "Papa Luigi has raised",
            "the stakes in the",
            "competitive world of",
            "pizza delivery with",
            "a '10 minutes or your",
            "money back' pledge.",
            "As the overworked",
            "delivery boy, you",
            "need to match the",
            "orders and race",
            "around town on your",
            "trusted scooter."};
    /**
     * scoreScroll windows the global list (0 to 5), and scoreCount is the size read from the
     * server reply. pageIndex is the instructions page (0 to 2), and levelIndex counts the levels
     * continued past the first (0 to 5).
     */
    int scoreScroll, scoreCount, pageIndex, levelIndex;
    String[] scoreNames;
    /**
     * fetchHighScores builds this up byte by byte, and parseHighScores consumes it from the front.
     */
    private String responseText;
    /**
     * Entry i labels row i of countries in the country picker's letter strip.
     */
    String[] alphabet = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i",
            "j", "k", "l", "m", "n", "o", "p",
            "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"
    };
    
    /**
     * Loads the images and builds the country table, then prepares the intro MIDI player without
     * starting it; in this class, playback starts only from the sound toggle and resumeSound. If
     * the resource or player fails, player stays null. Every later stop or start call sits in a
     * try block that swallows the resulting exception.
     */
    public PizzaManiaCanvas(TaxiRace midlet) {
        this.midlet = midlet;
        screenWidth = 128;
        centerX = 64;
        loadImages();

        // Twenty-six rows, one per alphabet entry, each ending with "other"; a row with no listed
        // country holds only "other". Left and right wrap countryIndex over 0 to 25, so the row
        // count must stay 26.
        countries = new String[][]{
                {"Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"},
                {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"},
                {"Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other"},
                {"Denmark", "other"},
                {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"},
                {"Finland", "France", "other"},
                {"Germany", "Ghana", "Greece", "other"},
                {"Hong Kong", "Hungary", "other"},
                {"India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"},
                {"Jamaica", "Japan", "Jordan", "other"},
                {"Kazakhstan", "Kenya", "Kuwait", "other"},
                {"Latvia", "Lebanon", "Libya", "Lithuania", "other"},
                {"Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other"},
                {"Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other"},
                {"Oman", "other"},
                {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"},
                {"Qatar", "other"},
                {"Romania", "Russia", "other"},
                {"Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"},
                {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"},
                {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other"},
                {"Venezuela", "Vietnam", "other"},
                {"other"},
                {"other"},
                {"Yemen", "other"},
                {"Zambia", "Zimbabwe", "other"}
        };
        try {
            InputStream is = getClass().getResourceAsStream("/sound/intro.mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.prefetch();
            player.realize();

        } catch (IOException e) {
            System.out.println("" + e);
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    /**
     * Any failure is swallowed, and the images load in order, so a failure leaves that field and
     * the ones after it as they were, possibly null.
     */
    final void loadImages() {
        try {
            logoImage = Image.createImage("/fuguLogo.png");
            introImage = Image.createImage("/intro.png");
            menuImage = Image.createImage("/menu.png");

        } catch (Exception e) {
        }
    }

    /**
     * Drops the references before gameplay starts, so the images can be collected while the game
     * canvas runs.
     */
    private void releaseImages() {
        logoImage = null;
        introImage = null;
        menuImage = null;
    }

    /**
     * Line i is drawn at startY + lineSpacing * i, centred on startX.
     */
    private void drawTextBlock(Graphics g, String[] text, int startX, int startY,
                               int lineSpacing) {
        for (int i = 0; i < text.length; i++) {
            TextRenderer.drawText(
                    g, text[i],
                    startX, startY + (lineSpacing * i),
                    Graphics.LEFT | Graphics.TOP,
                    TextRenderer.normalStyle);
        }
    }

    /**
     * Rows are 15 pixels apart from startY. The selected row uses the highlight style and gets a
     * yellow 108 by 2 bar from x 10, 10 pixels below its top. Example: the main menu at startY 55
     * with index 3 selected draws that text at y 100 and the bar at y 110.
     */
    private void drawMenuItems(Graphics g, String[] items, int selected, int startY) {
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                TextRenderer.drawText(g, items[i], centerX, startY + 15 * i,
                        Graphics.LEFT | Graphics.TOP, TextRenderer.highlightStyle);
                g.setColor(0xfff500);
                g.fillRect(10, startY + 15 * i + 10, 108, 2);
            } else {
                TextRenderer.drawText(g, items[i], centerX, startY + 15 * i,
                        Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
            }
        }
    }

    /**
     * Draws the current state, and for transition states it performs the action and changes state.
     * Every path ends by blacking out the area right of x 128 and below y 160. The instructions
     * pages return early, so they paint that mask themselves.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // display intro animation
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, 160);
                // Grows 5 pixels per paint, so the bar fills its 70-pixel track after 14 paints;
                // the equality test only fires if 70 stays a multiple of the step.
                transitionProgress += 5;

                g.drawImage(logoImage, centerX, 74, Graphics.HCENTER | Graphics.VCENTER);

                g.setColor(255, 0, 0);
                g.fillRect(28, 130, 70, 8);

                g.setColor(0, 0, 0);
                g.fillRect(28, 130, transitionProgress, 8);
                if (transitionProgress == 70) {
                    state = 1;
                    transitionProgress = 0;
                }
                break;

            case 1:
                // display intro screen
                g.drawImage(introImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;

            case 2:
                // main menu
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                drawMenuItems(g, mainMenuText, menuIndex, 55);
                break;

            case 3:
                // in-game menu
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                drawMenuItems(g, gameMenuText, menuIndex, 55);
                break;

            case 10:
                // stories
                if (midlet.gameCanvas.gameInProgress) {
                    state = 33;
                    break;
                }

                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 8; i++) {
                    TextRenderer.drawText(
                            g, storyText[textScroll + i],
                            centerX, 55 + 11 * i,
                            Graphics.LEFT | Graphics.TOP,
                            TextRenderer.normalStyle);
                }


                // "}" shows while earlier lines exist and "{" while later ones do, matching the
                // limits keyPressed puts on textScroll.
                if (textScroll > 0) {
                    TextRenderer.drawText(g, "}",
                            centerX, 145,
                            Graphics.LEFT | Graphics.TOP,
                            TextRenderer.normalStyle);
                }
                if (textScroll < 4) {
                    TextRenderer.drawText(g, "{",
                            centerX, 150,
                            Graphics.LEFT | Graphics.TOP,
                            TextRenderer.normalStyle);
                }

                break;

            case 11:
                // instructions
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                switch (pageIndex) {
                    case 2:
                        // This last page draws the two remaining instruction lines, then a legend
                        // of labels with matching coloured squares at x 105.
                        for (int i = 0; i < 2; i++) {
                            TextRenderer.drawText(
                                    g, instructionsText[16 + i],
                                    centerX, 55 + 11 * i,
                                    Graphics.LEFT | Graphics.TOP,
                                    TextRenderer.normalStyle);
                        }
                        TextRenderer.drawText(
                                g, "Pizza order: ",
                                15, 85, 0,
                                TextRenderer.normalStyle);
                        TextRenderer.drawText(
                                g, "Pizza registered:",
                                15, 100, 0,
                                TextRenderer.normalStyle);
                        TextRenderer.drawText(
                                g, "Pizza delivered", 15, 115, 0,
                                TextRenderer.normalStyle);
                        TextRenderer.drawText(
                                g, "(collect money):", 15, 130, 0,
                                TextRenderer.normalStyle);
                        // Red marks an order and orange a registered order. Green sits beside the
                        // second line of the delivered label.
                        g.setColor(255, 0, 0);
                        g.fillRect(105, 87, 5, 5);
                        g.setColor(255, 153, 51);
                        g.fillRect(105, 102, 5, 5);
                        g.setColor(63, 204, 82);
                        g.fillRect(105, 132, 5, 5);
                        TextRenderer.drawText(g, "}",
                                centerX, 150,
                                Graphics.LEFT | Graphics.TOP,
                                TextRenderer.normalStyle);
                        // Each page returns early instead of breaking, so it draws the off-screen
                        // mask itself.
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 160, screenWidth, 50);
                        g.fillRect(screenWidth, 0, 50, 240);
                        return;
                    case 0:
                        for (int i = 0; i < 8; i++) {
                            TextRenderer.drawText(
                                    g, instructionsText[i],
                                    centerX, 55 + 11 * i,
                                    Graphics.LEFT | Graphics.TOP,
                                    TextRenderer.normalStyle);
                        }
                        TextRenderer.drawText(g, "{",
                                centerX, 145,
                                Graphics.LEFT | Graphics.TOP,
                                TextRenderer.normalStyle);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 160, screenWidth, 50);
                        g.fillRect(screenWidth, 0, 50, 240);
                        return;
                    case 1:
                        for (int i = 0; i < 8; i++) {
                            TextRenderer.drawText(
                                    g, instructionsText[8 + i],
                                    centerX, 55 + 11 * i,
                                    Graphics.LEFT | Graphics.TOP,
                                    TextRenderer.normalStyle);
                        }
                        TextRenderer.drawText(g, "}",
                                centerX, 145,
                                Graphics.LEFT | Graphics.TOP,
                                TextRenderer.normalStyle);
                        TextRenderer.drawText(g, "{",
                                centerX, 150,
                                Graphics.LEFT | Graphics.TOP,
                                TextRenderer.normalStyle);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 160, screenWidth, 50);
                        g.fillRect(screenWidth, 0, 50, 240);
                        return;
                }

                // Reached only when pageIndex is outside 0 to 2.
                g.setColor(0, 0, 0);
                g.fillRect(0, 160, screenWidth, 50);
                g.fillRect(screenWidth, 0, 50, 240);
                return;

            case 12:
                // sound toggle
                if (soundOff == 0) {
                    // sound was on, turn off
                    try {
                        player.stop();
                    } catch (Exception e) {

                    }
                    soundOff = 1;
                    mainMenuText[2] = "Sound OFF";
                } else {
                    try {
                        player.start();
                    } catch (Exception e) {

                    }
                    // it was off, turn sound on
                    soundOff = 0;
                    mainMenuText[2] = "Sound ON";
                }
                state = 2;
                repaint();
                break;

            case 13:
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // rankColumn and scoreColumn must be the same length, and scoreColumn reads
                // topScores[0] to [4]. The columns are centred on x 42 and 82.
                String[] rankColumn = {"Top5", "1", "2", "3", "4", "5",};
                String[] scoreColumn =
                        {"Score", "" + midlet.scoreStore.topScores[0], "" + midlet.scoreStore.topScores[1],
                                "" + midlet.scoreStore.topScores[2], "" + midlet.scoreStore.topScores[3],
                                "" + midlet.scoreStore.topScores[4]};


                // Draws six rows 15 pixels apart from y 55. Row 0 is the header, rows 1 to 5 pair
                // ranks with topScores entries, and each row is underlined in red 12 pixels below
                // its top.
                for (int i = 0; i < rankColumn.length; i++) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(255, 255, 255);
                    g.drawString(rankColumn[i], 42, 55 + 15 * i, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(scoreColumn[i], 82, 55 + 15 * i, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(255, 0, 0);
                    g.drawLine(14, 67 + 15 * i, 108, 67 + 15 * i);
                }

                break;

            case 14:
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // States 14 and 29 wait for a yes or no answer, which keyPressed's default branch
                // reads from the star and pound keys and key codes -6 and -7.
                drawTextBlock(g, retrievalText, centerX, 60, 12);
                TextRenderer.drawText(g, "(#)Back", 95, 140,
                        Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                TextRenderer.drawText(g, "Continue(*)", 40, 140,
                        Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);

                break;
            case 15:
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // Ten lines at 10-pixel spacing from y 55 put the last one at y 145, inside the
                // 160-pixel area.
                drawTextBlock(g, didYouKnowText, centerX, 55, 10);
                break;

            case 16:
                // exit game
                try {
                    // sound was on, turn off
                    if (soundOff == 0) player.stop();
                } catch (Exception e) {

                }
                // destroyApp(false) runs the midlet's own cleanup before notifyDestroyed tells the
                // platform the midlet has ended.
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
                break;

            // ------------------  changing states -----------------
            case 20:
                // continue game
                state = 10;
                break;

            case 21:
                // new game
                midlet.gameCanvas.gameInProgress = false;
                // Unlike continue (state 20), this clears gameInProgress first, so state 10 shows
                // the story instead of resuming. Selecting from the story then starts a fresh game
                // through state 31.
                state = 10;
                menuIndex = 0;
                break;

            case 22:
                // back to main menu
                menuIndex = 0;
                state = 2;
                break;

            case 23:
                // exit game
                state = 16;
                break;
            // Global scores
            case 28:
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                // scoreNames is allocated before this state is reached, because only
                // parseHighScores sets state 28, and it does so after creating the array.
                for (int i = 0; i < 5; i++) {
                    g.setColor(255, 0, 0);
                    g.drawLine(12, 72 + 15 * i, 104, 72 + 15 * i);
                    // Rows scoreScroll to scoreScroll + 4 are drawn, and scoreScroll stops at 5.
                    // Rows past the end of a shorter list, or not yet stored by the fetch, stay
                    // blank.
                    if (i + scoreScroll < scoreNames.length && scoreNames[i + scoreScroll] != null)
                        TextRenderer.drawText(g, scoreNames[i + scoreScroll], centerX, 60 + 15 * i,
                                Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                }

                if (scoreScroll > 0) {
                    TextRenderer.drawText(g, "}",
                            centerX, 141,
                            Graphics.LEFT | Graphics.TOP,
                            TextRenderer.normalStyle);
                }
                // These markers mirror keyPressed's limits of 0 and 5 on scoreScroll.
                if (scoreScroll < 5) {
                    TextRenderer.drawText(g, "{",
                            centerX, 135,
                            Graphics.LEFT | Graphics.TOP,
                            TextRenderer.normalStyle);
                }

                break;
            // Post score
            case 29:
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawTextBlock(g, submitText, centerX, 55, 11);
                TextRenderer.drawText(g, "(#)No", 100, 140,
                        Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                TextRenderer.drawText(g, "Yes(*)", 30, 140,
                        Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                break;

            case 31:
                // Starts a new game: stops the music, resets levelIndex, releases the menu images
                // and hands the display to the game canvas. Unlike state 33, it also zeroes the
                // score and calls startLevel.
                try {
                    // sound was on, turn off
                    if (soundOff == 0) player.stop();
                } catch (Exception e) {

                }
                levelIndex = 0;
                releaseImages();

                midlet.gameCanvas.initialize();
                midlet.gameCanvas.score = 0;
                midlet.gameCanvas.startLevel();

                midlet.controller.mode = 1;
                midlet.gameCanvas.gameOver = false;
                midlet.gameCanvas.gameInProgress = false;

                midlet.display.setCurrent(midlet.gameCanvas);
                break;


            case 32:
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // At most five further levels follow the first: levelIndex runs from 0 to 5, and
                // each continue adds one. The store count shown is levelIndex + 2, so after the
                // first level it reads 2.
                if (midlet.gameCanvas.levelCompleted && levelIndex < 5) {
                    TextRenderer.drawText(g, "Thanks to you, Papa", centerX, 55,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "Luigi's pizza's are", centerX, 66,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "getting popular and", centerX, 77,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, (levelIndex + 2) + " stores.he has", centerX, 88,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "opened More stores,", centerX, 99,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "means more business,", centerX, 110,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "means more work.", centerX, 121,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "So good luck!", centerX, 132,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "Score: " + midlet.gameCanvas.score, centerX, 145,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.highlightStyle);
                } else {
                    // Shown when the level was not completed or levelIndex has reached 5; the next
                    // select goes to the submit prompt, state 29.
                    TextRenderer.drawText(g, "Game Over", centerX, 66,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "Score: " + midlet.gameCanvas.score, centerX, 99,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.highlightStyle);
                }
                break;

            case 33:
                // Resumes the game in progress. It keeps the score and levelIndex, reinitialises
                // the game canvas and switches the display to it.
                try {
                    // sound was on, turn off
                    if (soundOff == 0) player.stop();
                } catch (Exception e) {

                }
                releaseImages();
                midlet.gameCanvas.initialize();
                midlet.gameCanvas.gameInProgress = false;
                midlet.gameCanvas.gameOver = false;
                midlet.controller.mode = 1;
                midlet.display.setCurrent(midlet.gameCanvas);
                break;

            case 60:
                // Clears a 240 by 320 area, larger than the 128 by 160 play area; the mask at the
                // end of paint blacks out the excess again.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);

                TextRenderer.drawListText(g, "select your country", centerX, 5,
                        Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                //draw arrow
                TextRenderer.drawListText(g, "{", 5, 17,
                        Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                TextRenderer.drawListText(g, "}", 124, 17,
                        Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                //draw alphabets
                for (int i = 0; i < 11; i++) {
                    // The strip holds 11 letters. Up to index 10 it shows alphabet[0] to
                    // alphabet[10] with the chosen one highlighted in place. Beyond that it
                    // slides, so the chosen letter always sits in the last slot. Example:
                    // countryIndex 15 shows alphabet[5] to alphabet[15], f to p, with p
                    // highlighted at x 113.
                    if (countryIndex < 11) {
                        if (i == countryIndex) {
                            TextRenderer.drawListText(g, alphabet[i], 13 + 10 * i, 17,
                                    Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listHighlightStyle);
                        } else {
                            TextRenderer.drawListText(g, alphabet[i], 13 + 10 * i, 17,
                                    Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                        }
                    } else {
                        if (i == 10) {
                            TextRenderer.drawListText(g, alphabet[i + (countryIndex - 10)], 13 + 10 * i, 17,
                                    Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listHighlightStyle);
                        } else {
                            TextRenderer.drawListText(g, alphabet[i + (countryIndex - 10)], 13 + 10 * i, 17,
                                    Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                        }
                    }
                }
                //draw country list
                if (countries[countryIndex].length <= 5) {
                    for (int i = 0; i < countries[countryIndex].length; i++) {
                        if (i == countryItemIndex) {
                            TextRenderer.drawListText(g, countries[countryIndex][i], centerX, 37 + i * 10,
                                    Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listHighlightStyle);
                        } else {
                            TextRenderer.drawListText(g, countries[countryIndex][i], centerX, 37 + i * 10,
                                    Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                        }
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        if (countryItemIndex < 5) {
                            if (i == countryItemIndex) {
                                TextRenderer.drawListText(g, countries[countryIndex][i], centerX, 37 + i * 10,
                                        Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listHighlightStyle);
                            } else {
                                TextRenderer.drawListText(g, countries[countryIndex][i], centerX, 37 + i * 10,
                                        Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                            }
                        } else {
                            if (i == 4) {
                                TextRenderer.drawListText(g, countries[countryIndex][i + (countryItemIndex - 4)], centerX, 37 + i * 10,
                                        Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listHighlightStyle);
                            } else {
                                TextRenderer.drawListText(g, countries[countryIndex][i + (countryItemIndex - 4)], centerX, 37 + i * 10,
                                        Graphics.LEFT | Graphics.TOP, 0, TextRenderer.listNormalStyle);
                            }
                        }
                    }

                    // Markers above and below show that this row scrolls.
                    TextRenderer.drawText(g, "{", centerX, 30,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                    TextRenderer.drawText(g, "}", centerX, 85,
                            Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
                }
                break;
        }

        // mask everything outside the 128x160 play area
        g.setColor(0, 0, 0);
        g.fillRect(0, 160, screenWidth, 50);
        g.fillRect(screenWidth, 0, 50, 240);
    }


    public final void keyPressed(int keyCode) {
        // The outer catch drops any exception from a key, so a state change made before the
        // failure stays in effect.
        try {
            int gameAction = getGameAction(keyCode);

            // Number keys are matched by key code, as not every device maps them to game actions.
            switch (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode : gameAction) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if (state == 2) {
                        // Wraps from index 0 to the last entry: 6 in the main menu, 3 in the
                        // in-game menu.
                        menuIndex = menuIndex <= 0 ?
                                menuIndex + (mainMenuText.length - 1) : menuIndex - 1;
                    } else if (state == 3) {
                        menuIndex = menuIndex <= 0 ?
                                menuIndex + (gameMenuText.length - 1) : menuIndex - 1;
                    } else if (state == 28) {
                        if (scoreScroll > 0) scoreScroll--;
                    } else if (state == 10) {
                        if (textScroll > 0) textScroll--;
                    } else if (state == 11) {
                        if (pageIndex > 0) pageIndex--;
                    }
                    //============================ Country Selection
                    else if (state == 60) {

                        // Wraps within the current row: from 0 it goes to the row's last entry,
                        // which is always "other".
                        countryItemIndex =
                                (countryItemIndex <= 0) ?
                                        (countryItemIndex + (countries[countryIndex].length - 1)) : (countryItemIndex - 1);
                    }
                    break;

                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    if (state == 2) {
                        // Wraps from the last entry back to 0. The scroll and page limits below
                        // (5, 4 and 2) are the values paint's array reads are written for.
                        menuIndex = menuIndex >= mainMenuText.length - 1 ?
                                0 : menuIndex + 1;
                    } else if (state == 3) {
                        menuIndex = menuIndex >= gameMenuText.length - 1 ?
                                0 : menuIndex + 1;
                    } else if (state == 28) {
                        if (scoreScroll < 5) scoreScroll++;
                    } else if (state == 10) {
                        if (textScroll < 4) textScroll++;
                    } else if (state == 11) {
                        if (pageIndex < 2) pageIndex++;
                    }   //============================ Country Selection
                    else if (state == 60) {

                        countryItemIndex =
                                (countryItemIndex >= (countries[countryIndex].length - 1)) ?
                                        0 : (countryItemIndex + 1);
                    }


                    break;

                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    //============================ Country Selection
                    if (state == 60) {
                        // Wraps over the 26 rows, 0 to 25, and resets the entry so a shorter row
                        // is never indexed past its end.
                        countryIndex =
                                (countryIndex <= 0) ? (countryIndex + 25) : (countryIndex - 1);
                        countryItemIndex = 0;
                    }
                    break;

                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    //============================ Country Selection
                    if (state == 60) {
                        countryIndex =
                                (countryIndex >= 25) ? 0 : (countryIndex + 1);
                        countryItemIndex = 0;
                    }
                    break;

                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    // On the level-end screen, fire continues to the next level directly, with the
                    // same steps as handleSelect's state 32 case; in other states it goes to
                    // handleSelect.
                    if (state == 32) {
                        //Continue playing
                        if (midlet.gameCanvas.levelCompleted && levelIndex < 5) {
                            levelIndex++;
                            midlet.gameCanvas.startLevel();

                            midlet.controller.mode = 1;
                            midlet.gameCanvas.gameInProgress = false;
                            midlet.display.setCurrent(midlet.gameCanvas);
                        } else
                            state = 29;

                    } else
                        handleSelect();
                    break;
                default:
                    try {
                        // For states 14 and 29, key code -6 or the star key counts as yes, and -7
                        // or the pound key as no.
                        if ((keyCode == -6 && state == 14) || (keyCode == KEY_STAR && state == 14)) { //Y
                            // The fetch runs on its own thread, so the keys stay free while the
                            // server is slow.
                            new Thread(new Runnable() {
                                public void run() {
                                    fetchHighScores();
                                }
                            }).start();
                            // Leaving here skips the select fallback below, so this key does not
                            // also run handleSelect.
                            break;

                        } else if ((keyCode == -7 && state == 14) || (keyCode == KEY_POUND && state == 14)) { //N
                            state = 2;

                        } else if ((keyCode == -6 && state == 29) || (keyCode == KEY_STAR && state == 29)) {//Y
                            // handleSelect's state 60 case reads this flag to choose between
                            // submitting the score and returning to the main menu.
                            midlet.userForm.submitPending = true;
                            midlet.display.setCurrent(midlet.userForm);
                            break;
                        } else if ((keyCode == -7 && state == 29) || (keyCode == KEY_POUND && state == 29)) {//N
                            // Declining submission still saves the score locally when it beats any
                            // of the five stored top scores.
                            if (midlet.scoreStore.topScores[0] < midlet.gameCanvas.score
                                    || midlet.scoreStore.topScores[1] < midlet.gameCanvas.score
                                    || midlet.scoreStore.topScores[2] < midlet.gameCanvas.score
                                    || midlet.scoreStore.topScores[3] < midlet.gameCanvas.score
                                    || midlet.scoreStore.topScores[4] < midlet.gameCanvas.score) {
                                midlet.userForm.saveDetails();

                                midlet.scoreStore.save();
                            }

                            state = 2;
                            break;
                        }
                        // In any other state, -6 or star acts as select, the same as fire.
                        if ((keyCode == -6) || (keyCode == KEY_STAR))
                            handleSelect();
                        break;
                    } catch (Exception e) {
                    }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the thread started from state 14. It builds the query from the user's name and
     * email, reads the whole reply into responseText, and passes it to parseHighScores. Any
     * exception sends the menu back to state 2, and the stream and connection are closed either
     * way.
     */
    private void fetchHighScores() {
        HttpConnection hc = null;
        InputStream in = null;
        try {
            // Reset first so a previous reply is not parsed again.
            responseText = "";
            String uri = "http://www.acmegames.example/backend/globalhighscore1.asp?game=pizzamania&name="
                    + urlEncode(midlet.userForm.userName) + "&email=" + urlEncode(midlet.userForm.email);
            hc = (HttpConnection) Connector.open(uri);
            in = hc.openInputStream();
            hc.getLength();
            hc.getResponseCode();
            int ch;

            // Each byte becomes one char, so the reply is read as single-byte text.
            while ((ch = in.read()) != -1)
                responseText = responseText + (char) ch;
            parseHighScores();
        } catch (Exception e) {
            state = 2;
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (hc != null) hc.close();
            } catch (IOException e) {
            }
        }
    }

    // Percent-encodes a value for use in a URL query string.
    static String urlEncode(String value) {
        // String.valueOf turns null into the text "null", so a missing field is sent as that word.
        String text = String.valueOf(value);
        byte[] bytes;
        // UTF-8 is tried first; if the platform lacks it, the default encoding is used.
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking to 0 to 255 lets bytes above 0x7F index the hex table instead of going
            // negative.
            int ch = bytes[i] & 0xff;
            // Letters, digits and - _ . * are copied as they are, and every other byte becomes %
            // plus two uppercase hex digits. Example: a space (0x20) becomes %20, and é, UTF-8
            // bytes C3 A9, becomes %C3%A9.
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_' || ch == '.' || ch == '*') {
                out.append((char) ch);
            } else {
                out.append('%').append(hex.charAt(ch >> 4)).append(hex.charAt(ch & 0x0f));
            }
        }
        return out.toString();
    }

    /**
     * Reads the entry count from the text after the first '{', or from the whole text if there is
     * none. It then splits entries ending in "~~" off the front into scoreNames. Example: "Ann
     * 500~~Bob 300~~{2" gives scoreCount 2 and stores "Ann 500". It then moves to index 1 and
     * switches to state 28, stores "Bob 300", and stops when only "{2" is left. A count that is
     * not a number throws before anything is stored; the exception is printed and state is left
     * unchanged.
     */
    private void parseHighScores() {
        int i = 0;
        try {
            scoreCount = Integer.parseInt(responseText.substring(responseText.indexOf('{') + 1, responseText.length()));
            scoreNames = new String[scoreCount];
            while (responseText.indexOf("~~") != -1) {
                scoreNames[i] = responseText.substring(0, responseText.indexOf("~~"));
                responseText = responseText.substring(responseText.indexOf("~~") + 2);
                if (i < (scoreCount - 1)) {
                    i++;
                    // The switch to state 28 happens as i reaches the last slot, before that slot
                    // is filled; paint leaves null rows blank.
                    if (i == scoreCount - 1) {
                        state = 28;
                        midlet.display.setCurrent(midlet.menuCanvas);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves state on a select key (fire, 5, star or key code -6); states not listed here ignore
     * it.
     */
    private void handleSelect() {
        switch (state) {
            case 1:
                // intro screen
                state = 2;
                break;

            case 2:
                // main menu

                state = menuIndex + 10;
                // reset the menu selection when starting the game
                if (state == 10) {

                    // Only the story choice resets the selection here; other choices keep
                    // menuIndex, so the main menu reopens on the same entry.
                    menuIndex = 0;
                }
                break;

            case 3:
                // in-game menu
                state = menuIndex + 20;
                break;

            // Select on the story starts a new game through state 31 on the next paint.
            case 10:
                // story screen
                state = 31;
                break;

            case 11:
                state = 2;
                break;

            case 13:
                state = 2;
                break;

            case 15:
                state = 2;
                break;

            case 28:
                state = 2;
                break;
            case 32:
                // level finished: next level or score submission
                //check the levelIndex
                if (midlet.gameCanvas.levelCompleted && levelIndex < 5) {
                    levelIndex++;
                    midlet.gameCanvas.startLevel();

                    midlet.controller.mode = 1;
                    midlet.gameCanvas.gameInProgress = false;
                    midlet.display.setCurrent(midlet.gameCanvas);
                } else
                    state = 29;
                break;
            //============================Country Selection
            case 60:
                // The keyPressed wrap and reset keep countryItemIndex within the current row, so
                // this read stays in range.
                midlet.userForm.country = countries[countryIndex][countryItemIndex];
                midlet.userForm.saveDetails();

                // The user record is the name, email and country, each followed by "::".
                midlet.scoreStore.userRecord = midlet.userForm.userName + "::" + midlet.userForm.email + "::" + midlet.userForm.country + "::";
                midlet.scoreStore.save();

                if (midlet.userForm.submitPending) {

                    // Submission goes through the score submitter with controller mode 3; without
                    // a pending submit, the picker just returns to the main menu.
                    midlet.controller.mode = 3;
                    midlet.scoreSubmitter.submit(midlet.userForm.userData, midlet.userForm.userName);

                    midlet.display.setCurrent(midlet.scoreSubmitter);
                } else {
                    state = 2;
                }
                break;

        }
    }

    /**
     * Restarts the music only when sound is on and the state is none of 0, 10, 29, 31, 32 or 60
     * (logo bar, story, submit prompt, new game, level end, country picker); it repaints in every
     * case.
     */
    public final void resumeSound() {
        try {
            // sound was on, turn back on
            if (soundOff == 0 && state != 0 && state != 60 && state != 29 && state != 31 && state != 32 && state != 10) player.start();

        } catch (Exception e) {
        }
        repaint();
    }
}
