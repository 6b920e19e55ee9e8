import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs to src/main/resources from tools/strings.txt and
 * tools/tracks.txt. Run from the project root: java tools/MakePacks.java
 *
 * A pack holds a count of entries (16 bits), each entry's offset from the start of the pack
 * (32 bits), then the entries. The pictures are blank placeholders of one flat colour.
 */
public class MakePacks {
	static final Path OUT = Paths.get("src/main/resources");

	public static void main(String[] args) throws IOException {
		Files.createDirectories(OUT);
		List<String> lines = Files.readAllLines(Paths.get("tools/strings.txt"), StandardCharsets.UTF_8);
		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(texts);
		out.writeShort(lines.size());
		for (String line : lines) out.writeUTF(line.replace("\\n", "\n"));
		write("Locale.r", texts.toByteArray());

		write("Intro.r", png(176, 130, 0x202060));
		write("Win.r", png(176, 150, 0xC0A000));
		for (int track = 0; track < 8; track++) write("Back" + track + ".r", png(170, 44, 0x507050));
		Files.write(OUT.resolve("Preloader.png"), png(176, 208, 0x101040));
		// An empty tune: a MIDI header and one track holding only its end.
		Files.write(OUT.resolve("Music.mid"), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});

		int[][] sizes = {{58, 10}, {72, 24}, {136, 88}, {252, 70}, {138, 14}, {40, 6}, {50, 16}, {46, 28},
				{70, 41}, {96, 52}, {82, 28}, {212, 14}, {472, 28}, {176, 67}};
		int[] colours = {0xFFFFFF, 0xE0C000, 0xC03030, 0x303030, 0xF0F000, 0x202020, 0x202020, 0x202020,
				0x202020, 0x202020, 0xF0A000, 0xF0F0F0, 0xE0E0E0, 0x404040};
		List<byte[]> main = new ArrayList<>();
		for (int i = 0; i < sizes.length; i++) main.add(png(sizes[i][0], sizes[i][1], colours[i]));
		main.add(sineTable());
		main.add(tracks(Files.readAllLines(Paths.get("tools/tracks.txt"))));
		int[][] cars = {{472, 172}, {384, 140}, {324, 116}, {248, 88}, {172, 60}, {130, 44}, {84, 28}, {62, 20}};
		for (int[] car : cars) main.add(png(car[0], car[1], 0xD02020));
		write("Main.r", main.toArray(new byte[0][]));
	}

	static void write(String name, byte[]... entries) throws IOException {
		Files.write(OUT.resolve(name), pack(java.util.Arrays.asList(entries)));
	}

	static byte[] pack(List<byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(entries.size());
		int offset = 2 + 4 * entries.size();
		for (byte[] entry : entries) { out.writeInt(offset); offset += entry.length; }
		for (byte[] entry : entries) out.write(entry);
		return bytes.toByteArray();
	}

	static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** 225 values of 256 * sin: quarter degrees up to 45, then whole degrees up to 89. */
	static byte[] sineTable() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 225; i++) {
			double degrees = i < 180 ? i / 4.0 : i - 135;
			out.writeShort((int) Math.round(256 * Math.sin(Math.toRadians(degrees))));
		}
		return bytes.toByteArray();
	}

	/**
	 * Each line of tracks.txt is one track: S4 is four straight segments, R30*3 three segments
	 * turning 30 degrees right, L45 one turning 45 left. The minimap and the menu preview are
	 * drawn from the same curves, three points a segment, the start heading right.
	 */
	static byte[] tracks(List<String> lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(lines.size());
		int[] angles = {0, 10, 15, 20, 30, 45, 60, 90};
		for (String line : lines) {
			List<Integer> curves = new ArrayList<>();
			for (String token : line.trim().split("\\s+")) {
				String[] part = token.substring(1).split("\\*");
				int count = part.length > 1 ? Integer.parseInt(part[1]) : 1, curve = Integer.parseInt(part[0]);
				if (token.charAt(0) == 'S') { count = curve; curve = 0; }
				if (token.charAt(0) == 'L') curve = -curve;
				for (int i = 0; i < count; i++) curves.add(curve);
			}
			int n = curves.size();
			out.writeShort(n);
			byte[] packed = new byte[(n + 1) / 2];
			for (int i = 0; i < n; i++) {
				int code = java.util.Arrays.binarySearch(angles, Math.abs(curves.get(i))) | (curves.get(i) < 0 ? 8 : 0);
				packed[i / 2] |= code << (4 * (i % 2));
			}
			out.write(packed);
			// The loop, three points a segment, in segment lengths.
			double[] xs = new double[3 * n], ys = new double[3 * n];
			double x = 0, y = 0, heading = 90;
			for (int i = 0; i < 3 * n; i++) {
				xs[i] = x; ys[i] = y;
				double turn = curves.get(i / 3) / 60.0;
				for (int k = 0; k < 20; k++) {
					heading += turn;
					x += Math.sin(Math.toRadians(heading - turn / 2)) / 60;
					y -= Math.cos(Math.toRadians(heading - turn / 2)) / 60;
				}
			}
			double width = max(xs) - min(xs), height = max(ys) - min(ys);
			int[][] map = points(xs, ys, Math.min(2.9, Math.min(55 / width, 39 / height)), 30, 22);
			out.write(map[0][0] - 1);
			out.write(map[1][0] - 1);
			out.write(steps(map, 1, 42, false));
			int[][] preview = points(xs, ys, Math.min(20, Math.min(150 / width, 118 / height)), 88, 122);
			check(preview[0][0] - 30 < 128 && preview[1][0] - 58 >= -128, "preview start");
			out.write(preview[0][0] - 30);
			out.write(preview[1][0] - 58);
			out.write(steps(preview, 0, 0, true));
		}
		return bytes.toByteArray();
	}

	static int[][] points(double[] xs, double[] ys, double scale, int centreX, int centreY) {
		int[][] points = new int[2][xs.length];
		double midX = (max(xs) + min(xs)) / 2, midY = (max(ys) + min(ys)) / 2;
		for (int i = 0; i < xs.length; i++) {
			points[0][i] = (int) Math.round(centreX + (xs[i] - midX) * scale);
			points[1][i] = (int) Math.round(centreY + (ys[i] - midY) * scale);
		}
		return points;
	}

	/**
	 * The steps between the points. The minimap packs two a byte, low nibble first, dx in bits 0-1
	 * and dy in bits 2-3 as 0, +1, -2, -1; the preview one a byte, |dx| in bits 0-2 and |dy| in bits
	 * 4-6, bits 3 and 7 their signs.
	 */
	static byte[] steps(int[][] points, int low, int highY, boolean preview) {
		int count = points[0].length - 1;
		byte[] bytes = new byte[preview ? count : (count + 1) / 2];
		for (int i = 1; i <= count; i++) {
			int dx = points[0][i] - points[0][i - 1], dy = points[1][i] - points[1][i - 1];
			if (preview) {
				check(Math.abs(dx) <= 7 && Math.abs(dy) <= 7, "preview step");
				bytes[i - 1] = (byte) (Math.abs(dx) | (dx < 0 ? 8 : 0) | Math.abs(dy) << 4 | (dy < 0 ? 128 : 0));
			} else {
				check(dx >= -2 && dx <= 1 && dy >= -2 && dy <= 1, "map step");
				check(points[0][i] >= low && points[0][i] <= 58 && points[1][i] >= low && points[1][i] <= highY, "map point");
				bytes[(i - 1) / 2] |= (dx & 3 | (dy & 3) << 2) << (4 * ((i - 1) % 2));
			}
		}
		return bytes;
	}

	static void check(boolean ok, String what) {
		if (!ok) throw new IllegalStateException(what + " out of range");
	}

	static double max(double[] values) { double m = values[0]; for (double v : values) m = Math.max(m, v); return m; }

	static double min(double[] values) { double m = values[0]; for (double v : values) m = Math.min(m, v); return m; }
}
