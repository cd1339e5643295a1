/*
 * Writes the game's packed data files into the output directory. Each generator builds its entries
 * as byte arrays with the little-endian Buf builder, and pak() joins them behind an offset table.
 * Text comes from a numbered text file and cars and tracks from constant tables. Sprites are pixel
 * modules drawn in code and laid out by Spr.bytes() as modules, frames, animations, palettes and
 * run-length pixels. main sets the shared src and out paths before any generator runs, since every
 * writer reads them, and check() stops the build with an exception as soon as a table breaks a
 * layout rule.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's data files: java src/data/PakGen.java <srcdir> <outdir>. TEXT.pak comes from
 * text.txt beside this file; CAR.pak, TRACK.pak and SPRITE1.pak from the tables below; the splash
 * images are plain placeholders. The readers are in GameCanvas (openPak, getString, loadCar,
 * loadCarData, loadTrack, loadSpriteData); the comments on each table below give its layout.
 */
public final class PakGen
{
	/**
	 * Read only by text(). main sets it once before any generator runs.
	 */
	static Path src;
	/**
	 * Every writer resolves its file against this path, so main must set it and create the
	 * directory before pak() or image() runs.
	 */
	static Path out;

	/**
	 * Both arguments must be given; without them the first line throws before anything is written.
	 * The generators share nothing but the two paths, so their order only decides which files
	 * already exist if a check fails partway.
	 */
	public static void main(final String[] args) throws IOException
	{
		src = Paths.get(args[0]);
		out = Paths.get(args[1]);
		// Creates missing parents too and keeps an existing directory, so a rerun overwrites the
		// files in place.
		Files.createDirectories(out);
		text();
		cars();
		tracks();
		sprites();
		image("net.png", 118, 90, 0x224488);
		image("sina.png", 128, 100, 0xDDDDDD);
		image("gameloft.png", 88, 40, 0x882222);
	}

	/**
	 * Little-endian byte builder: b() bytes, s() shorts, rgb() a colour as 3 bytes R G B.
	 */
	static final class Buf extends ByteArrayOutputStream
	{
		Buf b(final int... v)
		{
			for(int x : v)
			{
				// write(int) keeps only the low 8 bits and checks no range, so -1 becomes 0xFF and
				// 300 becomes 44.
				write(x);
			}
			return this;
		}

		Buf s(final int... v)
		{
			for(int x : v)
			{
				// Low byte first, so 0x1234 gives 0x34 then 0x12, and -1 gives 0xFF 0xFF.
				write(x);
				write(x >> 8);
			}
			return this;
		}

		Buf rgb(final int c)
		{
			// The shifts leave the higher bits in place, but b() keeps only the low byte, so
			// 0xEE2233 writes 0xEE, 0x22, 0x33.
			return b(c >> 16, c >> 8, c);
		}
	}

	/**
	 * u16 count, u32 offsets from the end of the header, the entries, and a last empty entry so
	 * that every real entry has a size.
	 */
	static void pak(final String name, final List<byte[]> entries) throws IOException
	{
		// The count includes the closing empty entry, so two entries write 3 here and the header
		// is 2 + 4 × 3 = 14 bytes.
		final Buf o = new Buf().s(entries.size() + 1);
		int offset = 0;
		for(byte[] e : entries)
		{
			// Each offset is written as two shorts, low half first, which together form a
			// little-endian u32. Entries of 5 and 3 bytes give offsets 0 and 5.
			o.s(offset, offset >> 16);
			offset += e.length;
		}
		// The end offset (8 in that example) lets a reader take entry i's size as offset i + 1
		// minus offset i.
		o.s(offset, offset >> 16);
		// Entries follow in the same order as their offsets and with no padding, so every offset
		// stays exact.
		for(byte[] e : entries)
		{
			o.write(e);
		}
		Files.write(out.resolve(name), o.toByteArray());
	}

	/**
	 * Stops the build. Files already written stay on disk and later ones are not written.
	 */
	static void check(final boolean ok, final String what)
	{
		if(!ok)
		{
			throw new IllegalStateException(what);
		}
	}

	// ---- TEXT.pak: zero-terminated UTF-8 strings ----

