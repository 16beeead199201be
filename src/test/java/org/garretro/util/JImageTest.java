/*
 * Checks that JImage maps component points to image pixels both with and without scaling.
 */
package org.garretro.util;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class JImageTest
{

	@Test
	public void componentToImageFollowsScaling()
	{
		JImage jimage = new JImage(160, 120);
		assertNull(jimage.componentToImage(new Point(1, 1)));

		jimage.setImage(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB));
		jimage.setSize(200, 120);
		jimage.setScale(true);
		// A 320x240 image in a 200x120 component scales by min(200/320, 120/240) = 0.5, so (50,30)
		// maps to (100,60).
		assertEquals(new Point(100, 60), jimage.componentToImage(new Point(50, 30)));
		jimage.setScale(false);
		assertEquals(new Point(50, 30), jimage.componentToImage(new Point(50, 30)));
	}

}
