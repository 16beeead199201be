package org.garretro.camera;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;

import org.garretro.util.NativeLibraryLoader;

/**
 * Is a class to manage camera capture devices
 * 		Works through the native libcamera via JNI
 *
 */
public class Camera
{

	/**
	 * Modes for setWhiteBalanceMode; WB_MANUAL is also what setWhiteBalanceManual sends.
	 */
	static public final int WB_INDOOR = 0;
	static public final int WB_OUTDOOR = 1;
	static public final int WB_FLOURESCENT = 2;
	static public final int WB_MANUAL = 3;
	static public final int WB_AUTO = 4;

	/**
	 * Native device handle; -1 means not open.
	 */
	protected int ref = -1;


	// low-level methods from libcamera (the JNI side)
	protected static native int camera_open(String devname);
	protected static native void camera_close(int ref);

	protected static native void camera_capture(int ref, int[] buf);

	protected static native void camera_set_capture_settings(int ref, int width, int height, int fps);
	protected static native int camera_get_width(int ref);
	protected static native int camera_get_height(int ref);
	protected static native int camera_get_fps(int ref);

	protected static native void camera_set_white_balance(int ref, int mode, int red, int blue);
	protected static native int camera_get_white_balance(int ref, int which);

	protected static native void camera_set_led(int ref, int on, int off);
	protected static native int camera_get_led_on(int ref);
	protected static native int camera_get_led_off(int ref);

	protected static native void camera_set_quality(int ref, int quality);
	protected static native int camera_get_quality(int ref);

	protected static native void camera_set_contour(int ref, int contour);
	protected static native int camera_get_contour(int ref);

	protected static native void camera_set_backlight(int ref, int value);
	protected static native int camera_get_backlight(int ref);

	protected static native void camera_set_flicker(int ref, int value);
	protected static native int camera_get_flicker(int ref);

	protected static native void camera_set_noisereduction(int ref, int value);
	protected static native int camera_get_noisereduction(int ref);

	protected static native void camera_set_gain(int ref, int value);
	protected static native int camera_get_gain(int ref);

	protected static native void camera_set_shutter(int ref, int value);

	protected static native void rgb_to_hsv(int[] rgb, int width, int height);
	protected static native void rgb_to_rgv(int[] rgb, int width, int height);
	protected static native void channel_select(int[] rgb, int width, int height, int channel);

	protected static native void camera_set_user(int ref);
	protected static native void camera_get_user(int ref);
	protected static native void camera_get_factory(int ref);


	/**
	 * use it instead of the constructor (that might fail on the first try)
	 * returns a camera connection, may wait seconds to succeed (may fail and loop forever)
	 * @return an open camera as soon as one succeeds
	 */
	public static Camera makeCamera()
	{
		final String[] paths = new String[] {
			"/dev/video",
			"/dev/video0",
			"/dev/video1"
		};
		// loop through possible paths until it succeeds
		for (int idx=0; true; )
		{
			try
			{
				// Any exception, including one from loading the native library, moves on to the
				// next path.
				return new Camera(paths[idx]);
			}
			catch (Exception e)
			{
				idx++;
				// if looped through the paths without success, wait a little before going again
				if (idx == paths.length)
				{
					// After all three paths fail, it waits 500 ms and starts again, so this never
					// returns without a camera.
					idx = 0;
					// An interrupt during the pause is ignored and the loop keeps going.
					try { Thread.sleep(500); } catch (InterruptedException ie) {}
				}
			}
		}
	}

	/**
	 * Normal constructor, one needs to know the device path
	 * @param devname is the device path (eg, /dev/video0)
	 * @throws IOException when the device cannot be opened
	 */
	public Camera(String devname) throws IOException
	{
		// The native library is required before the first native call below.
		NativeLibraryLoader.requireNative(new String[] {"orc.jar", "camera.jar"}, "libcamera");

		ref = camera_open(devname);
		// A negative handle from camera_open means the device could not be opened.
		if (ref < 0)
		{
			throw new IOException("Unable to connect to camera " + devname);
		}
	}

	/**
	 * Please do call when finished with the connection!
	 */
	public synchronized void close()
	{
		camera_close(ref);
		// Resets the handle to -1, the same value it holds before a successful open.
		ref = -1;
	}