	static void text() throws IOException
	{
		// One inner list per '[' line; the rest of the header line is ignored.
		final List<List<String>> entries = new ArrayList<>();
		for(String line : Files.readAllLines(src.resolve("text.txt"), StandardCharsets.UTF_8))
		{
			// Blank and '#' lines are skipped wherever they stand, including inside a section.
			if(line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			if(line.startsWith("["))
			{
				entries.add(new ArrayList<>());
				continue;
			}
			// A numbered line before the first '[' header makes this index -1 and throws.
			final List<String> strings = entries.get(entries.size() - 1);
			// The id is everything before the first space. A line with no space is an id alone and
			// stores an empty string.
			final int space = line.indexOf(' ');
			// Ids must run 0, 1, 2 … within each section, because a string's position in the list
			// is the number the game looks it up by. A gap or a repeat fails the check, and a
			// non-number throws NumberFormatException.
			check(Integer.parseInt(space < 0 ? line : line.substring(0, space)) == strings.size(), "text.txt: id out of order at " + line);
			// Only the first space separates; later spaces stay in the text. A backslash followed
			// by n becomes a real newline, so "12 One\nTwo" stores two lines as id 12.
			strings.add(space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
		}
		// Both section sizes are fixed because the game indexes strings by number.
		check(entries.size() == 2 && entries.get(0).size() == 167 && entries.get(1).size() == 20, "text.txt: entry 0 holds ids 0-166, entry 1 ids 0-19");
		final List<byte[]> paks = new ArrayList<>();
		for(List<String> strings : entries)
		{
			final Buf o = new Buf();
			for(String string : strings)
			{
				// Strings end at the first zero byte, so a NUL character inside a string would end
				// it early for a reader.
				final byte[] utf8 = string.getBytes(StandardCharsets.UTF_8);
				o.write(utf8, 0, utf8.length);
				o.b(0);
			}
			paks.add(o.toByteArray());
		}
		pak("TEXT.pak", paks);
	}

	// ---- CAR.pak: entries 0-2 the player's cars, 3 traffic, 4 police ----

	// The bytes loadCar reads into Car, tuned with its physics: handling (signed), gearSpeeds
	// (speeds in half km/h: off-road top, then the top of gears 1-4), partStats.
	static final int[][] HANDLING = {{40, 10, 40, 30, 12}, {42, 11, 42, 32, 13}, {45, 13, 45, 35, 14}, {20, 6, 30, 30, 0}, {45, 13, 45, 35, 14}};
	static final int[][] GEAR_SPEEDS = {{35, 40, 65, 88, 103}, {38, 43, 70, 95, 113}, {40, 48, 78, 105, 125}, {25, 20, 30, 35, 40}, {40, 50, 80, 108, 120}};
	static final int[][] STATS = {
		{30, 40, 45, 20, 120, 150, 90, 30, 0, 0},
		{28, 38, 50, 18, 130, 165, 100, 30, 0, 0},
		{25, 35, 55, 16, 140, 180, 110, 35, 0, 0},
		{30, 40, 40, 20, 200, 255, 60, 0, 0, 0},
		{25, 35, 60, 16, 150, 240, 140, 30, 0, 0}
	};
	// Menu figures of cars 0-2: top speed km/h, gears, drive type (string 36 + n), horsepower,
	// 0-100 time in tenths of a second, weight kg.
	static final int[][] SHOWN = {{205, 4, 0, 180, 62, 1200}, {225, 5, 1, 240, 55, 1300}, {250, 6, 2, 320, 48, 1400}};
	// The four colours of each car (names: strings 73 + 4 × car + i), also palettes 0-3 of its
	// sprites.
	static final int[][] COLOURS = {
		{0xEE2222, 0x2255EE, 0xFFDD00, 0x333333},
		{0xEEEEEE, 0x99AABB, 0x22AA44, 0xFF8811},
		{0x8833CC, 0xDDAA33, 0x55BBFF, 0xCC1100}
	};
	// Part rows 1-7, four options each: name string, price in thousands (car 0; car 1 pays 1.5 ×,
	// car 2 2 ×), effect kind (applyCarPart: 0 acceleration, 1 power, 2 heavier, 3 lighter,
	// 4 braking and grip), percent. Option 0 is stock. Rows 1-3 only change the menu picture
	// (spoiler; neon = palettes 7-9; rims = palettes 4-6); loadCar applies rows 4-7.
	static final int[][] ROWS = {
		{85, 0, 0, 0, 86, 2, 0, 0, 87, 4, 0, 0, 88, 6, 0, 0},
		{85, 0, 0, 0, 89, 3, 0, 0, 90, 3, 0, 0, 91, 3, 0, 0},
		{85, 0, 0, 0, 92, 2, 0, 0, 93, 4, 0, 0, 94, 3, 0, 0},
		{85, 0, 0, 0, 95, 8, 1, 5, 96, 18, 1, 10, 97, 35, 1, 15},
		{85, 0, 0, 0, 98, 6, 0, 10, 103, 14, 0, 20, 104, 28, 0, 30},
		{85, 0, 0, 0, 105, 5, 3, 8, 106, 15, 3, 15, 107, 10, 2, 20},
		{85, 0, 0, 0, 108, 4, 4, 10, 109, 10, 4, 20, 110, 20, 4, 30}
	};
	// Car 0, the basic one, has no neon row (its icon shows greyed).
	static final int NO_NEON_CAR = 0;

	/**
	 * Builds five CAR.pak entries. The three player cars and the two others share one byte layout
	 * and length, so a reader can use the same offsets for all of them.
	 */
	static void cars() throws IOException
	{
		final List<byte[]> entries = new ArrayList<>();
		for(int car = 0; car < 5; car++)
		{
			// Every car starts with two zero bytes, then 5 handling, 5 gear-speed and 10 stat
			// bytes. Negative values keep their low byte in two's complement.
			final Buf o = new Buf().b(0, 0).b(HANDLING[car]).b(GEAR_SPEEDS[car]).b(STATS[car]);
			if(car < 3)
			{
				final int[] d = SHOWN[car];
				// Gears, drive and horsepower share one short: gears in bits 12-15, drive in bits
				// 10-11 and horsepower in bits 0-9, so horsepower must stay under 1024 and drive
				// under 4. Car 1 gives 5 << 12 | 1 << 10 | 240 = 21744.
				o.s(d[0], d[1] << 12 | d[2] << 10 | d[3]).b(d[4]).s(d[5]);
				for(int i = 0; i < 4; i++)
				{
					// Each colour slot is three shorts: the name string id, then two zeros. Car
					// 2's names start at 73 + 8 = 81.
					o.s(73 + car * 4 + i, 0, 0);
				}
				for(int row = 1; row < 8; row++)
				{
					final int[] r = ROWS[row - 1];
					for(int i = 0; i < 16; i += 4)
					{
						// Only car 0's second row, the neon row, loses its names; its prices and
						// effects are still written.
						final boolean none = row == 2 && car == NO_NEON_CAR;
						// Name -1 writes 0xFFFF. The price scales by (2 + car) / 2 in integer
						// maths, so 35 gives 35, 52 and 70 for cars 0-2. The third short puts the
						// effect kind in bits 13-15 and the percent below, so kind 1 at 15% gives
						// 8192 + 15 = 8207.
						o.s(none ? -1 : r[i], r[i + 1] * (2 + car) / 2, r[i + 2] << 13 | r[i + 3]);
					}
				}
				o.b(0);
				// Four colours of 3 bytes each, in the order of the colour name slots.
				for(int c : COLOURS[car])
				{
					o.rgb(c);
				}
			}
			else
			{
				// traffic and police: no menu figures, no options
				o.s(0, 0).b(0).s(0);
				// 32 = 4 colour slots + 7 rows × 4 options, each with name -1 and zero price and
				// effect.
				for(int i = 0; i < 32; i++)
				{
					o.s(-1, 0, 0);
				}
				// One zero byte, then 12 zero bytes in place of four 3-byte colours.
				o.b(0).b(new int[12]);
			}
			entries.add(o.toByteArray());
		}
		pak("CAR.pak", entries);
	}

	// ---- TRACK.pak: entries 0-2, read field by field by loadTrack ----

	// Segment sprite codes (bit 0x800 mirrors walls and shape sets to the left).
	static final int FENCE = 0x1000;
	static final int TUNNEL = 0x1001;
	static final int WALL = 0x2000;
	static final int SIDE = 0x3000;
	static final int SHAPE = 0x5000;
	static final int PICK = 0x6000;
	static final int JUMP = 0x7000;
	/**
	 * Added to a wall or shape code, it sets the mirroring bit.
	 */
	static final int L = 0x800;
	/**
	 * A flags bit, not a code: run() stores it in the segment's flags byte above sign bits 0-1.
	 */
	static final int NARROW = 0x10;

	static final class Track
	{
		/**
		 * Each segment is {curve, hill, flags, code}. Curve and hill are kept as multiples of 4 so
		 * that track() can store each in 6 bits.
		 */
		final List<int[]> segs = new ArrayList<>();

		/**
		 * n segments bending by curve (positive = left), over a hill whose slope goes up to hill
		 * and back down through -hill (0 = flat), with these flags; codes cycle over the segments.
		 * Curves ease in and out over 3 segments; a curve after a straight puts its sign (1 left,
		 * 2 right) on the 3 segments before it, and a narrow run a danger sign (3).
		 */
		void run(final int n, final int curve, final int hill, final int flags, final int... codes)
		{
			// Looks at the last segment already in the list, so a Track needs one segment before
			// its first run; track() adds segment 0 for that. A curved run ends on a non-zero
			// curve (16 eases out to 4), so back-to-back curves get no sign.
			if(curve != 0 && segs.get(segs.size() - 1)[0] == 0)
			{
				// The sign lands on the previous run's last 3 segments, just before the curve
				// begins.
				sign(curve > 0 ? 1 : 2);
			}
			if((flags & NARROW) != 0)
			{
				// Also placed before the run. Where a curve sign already took those segments,
				// sign() leaves them alone, so the curve sign wins there.
				sign(3);
			}
			for(int k = 0; k < n; k++)
			{
				// The easing factor is 1/3, 2/3, then 3/3, and the reverse at the end: n = 16 with
				// curve 20 gives 6, 13, 20 … 20, 13, 6. A run of 1 or 2 segments only reaches 1/3.
				final int c = curve * Math.min(3, Math.min(k + 1, n - k)) / 3;
				// One full sine period sampled at segment centres, so the slope rises, falls below
				// zero and sums back to about nothing. n = 12 with hill 24 gives 6, 17, 23, 23,
				// 17, 6, then the same negated.
				final int h = (int) Math.round(hill * Math.sin(2 * Math.PI * (k + 0.5) / n));
				// & ~3 rounds down to a multiple of 4, toward minus infinity for negatives: 6 → 4,
				// 13 → 12, -6 → -8. Codes repeat with k modulo their count; no codes gives 0.
				segs.add(new int[]{c & ~3, h & ~3, flags, codes.length == 0 ? 0 : codes[k % codes.length]});
			}
		}

		/**
		 * Sets the code of the segment that lies back segments before the end.
		 */
		void put(final int back, final int code)
		{
			// back 1 is the last segment and back 7 the seventh from the end; back must not exceed
			// the segment count.
			segs.get(segs.size() - back)[3] = code;
		}

		/**
		 * Puts road sign s on the last 3 segments that have none (never on segment 0).
		 */
		void sign(final int s)
		{
			// Walks the last three indexes, clamped at 1 so that segment 0 is skipped.
			for(int i = Math.max(1, segs.size() - 3); i < segs.size(); i++)
			{
				// Only the two low flag bits are tested, so NARROW does not block a sign and an
				// existing sign is never overwritten.
				if((segs.get(i)[2] & 3) == 0)
				{
					segs.get(i)[2] |= s;
				}
			}
		}
	}

	// Roadside sprite types, the same for the three tracks except the type 0 scenery:
	// SPRITE1 entry, cache index (sheet A), pickup effect (sheet B byte 2: 1 nitro, 2 cash,
	// 3 repair, 4 police lose you; 0 = no sheet B), height above the road, width (× 25.6 on load:
	// the projected size drawScaled compares with 448/175/75), height (road units), kind.
	static final int[][] TYPES = {
		{17, 5, 0, 0, 200, 800, 0},
		{18, 9, 0, 0, 200, 900, 0},
		{21, 10, 0, 0, 200, 700, 0},
		{22, 11, 1, 0, 200, 300, 1},
		{23, 12, 2, 0, 200, 300, 1},
		{24, 13, 3, 0, 200, 300, 1},
		{25, 14, 4, 0, 200, 300, 1}
	};
	// type 0 of tracks 0-2: palm, tree, pine
	static final int[] SCENERY = {27, 17, 26};

	// Shape sets for 0x5000 codes: {kind, ...} with kind 0 colour (r, g, b), 1 rectangle (x, y,
	// width, height), 3 line (x1, y1, x2, y2; 0x8000 on a y takes the next segment), 4 wedge
	// (bits 1 right / 2 left, x: fills from x out to the screen edge). Road units, x from the
	// road centre, y up from the road. Set 0 also lights the odd tunnel and bridge segments.
	static final int[][][] SHAPES = {
		{{0, 0xFF, 0xEE, 0x88}, {1, -40, 780, 80, 40}},
		{{0, 0x33, 0x77, 0xBB}, {4, 1, 650}},
		{{0, 0x99, 0x88, 0x77}, {1, 620, 0, 700, 1500}, {0, 0xFF, 0xDD, 0x66}, {1, 700, 900, 160, 200}, {1, 1000, 900, 160, 200}, {1, 700, 400, 160, 200}},
		{{0, 0xEE, 0xEE, 0xEE}, {3, 470, 120, 470, 0x8000 | 120}, {3, 470, 60, 470, 0x8000 | 60}},
		{{0, 0xEE, 0xEE, 0xFF}, {4, 2, 650}},
		{{0, 0x44, 0x44, 0x55}, {1, 700, 0, 900, 3000}, {0, 0xFF, 0xEE, 0x88}, {1, 800, 2000, 150, 150}, {1, 1200, 2400, 150, 150}, {1, 1000, 1200, 150, 150}}
	};
	// Walls for 0x2000 codes: colour, width, height (road units).
	static final int[][] WALLS = {{0x999999, 40, 110}, {0xCC2222, 30, 170}, {0x776655, 200, 420}};

	/**
	 * One entry per track, each built from scratch by track(t).
	 */
	static void tracks() throws IOException
	{
		final List<byte[]> entries = new ArrayList<>();
		for(int t = 0; t < 3; t++)
		{
			entries.add(track(t));
		}
		pak("TRACK.pak", entries);
	}

	/**
	 * Builds one TRACK.pak entry. Writing follows a fixed order: header, segments, tunnel and
	 * bridge colours, sizes, walls, roadside types, shape sets, pieces, segment codes, racers.
	 * Horizontal sizes are doubled as they are written, vertical ones are not.
	 */
	static byte[] track(final int t)
	{
		// sky, ground, road half width, lanes, lane bits (low nibble: lanes with traffic, high:
		// oncoming lanes, the left ones), tunnel colours A-D (even side, roof; odd side, roof),
		// bridge colour E
		final int[] look = new int[][]{
			{0x66BBFF, 0x44AA44, 400, 3, 0x17, 0x887766, 0x554433, 0x776655, 0x443322, 0xCCCCCC},
			{0x112244, 0x334433, 420, 4, 0x3F, 0x555566, 0x333344, 0x444455, 0x222233, 0xAA8844},
			{0xAACCEE, 0xAABBCC, 360, 2, 0x13, 0x666677, 0x444455, 0x555566, 0x333344, 0x884422}
		}[t];
		// Half the road width in road units; it is written doubled as the width.
		final int half = look[2];
		final int lanes = look[3];
		// lane centres as loadTrack computes them
		final int laneWidth = (half - half * 16 / 100 << 1) / lanes;
		final int[] lane = new int[lanes];
		for(int i = 0; i < lanes; i++)
		{
			// Centres spread evenly around 0: -224, 0, 224 on track 0; -264, -88, 88, 264 on track
			// 1; -152, 151 on track 2.
			lane[i] = -laneWidth * lanes / 2 + laneWidth / 2 + i * laneWidth;
		}
		// pieces: {type, lateral offset}; 0/2 scenery right/left, 1/5 lamps right/left (on track
		// 1 GameCanvas mirrors type 1 at -offset of piece 1 as well), 3/4 billboards, 6-9 pickups
		final int[][] pieces = {
			{0, half + 200}, {1, half + 150}, {0, -half - 200}, {2, half + 280}, {2, -half - 280}, {1, -half - 150},
			{3, lane[lanes - 1]}, {4, lane[lanes / 2]}, {5, lane[lanes - 2]}, {6, lane[lanes - 1]}
		};
		final Track k = new Track();
		// Segment 0 is the flat start that run() and sign() rely on. Three more straight segments
		// follow on every track.
		k.segs.add(new int[]{0, 0, 0, 0});
		k.run(3, 0, 0, 0);
		// put() and sign() change segments already added, so each one follows the run it marks and
		// comes before the next run.
		if(t == 0)
		{
			k.run(10, 0, 0, 0, SIDE + 0, 0, SIDE + 2, 0);
			k.run(16, 20, 0, 0, SHAPE + 1, SHAPE + 1, SIDE + 0, SHAPE + 1);
			k.run(6, 0, 0, 0, PICK + 6, 0, 0, SIDE + 3, 0, 0);
			k.run(12, 0, 24, 0, SIDE + 1, 0, 0, SIDE + 5);
			k.run(14, -20, 0, 0, WALL + 0, WALL + 0 + L);
			k.run(8, 0, 0, 0, TUNNEL);
			k.run(6, 0, 0, 0, SIDE + 4, 0, PICK + 7, 0);
			k.run(4, 0, 0, NARROW, WALL + 1, WALL + 1 + L);
			k.run(6, 0, 0, 0, SHAPE + 3);
			// Danger sign on the last 3 segments before the jump.
			k.sign(3);
			// A single segment, so the jump code lands on exactly one segment.
			k.run(1, 0, 0, 0, JUMP);
			k.run(12, 0, -20, 0, SIDE + 0, 0, SIDE + 2, 0);
			k.run(16, -16, 0, 0, SHAPE + 2, 0, SHAPE + 2 + L, 0);
			k.run(1, 0, 0, 0, FENCE);
			k.run(10, 0, 16, 0, PICK + 8, 0, SIDE + 1, 0, 0, SIDE + 5);
			k.run(14, 16, 0, 0, SIDE + 0, 0, 0, PICK + 9, SIDE + 2, 0, 0);
			k.run(10, 0, 0, 0, SIDE + 1, 0, SIDE + 5, 0);
		}
		else if(t == 1)
		{
			k.run(8, 0, 0, 0, SIDE + 1, 0);
			k.run(12, -16, 0, 0, SHAPE + 5, SHAPE + 2 + L, SHAPE + 5 + L, SHAPE + 2);
			k.run(6, 0, 0, 0, SIDE + 3, 0, PICK + 7, 0, SIDE + 4, 0);
			k.run(10, 0, 20, 0, SIDE + 1, 0);
			k.run(12, 20, 0, 0, SHAPE + 5 + L, SHAPE + 2, SHAPE + 2 + L, SHAPE + 5);
			k.run(10, 0, 0, 0, TUNNEL);
			k.run(4, 0, 0, 0, PICK + 6, 0, SIDE + 1, 0);
			k.run(12, -24, 0, 0, WALL + 0, WALL + 0 + L);
			k.run(5, 0, 0, NARROW, WALL + 1, WALL + 1 + L);
			k.run(6, 0, 0, 0, SIDE + 0, 0, SIDE + 2, 0);
			k.sign(3);
			k.run(1, 0, 0, 0, JUMP);
			k.run(10, 0, -24, 0, SIDE + 1, 0);
			k.run(1, 0, 0, 0, FENCE);
			k.run(14, 20, 0, 0, SHAPE + 2, SHAPE + 5 + L, 0, SHAPE + 2 + L, SHAPE + 3);
			// Replaces one code of the run just laid, the seventh from its end, with a pickup.
			k.put(7, PICK + 9);
			k.run(8, 0, 16, 0, SIDE + 3, 0, 0, 0, PICK + 8, 0, 0, 0);
			k.run(14, -16, 0, 0, SIDE + 1, 0, SHAPE + 2, 0);
			k.run(13, 0, 0, 0, SIDE + 1, 0, SIDE + 4, 0);
		}
		else
		{
			k.run(6, 0, 0, 0, SIDE + 0, SIDE + 2);
			k.run(12, 24, 24, 0, SHAPE + 4, SIDE + 0, SHAPE + 4, 0);
			k.run(6, 0, 0, 0, PICK + 6, 0, SIDE + 3, 0);
			k.run(12, -24, -20, 0, WALL + 2 + L, WALL + 0, WALL + 2 + L, 0);
			k.run(10, 0, 0, 0, TUNNEL);
			k.run(8, 20, 28, 0, SIDE + 2, 0, SIDE + 0, 0);
			k.run(4, 0, 0, NARROW, WALL + 1, WALL + 1 + L);
			k.run(10, -20, 0, 0, SHAPE + 4, SHAPE + 3, 0, SHAPE + 3);
			k.put(5, PICK + 7);
			k.sign(3);
			k.run(1, 0, 0, 0, JUMP);
			k.run(10, 0, -28, 0, SIDE + 0, 0, SIDE + 2, 0);
			k.run(14, 24, 0, 0, WALL + 2 + L, SIDE + 0, WALL + 2 + L, 0);
			k.put(7, PICK + 9);
			k.run(1, 0, 0, 0, FENCE);
			k.run(10, -16, 20, 0, SHAPE + 3, SIDE + 2, 0, SIDE + 0);
			k.put(5, PICK + 8);
			k.run(14, 16, -20, 0, SHAPE + 4, SIDE + 0, SHAPE + 4, 0);
			k.run(8, -20, 0, 0, SIDE + 1, 0, SIDE + 5, 0);
			k.run(20, 0, 0, 0, SIDE + 0, 0, SIDE + 4, 0, SIDE + 2, 0);
		}
		// racers: speed % of the stock top speed, start gap (road units ahead), seconds to full
		// pace, start health, lane
		final int[] racers = new int[][]{
			{84, 24000, 2, 90, 2, 83, 17000, 2, 80, 1, 82, 10000, 3, 70, 2, 80, 3000, 3, 60, 1},
			{88, 24000, 2, 110, 3, 87, 19000, 2, 100, 2, 86, 13000, 3, 100, 3, 85, 8000, 3, 90, 2, 84, 2000, 4, 80, 3},
			{93, 24000, 1, 150, 1, 92, 18000, 2, 140, 1, 91, 12000, 2, 130, 0, 90, 7000, 3, 120, 1, 89, 2000, 3, 110, 1}
		}[t];

		// A zero byte, the sky and ground RGB, then zero padding.
		final Buf o = new Buf().b(0).rgb(look[0]).rgb(look[1]).b(new int[8]);
		o.b(0, 0).s(0, 0, 0).b(new int[9]);
		// The road width twice, both half × 2, then the lane count and lane bits.
		o.s(half * 2, half * 2, 0).b(new int[6]).b(lanes, look[4]);
		o.s(k.segs.size());
		for(int[] s : k.segs)
		{
			// Curve and hill become 6 bits each, divided by 4 and masked: 20 is stored as 5 and -8
			// as 62. Values outside -128..124 would wrap.
			o.b(s[0] >> 2 & 0x3F, s[1] >> 2 & 0x3F, s[2]);
		}
		// look[5..9]: tunnel colours A-D, then bridge colour E.
		for(int i = 5; i < 10; i++)
		{
			o.rgb(look[i]);
		}
		// tunnel roof / bridge beam height, beam thickness, pillar width (‰ of the road width,
		// doubled), wall distance from the road edge (× 2/3 on load), 3 unused shorts
		o.s(900, 150, 120, 60, 0, 0, 0);
		o.s(WALLS.length);
		for(int[] w : WALLS)
		{
			// Width doubled like the other horizontal sizes; height as given.
			o.rgb(w[0]).s(w[1] * 2, w[2]);
		}
		check(TYPES.length <= 12, "at most 12 roadside types");
		o.s(TYPES.length);
		for(int i = 0; i < TYPES.length; i++)
		{
			final int[] y = TYPES[i];
			// Row 0 takes the track's own scenery entry; the other rows are shared by all tracks.
			o.b(i == 0 ? SCENERY[t] : y[0], y[1]);
			// Types without a pickup write 0xFF 0xFF; pickups write 0 and then the effect number.
			o.b(y[2] == 0 ? 0xFF : 0, y[2] == 0 ? 0xFF : y[2]);
			// Height above the road and width as given, height doubled, then the kind and a zero
			// byte.
			o.s(y[3], y[4], y[5] * 2).b(y[6], 0);
		}
		o.s(SHAPES.length);
		for(int[][] set : SHAPES)
		{
			// Part count as a byte, then a zero short.
			o.b(set.length).s(0);
			for(int[] p : set)
			{
				o.b(p[0]);
				// Colours take 3 bytes and wedges two shorts (bits, doubled x). Rectangles and
				// lines take four shorts, with x values doubled and y values as given, so the
				// 0x8000 flag on a line's y passes through unchanged.
				if(p[0] == 0)
				{
					o.b(p[1], p[2], p[3]);
				}
				else if(p[0] == 4)
				{
					o.s(p[1], p[2] * 2);
				}
				else
				{
					o.s(p[1] * 2, p[2], p[3] * 2, p[4]);
				}
			}
		}
		o.s(pieces.length);
		for(int[] p : pieces)
		{
			// Type byte and doubled lateral offset; negative offsets are stored as two's
			// complement shorts.
			o.b(p[0]).s(p[1] * 2);
		}
		for(int[] s : k.segs)
		{
			// One code short per segment, in segment order, so the nth code belongs to the nth
			// segment bytes above.
			o.s(s[3]);
		}
		// Five ints per racer, so the count is length / 5.
		o.b(racers.length / 5);
		for(int i = 0; i < racers.length; i += 5)
		{
			// The lane index becomes that lane's centre, so lane 2 on track 0 writes 224. The
			// largest gap, 24000, fits an unsigned short.
			o.b(racers[i]).s(racers[i + 1]).b(racers[i + 2], racers[i + 3]).s(lane[racers[i + 4]]);
		}
		return o.toByteArray();
	}

	// ---- SPRITE1.pak ----

	/**
	 * A sprite: modules (w, h, palette indexes, 0 = transparent), frames (parts: module, x, y,
	 * flags), animations (frame, duration pairs) and palettes (RGB, entry 0 transparent; padded
	 * to 10 with copies of palette 0, because callers can leave paletteIndex up to 9 set).
	 */
	static final class Spr
	{
		/**
		 * Each module is {w, h, pixels row by row}; its list index is the module number that frame
		 * parts name.
		 */
		final List<int[]> mods = new ArrayList<>();
		/**
		 * Each frame is a flat run of 4-int parts.
		 */
		final List<int[]> frames = new ArrayList<>();
		/**
		 * Flat frame-and-duration pairs. Frame numbers count over all frames of this sprite, not
		 * per animation.
		 */
		final List<int[]> anims = new ArrayList<>();
		/**
		 * Palette 0 sets the size every other palette must match.
		 */
		final List<int[]> pals = new ArrayList<>();

		Spr(final int... palette)
		{
			pals.add(palette);
		}

		/**
		 * The returned index follows call order, so modules added earlier keep their numbers.
		 */
		int mod(final int[] m)
		{
			mods.add(m);
			return mods.size() - 1;
		}

		/**
		 * Stores the array itself, not a copy, so a caller must not reuse it afterwards; pickup()
		 * passes a clone.
		 */
		int frame(final int... parts)
		{
			frames.add(parts);
			return frames.size() - 1;
		}

		/**
		 * Returns this for chaining; animation numbers follow call order.
		 */
		Spr anim(final int... frameDurations)
		{
			anims.add(frameDurations);
			return this;
		}

		/**
		 * The list's size, each entry's item count (its length / per), then each entry's first
		 * item, counted over the whole list.
		 */
		static void index(final Buf o, final List<int[]> list, final int per)
		{
			// Frames of 2 and 4 parts write 2, then bytes 2 and 4, then shorts 0 and 2.
			o.s(list.size());
			for(int[] e : list)
			{
				// The item count is a byte, so an entry with more than 255 items would wrap.
				o.b(e.length / per);
			}
			int count = 0;
			for(int[] e : list)
			{
				o.s(count);
				count += e.length / per;
			}
		}

		byte[] bytes()
		{
			// Module sizes are single bytes, so width and height must stay under 256.
			final Buf o = new Buf().s(mods.size());
			for(int[] m : mods)
			{
				o.b(m[0], m[1]);
			}
			// The total part count over all frames, then every part as bytes (module, x, y,
			// flags), so offsets must stay within -128..127.
			int count = 0;
			for(int[] f : frames)
			{
				count += f.length / 4;
			}
			o.s(count);
			for(int[] f : frames)
			{
				o.b(f);
			}
			index(o, frames, 4);
			count = 0;
			for(int[] a : anims)
			{
				count += a.length / 2;
			}
			o.s(count);
			for(int[] a : anims)
			{
				for(int i = 0; i < a.length; i += 2)
				{
					// Each step is a frame number, a duration and a zero byte.
					o.b(a[i], a[i + 1], 0);
				}
			}
			index(o, anims, 2);
			final int size = pals.get(0).length;
			// The palette count is fixed at 10; the colour count comes from palette 0.
			o.b(10, size);
			for(int p = 0; p < 10; p++)
			{
				// Palettes that were not added repeat palette 0.
				final int[] pal = pals.get(p < pals.size() ? p : 0);
				check(pal.length == size, "palettes of one size");
				// Entry 0 is written as 0, transparent.
				o.s(0);
				for(int i = 1; i < size; i++)
				{
					final int c = pal[i];
					// Keeps the high nibble of each channel under an 0xF top nibble: 0xEE2233
					// gives 0xFE23.
					o.s(0xF000 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
				}
			}
			// run-length: byte > 127 is a run of (byte - 128) pixels of the next byte's colour
			o.s(10225);
			for(int[] m : mods)
			{
				final Buf r = new Buf();
				// m[0] and m[1] are the size, so pixels start at index 2.
				for(int i = 2, j; i < m.length; i = j)
				{
					// Extends j while the pixel repeats, capped at 127 so that the run byte stays
					// at most 255.
					for(j = i; j < m.length && m[j] == m[i] && j - i < 127; j++) {}
					// Runs of 2 or more become 128 + length followed by the colour; single pixels
					// are one byte. 3 3 3 3 2 gives 132 3 2. A lone pixel only reads correctly
					// while its index is under 128.
					r.b(j - i > 1 ? new int[]{128 + j - i, m[i]} : new int[]{m[i]});
				}
				// Each module's packed length as a short, then its bytes.
				o.s(r.size()).write(r.toByteArray(), 0, r.size());
			}
			return o.toByteArray();
		}
	}

	/**
	 * A w × h module of colour c in shape: 'r' rectangle, 'o' oval, '<' '>' '^' triangles
	 * pointing that way; border b (0 = none) on a rectangle's edge.
	 */
	static int[] shape(final char kind, final int w, final int h, final int c, final int b)
	{
		// Two size ints, then w × h palette indexes row by row.
		final int[] m = new int[2 + w * h];
		m[0] = w;
		m[1] = h;
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				// Pixel centres mapped to -1..1, so a shape fills its box at any size. The 0.05
				// and 1.05 slack lets pixels near the outline in.
				final double dx = (x + 0.5) / w * 2 - 1;
				final double dy = (y + 0.5) / h * 2 - 1;
				final boolean in;
				switch(kind)
				{
				case 'o':
					in = dx * dx + dy * dy <= 1.05;
					break;
				case '<':
					in = (dx + 1) / 2 >= Math.abs(dy) - 0.05;
					break;
				case '>':
					in = (1 - dx) / 2 >= Math.abs(dy) - 0.05;
					break;
				case '^':
					in = (dy + 1) / 2 >= Math.abs(dx) - 0.05;
					break;
				default:
					in = true;
				}
				// The border applies to every kind, but only to pixels that are inside the shape
				// and on the box's outer rows or columns.
				final boolean edge = b != 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1);
				// Pixels outside the shape get 0, transparent.
				m[2 + y * w + x] = in ? (edge ? b : c) : 0;
			}
		}
		return m;
	}

