/*
 * Loads a font drawn with lines and uses it to measure, draw and wrap texts that TextLoader packs
 * four codes to an int. Each code indexes an advance and a stroke list. drawText shifts the start
 * by the anchor and then draws each stroke, and wrap measures trial lines with textWidth.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class VectorFont {
    public int lineHeight;
    // per character code: the advance and the strokes (x1, y1, x2, y2 each)
    private int[] advances = new int[256];
    private byte[][] strokes = new byte[256][];

    // a .font file: the line height, then for each charset character in turn its advance, its stroke count and its strokes
    public VectorFont(String path) throws IOException {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
        this.lineHeight = stream.readUnsignedByte();
        // Codes start at 1 because 0 is the padding byte that unpack drops, as in TextLoader,
        // where a code is its charset place plus one.
        int code = 1;
        try {
            while (true) {
                this.advances[code] = stream.readUnsignedByte();
                this.strokes[code] = new byte[stream.readUnsignedByte() * 4];
                stream.readFully(this.strokes[code]);
                ++code;
            }
        } catch (EOFException ignored) {
        }

        stream.close();
    }

    public final int textWidth(int[] text) {
        int[] codes = TextLoader.unpack(text);
        int width = 0;

        for (int index = 0; index < codes.length; ++index) {
            width += this.advances[codes[index]];
        }

        return width;
    }

    public final void drawText(Graphics graphics, int[] text, int x, int y, int anchor) {
        // A text 30 wide drawn HCENTER at x=100 starts at 85. TOP and BASELINE leave y as the top.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.textWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.textWidth(text);
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineHeight;
        }

        int[] codes = TextLoader.unpack(text);

        for (int index = 0; index < codes.length; ++index) {
            byte[] glyph = this.strokes[codes[index]];
            // A code with no strokes draws nothing but still moves x on.
            for (int stroke = 0; glyph != null && stroke < glyph.length; stroke += 4) {
                graphics.drawLine(x + glyph[stroke], y + glyph[stroke + 1], x + glyph[stroke + 2], y + glyph[stroke + 3]);
            }

            x += this.advances[codes[index]];
        }
    }

    // the lines of the text, broken at spaces so that each fits the width, and at every break code
    public final int[][] wrap(int[] text, int width, int spaceCode, int breakCode) {
        int[] codes = TextLoader.unpack(text);
        Vector lines = new Vector();
        int lineStart = 0;
        int lineEnd = 0;
        int wordStart = 0;

        // One step past the end counts as a break, so the last line is always added, even an empty
        // one.
        for (int index = 0; index <= codes.length; ++index) {
            int code = index < codes.length ? codes[index] : breakCode;
            if (code != spaceCode && code != breakCode) {
                continue;
            }

            // the word before this code starts the line, joins it, or starts the next one
            if (wordStart < index) {
                // A line with no word yet takes the word even if it is too wide. Otherwise, if the
                // line with the word overflows, the line up to the previous word is emitted.
                if (lineEnd == lineStart) {
                    lineStart = wordStart;
                } else if (this.textWidth(TextLoader.pack(codes, lineStart, index)) > width) {
                    lines.addElement(TextLoader.pack(codes, lineStart, lineEnd));
                    lineStart = wordStart;
                }

                lineEnd = index;
            }

            if (code == breakCode) {
                lines.addElement(TextLoader.pack(codes, lineStart, lineEnd));
                lineStart = lineEnd = index + 1;
            }

            wordStart = index + 1;
        }

        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public static int[] skipCodes(int[] text, int n) {
        int[] codes = TextLoader.unpack(text);
        // An n past the end gives an empty array.
        return TextLoader.pack(codes, Math.min(n, codes.length), codes.length);
    }
}
