// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: pixel drawing in
// ARGB 4444 shorts. Only the members the game calls are here.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_270 = 270;
	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws width × height pixels of the array from offset, scanlength apart, at (x, y). The
	 * flips of manipulation come first, then the counter-clockwise rotation. Without
	 * transparency every pixel is opaque.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	/**
	 * Reads back what has been drawn into the array; pixels outside the drawing surface are left
	 * as they are.
	 */
	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