	static int[] rect(final int w, final int h, final int c)
	{
		return shape('r', w, h, c, 0);
	}

	/**
	 * Fills SPRITE1.pak slots by number, because the game and the TYPES table address entries by
	 * index. A slot left null would make pak() throw.
	 */
	static void sprites() throws IOException
	{
		final List<byte[]> e = new ArrayList<>();
		for(int i = 0; i < 28; i++)
		{
			e.add(null);
		}
		e.set(0, sky());
		e.set(1, road());
		e.set(2, effects());
		e.set(3, police(0x111111, 0xEEEEEE, 28, 10));
		e.set(4, police(0x223366, 0x223366, 32, 12));
		final Spr tiny = new Spr(0, 0xFFFFFF);
		// Slot 5 is a single white 1 × 1 pixel with one frame and one animation.
		e.set(5, tiny.anim(tiny.frame(tiny.mod(rect(1, 1, 1)), 0, 0, 0), 0).bytes());
		e.set(6, signs());
		e.set(7, meter());
		e.set(8, van(0xFFCC33, 0xAA7711));
		e.set(9, hud());
		// Pictures take slots 10-12 and race sprites 13-15, so the car number is added to each
		// base.
		for(int car = 0; car < 3; car++)
		{
			e.set(10 + car, picture(car));
			e.set(13 + car, raceCar(car));
		}
		e.set(16, van(0xDDDDCC, 0x888877));
		e.set(17, tree());
		e.set(18, lamp());
		e.set(19, keyMap());
		e.set(20, infoTable());
		e.set(21, billboard());
		// pickups: nitro can, cash bundle, repair box, police badge
		e.set(22, pickup(0x2266EE, 0xFFFFFF, 0x88CCFF, rect(8, 12, 1), rect(8, 2, 2)));
		e.set(23, pickup(0x22AA44, 0xFFDD22, 0xAAFFAA, rect(12, 8, 1), rect(12, 2, 2), rect(4, 4, 2)));
		e.set(24, pickup(0xFFFFFF, 0xEE2222, 0xFFBBBB, rect(12, 12, 1), rect(8, 2, 2), rect(2, 8, 2)));
		e.set(25, pickup(0xFFCC22, 0x2244AA, 0xFFEEAA, shape('o', 12, 12, 1, 0), shape('o', 6, 6, 2, 0)));
		e.set(26, pine());
		e.set(27, palm());
		pak("SPRITE1.pak", e);
	}

