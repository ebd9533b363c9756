/*
 * Holds one playing Clip with its id, file path, starting volume and source tag, as created and
 * stored by the audio player. It can set the clip's gain from a 0–100 volume or fade it out with a
 * given curve on a 20 ms timer and then stop it. Stopping fires the clip's STOP event, which the
 * player's listener uses to close the line and drop the handle.
 */
package app.core.audio;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public class PlaybackHandle
{
	private long id = 0;
	private String path = "";
	private String tag = "";
	// optional, when using Clip
	Clip clip = null;
	private double volume = 0.0;

	public PlaybackHandle(long id, String path, Clip clip, double vol, String tag)
	{
		this.id = id;
		this.path = path;
		this.clip = clip;
		this.volume = vol;
		this.tag = tag;
	}

	public String getTag()
	{
		return this.tag;
	}

	public Clip getClip()
	{
		return this.clip;
	}

	public long getId()
	{
		return this.id;
	}

	/**
	 * curveFn must map elapsed fraction 0 to 1 and 1 to 0. Only its value sets the gain, so the
	 * fade starts from 0 dB whatever volume was set before.
	 */
	public void fade(int curveType, long fadeTime, Function<Double, Double> curveFn)
	{
		long startTime = System.currentTimeMillis();


		FloatControl gain = (FloatControl) this.clip.getControl(FloatControl.Type.MASTER_GAIN);
		Timer fadeOutTimer = new Timer(true);

		fadeOutTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				double elapsed = (double) (System.currentTimeMillis() - startTime) / fadeTime;
				boolean done = elapsed >= 1.0;
				if (done)
					elapsed = 1.0;
				double value = curveFn.apply(elapsed);
				value = value == 0.0 ? 0.0001 : value;
				double db = 20.0 * (Math.log(value) / Math.log(10.0)); // Convert to dB (very rough)
				db *= 2;
				db = Math.max(db, -80.0);
				gain.setValue((float) db);

				if (done)
				{
					// Stopping after the final gain is set fires the STOP event that closes the
					// line.
					clip.stop();
					cancel();
				}
			}
		}, 0, 20);
	}

	public void setVolume(long volume)
	{
		FloatControl gain = (FloatControl) this.clip.getControl(FloatControl.Type.MASTER_GAIN);
		// Example: 100 gives 40 − 40 = 0 dB and 50 gives ≈ −6.02 dB, while 0 becomes 0.0001,
		// giving −120 dB, which is raised to the control's minimum.
		double value = volume == 0 ? 0.0001 : volume;
		double db = 20.0 * (Math.log(value) / Math.log(10.0)); // Convert to dB (very rough)
		gain.setValue(Math.max((float) db - 40.0F, gain.getMinimum()));
	}
}
