/*
 * run() sends the file to an audio line opened in the file's own format, 8 KB at a time, and
 * isPlaying() is true from the start of run() until it returns, whether playing worked or not.
 */
package cn.org.ralrivel.seis.rts;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

/** Plays a sound file once on the default audio device; without one it logs and returns. */
public class PlayWave implements Runnable {
	static Logger logger = Logger.getLogger(PlayWave.class);

	private final String wavFile;
	/**
	 * Volatile, so a thread polling isPlaying() sees the value set by the thread running run().
	 */
	private volatile boolean playing = false;

	public PlayWave(String wavFile) {
		this.wavFile = wavFile;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void run() {
		playing = true;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wavFile))) {
			AudioFormat fmt = in.getFormat();
			SourceDataLine line = AudioSystem.getSourceDataLine(fmt);
			line.open(fmt);
			line.start();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				line.write(buf, 0, n);
			// Waits until the buffered audio has been played out, so closing the line does not cut
			// off the end.
			line.drain();
			line.close();
		} catch (Exception ex) {
			logger.warn("Cannot play " + wavFile + ": " + ex);
		} finally {
			playing = false;
		}
	}
}
