/**
 * Runs a level that must clear a target number of lines, held in timer, before a time limit taken
 * from score runs out. onShow turns the limit into milliseconds and builds star thresholds from
 * counts: with a 60-second limit and counts[0] of 20, three stars need elapsed time under 40000.
 * update finishes with getRating's stars once the host's line progress reaches the target. It
 * stops unfinished on game over or when elapsed time reaches the limit. It vibrates and beeps once
 * each at 3, 2, 1 and 0 whole seconds left, while getRating beeps when the rating drops unless
 * muted.
 */
public final class TimedLevel extends GameMode
{
	private long timeLimit;
	private long endTime;
	private long[] timeThresholds;
	private byte[] warned;
	private int rating;
	private int lines;
	private int warnSecond;
	
	public TimedLevel(final Board instance)
	{
		super (instance);
		onReset ();
	}

	protected final void onReset()
	{
		super.onReset ();
		timeThresholds = new long[3];
		warned = new byte[4];
		warnSecond = 3;
	}

	public final void onShow()
	{
		super.setActive (true);
		timeLimit = super.score;
		endTime = timeLimit * 1000L;

		host.copyBoard (payload);

		for (int i = 0; i < timeThresholds.length; i++)
			timeThresholds[i] = (timeLimit - counts[i]) * 1000L;

           host.start (modeId);
	}

	public final int getRating()
	{
        long time = host.getElapsedTime();
         if(time < timeThresholds[0])
        {
            rating = 3;
        } else if(time < timeThresholds[1])
        {
            if(rating != 2 && !GameCanvas.muted)
                GameCanvas.playSound(24);
            rating = 2;
        } else
          {
        if(rating != 1 && !GameCanvas.muted)
            GameCanvas.playSound(24);
            rating = 1;
         }
         return rating;
	}

	public final void update()
	{
		if (paused) return;

		final long deltaTime = host.getElapsedTime();

		if (getSecondsLeft() == warnSecond && warned[warnSecond] == 0) {
			GameCanvas.vibrate ();
			GameCanvas.playSound (22);
			warned[warnSecond] = 1;
			warnSecond--;
		}

		lines = host.getLinesProgress ();

		if (lines >= timer)
        {
			stars = getRating ();
			paused = true;

			finished = true;

		} else if (host.isOver () || deltaTime >= endTime)
			paused = true;
	}

	public final int getTimer()
	{
		return timer;
	}

	public final long getSecondsLeft()
	{
        return (endTime - host.getElapsedTime()) / 1000L;
	}

	public final int getStars()
	{
		return stars;
	}

	/**
	 * Returns the lines cleared so far.
	 */
	public final int getLevel()
	{
		return lines;
	}
}
