package org.garretro.camera;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.garretro.util.NativeLibraryLoader;

/**
 * Processes images in place, through the natives of libcamera
 * 		Works on int-backed images such as the TYPE_INT_RGB ones of Camera.capture
 *
 */
public class ImageUtil
{

	/**
	 * Converts each pixel 0xRRGGBB to 0xHHSSVV, each scaled to 0..255
	 */
	public static void rgbToHsv(BufferedImage bi)
	{
		// Pixels are converted in place; the image keeps its type and size.
		Camera.rgb_to_hsv(pixels(bi), bi.getWidth(), bi.getHeight());
	}

	/**
	 * Turns the image into the grey picture of one channel
	 * @param channel 0 bits 16-23, 1 bits 8-15, 2 bits 0-7, 3 bits 24-31
	 */
	public static void channelSelect(BufferedImage bi, int channel)
	{
		Camera.channel_select(pixels(bi), bi.getWidth(), bi.getHeight(), channel);
	}

	/**
	 * The image's pixels, once the native library is loaded (also for images not from a camera)
	 */
	private static int[] pixels(BufferedImage bi)
	{
		try
		{
			// The loader remembers the library, so only the first call loads it.
			NativeLibraryLoader.requireNative(new String[] {"orc.jar", "camera.jar"}, "libcamera");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		// The cast needs an int-backed raster, or a ClassCastException is thrown. getData returns
		// the backing array, so the natives change the image itself.
		return ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
	}

}
