/*
 * Draws one cell of a Renderer's sprite sheet at a set position and steps through the frames of a
 * chosen column. Callers move time forward with advance, which adds the speed to a tick counter.
 * paint draws the current frame, then moves to the next one once tick has gained at least interval
 * since the last change, wrapping to frame 0.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation
{
	private Renderer owner;

	private int frame;
    private int column;
    private int posX;
    private int posY;
	private int tick;
	private int lastTick;
    private int interval;

	private boolean running = true;
	
	private int opacity;
	private int speedLimit;

	public Animation(final Renderer instance, final int x, final int y)
	{
		owner = instance;
		opacity = 100;
		speedLimit = 200;
		posX = x;
		posY = y;
		tick = 0;
		lastTick = tick;
        interval = 200;
	}

	final void paint(final Graphics g)
	{
		if (!running || opacity <= 0)
			return;

		final int x = posX;
		final int y = posY;

		owner.setCell(owner.cellOf(column, frame));
		owner.selectCell(owner.cellOf(column, frame));
		int alpha = -1;

		// Below full opacity the renderer's current opacity is saved and put back after drawing,
		// so later draws keep their own level.
		if (opacity < 100) {
			alpha = owner.getOpacity();
			owner.setOpacity(opacity);
		}

		owner.drawFrame(g, owner.cellOf(column, frame), x, y, 0);

		if (alpha != -1)
			owner.setOpacity(alpha);

		final int frameCount = owner.frameCount(column);
		if (frameCount > 1)

			if (tick - lastTick >= interval) {
				lastTick = tick;
				frame++;
				if (frame >= frameCount)
					frame = 0;
			}
	}

	final void advance()
	{
       tick += speedLimit;
	}

	public final void setSpeed(final int limit)
	{
		speedLimit = limit;
	}

	final void setFrame(final int index)
	{
		frame = index;
	}

	final int getFrame()
	{
		return frame;
	}

	final void setColumn(final int index)
	{
		column = index;
	}

	final void setPosition(final int x, final int y)
	{
		posX = x;
		posY = y;
	}

	final boolean isLastFrame()
	{
        // With a single-frame column, frame 0 already counts as the last frame.
        return (frame == owner.frameCount(column) - 1);
	}

	final void sendCommand(final int command)
	{
		owner.onCommand(command);
	}
}