	/**
	 * 19: keyMap, index = absolute key code (MicroEmulator), value = bit number: 1 up, 2 down,
	 * 3 left, 4 right, 7 fire (5, Enter), 8 right soft key (F2), 9 left soft key (F1); 0 for the
	 * rest (bit 0x1, which nothing reads).
	 */
	static byte[] keyMap()
	{
		// One byte per key code 0-57; codes not listed keep 0.
		final byte[] k = new byte[58];
		// Pairs of key code and bit number. The characters '2', '4', '5', '6' and '8' stand for
		// their char codes 50-56, all below 58.
		final int[] map = {1, 1, 2, 2, 3, 3, 4, 4, 5, 7, 6, 9, 7, 8, '2', 1, '8', 2, '4', 3, '6', 4, '5', 7};
		for(int i = 0; i < map.length; i += 2)
		{
			k[map[i]] = (byte) map[i + 1];
		}
		return k;
	}

	/**
	 * 20: infoTable. [0-15] the two stats each part row shows (0 top speed, 1 engine, 2 weight,
	 * 3 acceleration), [16-18] prize for places 1-3 in hundreds, [19-21] track difficulty
	 * (string 16 + n).
	 */
	static byte[] infoTable()
	{
		// 22 bytes in the order the comment gives; the prizes 50, 30 and 15 are hundreds, so 5000,
		// 3000 and 1500.
		return new byte[]{0, 1, 0, 3, 0, 1, 0, 1, 0, 1, 3, 1, 2, 3, 0, 3, 50, 30, 15, 0, 1, 2};
	}

