import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the screens' text in the system font. A style is the text colour. Text is centred on x,
 * except with anchor 0, where x is its left edge.
 */
public final class TextRenderer {

    static final int normalStyle = 0xffffff;
    static final int highlightStyle = 0xfff500;
    static final int listNormalStyle = 0xffffff;
    static final int listHighlightStyle = 0xfff500;

    static void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(style);
        g.drawString(text, x, y, anchor == 0 ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP);
    }

    // indent moves the text right by that many pixels; 0 draws it where drawText would.
    static void drawListText(Graphics g, String text, int x, int y, int anchor, int indent, int style) {
        drawText(g, text, x + indent, y, anchor, style);
    }
}
