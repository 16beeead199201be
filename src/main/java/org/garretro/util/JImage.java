package org.garretro.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Shows an image from the top-left corner, at its own size or scaled to fit
 *
 */
public class JImage extends JComponent
{

	BufferedImage image;
	boolean scale;

	/**
	 * @param width preferred width
	 * @param height preferred height
	 */
	public JImage(int width, int height)
	{
		setPreferredSize(new Dimension(width, height));
	}

	public void setImage(BufferedImage image)
	{
		this.image = image;
		repaint();
	}

	/**
	 * @param scale true scales the image to fit, keeping its aspect ratio
	 */
	public void setScale(boolean scale)
	{
		this.scale = scale;
		repaint();
	}

	/**
	 * The factor the image is drawn with now
	 */
	double getFactor()
	{
		if (!scale)
		{
			return 1;
		}
		// The smaller ratio fits both sides and keeps the aspect ratio. For example, a 320x240
		// image in 200x120 gives min(0.625, 0.5) = 0.5. Needs an image whenever scale is true.
		return Math.min((double)getWidth() / image.getWidth(), (double)getHeight() / image.getHeight());
	}

	/**
	 * The image pixel under a point of the component; null while there is no image
	 */
	public Point componentToImage(Point p)
	{
		if (image == null)
		{
			return null;
		}
		double factor = getFactor();
		// Dividing undoes the drawing factor: at 0.5, point (50,30) maps to (100,60). The cast
		// truncates toward zero.
		return new Point((int)(p.x / factor), (int)(p.y / factor));
	}

	protected void paintComponent(Graphics g)
	{
		if (image != null)
		{
			double factor = getFactor();
			// Only the drawn size is scaled, so the top-left corner stays at the origin.
			g.drawImage(image, 0, 0, (int)(image.getWidth() * factor), (int)(image.getHeight() * factor), null);
		}
	}

}
