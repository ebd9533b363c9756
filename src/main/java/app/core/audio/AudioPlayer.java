/*
 * Plays audio files through javax.sound Clips, one per call, and tracks each running clip as a
 * PlaybackHandle with a rising id and a source tag. play opens the clip on a named mixer or the
 * default one. It then either sets the gain from a 0–100 volume or starts the clip silent and
 * fades it in on a timer, and records the handle. Callers then address clips by tag, matched
 * case-insensitively, to stop, fade out or change volume. A line listener closes each clip when it
 * stops and drops its handle from the shared list, which play, removeById and the stop methods
 * lock before touching.
 */
package app.core.audio;

import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.DesktopUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioPlayer
{

	// Line reusable
	private SourceDataLine sourceLine = null;

	// Currently playing clips and streams
	private ArrayList<PlaybackHandle> playing = new ArrayList<>();
	/**
	 * Incremented under the lock in play, so each handle gets a distinct id starting at 0 that its
	 * STOP listener uses to find it again.
	 */
	private long nextId = 0;

	// Singleton
	private static AudioPlayer instance;
	
	/**
	 * Id and label pairs for choosing a fade curve; the ids are the curveType values that
	 * curveFunction switches on, listed in display order rather than id order.
	 */
	public static ArrayList<ChoiceItem> curves = new ArrayList<>();
	
	static {
		curves.add(new ChoiceItem(1, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_linear")));
		curves.add(new ChoiceItem(12, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_perceptual_linear")));
		curves.add(new ChoiceItem(2, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_exponential")));
		curves.add(new ChoiceItem(3, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_logarithmic")));
		curves.add(new ChoiceItem(4, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_sine")));
		curves.add(new ChoiceItem(5, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_cosine")));
		curves.add(new ChoiceItem(6, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_scurve")));
		curves.add(new ChoiceItem(7, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_easein_easeout")));
		curves.add(new ChoiceItem(8, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_power")));
		curves.add(new ChoiceItem(9, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_easein")));
		curves.add(new ChoiceItem(10, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_easeout")));
		curves.add(new ChoiceItem(11, Messages.getMessage("StopAndFadeAudioByUserIdAction.curve_quadratic_bezier")));
	}

	private AudioPlayer()
	{
	}

	public static AudioPlayer getInstance()
	{
		// Creation is double-checked under the class lock, but initAudio runs outside it, once for
		// each call that saw no instance on entry.
		if (instance == null)
		{
			synchronized (AudioPlayer.class)
			{
				if (instance == null)
				{
					instance = new AudioPlayer();
				}
			}
			if (instance != null)
			{
				instance.initAudio();
			}
		}
		return instance;
	}

	private void initAudio()
	{
		// On a Mac no line is opened, so sourceLine stays null there.
		if (!DesktopUtils.isMac())
		{
			this.openLine();
		}
	}

	private void openLine()
	{
		try
		{
			// 44.1 kHz, 8-bit, mono, signed, big-endian PCM.
			AudioFormat format = new AudioFormat(44100f, 8, 1, true, true);

			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			this.sourceLine = (SourceDataLine) AudioSystem.getLine(info);
			this.sourceLine.open();
			this.sourceLine.start();
		}
		catch (LineUnavailableException ex)
		{
			// Failures are only printed, so getInstance still returns a usable player without the
			// line.
			ex.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * volume is a percentage where 100 means 0 dB; sourceName becomes the tag that stop, fadeOut
	 * and setVolume match on. Every failure is logged with the path and device, and no handle is
	 * recorded.
	 */
	public void play(String path, String dev, double volume, String sourceName, long fadeMs, int curveType)
	{
		synchronized (this.playing)
		{
			try
			{
				// Load audio
				AudioInputStream ais = AudioSystem.getAudioInputStream(new File(path));
				Clip clip = null;

				if (dev != null && (!dev.isBlank() || !dev.equalsIgnoreCase("Default")))
				{
					// dev is matched against mixer names case-insensitively, the same names
					// getMixerNames returns; with no match the default clip is used.
					for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo())
					{
						if (mixerInfo.getName().equalsIgnoreCase(dev))
						{
							clip = AudioSystem.getClip(mixerInfo);
							break;
						}
					}
				}
				if (clip == null)
				{
					clip = AudioSystem.getClip();
				}

				// Open the stream
				if (path.endsWith(".mp3"))
				{

					AudioFormat baseFormat = ais.getFormat();

					// Decodes to 16-bit signed PCM with the source's rate and channel count, so a
					// frame is channels × 2 bytes (4 for stereo) and the frame rate equals the
					// sample rate.
					AudioFormat pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
							baseFormat.getSampleRate(), 16, baseFormat.getChannels(),
							baseFormat.getChannels() * (16 / 8), baseFormat.getSampleRate(),
							baseFormat.isBigEndian());

					AudioInputStream pcmStream = AudioSystem.getAudioInputStream(pcmFormat, ais);
					clip.open(pcmStream);
				}
				else
				{
					clip.open(ais);
				}
				
				// Set initial volume, clamped to the control's lower bound
				FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
				if (fadeMs > 0) {
					// log10(0) is negative infinity, so the max picks the control's minimum and
					// the clip starts silent before startFade raises it.
					float db = 20.0F * (float) Math.log10(0);
					gain.setValue(Math.max(db, gain.getMinimum()));
				}else {
					// Percent to dB, for example 50 gives 20 × log10(0.5) ≈ −6.02 dB and 100 gives
					// 0 dB, floored at the control's minimum.
					float db = 20.0F * (float) Math.log10(volume * 0.01);
					gain.setValue(Math.max(db, gain.getMinimum()));
				}

				// The id is fixed before the listener is built so the lambda removes this handle
				// and no other.
				long id = this.nextId++;

				// Add a listener to remove from list when done playing
				clip.addLineListener(event ->
				{
					if (event.getType() == LineEvent.Type.STOP)
					{
						event.getLine().close();
						// Because play holds the lock on playing, a STOP event delivered on
						// another thread waits here until the handle has been added.
						this.removeById(id);
					}
				});
				clip.start();
				if (fadeMs > 0) {
					// Fades in to the same percentage that the no-fade branch would set directly.
					startFade(clip, fadeMs, curveType,  volume * 0.01);
				}
				this.playing.add(new PlaybackHandle(id, path, clip, volume, sourceName));
			}
			catch (UnsupportedAudioFileException | IOException e)
			{
				Logger.getInstance().logError("Media Playback",
						"Could not play audio file, info:\n" + "File: " + path + "\n" + "Source: " + dev + "\n"
								+ "Exception type: (UnsupportedAudioFileException, IOException)" + "Error: "
								+ e.getMessage());
				e.printStackTrace();
			}
			catch (LineUnavailableException e)
			{
				Logger.getInstance().logError("Media Playback",
						"Could not play audio file, info:\n" + "File: " + path + "\n" + "Source: " + dev + "\n"
								+ "Exception type: (LineUnavailableException)" + "Error: " + e.getMessage());
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Logger.getInstance().logError("Media Playback",
						"Could not play audio file, info:\n" + "File: " + path + "\n" + "Source: " + dev + "\n"
								+ "Exception type: (Exception)" + "Error: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns without change when the id is already gone, as after stopAll or stopBySource removed
	 * it.
	 */
	private void removeById(long id)
	{
		synchronized (playing)
		{
			Iterator<PlaybackHandle> it = playing.iterator();
			while (it.hasNext())
			{
				if (it.next().getId() == id)
				{
					it.remove();
					return;
				}
			}
		}
	}

	public ArrayList<String> getMixerNames()
	{
		ArrayList<String> names = new ArrayList<>();
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();
		Line.Info lineInfo = new Line.Info(SourceDataLine.class);

		for (Mixer.Info info : mixers)
		{
			Mixer mixer = AudioSystem.getMixer(info);
			// Only mixers that can supply a SourceDataLine are listed, and any whose description
			// is "Port Mixer" is left out.
			if (mixer.isLineSupported(lineInfo) && !info.getDescription().trim().equalsIgnoreCase("Port Mixer"))
			{
				names.add(info.getName());
			}
		}
		return names;
	}

	public void stop(String tag)
	{
		if (tag == null)
		{
			// After stopAll empties the list, stopBySource(null) matches nothing because
			// equalsIgnoreCase(null) is false.
			this.stopAll();
		}

		stopBySource(tag);
	}

	private void stopAll()
	{
		synchronized (this.playing)
		{
			Iterator<PlaybackHandle> iter = this.playing.iterator();
			while (iter.hasNext())
			{
				try
				{
					PlaybackHandle handle = iter.next();
					// A failure on one handle is printed and the loop goes on; the clear
					// afterwards also drops handles that had no clip.
					if (handle.getClip() != null)
					{
						handle.getClip().stop();
						iter.remove();
					}
				}
				catch (Exception e)
				{
					System.err.println("Error: " + e.getMessage());
				}
			}
			this.playing.clear();
		}
	}

	private void stopBySource(String source)
	{
		synchronized (this.playing)
		{
			Iterator<PlaybackHandle> iter = this.playing.iterator();
			while (iter.hasNext())
			{
				PlaybackHandle handle = iter.next();
				try
				{
					// A handle whose tag is null throws inside the try and is silently skipped.
					if (handle.getClip() != null && handle.getTag().equalsIgnoreCase(source))
					{
						handle.getClip().stop();
						iter.remove();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void fadeOut(String source, long fadeTime, int curveType)
	{
		// Descending curve, so the gain falls from 0 dB at the start to the −80 dB floor.
		Function<Double, Double> curveFn = curveFunction(curveType, false);

		Iterator<PlaybackHandle> iter = this.playing.iterator();
		while (iter.hasNext())
		{
			PlaybackHandle handle = iter.next();
			try
			{
				if (handle.getClip() != null && handle.getTag().equalsIgnoreCase(source))
				{
					handle.fade(curveType, fadeTime, curveFn);
					// The handle leaves the list at once while its timer keeps running; the clip
					// is stopped only when the fade ends, and later stop or setVolume calls no
					// longer reach it.
					iter.remove();
				}
			}
			catch (Exception e)
			{
			}
		}
	}





	/**
	 * Raises gain every 20 ms on a daemon timer until durationMs has passed, finishing at
	 * targetVolume, a fraction where 0.5 means 50 percent.
	 */
	private void startFade(Clip clip, long durationMs, int curveType, double targetVolume)
	{
		final Function<Double, Double> fn = curveFunction(curveType, true);
		final long startTime = System.currentTimeMillis();
		final long endTime = startTime + durationMs;

		final FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);

		final float max = gain.getMaximum();
		final float min = gain.getMinimum();
		final float range = max - min;

		Timer fadeTimer = new Timer(true);
		fadeTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{

				// Fraction of the fade elapsed, capped at 1.0 so the last tick applies the curve's
				// end value exactly.
				double elapsed = (double) (System.currentTimeMillis() - startTime) / durationMs;
				boolean done = elapsed >= 1.0;
				if (done)
					elapsed = 1.0;
				elapsed = Math.min(elapsed, 1.0);
				double value = fn.apply(elapsed);
				// Replacing 0 avoids log of 0, giving 20 × log10(0.0001) = −80, doubled to −160
				// and then floored to −80 below.
				value = value == 0.0 ? 0.0001 : value;
				double db = 20.0 * (Math.log(value) / Math.log(10.0)); // Convert to dB (very rough)
				db *= 2;
				// Example: linear curve at half time with target 0.5 gives −6.02 × 2 − 6.02 ≈
				// −18.06 dB; at the end the curve is 1 and the result is just the target's −6.02
				// dB.
				db += 20.0 * Math.log10(targetVolume);
				db = Math.max(db, -80.0);
				gain.setValue((float) db);

				if (done)
				{
					cancel();
				}
			}
		}, 0, 20);

	}
	
	
	/**
	 * Ascending curves map elapsed fraction 0 to 0 and 1 to 1 for fade-in; descending ones map 0
	 * to 1 and 1 to 0 for fade-out. Unknown curveType values use linear.
	 */
	private Function<Double, Double> curveFunction(int curveType, boolean ascending) {
		Function<Double, Double> fn = null;
		if (ascending) {
			switch (curveType) {
				case 1 -> // Linear
					fn = (t) -> t;
				case 2 -> // Exponential
					fn = (t) -> Math.pow(t, 2);
				case 3 -> // Logarithmic
					fn = (t) -> Math.log10(1 + 9 * t) / Math.log10(10); // maps 0 to 1 smoothly
				case 4 -> // Sine
					fn = (t) -> Math.sin(t * Math.PI / 2);
				case 5 -> // Cosine
					fn = (t) -> 1 - Math.cos(t * Math.PI / 2);
				case 6 -> // S-curve (smoothstep)
					fn = (t) -> 3 * Math.pow(t, 2) - 2 * Math.pow(t, 3);
				case 7 -> // Ease-in/Ease-out (smoothstep)
					fn = (t) -> t * t * (3 - 2 * t);
				case 8 -> // Power (x^3)
					fn = (t) -> Math.pow(t, 3);
				case 9 -> // Quadratic ease-in
					fn = (t) -> t * t;
				case 10 -> // Quadratic ease-out
					fn = (t) -> Math.pow(t, 2);
				case 11 -> // Quadratic Bezier
					fn = (t) -> t * (2 - t);
				case 12 -> // Perceptual linear (faster start for volume)
					fn = (t) -> Math.log(t + 1) / Math.log(2); // maps 0 to 1 smoothly
				default -> // Linear fallback
					fn = (t) -> t;
			};
		}else {
			switch (curveType) {
				case 1 -> // Linear
					fn = v -> 1 - (v);
				case 2 -> // Exponential
					fn = v -> 1 - (Math.pow(v, 2));
				case 3 -> // Logarithmic
					fn = v -> 1 - (Math.log10(1 + 9 * v) / Math.log10(10)); // maps 1 to 0
				case 4 -> // Sine
					fn = v -> 1 - (Math.sin(v * Math.PI / 2));
				case 5 -> // Cosine
					fn = v -> (Math.cos(v * Math.PI / 2));
				case 6 -> // S-curve (smoothstep)
					fn = v -> 1 - (3 * Math.pow(v, 2) - 2 * Math.pow(v, 3));
				case 7 -> // Ease-in/Ease-out (smoothstep)
					fn = v -> 1 - (v * v * (3 - 2 * v));
				case 8 -> // Power (x^3)
					fn = v -> 1 - (Math.pow(v, 3));
				case 9 -> // Quadratic ease-in
					fn = v -> 1 - (v * v);
				case 10 -> // Quadratic ease-out
					fn = v -> (Math.pow(1 - v, 2));
				case 11 -> // Quadratic Bezier
					fn = v -> 1 - (v * (2 - v));
				case 12 -> // Perceptual linear (faster start for volume)
					fn = v -> 1 - (Math.log(v + 1) / Math.log(2)); // maps 1 to 0
				default -> // Linear fallback
					fn = v -> 1 - (v);
			};

		}
		return fn;
	}

	/**
	 * vol uses the same 0–100 scale as play; see PlaybackHandle.setVolume for the mapping. Handles
	 * that throw are skipped.
	 */
	public void setVolume(String tag, long vol)
	{
		for (PlaybackHandle handle : this.playing)
		{
			try
			{
				if (handle.getClip() != null && handle.getTag().equalsIgnoreCase(tag))
				{
					handle.setVolume(vol);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
