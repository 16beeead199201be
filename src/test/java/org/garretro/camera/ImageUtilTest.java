/*
 * Builds one-row TYPE_INT_RGB images from given pixels, runs ImageUtil's native conversions on
 * them, and compares the low 24 bits of each pixel with the expected values.
 */
package org.garretro.camera;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * ImageUtil through the real natives, on images the test makes
 */
public class ImageUtilTest
{

	static BufferedImage image(int... pixels)
	{
		BufferedImage bi = new BufferedImage(pixels.length, 1, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, pixels.length, 1, pixels, 0, pixels.length);
		return bi;
	}

	static int pixel(BufferedImage bi, int x)
	{
		return bi.getRGB(x, 0) & 0xffffff;
	}

	@Test
	public void rgbToHsv()
	{
		// Red, green and blue get hues 0x00, 0x55 and 0xaa (0, a third and two thirds of 255) at
		// full saturation; white and grey get saturation 0, with value equal to their channel.
		BufferedImage bi = image(0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x808080);
		ImageUtil.rgbToHsv(bi);
		assertEquals(0x00ffff, pixel(bi, 0));
		assertEquals(0x55ffff, pixel(bi, 1));
		assertEquals(0xaaffff, pixel(bi, 2));
		assertEquals(0x0000ff, pixel(bi, 3));
		assertEquals(0x000080, pixel(bi, 4));
	}

	@Test
	public void channelSelect()
	{
		// Channels 0, 1 and 2 pick 0x12, 0x34 and 0x56 out of 0x123456, and each is copied into
		// all three bytes.
		for (int channel = 0; channel < 3; channel++)
		{
			BufferedImage bi = image(0x123456);
			ImageUtil.channelSelect(bi, channel);
			int c = new int[] {0x12, 0x34, 0x56}[channel];
			assertEquals(c << 16 | c << 8 | c, pixel(bi, 0));
		}
	}

}
