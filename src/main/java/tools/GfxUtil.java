package tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {

    /**
     * One font is used both for wrapping and for drawing, so measured widths match the drawn ones.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // Reads a resource of the game's JAR whole.
    public static byte[] loadBytes(String path) {
        // Paths are absolute from the JAR's root.
        InputStream in = GfxUtil.class.getResourceAsStream(path);
        if (in == null) {
            // A missing resource throws rather than returning null to the caller.
            throw new RuntimeException("missing resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e.getMessage());
        }
    }

    public static Image loadImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Each box is given by its corners: top-left, top-right, bottom-left, bottom-right. Boxes that
     * only touch do not intersect.
     */
    public static boolean quadsIntersect(int ax1, int ay1, int ax2, int ay2, int ax3, int ay3, int ax4, int ay4,
                                         int bx1, int by1, int bx2, int by2, int bx3, int by3, int bx4, int by4) {
        // Only the top-left and bottom-right corners are read, so the boxes are axis-aligned. The
        // test is strict: a right edge at 10 and a left edge at 10 do not intersect.
        return ax1 < bx4 && bx1 < ax4 && ay1 < by4 && by1 < ay4;
    }

    // The number of digits that drawNumberIcon draws for value.
    public static int numberWidth(int value) {
        int digits = 1;
        // The sign is not counted: -45 gives 2 and 0 gives 1.
        for (value = Math.abs(value) / 10; value > 0; value /= 10) {
            ++digits;
        }
        return digits;
    }

    /**
     * Draws the digits of value left to right from x, cutting each from a strip of ten w x h glyphs
     * for 0 to 9.
     */
    public static void drawNumberIcon(Graphics g, Image strip, int x, int y, int w, int h, int digits, int value) {
        // The sign is dropped. With more digits than value needs, leading zeros are drawn (digits
        // 3, value 7 draws 007); with fewer, the top digits are lost.
        value = Math.abs(value);
        for (int i = digits - 1; i >= 0; --i) {
            g.setClip(x + i * w, y, w, h);
            // Shifts the strip left by the digit's glyphs; w 5 and digit 3 shift it 15 px.
            g.drawImage(strip, x + i * w - value % 10 * w, y, 0);
            value /= 10;
        }
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
    }

    /**
     * Draws exactly as drawNumberIcon; only the strip passed in differs.
     */
    public static void drawDigits(Graphics g, Image strip, int x, int y, int w, int h, int digits, int value) {
        drawNumberIcon(g, strip, x, y, w, h, digits, value);
    }

    /**
     * A gauge: the frame, the bar filled value/max of its width, then value from the numbers strip
     * on the left and max from the digits strip on the right, both 5x7 glyphs.
     */
    public static void drawBar(Graphics g, int x, int y, Image bar, Image frame, int value, int max, Image numbers, Image digits) {
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.drawImage(frame, x, y, 0);
        // max must not be 0. The fill is scaled: a 50 px bar with value 30 of max 120 shows 12 px.
        g.setClip(x + 1, y + 1, bar.getWidth() * value / max, bar.getHeight());
        g.drawImage(bar, x + 1, y + 1, 0);
        drawNumberIcon(g, numbers, x + 2, y, 5, 7, numberWidth(value), value);
        // max is right-aligned 2 px inside the frame's right edge.
        drawNumberIcon(g, digits, x + frame.getWidth() - 2 - numberWidth(max) * 5, y, 5, 7, numberWidth(max), max);
    }

    /**
     * A scroll bar of the given height for a list of total rows that shows rows 0 to last at a
     * time, scrolled down by scroll rows.
     */
    public static void drawScrollBar(int x, int y, int total, int height, int scroll, Graphics g, int last) {
        g.setColor(0x604020);
        g.fillRect(x, y, 4, height);
        int thumb = height;
        int top = 0;
        // When every row fits, the thumb fills the whole track.
        if (total > last + 1) {
            // Example: height 80, 10 rows, rows 0 to 3 shown, scroll 2 gives a 32 px thumb 16 px
            // down.
            thumb = height * (last + 1) / total;
            top = height * scroll / total;
        }
        g.setColor(0xFFC064);
        g.fillRect(x, y + top, 4, thumb);
    }

    // A message box across the middle of the screen.
    public static void drawMessage(Graphics g, String text) {
        // The box starts at x 10, so this leaves 10 px of padding inside it on each side.
        String[] lines = wrapText(font, ScreenConfig.width - 40, text);
        int h = lines.length * font.getHeight() + 16;
        int top = (ScreenConfig.height - h) / 2;
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.setColor(0);
        g.fillRect(10, top, ScreenConfig.width - 20, h);
        g.setColor(0xFFC064);
        g.drawRect(10, top, ScreenConfig.width - 21, h - 1);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], ScreenConfig.width / 2, top + 8 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Breaks text into lines no wider than width, at any character, and at each '\n'.
    public static String[] wrapText(Font f, int width, String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                // The '\n' itself is dropped from the line.
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (f.substringWidth(text, start, i + 1 - start) > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // The rest is always added: empty text gives one empty line, and a trailing '\n' gives an
        // empty last line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