	/**
	 * 0: the three tracks' skies, 128 × 48, drawn below the horizon: the sky colour at the top,
	 * a paler band, then a far and a near skyline (hills, city, snowy peaks), wrapping at 128.
	 */
	static byte[] sky()
	{
		// Five colours per track: sky, paler band, far skyline, near skyline, detail. Track 0's
		// detail entry equals its near colour and is never drawn.
		final Spr s = new Spr(0,
			0x66BBFF, 0x99DDFF, 0x77AA99, 0x558877, 0x558877,
			0x112244, 0x223355, 0x444466, 0x333355, 0xFFDD66,
			0xAACCEE, 0xCCDDEE, 0x8899AA, 0x667788, 0xFFFFFF);
		for(int t = 0; t < 3; t++)
		{
			final int[] m = rect(128, 48, 0);
			// Track t uses palette indexes 1 + 5t to 5 + 5t.
			final int base = 1 + t * 5;
			for(int x = 0; x < 128; x++)
			{
				final double a = 2 * Math.PI * x / 128;
				// The sine terms complete whole periods over 128 px, so both skylines meet at the
				// wrap. far stays about 12-32 px and near about 4-16 px.
				int far = (int) (22 + 6 * Math.sin(2 * a + t) + 4 * Math.sin(5 * a + 1));
				int near = (int) (10 + 4 * Math.sin(3 * a + 2 + t) + 2 * Math.sin(7 * a));
				if(t == 1)
				{
					// blocks of 4-11 px with pseudo-random heights
					final int block = x / 8;
					// For x = 20: block 2 gives far 16 + 74 % 13 = 25, and (24 / 6) × 53 % 11 = 3
					// gives near 9.
					far = 16 + (block * 37 % 13);
					near = 6 + ((x + 4) / 6 * 53 % 11);
				}
				for(int y = 0; y < 48; y++)
				{
					// up counts from the bottom: row 47 is 1 and row 0 is 48, so a skyline of
					// height near fills the bottom near rows.
					final int up = 48 - y;
					int c = y < 20 ? base : base + 1;
					if(up <= near)
					{
						c = base + 3;
						// Windows light every third column and every fourth row, stay below the
						// top two rows of a block, and skip cells whose hash is 0 mod 5.
						if(t == 1 && x % 3 == 1 && up % 4 == 2 && up < near - 1 && (x * 31 + up * 17) % 5 != 0)
						{
							c = base + 4;
						}
					}
					else if(up <= far)
					{
						// On track 2 the top 5 rows of the far peaks take the detail colour, the
						// snow.
						c = t == 2 && up > far - 5 ? base + 4 : base + 2;
					}
					m[2 + y * 128 + x] = c;
				}
			}
			// One animation per track, so animation t draws track t's sky.
			s.anim(s.frame(s.mod(m), 0, 0, 0), 0);
		}
		return s.bytes();
	}

