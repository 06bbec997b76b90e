// Stand-in for Processing Sound's SoundFile (stubs/): the audio engine and device are not rebuilt.
// It checks the file is in the data folder and prints a line where a sound would start or stop.
package processing.sound;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import processing.core.PApplet;

public class SoundFile {

	String path;
	boolean playing;

	public SoundFile(PApplet parent, String path) {
		this.path = path;
		try (InputStream input = parent.createInput(path)) {
			if (input == null) {
				throw new RuntimeException("SoundFile: cannot read " + path + ": not in the data folder");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void loop() {
		playing = true;
		PApplet.println("SoundFile: " + path + " loops");
	}

	public void play(float rate, float amp) {
		playing = true;
		PApplet.println("SoundFile: " + path + " plays at rate " + rate + ", amp " + amp);
	}

	public void stop() {
		if (playing) {
			playing = false;
			PApplet.println("SoundFile: " + path + " stops");
		}
	}

	public boolean isPlaying() {
		return playing;
	}
}
