import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class TextLoader {
    private String charset;

    // the charset file holds the characters the game can show; a character's code is its place there
    public TextLoader(String path, boolean utf) throws IOException {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
        StringBuffer buffer = new StringBuffer();
        try {
            while (true) {
                // utf: writeUTF records; else one byte a character
                buffer.append(utf ? stream.readUTF() : String.valueOf((char) stream.readUnsignedByte()));
            }
        } catch (EOFException ignored) {
        }

        stream.close();
        this.charset = buffer.toString();
    }

    // codes of the string, four to an int, the first in the lowest byte; characters not in the charset are left out
    public final int[] encode(String text) {
        int[] codes = new int[text.length()];
        int count = 0;

        for (int index = 0; index < text.length(); ++index) {
            int code = this.charset.indexOf(text.charAt(index)) + 1;
            if (code > 0) {
                codes[count++] = code;
            }
        }

        return pack(codes, 0, count);
    }

    public static int[] pack(int[] codes, int from, int to) {
        int[] text = new int[(to - from + 3) / 4];

        for (int index = from; index < to; ++index) {
            text[(index - from) / 4] |= (codes[index] & 255) << 8 * ((index - from) % 4);
        }

        return text;
    }

    public static int[] unpack(int[] text) {
        int[] codes = new int[text.length * 4];
        int count = 0;

        for (int index = 0; index < codes.length; ++index) {
            int code = text[index / 4] >> 8 * (index % 4) & 255;
            if (code != 0) {
                codes[count++] = code;
            }
        }

        int[] result = new int[count];
        System.arraycopy(codes, 0, result, 0, count);
        return result;
    }
}