	/**
	 * 1: row 0 of module 0 is half the road, from its left edge (kerb, edge line) to the centre
	 * line; state 8 mirrors it into the stripes.
	 */
	static byte[] road()
	{
		final Spr s = new Spr(0, 0xDD2222, 0xFFFFFF, 0x666666, 0x555555);
		// Grey 3 everywhere, then the kerb pattern at the left end: red and white, dark grey, a
		// white edge line.
		final int[] m = rect(48, 1, 3);
		final int[] kerb = {1, 2, 1, 2, 4, 4, 2};
		System.arraycopy(kerb, 0, m, 2, kerb.length);
		// Pixels 24 and 47 are white; 47 is the row's right end, the centre line.
		m[2 + 24] = 2;
		m[2 + 47] = 2;
		s.anim(s.frame(s.mod(m), 0, 0, 0), 0);
		return s.bytes();
	}

	/**
	 * 2: effects, anchored bottom centre: animation 0 smoke, 1 sparks, 2 nitro flame.
	 */
	static byte[] effects()
	{
		final Spr s = new Spr(0, 0xAAAAAA, 0xDDDDDD, 0xFFEE22, 0xFF8800, 0x44AAFF, 0xFFFFFF);
		final int p1 = s.mod(shape('o', 6, 4, 1, 0));
		final int p2 = s.mod(shape('o', 8, 6, 2, 0));
		final int p3 = s.mod(shape('o', 10, 8, 2, 0));
		final int dot = s.mod(rect(2, 2, 3));
		final int fo = s.mod(shape('o', 6, 8, 4, 0));
		final int fy = s.mod(shape('o', 4, 5, 3, 0));
		final int fb = s.mod(shape('o', 6, 8, 5, 0));
		final int fw = s.mod(shape('o', 4, 5, 6, 0));
		// Smoke puffs grow from 6 × 4 to 8 × 6 to 10 × 8, each centred on the anchor and resting
		// on it, with duration 2 each.
		s.anim(s.frame(p1, -3, -4, 0), 2, s.frame(p2, -4, -6, 0), 2, s.frame(p3, -5, -8, 0), 2);
		// Sparks: two frames of four 2 × 2 dots, duration 1 each.
		s.anim(s.frame(dot, -4, -6, 0, dot, 2, -4, 0, dot, -1, -8, 0, dot, 4, -7, 0), 1,
			s.frame(dot, -5, -3, 0, dot, 3, -7, 0, dot, 0, -5, 0, dot, -3, -8, 0), 1);
		// Flame: orange with a yellow core, then blue with a white core.
		s.anim(s.frame(fo, -3, -8, 0, fy, -2, -5, 0), 2, s.frame(fb, -3, -8, 0, fw, -2, -5, 0), 2);
		return s.bytes();
	}

	/**
	 * Adds the modules of a car seen from behind, about w × 18, which rear() draws: 0 wheel,
	 * 1 bumper, 2 body, 3 tail light, 4 roof, 5 rear window. Palette: 1 body, 2 dark, 3 tyres,
	 * 4 window, 5 red light, 6 extra (lights, spoiler).
	 */
	static Spr rearModules(final Spr s, final int w, final int cab, final int roofH)
	{
		// The order fixes module numbers 0-5, which rear() uses by number, so this must run on a
		// Spr with no modules yet; every caller passes a fresh one.
		s.mod(rect(6, 5, 3));
		s.mod(rect(w, 4, 2));
		s.mod(rect(w, 6, 1));
		s.mod(rect(5, 2, 5));
		s.mod(rect(cab, roofH, 1));
		s.mod(rect(cab - 4, roofH - 2, 4));
		return s;
	}

	/**
	 * A frame of that car, anchored bottom centre: wheels, bumper, body with tail lights, roof and
	 * rear window shifted by dx (steering), then the given extra parts.
	 */
	static int rear(final Spr s, final int dx, final int... extra)
	{
		// Reads the bumper width and roof size back from the modules, so a frame follows whatever
		// rearModules built.
		final int w = s.mods.get(1)[0];
		final int cab = s.mods.get(4)[0];
		final int roofH = s.mods.get(4)[1];
		// y offsets put wheels ending at 0, the body from -13 to -7 and the roof on top of the
		// body. The right wheel and tail light are placed by their widths, 6 and 5, from the right
		// edge.
		final int[] p = {
			0, -w / 2, -5, 0, 0, w / 2 - 6, -5, 0, 1, -w / 2, -8, 0, 2, -w / 2, -13, 0,
			3, -w / 2 + 1, -12, 0, 3, w / 2 - 6, -12, 0,
			4, -cab / 2 + dx, -13 - roofH, 0, 5, -cab / 2 + 2 + dx, -12 - roofH, 0
		};
		// Extra parts go after the fixed ones, so they draw on top.
		final int[] all = Arrays.copyOf(p, p.length + extra.length);
		System.arraycopy(extra, 0, all, p.length, extra.length);
		return s.frame(all);
	}

	/**
	 * 13-15: the player's cars in the race (and the opponents): animations 0 straight, 1 left,
	 * 2 right (roof shifted 2 px); palettes 0-3 the car's colours; cars 1 and 2 have a spoiler.
	 */
	static byte[] raceCar(final int car)
	{
		final int[] c = COLOURS[car];
		// Same palette slots as the rear modules: 1 body, 2 darker body, 3 tyres, 4 window, 5 red
		// lights, 6 spoiler.
		final Spr s = new Spr(0, c[0], dark(c[0]), 0x111111, 0x334455, 0xFF2222, 0x222222);
		for(int i = 1; i < 4; i++)
		{
			// Palettes 1-3 change only the body colours.
			s.pals.add(new int[]{0, c[i], dark(c[i]), 0x111111, 0x334455, 0xFF2222, 0x222222});
		}
		// Car 0 is 28 wide with a cab of 18 and roof 5; car 1 30, 17, 5; car 2 32, 16, 4.
		final int w = 28 + car * 2;
		rearModules(s, w, 18 - car, 5 - car / 2);
		// One extra part: the spoiler module, inset 2 px each side, resting on the body at -15.
		// Car 0 gets no extra part.
		final int[] wing = car == 0 ? new int[0] : new int[]{s.mod(rect(w - 4, 2, 6)), -w / 2 + 2, -15, 0};
		// Steering moves the roof and window 2 px toward the turn, -2 for left.
		s.anim(rear(s, 0, wing), 0).anim(rear(s, -2, wing), 0).anim(rear(s, 2, wing), 0);
		return s.bytes();
	}

	static int dark(final int c)
	{
		// Halves each channel. The shift moves each channel's low bit into the next channel's top
		// bit, which the mask clears: 0xEE2222 → 0x771111.
		return c >> 1 & 0x7F7F7F;
	}

	/**
	 * 3, 4: police car and back-up, animation 0 (also 1 and 2) flashing red and blue, 3 calls a
	 * frame.
	 */
	static byte[] police(final int low, final int top, final int w, final int roofH)
	{
		final Spr s = rearModules(new Spr(0, top, low, 0x111111, 0x334455, 0xFF2222, 0x2255FF), w, 18, roofH);
		// The two light modules get numbers 6 and 7, after the six rear modules.
		final int red = s.mod(rect(5, 2, 5));
		final int blue = s.mod(rect(5, 2, 6));
		// Puts the lights right on top of the roof, which starts at -13 - roofH.
		final int y = -15 - roofH;
		final int f0 = rear(s, 0, red, -5, y, 0, blue, 0, y, 0);
		final int f1 = rear(s, 0, blue, -5, y, 0, red, 0, y, 0);
		// Three copies so that animations 0-2 all flash, each frame with duration 3.
		for(int i = 0; i < 3; i++)
		{
			s.anim(f0, 3, f1, 3);
		}
		return s.bytes();
	}

