/*
 * Drives one CameraViewer through its Swing components and checks the Camera it controls. start()
 * first opens the device alone, sets 160x120 at 30 fps and closes it, so the viewer starts from a
 * known setting. The viewer is static and shared by all tests, so settings a test leaves behind
 * carry over to later tests. updateImage() is called directly so that a frame is taken and
 * processed without waiting.
 */
package org.garretro.camera;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A real CameraViewer on the webcam stand-in, driven through its components (needs a display)
 */
public class CameraViewerTest
{

	static CameraViewer viewer;

	@BeforeClass
	public static void start() throws IOException
	{
		Camera cam = new Camera("/dev/video");
		cam.setCaptureSettings(160, 120, 30);
		cam.close();
		viewer = new CameraViewer("/dev/video");
	}

	@Test
	public void resolutionBoxShowsCameraSettings()
	{
		assertEquals("160x120@30", viewer.resolutionBox.getSelectedItem().toString());
		// Index 5 of the resolution box is expected to mean 320 wide at 5 fps.
		viewer.resolutionBox.setSelectedIndex(5);
		assertEquals(320, viewer.cam.getWidth());
		assertEquals(5, viewer.cam.getFps());
	}

	@Test
	public void manualGainSlider()
	{
		// Automatic gain is turned off before the slider moves, and the slider value must then be
		// the camera's gain.
		viewer.autoGainCheckBox.setSelected(false);
		viewer.gainSlider.setValue(1234);
		assertEquals(1234, viewer.cam.getGain());
	}

	@Test
	public void manualWhiteBalance()
	{
		// The red and blue sliders are set before WB_MANUAL is picked, which works because the
		// mode box index equals the mode constant.
		viewer.wbRedSlider.setValue(1000);
		viewer.wbBlueSlider.setValue(2000);
		viewer.wbModeBox.setSelectedIndex(Camera.WB_MANUAL);
		assertEquals(Camera.WB_MANUAL, viewer.cam.getWhiteBalanceMode());
		assertEquals(1000, viewer.cam.getWhiteBalanceRed());
		assertEquals(2000, viewer.cam.getWhiteBalanceBlue());
	}

	@Test
	public void restoreFactoryReloadsControls()
	{
		viewer.cam.getFactory();
		int quality = viewer.cam.getQuality();
		viewer.qualitySlider.setValue(quality == 0 ? 1 : 0);
		assertNotEquals(quality, viewer.cam.getQuality());
		// Clicking the restore button must reset both the camera and the slider to the factory
		// quality.
		viewer.getFactoryButton.doClick();
		assertEquals(quality, viewer.cam.getQuality());
		assertEquals(quality, viewer.qualitySlider.getValue());
	}

	@Test
	public void channelViewShowsGreyFrame()
	{
		// The boxes are reset before the check, so the check relies on camimage still holding the
		// one-channel frame from this updateImage call, with equal red, green and blue.
		viewer.colorspaceBox.setSelectedIndex(1);
		viewer.channelsBox.setSelectedIndex(1);
		viewer.updateImage();
		viewer.colorspaceBox.setSelectedIndex(0);
		viewer.channelsBox.setSelectedIndex(0);
		int rgb = viewer.camimage.getRGB(10, 10);
		assertEquals(rgb & 0xff, (rgb >> 8) & 0xff);
		assertEquals(rgb & 0xff, (rgb >> 16) & 0xff);
	}

	@Test
	public void otherThreadsSeeOnlyProcessedFrames()
	{
		// Channel 4 is expected to give black frames, so seen stays 0 only if camimage never shows
		// an unprocessed frame while the other thread runs 15 updates.
		viewer.channelsBox.setSelectedIndex(4);
		viewer.updateImage();
		Thread capture = new Thread(() -> { for (int i = 0; i < 15; i++) viewer.updateImage(); });
		capture.start();
		int seen = 0;
		while (capture.isAlive())
			seen |= viewer.camimage.getRGB(80, 60) & 0xffffff;
		viewer.channelsBox.setSelectedIndex(0);
		assertEquals(0, seen);
	}

	@Test
	public void mouseShowsSample()
	{
		viewer.updateImage();
		// With the component at the image's size, the factor is 1 whether or not scaling is on, so
		// the point (10,20) must be reported as pixel (10,20).
		viewer.jimage.setSize(viewer.camimage.getWidth(), viewer.camimage.getHeight());
		viewer.jimage.dispatchEvent(new MouseEvent(viewer.jimage, MouseEvent.MOUSE_MOVED, 0, 0, 10, 20, 0, false));
		assertTrue(viewer.colorSampleLabel.getText().startsWith("(  10,  20 ): "));
	}

	@Test
	public void snapshotWritesFrame() throws IOException
	{
		viewer.updateImage();
		viewer.snapshotButton.doClick();
		// Snapshots are found by a timestamp-with-milliseconds name pattern, and exactly one must
		// match, so snapshots left in the directory from earlier runs make this test fail.
		File[] snaps = new File(".").listFiles((dir, name) -> name.matches("snap\\d{8}_\\d{6}\\.\\d{3}\\.png"));
		assertEquals(1, snaps.length);
		BufferedImage bi = ImageIO.read(snaps[0]);
		snaps[0].delete();
		assertEquals(viewer.camimage.getWidth(), bi.getWidth());
		assertEquals(viewer.camimage.getHeight(), bi.getHeight());
	}

}
