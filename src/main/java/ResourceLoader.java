import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resource packs. A pack /X.r holds a count of entries (16 bits), the offset of each
 * entry from the start of the pack (32 bits each), then the entries: PNG images, string tables (a
 * count, then each string as UTF) and raw data. One pack is open at a time; the strings of the last
 * loadTexts stay after it is closed.
 */
public final class ResourceLoader {
	private static byte[] pack;
	private static int cursor;
	private static String[] texts;

	public static final void open(String name) {
		try {
			InputStream in = ResourceLoader.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			in.close();
			pack = out.toByteArray();
		} catch (Exception e) { pack = null; }
	}

	public static final void close() { pack = null; }

	/** Moves the read cursor to the start of the entry. */
	public static final void open(int entry) { cursor = offset(entry); }

	public static final int readValue() {
		cursor += 2;
		return (short)((pack[cursor - 2] << 8) | (pack[cursor - 1] & 0xFF));
	}

	public static final byte[] readBytes(int n) {
		byte[] bytes = new byte[n];
		System.arraycopy(pack, cursor, bytes, 0, n);
		cursor += n;
		return bytes;
	}

	public static final Image getImage(int entry) {
		int start = offset(entry);
		return Image.createImage(pack, start, offset(entry + 1) - start);
	}

	public static final void loadTexts(int entry) {
		int start = offset(entry);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack, start, offset(entry + 1) - start));
			texts = new String[in.readShort()];
			for (int i = 0; i < texts.length; i++) texts[i] = in.readUTF();
		} catch (Exception e) { }
	}

	public static final String getString(int index) { return texts[index]; }

	/** The start of an entry; the entry after the last starts at the end of the pack. */
	private static int offset(int entry) {
		int count = (pack[0] << 8 | pack[1] & 0xFF) & 0xFFFF;
		if (entry >= count) return pack.length;
		int at = 2 + 4 * entry;
		return (pack[at] & 0xFF) << 24 | (pack[at + 1] & 0xFF) << 16 | (pack[at + 2] & 0xFF) << 8 | pack[at + 3] & 0xFF;
	}
}