	/**
	 * 8, 16: bonus car and traffic: a van seen from behind, animations 0-2 the same frame.
	 */
	static byte[] van(final int body, final int low)
	{
		final Spr s = rearModules(new Spr(0, body, low, 0x111111, 0x334455, 0xFF2222, 0x222222), 28, 26, 6);
		// A box and a window strip drawn over the cab, covering -19 to -13.
		final int f = rear(s, 0, s.mod(rect(28, 6, 1)), -14, -19, 0, s.mod(rect(20, 3, 4)), -10, -18, 0);
		for(int i = 0; i < 3; i++)
		{
			s.anim(f, 0);
		}
		return s.bytes();
	}

	/**
	 * 6: signs (slots 6 and 8): animations 0-2 curve left, curve right, danger (drawn centred at
	 * 64, 40); 3-10 empty; 11-14 the countdown 3, 2, 1, GO, which also shows the finishing place
	 * (11 + 2 - place), as blocky 7-segment shapes centred at 64, 64.
	 */
	static byte[] signs()
	{
		final Spr s = new Spr(0, 0xFFCC00, 0x111111, 0xEE2222, 0xFFFFFF, 0xFFFF44);
		// A 22 × 22 yellow box with a black border.
		final int box = s.mod(shape('r', 22, 22, 1, 2));
		final int left = s.mod(shape('<', 8, 12, 2, 0));
		final int right = s.mod(shape('>', 8, 12, 2, 0));
		final int shaft = s.mod(rect(8, 4, 2));
		final int tri = s.mod(shape('^', 24, 21, 3, 0));
		final int bang = s.mod(rect(2, 7, 4));
		final int dot = s.mod(rect(2, 2, 4));
		s.anim(s.frame(box, -11, -11, 0, left, -8, -6, 0, shaft, 0, -2, 0), 0);
		s.anim(s.frame(box, -11, -11, 0, right, 0, -6, 0, shaft, -8, -2, 0), 0);
		s.anim(s.frame(tri, -12, -12, 0, bang, -1, -4, 0, dot, -1, 5, 0), 0);
		// A frame with no parts. Animations 3-10 use it so that the countdown lands on 11-14.
		final int empty = s.frame();
		for(int i = 3; i <= 10; i++)
		{
			s.anim(empty, 0);
		}
		// segments a b c d e f g of a 20 × 32 digit, then the half bar of the G
		final int hbar = s.mod(rect(20, 5, 5));
		final int vbar = s.mod(rect(5, 16, 5));
		final int half = s.mod(rect(10, 5, 5));
		// {module, x, y} per segment inside a 20 × 32 cell: a top, b upper right, c lower right, d
		// bottom, e lower left, f upper left, g middle; h, the half bar, covers the right half of
		// the middle for the G.
		final int[][] seg = {{hbar, 0, 0}, {vbar, 15, 0}, {vbar, 15, 16}, {hbar, 0, 27}, {vbar, 0, 16}, {vbar, 0, 0}, {hbar, 0, 14}, {half, 10, 14}};
		// Lit segments of 3, 2 and 1, which become animations 11-13.
		final String[] digits = {"abgcd", "abged", "bc"};
		for(String d : digits)
		{
			s.anim(s.frame(segments(seg, d, -10)), 0);
		}
		// G at x -22 and O at x 2, each 20 wide, leaving 4 px between them and centring the pair
		// on 0.
		final int[] g = segments(seg, "afedch", -22);
		final int[] o = segments(seg, "abcdef", 2);
		final int[] go = new int[g.length + o.length];
		System.arraycopy(g, 0, go, 0, g.length);
		System.arraycopy(o, 0, go, g.length, o.length);
		s.anim(s.frame(go), 0);
		return s.bytes();
	}

	static int[] segments(final int[][] seg, final String on, final int x)
	{
		// Four ints per lit segment: module, x + its x, its y − 16 so the 32-high digit centres
		// vertically; flags stay 0.
		final int[] p = new int[on.length() * 4];
		for(int i = 0; i < on.length(); i++)
		{
			final int[] a = seg[on.charAt(i) - 'a'];
			p[i * 4] = a[0];
			p[i * 4 + 1] = x + a[1];
			p[i * 4 + 2] = a[2] - 16;
		}
		return p;
	}

	/**
	 * 7: nitro meter (slot 12, drawn at 24, 117): animation 0 the empty bar, 1 and 2 the full bar.
	 */
	static byte[] meter()
	{
		final Spr s = new Spr(0, 0x333333, 0x888888, 0xFF8800, 0xFFDD22);
		// 88 × 8 bars: fill 1 with border 2 when empty, fill 3 with border 4 when full.
		final int empty = s.frame(s.mod(shape('r', 88, 8, 1, 2)), 0, 0, 0);
		final int full = s.frame(s.mod(shape('r', 88, 8, 3, 4)), 0, 0, 0);
		return s.anim(empty, 0).anim(full, 0).anim(full, 0).bytes();
	}

	/**
	 * 9: menus and HUD (cache 16). Modules 1 (nitro icon, 7 × 7) and 15 (separator, 128 × 2) are
	 * drawn directly. Animations: 0 left arrow, 1 right arrow (also the menu cursor), 2-3 the
	 * same, 4-11 the icons of part rows 0-7, centred. Palettes: 1 greyed row, 2 flashing icon
	 * (wanted meter full), 0 and 3-9 normal.
	 */
	static byte[] hud()
	{
		// Ten entries, so this and every other palette of this sprite must have ten.
		final int[] normal = {0, 0xFFFFFF, 0xFFDD00, 0xEE2222, 0x3377FF, 0x999999, 0x444444, 0x33CC33, 0xAA44EE, 0xCCAA44};
		final Spr s = new Spr(normal);
		// Maps every colour to a grey.
		s.pals.add(new int[]{0, 0x777777, 0x666666, 0x555555, 0x555555, 0x555555, 0x333333, 0x555555, 0x555555, 0x666666});
		// Like the normal palette except entry 4, blue, which turns red.
		s.pals.add(new int[]{0, 0xFFFFFF, 0xFFDD00, 0xEE2222, 0xEE2222, 0x999999, 0x444444, 0x33CC33, 0xAA44EE, 0xCCAA44});
		// Palette 3 is the normal one; bytes() pads 4-9 with palette 0, also normal.
		s.pals.add(normal);
		final int la = s.mod(shape('<', 5, 7, 2, 0));
		// The check runs after the module is added, so it fails if another module is inserted
		// before it.
		check(s.mod(shape('r', 7, 7, 4, 1)) == 1, "module 1 is the icon");
		final int ra = s.mod(shape('>', 5, 7, 2, 0));
		final int red = s.mod(rect(4, 10, 3));
		final int blue = s.mod(rect(4, 10, 4));
		final int yellow = s.mod(rect(4, 10, 2));
		final int wing = s.mod(rect(12, 3, 5));
		final int leg = s.mod(rect(2, 5, 6));
		final int glow = s.mod(rect(12, 2, 8));
		final int body = s.mod(rect(12, 5, 5));
		final int wheel = s.mod(shape('o', 10, 10, 5, 0));
		final int hub = s.mod(shape('o', 4, 4, 6, 0));
		final int block = s.mod(rect(10, 7, 5));
		final int cap = s.mod(rect(6, 3, 6));
		final int tyre = s.mod(shape('o', 10, 10, 6, 0));
		// Fourteen modules come before the separator; adding or reordering one above stops the
		// build here.
		check(s.mod(rect(128, 2, 9)) == 15, "module 15 is the separator");
		final int rim = s.mod(shape('o', 6, 6, 5, 0));
		final int cabin = s.mod(rect(6, 3, 5));
		final int white = s.mod(shape('o', 4, 4, 1, 0));
		final int fl = s.frame(la, -2, -3, 0);
		final int fr = s.frame(ra, -2, -3, 0);
		// Arrows for animations 0 and 1, repeated for 2 and 3, so the icons start at animation 4.
		s.anim(fl, 0).anim(fr, 0).anim(fl, 0).anim(fr, 0);
		// Eight icon frames follow, animations 4-11, each centred on the anchor.
		s.anim(s.frame(red, -6, -5, 0, blue, -2, -5, 0, yellow, 2, -5, 0), 0);
		s.anim(s.frame(wing, -6, -5, 0, leg, -5, -2, 0, leg, 3, -2, 0), 0);
		s.anim(s.frame(cabin, -3, -5, 0, body, -6, -2, 0, glow, -6, 3, 0), 0);
		s.anim(s.frame(wheel, -5, -5, 0, hub, -2, -2, 0), 0);
		s.anim(s.frame(cap, -3, -5, 0, block, -5, -2, 0), 0);
		s.anim(s.frame(tyre, -5, -5, 0, white, -2, -2, 0), 0);
		s.anim(s.frame(cabin, -3, -4, 0, body, -6, -1, 0), 0);
		s.anim(s.frame(tyre, -5, -5, 0, rim, -3, -3, 0), 0);
		return s.bytes();
	}

