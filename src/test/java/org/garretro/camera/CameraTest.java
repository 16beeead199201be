/*
 * Exercises Camera against the device at /dev/video, with each test getting its own Camera object
 * that open() creates and close() closes. Most tests set a control and read it back. Others check
 * the size and type of captured images, and check that the factory and user presets bring back
 * earlier values.
 */
package org.garretro.camera;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Camera through the real libcamera on the webcam stand-in (stubs/webcam.c)
 */
public class CameraTest
{

	Camera cam;

	@Before
	public void open() throws IOException
	{
		cam = new Camera("/dev/video");
	}

	@After
	public void close()
	{
		cam.close();
	}

	@Test
	public void makeCameraOpensAndCloses()
	{
		// makeCamera is given no device name, and its camera is closed here because close() only
		// closes cam.
		Camera other = Camera.makeCamera();
		assertTrue(other.getWidth() > 0);
		other.close();
		// After close, the test expects ref to be -1.
		assertEquals(-1, other.ref);
	}

	@Test(expected = IOException.class)
	public void unknownDeviceThrows() throws IOException
	{
		// An unknown device path must make the constructor throw IOException.
		new Camera("/nonexistent/video0");
	}

	@Test
	public void captureSettingsAndFrame()
	{
		cam.setCaptureSettings(160, 120, 30);
		assertEquals(160, cam.getWidth());
		assertEquals(120, cam.getHeight());
		assertEquals(30, cam.getFps());

		BufferedImage bi = cam.capture();
		assertEquals(BufferedImage.TYPE_INT_RGB, bi.getType());
		assertEquals(160, bi.getWidth());
		assertEquals(120, bi.getHeight());
		// The corner pixels must differ, so a uniform frame fails; a second capture into the same
		// image must then change the centre pixel.
		assertNotEquals(bi.getRGB(0, 0), bi.getRGB(159, 119));
		int first = bi.getRGB(80, 60);
		assertNotEquals(first, cam.capture(bi).getRGB(80, 60));
	}

	@Test
	public void captureRebuildsImageOfOldSize()
	{
		// The image is made at 320x240 and the size then changes to 176x144, so capture(old) must
		// return a new image of the new size rather than fill old.
		cam.setCaptureSettings(320, 240, 30);
		BufferedImage old = cam.createImage();
		cam.setCaptureSettings(176, 144, 30);
		BufferedImage bi = cam.capture(old);
		assertNotSame(old, bi);
		assertEquals(176, bi.getWidth());
		assertEquals(144, bi.getHeight());
	}

	@Test
	public void whiteBalance()
	{
		// Setting manual red and blue also switches the mode to WB_MANUAL, as the next check
		// expects.
		cam.setWhiteBalanceManual(1000, 2000);
		assertEquals(Camera.WB_MANUAL, cam.getWhiteBalanceMode());
		assertEquals(1000, cam.getWhiteBalanceRed());
		assertEquals(2000, cam.getWhiteBalanceBlue());
		cam.setWhiteBalanceMode(Camera.WB_OUTDOOR);
		assertEquals(Camera.WB_OUTDOOR, cam.getWhiteBalanceMode());
	}

	@Test
	public void led()
	{
		cam.setLed(300, 700);
		assertEquals(300, cam.getLedOn());
		assertEquals(700, cam.getLedOff());
	}

	@Test
	public void imageControls()
	{
		cam.setQuality(3);
		assertEquals(3, cam.getQuality());
		cam.setBacklightCompensation(true);
		assertTrue(cam.getBacklightCompensation());
		cam.setFlicker(false);
		assertFalse(cam.getFlicker());
		cam.setNoiseReduction(3);
		assertEquals(3, cam.getNoiseReduction());
		cam.setShutter(-1);

		cam.setGain(1234);
		assertEquals(1234, cam.getGain());
		// A negative gain or contour is read back as some negative value, so only the sign is
		// checked.
		cam.setGain(-1);
		assertTrue(cam.getGain() < 0);
		cam.setContour(500);
		assertEquals(500, cam.getContour());
		cam.setContour(-1);
		assertTrue(cam.getContour() < 0);
	}

	@Test
	public void userAndFactorySettings()
	{
		// getFactory sets a known baseline; the new quality is chosen to differ from it (0 becomes
		// 1, anything else becomes 0), and a second getFactory must restore it.
		cam.getFactory();
		int quality = cam.getQuality();
		cam.setQuality(quality == 0 ? 1 : 0);
		cam.getFactory();
		assertEquals(quality, cam.getQuality());

		// setUser stores LED 1/2, then 3/4 is set, and getUser must bring back 1 and 2.
		cam.setLed(1, 2);
		cam.setUser();
		cam.setLed(3, 4);
		cam.getUser();
		assertEquals(1, cam.getLedOn());
		assertEquals(2, cam.getLedOff());
	}

}
