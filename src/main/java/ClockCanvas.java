import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/** 
 * Draws a clock face with a shaded portion for time remaining
 */
public class ClockCanvas extends Canvas
{
	/* Total area is a circle with empty padding around edge:  This is the
	amount of padding */
	private static final int padding = 4;

	/* Amount of shaded area, measured in degrees clockwise starting at 12
	o'clock position */
	private int mDegrees;

	/**
	 * Set amount of shaded area
	 * @param degrees Number of degrees clockwise, starting from 12 o'clock
	 * position */
	public void setDegrees(int degrees)
		{ mDegrees = (degrees > 360) ? degrees % 360 : degrees; repaint(); }

	/**
	 * Set amount of shaded area
	 * @param fraction Fraction around clock face shaded.  1.0 is all the
	 * way around, 0.0 is none of the way around */
	public void setFraction(float fraction)
		{ setDegrees((int)(fraction * 360.0f)); }

	/**
	 * Paints the area
	 * @param g Graphics object for painting into */
	public void paint(Graphics g)
	{
		// The arc is anchored at the top-left corner and the padding is subtracted on both sides.
		// For example, a 100x80 canvas gets a 92x72 oval at (4, 4).
		Dimension d = getSize();

		g.setColor(Color.white); // Erase area
		// The fill comes before the outline so the white does not cover the black edge.
		g.fillOval(padding, padding, d.width-2*padding, d.height-2*padding);

		g.setColor(Color.black); // Edge of circle
		g.drawOval(padding, padding, d.width-2*padding, d.height-2*padding);

		// AWT measures 0 degrees at 3 o'clock, counter-clockwise positive. Starting at 90 means 12
		// o'clock, and the negated extent sweeps clockwise, so 90 shades from 12 to 3. setDegrees
		// wraps only values above 360, so 360 shades the whole face.
		g.fillArc(padding, padding, d.width - 2*padding,
			d.height - 2*padding, 90, -mDegrees);
	}
}