	/**
	 * 10-12: the car pictures of the menus, a side view drawn at (0, 9) by animation 1 frame 0
	 * (animation 0 the same), standing on screen row 36 around x 44. Palette: 1 body, 2 dark,
	 * 3 tyres, 4 windows, 5 rims, 6 neon, 7 head light, 8 tail light, 9 hubs; palettes 0-3 the
	 * colours, 4-6 the rims, 7-9 the neon. Parts shown only when fitted: spoiler (flags 0x28,
	 * row 1), rims (0x40, row 3), neon (0x80, row 2); they come last because a 0x40 or 0x80 part
	 * changes the palette of the parts after it.
	 */
	static byte[] picture(final int car)
	{
		final int[] c = COLOURS[car];
		final int[] rims = {0xDDDDDD, 0xFFCC33, 0xEE3333};
		final int[] neon = {0x33AAFF, 0x33FF66, 0xCC44FF};
		final Spr s = new Spr(pictureColours(c[0], 0x999999, neon[0]));
		for(int i = 1; i < 10; i++)
		{
			// Palettes 1-3 change the body colour, 4-6 the rims on body colour 0, and 7-9 the neon
			// on body colour 0.
			s.pals.add(pictureColours(i < 4 ? c[i] : c[0], i >= 4 && i < 7 ? rims[i - 4] : 0x999999, i >= 7 ? neon[i - 7] : neon[0]));
		}
		// Car 0 is 56 long at x0 16 with a 28 cab at x 30 and roof 7; car 2 is 64 at x0 12 with a
		// 22 cab at x 32 and roof 5. The body always centres on x 44.
		final int len = 56 + car * 4;
		final int x0 = 44 - len / 2;
		final int cab = 28 - car * 3;
		final int cx = x0 + 14 + car * 3;
		final int roofH = 7 - car;
		final int wheel = s.mod(shape('o', 9, 9, 3, 0));
		final int hub = s.mod(shape('o', 3, 3, 9, 0));
		final int rim = s.mod(shape('o', 5, 5, 5, 0));
		final int w1 = x0 + 6;
		// Both 9-wide wheels sit 6 px in from the body ends.
		final int w2 = x0 + len - 15;
		// Roof and window rest on the body top at 14. The body covers 14-20, the sill 20-21 and
		// the wheels 18-26. The head light is at the right end and the tail light at the left.
		final int f = s.frame(
			s.mod(rect(cab, roofH, 1)), cx, 14 - roofH, 0,
			s.mod(rect(cab - 6, roofH - 2, 4)), cx + 3, 15 - roofH, 0,
			s.mod(rect(len, 7, 1)), x0, 14, 0,
			s.mod(rect(len, 2, 2)), x0, 20, 0,
			s.mod(rect(3, 2, 7)), x0 + len - 3, 16, 0,
			s.mod(rect(2, 2, 8)), x0, 16, 0,
			wheel, w1, 18, 0, wheel, w2, 18, 0, hub, w1 + 3, 21, 0, hub, w2 + 3, 21, 0,
			s.mod(rect(12, 2, 2)), x0 - 1, 9, 0x28, s.mod(rect(2, 4, 2)), x0 + 3, 11, 0x28,
			rim, w1 + 2, 20, 0x40, rim, w2 + 2, 20, 0x40,
			s.mod(rect(len - 26, 2, 6)), x0 + 15, 25, 0x80);
		// Animations 0 and 1 show the same frame.
		return s.anim(f, 0).anim(f, 0).bytes();
	}

	static int[] pictureColours(final int body, final int rim, final int neon)
	{
		return new int[]{0, body, dark(body), 0x111111, 0xAADDFF, rim, neon, 0xFFFF88, 0xFF2222, 0x777777};
	}

	// ---- roadside and pickup sprites (17, 18, 21-27): anchored bottom centre, animation 0 ----

	static byte[] tree()
	{
		final Spr s = new Spr(0, 0x664422, 0x228833, 0x44AA44);
		// A 4 × 10 trunk ending at the anchor, the crown from -30, and a light patch inside it.
		return s.anim(s.frame(s.mod(rect(4, 10, 1)), -2, -10, 0, s.mod(shape('o', 20, 22, 2, 0)), -10, -30, 0,
			s.mod(shape('o', 8, 8, 3, 0)), -6, -27, 0), 0).bytes();
	}

	static byte[] lamp()
	{
		final Spr s = new Spr(0, 0x888888, 0xFFEE88);
		// A 36-high pole, an arm reaching left from its top, and a light under the arm's left end.
		return s.anim(s.frame(s.mod(rect(2, 36, 1)), -1, -36, 0, s.mod(rect(8, 2, 1)), -9, -36, 0,
			s.mod(rect(5, 3, 2)), -10, -34, 0), 0).bytes();
	}

	static byte[] billboard()
	{
		final Spr s = new Spr(0, 0x888888, 0xFFFFFF, 0xEE2222, 0x2255CC);
		final int post = s.mod(rect(2, 12, 1));
		// Two posts, a 30 × 16 bordered board above them, and a red stripe across it.
		return s.anim(s.frame(post, -12, -12, 0, post, 10, -12, 0, s.mod(shape('r', 30, 16, 2, 4)), -15, -28, 0,
			s.mod(rect(26, 4, 3)), -13, -22, 0), 0).bytes();
	}

	static byte[] pine()
	{
		final Spr s = new Spr(0, 0x664422, 0x226644, 0xFFFFFF);
		// Three stacked triangles narrowing upward, with a white tip.
		return s.anim(s.frame(s.mod(rect(4, 6, 1)), -2, -6, 0, s.mod(shape('^', 22, 14, 2, 0)), -11, -19, 0,
			s.mod(shape('^', 16, 12, 2, 0)), -8, -28, 0, s.mod(shape('^', 10, 10, 2, 0)), -5, -36, 0,
			s.mod(shape('^', 6, 5, 3, 0)), -3, -38, 0), 0).bytes();
	}

	static byte[] palm()
	{
		final Spr s = new Spr(0, 0x886633, 0x33AA33, 0x227722);
		final int leaf = s.mod(shape('o', 14, 5, 2, 0));
		// A 30-high trunk, two leaves meeting above it, and a darker tuft on top.
		return s.anim(s.frame(s.mod(rect(3, 30, 1)), -1, -30, 0, leaf, -14, -33, 0, leaf, 1, -33, 0,
			s.mod(shape('o', 10, 4, 3, 0)), -5, -36, 0), 0).bytes();
	}

	/**
	 * 22-25: pickups: a glow, the item (colour 1) and its marks (colour 2), centred on the item;
	 * animation 0 bobs up and down.
	 */
	static byte[] pickup(final int item, final int mark, final int glow, final int[] body, final int[]... marks)
	{
		final Spr s = new Spr(0, item, mark, glow);
		final int[] all = new int[1 + marks.length];
		// Four ints for the glow plus four for each item module.
		final int[] parts = new int[all.length * 4 + 4];
		// The 16 × 16 glow starts at x -8, so it centres on 0; its y is set per frame.
		parts[0] = s.mod(shape('o', 16, 16, 3, 0));
		parts[1] = -8;
		all[0] = s.mod(body);
		for(int i = 0; i < marks.length; i++)
		{
			all[i + 1] = s.mod(marks[i]);
		}
		// Two frames: up 0 and up 2, so glow and item rise 2 px together in the second.
		for(int up = 0; up <= 2; up += 2)
		{
			// At rest the glow spans -16 to 0.
			parts[2] = -16 - up;
			for(int i = 0; i < all.length; i++)
			{
				final int[] m = s.mods.get(all[i]);
				parts[4 + i * 4] = all[i];
				parts[5 + i * 4] = -m[0] / 2;
				// Centred on -8, the glow's middle: a 12-high body spans -14 to -2.
				parts[6 + i * 4] = -8 - m[1] / 2 - up;
			}
			// A copy, because frame() keeps the array and the next pass overwrites parts.
			s.frame(parts.clone());
		}
		// Frames 0 and 1, duration 4 each; they are this sprite's only frames, so the absolute
		// numbers fit.
		return s.anim(0, 4, 1, 4).bytes();
	}

	// ---- splash images: plain colour placeholders ----

	static void image(final String name, final int w, final int h, final int rgb) throws IOException
	{
		// An RGB image with no alpha channel.
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				img.setRGB(x, y, rgb);
			}
		}
		// Written under out, replacing any file of that name.
		ImageIO.write(img, "png", new File(out.toFile(), name));
	}
}
