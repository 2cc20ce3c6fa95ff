/**
 * Timed mode: score sets the allowed seconds, counts give the star thresholds, and timer is the
 * line target.
 */
public final class TimedLevel extends GameMode
{
	private long startTime;
	private long endTime;
	private long[] timeThresholds;
	private byte[] gemNotified;
	private int version;
	private int currentLevel;
	private int gemNotifyIndex;
	
	public TimedLevel(final Board instance)
	{
		super (instance);
		onReset ();
	}

	protected final void onReset()
	{
		super.onReset ();
		timeThresholds = new long[3];
		gemNotified = new byte[4];
		gemNotifyIndex = 3;
	}

	public final void onShow()
	{
		super.setActive (true);
		startTime = super.score;
		// Seconds to milliseconds; e.g. score 90 gives an end of 90000 ms.
		endTime = startTime * 1000L;

		host.copyBoard (payload);

		for (int i = 0; i < timeThresholds.length; i++)
			timeThresholds[i] = (startTime - counts[i]) * 1000L;

           host.start (modeId);
	}

	public final int getVersion()
	{
        long time = host.getElapsedTime();
         if(time < timeThresholds[0])
        {
            version = 3;
        } else if(time < timeThresholds[1])
        {
            // The sound plays only on a change of rating, not on every call.
            if(version != 2 && !GameCanvas.muted)
                GameCanvas.playSound(24);
            version = 2;
        } else
          {
        if(version != 1 && !GameCanvas.muted)
            GameCanvas.playSound(24);
            version = 1;
         }
         return version;
	}

	public final void update()
	{
		if (paused) return;

		final long deltaTime = host.getElapsedTime();

		// Counts down the last seconds once each: when 3, 2, 1 and 0 seconds remain, the matching
		// flag is set and the index drops.
		if (getSeed() == gemNotifyIndex && gemNotified[gemNotifyIndex] == 0) {
			GameCanvas.vibrate ();
			GameCanvas.playSound (22);
			gemNotified[gemNotifyIndex] = 1;
			gemNotifyIndex--;
		}

		currentLevel = host.getLinesProgress ();

		// Reaching the target finishes with a rating; timing out or the board ending only pauses,
		// leaving finished false.
		if (currentLevel >= timer)
        {
			flagValue = getVersion ();
			paused = true;

			finished = true;

		} else if (host.isOver () || deltaTime >= endTime)
			paused = true;
	}

	public final int getTimer()
	{
		return timer;
	}

	public final long getSeed()
	{
        return (endTime - host.getElapsedTime()) / 1000L;
	}

	public final int getFlagValue()
	{
		return flagValue;
	}

	/**
	 * Returns the current level
	 * @return int
	 */
	public final int getLevel()
	{
		return currentLevel;
	}
}
