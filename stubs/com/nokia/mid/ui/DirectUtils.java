// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: DirectGraphics on
// top of a MIDP Graphics. It draws through Image.createRGBImage and drawImage, which honour the
// clip and alpha, and reads pixels back through the Graphics' own getImage().
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new Direct(g);
	}

	private static final class Direct implements DirectGraphics
	{
		private final Graphics g;

		Direct(Graphics g)
		{
			this.g = g;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
		{
			if(width <= 0 || height <= 0)
			{
				return;
			}
			int[] argb = new int[width * height];
			boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
			boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
			for(int row = 0; row < height; row++)
			{
				for(int col = 0; col < width; col++)
				{
					// format is never read: every pixel is decoded as ARGB 4444, unlike the Nokia
					// API, which decodes the format it is given.
					int p = pixels[offset + row * scanlength + col] & 0xFFFF;
					int a = transparency ? (p >> 12) & 0xF : 0xF;
					int c = a << 24 | ((p >> 8) & 0xF) << 16 | ((p >> 4) & 0xF) << 8 | (p & 0xF);
					argb[(flipY ? height - 1 - row : row) * width + (flipX ? width - 1 - col : col)] = c * 0x11;
				}
			}
			// Only 90 and 270 are turned here; the Nokia API's ROTATE_180 turns the image, but
			// this stub draws it unrotated.
			int rotation = manipulation % 8192;
			if(rotation == ROTATE_90 || rotation == ROTATE_270)
			{
				int[] turned = new int[width * height];
				for(int row = 0; row < height; row++)
				{
					for(int col = 0; col < width; col++)
					{
						// counter-clockwise 90: (col, row) goes to (row, width - 1 - col)
						int tx = rotation == ROTATE_90 ? row : height - 1 - row;
						int ty = rotation == ROTATE_90 ? width - 1 - col : col;
						turned[ty * height + tx] = argb[row * width + col];
					}
				}
				argb = turned;
				int w = width;
				width = height;
				height = w;
			}
			g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
		}

		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
		{
			try
			{
				Image surface = (Image) g.getClass().getMethod("getImage").invoke(g);
				x += g.getTranslateX();
				y += g.getTranslateY();
				int left = Math.max(x, 0);
				int top = Math.max(y, 0);
				int right = Math.min(x + width, surface.getWidth());
				int bottom = Math.min(y + height, surface.getHeight());
				if(right <= left || bottom <= top)
				{
					return;
				}
				int[] argb = new int[(right - left) * (bottom - top)];
				surface.getRGB(argb, 0, right - left, left, top, right - left, bottom - top);
				for(int row = top; row < bottom; row++)
				{
					for(int col = left; col < right; col++)
					{
						int c = argb[(row - top) * (right - left) + col - left];
						// Pixels are always written back as ARGB 4444, whatever format asks for,
						// unlike the Nokia API.
						pixels[offset + (row - y) * scanlength + col - x] = (short) ((c >>> 28) << 12 | ((c >> 20) & 0xF) << 8 | ((c >> 12) & 0xF) << 4 | ((c >> 4) & 0xF));
					}
				}
			}
			catch(Exception e)
			{
				// a Graphics without a readable surface leaves the array as it is
			}
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
		{
			int color = g.getColor();
			g.setColor(argbColor & 0xFFFFFF);
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
			g.setColor(color);
		}
	}
}