	/**
	 * Returns a BufferedImage with the same size as the capture device
	 * Currently only supports TYPE_INT_RGB
	 */
	public synchronized BufferedImage createImage()
	{
		// The size follows the current capture settings, so an image made before
		// setCaptureSettings can go stale.
		final int width = camera_get_width(ref);
		final int height = camera_get_height(ref);
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Captures a frame (from the capture device) as a BufferedImage
	 */
	public BufferedImage capture()
	{
		return capture(null);
	}

	/**
	 * Captures a frame (from the capture device) as a BufferedImage
	 * @param bi is an already allocated BufferedImage, to avoid allocation
	 */
	public BufferedImage capture(BufferedImage bi)
	{
		// give other threads a chance before taking the lock
		Thread.yield();

		// avoids concurrency, eg, a thread trying to change image or dimension or calling close
		synchronized(this)
		{
			if (bi == null)
			{
				// createImage and getWidth lock this same object again, which Java monitors allow
				// for the holding thread.
				bi = createImage();
			}
			// The image is rebuilt when its size no longer matches the device, e.g. a 320x240
			// image after a switch to 640x480, so callers must keep the returned image rather than
			// the one they passed in.
			if ((bi.getWidth(null) != getWidth()) || (bi.getHeight(null) != getHeight()))
			{
				bi = createImage();
			}
			// The cast needs an int-backed raster such as the TYPE_INT_RGB images built by
			// createImage; other image types passed in fail here.
			DataBufferInt dbuf = (DataBufferInt)bi.getRaster().getDataBuffer();
			int[] buf = dbuf.getData();
			// The native side fills buf in place, one int per pixel, width times height entries.
			camera_capture(ref, buf);
		}
		return bi;
	}

	public synchronized void setCaptureSettings(int width, int height, int fps)
	{
		System.out.println("setting resolution " + width + "x" + height + "@" + fps);
		camera_set_capture_settings(ref, width, height, fps);
		System.out.println("done");
	}

	public synchronized int getWidth()
	{
		return camera_get_width(ref);
	}

	public synchronized int getHeight()
	{
		return camera_get_height(ref);
	}

	public synchronized int getFps()
	{
		return camera_get_fps(ref);
	}

	public synchronized void setWhiteBalanceMode(int mode)
	{
		// Red and blue are sent as 0 here; setWhiteBalanceManual sets them.
		camera_set_white_balance(ref, mode, 0, 0);
	}

	public synchronized int getWhiteBalanceMode()
	{
		// The second argument picks the value: 0 mode, 1 red, 2 blue.
		return camera_get_white_balance(ref, 0);
	}

	public synchronized int getWhiteBalanceRed()
	{
		return camera_get_white_balance(ref, 1);
	}

	public synchronized int getWhiteBalanceBlue()
	{
		return camera_get_white_balance(ref, 2);
	}

	public synchronized void setWhiteBalanceManual(int red, int blue)
	{
		// This also switches the mode to manual.
		camera_set_white_balance(ref, WB_MANUAL, red, blue);
	}

	/**
	 * Controls the led timing
	 *
	 * @param on led on time
	 * @param off led off time
	 */
	public synchronized void setLed(int on, int off)
	{
		camera_set_led(ref, on, off);
	}

	public synchronized int getLedOn()
	{
		return camera_get_led_on(ref);
	}

	public synchronized int getLedOff()
	{
		return camera_get_led_off(ref);
	}

	public synchronized void getFactory()
	{
		camera_get_factory(ref);
	}

	public synchronized void getUser()
	{
		camera_get_user(ref);
	}

	public synchronized void setUser()
	{
		camera_set_user(ref);
	}

	public synchronized void setQuality(int value)
	{
		camera_set_quality(ref, value);
	}

	public synchronized int getQuality()
	{
		return camera_get_quality(ref);
	}

	public synchronized void setContour(int value)
	{
		camera_set_contour(ref, value);
	}

	public synchronized int getContour()
	{
		return  camera_get_contour(ref);
	}

	public synchronized void setBacklightCompensation(boolean value)
	{
		// The native side takes 1 or 0 for on or off.
		camera_set_backlight(ref, value ? 1 : 0);
	}

	public synchronized boolean getBacklightCompensation()
	{
		int value = camera_get_backlight(ref);
		// Any nonzero value from the native side counts as on.
		if (value != 0)
		{
			return true;
		}
		return false;
	}

	public synchronized void setFlicker(boolean value)
	{
		camera_set_flicker(ref, value ? 1 : 0);
	}

	public synchronized boolean getFlicker()
	{
		int value = camera_get_flicker(ref);
		if (value != 0)
		{
			return true;
		}
		return false;
	}

	public synchronized void setNoiseReduction(int value)
	{
		camera_set_noisereduction(ref, value);
	}

	public synchronized int getNoiseReduction()
	{
		return camera_get_noisereduction(ref);
	}

	public synchronized void setGain(int value)
	{
		camera_set_gain(ref, value);
	}

	public synchronized int getGain()
	{
		return camera_get_gain(ref);
	}

	public synchronized void setShutter(int value)
	{
		camera_set_shutter(ref, value);
	}

}
