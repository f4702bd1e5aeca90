import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game. The town is the map: 16 by 16 cells of 8 pixels below the status line, where every
 * third row and column is road and the 2 by 2 cells between them are the 25 blocks. Restaurants
 * and order houses stand on blocks; the scooter drives on the roads and FIRE acts on the blocks
 * beside it.
 */
public class GameCanvas extends Canvas {

    // The clock counts controller ticks of 100 ms, three to a game second: 1800 ticks are the 10
    // game minutes, three real minutes.
    static final int LEVEL_TICKS = 1800, DELIVERY_TICKS = 30, ORDERS = 3, PAY = 100, TOP = 16;
    // Order states: 0 waiting (red), 1 taken (red, framed), 2 registered (orange), 3 delivered
    // (green), 4 paid.
    static final int[] ORDER_COLOURS = {0xff0000, 0xff0000, 0xff9933, 0x3fcc52};

    TaxiRace midlet;
    int score, clock, scooterX, scooterY;
    boolean gameInProgress, gameOver, levelCompleted;
    int[] restaurantBlock, orderBlock, orderRestaurant, orderState, orderTimer;
    Random random = new Random();

    GameCanvas(TaxiRace midlet) {
        this.midlet = midlet;
    }

    // The game takes the whole screen; level, orders and score stay as they are.
    void initialize() {
        setFullScreenMode(true);
    }

    // A fresh level: menuCanvas.levelIndex + 1 restaurants and ORDERS orders on distinct blocks.
    void startLevel() {
        boolean[] used = new boolean[25];
        restaurantBlock = new int[midlet.menuCanvas.levelIndex + 1];
        for (int i = 0; i < restaurantBlock.length; i++) {
            restaurantBlock[i] = freeBlock(used);
        }
        orderBlock = new int[ORDERS];
        orderRestaurant = new int[ORDERS];
        orderState = new int[ORDERS];
        orderTimer = new int[ORDERS];
        for (int i = 0; i < ORDERS; i++) {
            orderBlock[i] = freeBlock(used);
            orderRestaurant[i] = random.nextInt(restaurantBlock.length);
        }
        clock = LEVEL_TICKS;
        scooterX = 6;
        scooterY = 6;
        gameOver = false;
        levelCompleted = false;
    }

    private int freeBlock(boolean[] used) {
        int block;
        do {
            block = random.nextInt(25);
        } while (used[block]);
        used[block] = true;
        return block;
    }

    void tick() {
        if (--clock <= 0 && !levelCompleted) {
            gameOver = true;
            toMenu(32);
            return;
        }
        for (int i = 0; i < ORDERS; i++) {
            if (orderState[i] == 2 && --orderTimer[i] <= 0) {
                orderState[i] = 3;
            }
        }
        repaint();
    }

    private void toMenu(int state) {
        midlet.menuCanvas.loadImages();
        midlet.menuCanvas.menuIndex = 0;
        midlet.menuCanvas.state = state;
        midlet.controller.mode = 0;
        midlet.display.setCurrent(midlet.menuCanvas);
    }

    static boolean isRoad(int x, int y) {
        return x >= 0 && x < 16 && y >= 0 && y < 16 && (x % 3 == 0 || y % 3 == 0);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == KEY_STAR) {
            gameInProgress = true;
            toMenu(3);
            return;
        }
        int x = scooterX, y = scooterY;
        switch (getGameAction(keyCode)) {
            case LEFT:
                x--;
                break;
            case RIGHT:
                x++;
                break;
            case UP:
                y--;
                break;
            case DOWN:
                y++;
                break;
            case FIRE:
                if (!fireAt(scooterX - 1, scooterY) && !fireAt(scooterX + 1, scooterY)
                        && !fireAt(scooterX, scooterY - 1)) {
                    fireAt(scooterX, scooterY + 1);
                }
                repaint();
                return;
            default:
                return;
        }
        if (isRoad(x, y)) {
            scooterX = x;
            scooterY = y;
            repaint();
        }
    }

    // Acts on the block that holds cell (x, y), if any: takes a waiting order, registers the
    // taken orders at their own restaurant, or collects a delivered order. True when it acted.
    private boolean fireAt(int x, int y) {
        if (x < 0 || x > 15 || y < 0 || y > 15 || isRoad(x, y)) {
            return false;
        }
        int block = x / 3 + 5 * (y / 3);
        for (int i = 0; i < ORDERS; i++) {
            if (orderBlock[i] == block && orderState[i] == 0) {
                orderState[i] = 1;
                return true;
            }
            if (orderBlock[i] == block && orderState[i] == 3) {
                orderState[i] = 4;
                score += PAY;
                levelCompleted = true;
                for (int j = 0; j < ORDERS; j++) {
                    levelCompleted &= orderState[j] == 4;
                }
                if (levelCompleted) {
                    toMenu(32);
                }
                return true;
            }
        }
        boolean registered = false;
        for (int i = 0; i < ORDERS; i++) {
            if (orderState[i] == 1 && restaurantBlock[orderRestaurant[i]] == block) {
                orderState[i] = 2;
                orderTimer[i] = DELIVERY_TICKS;
                registered = true;
            }
        }
        return registered;
    }

    private void fillBlock(Graphics g, int block, int colour, String label, boolean framed) {
        int x = block % 5 * 24 + 8, y = TOP + block / 5 * 24 + 8;
        g.setColor(colour);
        g.fillRect(x, y, 16, 16);
        if (framed) {
            g.setColor(0xffffff);
            g.drawRect(x, y, 15, 15);
        }
        if (label != null) {
            TextRenderer.drawText(g, label, x + 8, y + 2, Graphics.LEFT | Graphics.TOP, TextRenderer.normalStyle);
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x505050);
        g.fillRect(0, TOP, 128, 128);
        for (int b = 0; b < 25; b++) {
            fillBlock(g, b, 0x9a9a9a, null, false);
        }
        for (int i = 0; i < restaurantBlock.length; i++) {
            fillBlock(g, restaurantBlock[i], 0x3366ff, "" + (i + 1), false);
        }
        StringBuffer carried = new StringBuffer();
        for (int i = 0; i < ORDERS; i++) {
            if (orderState[i] < 4) {
                fillBlock(g, orderBlock[i], ORDER_COLOURS[orderState[i]], "" + (orderRestaurant[i] + 1),
                        orderState[i] == 1);
            }
            if (orderState[i] == 1) {
                carried.append(' ').append(orderRestaurant[i] + 1);
            }
        }
        g.setColor(0xffffff);
        g.fillRect(scooterX * 8 + 1, TOP + scooterY * 8 + 1, 6, 6);

        int seconds = clock / 3;
        TextRenderer.drawText(g, "$" + score, 2, 2, 0, TextRenderer.normalStyle);
        TextRenderer.drawText(g, seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, 100, 2,
                Graphics.LEFT | Graphics.TOP, TextRenderer.highlightStyle);
        if (carried.length() > 0) {
            TextRenderer.drawText(g, "Take to" + carried, 2, 146, 0, TextRenderer.normalStyle);
        }

        // mask everything outside the 128x160 play area
        g.setColor(0, 0, 0);
        g.fillRect(0, 160, 128, 50);
        g.fillRect(128, 0, 50, 240);
    }
}
