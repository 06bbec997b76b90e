/*
 * Launches the test_final sketch once, captures everything it prints to standard output, and
 * drives it with posted key events and with OSC lines sent on loopback to the RunwayOSC port.
 * After each action the helpers wait for frames, so the sketch has handled the input before
 * assertions read its fields. All tests share the one sketch and one output buffer. For that
 * reason most tests call restart() first, and they search only the output printed after an offset.
 * QR images are checked by decoding them with the ZXing reader.
 */
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.illposed.osc.transport.OSCPortOut;
import com.runwayml.RunwayApp;
import com.runwayml.RunwayOSC;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;

import static org.junit.Assert.*;

// Runs the sketch in an X display (Xvfb 1280x720), drives it by keys and by the Runway stand-in.
public class SketchTest {

	static test_final s = new test_final();
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	static OSCPortOut runway;
	static String started;

	@BeforeClass
	public static void start() throws Exception {
		// Redirected before the sketch starts so the lines printed during setup are captured;
		// autoflush makes each println visible at once.
		System.setOut(new PrintStream(out, true));
		runway = new OSCPortOut(InetAddress.getLoopbackAddress(), RunwayOSC.PORT);
		PApplet.runSketch(new String[] {"test_final"}, s);
		// Thirty frames give setup time to finish before the start-up output is snapshotted.
		frames(30);
		started = out.toString();
	}

	@Test
	public void startsOnThePromptWithTheBackgroundLoop() {
		assertTrue(started.contains("SoundFile: 00.mp3 loops"));
		assertTrue(started.contains("ZXING4P"));
		// A pose has not arrived yet, so no one-shot sound may have been played.
		assertFalse(started.contains("plays"));
		assertEquals(s.displayWidth, s.width);
	}

	@Test
	public void typingAppendsAndBackspaceRemoves() throws Exception {
		restart();
		type("abc");
		press(PApplet.BACKSPACE);
		assertEquals("ab", s.textToEncode);
	}

	@Test
	public void enterMakesTheQrCodeThatSSavesAndRStartsAgain() throws Exception {
		restart();
		type("forget me");
		press(PApplet.ENTER);
		assertTrue(s.generated);
		assertEquals("forget me", decode(s.loadImage("qrcode_tmp.gif")));

		press('s');
		frames(30);
		// The saved name is data/timeStamp_ followed by exactly 14 digits and .gif.
		Matcher saved = Pattern.compile("saved as (data/timeStamp_\\d{14}\\.gif)").matcher(out.toString());
		assertTrue(saved.find());
		// Only the 100 by 100 top-left corner of the saved frame is decoded, so the code must sit
		// there.
		assertEquals("forget me", decode(s.loadImage(s.sketchPath(saved.group(1))).get(0, 0, 100, 100)));

		press('r');
		assertFalse(s.generated);
		type("again");
		press(PApplet.ENTER);
		assertEquals("again", decode(s.QRCode));
		assertEquals(1, count(out.toString(), "Press 'r' to start again"));
	}

	@Test
	public void enterOnAnEmptyFieldPrintsTheExceptionAndStillStarts() throws Exception {
		restart();
		// The buffer size before the key press marks where this test's output starts.
		int from = out.size();
		press(PApplet.ENTER);
		// Empty text makes the encoder throw; the sketch prints the exception, leaves QRCode null
		// and still sets generated.
		assertTrue(out.toString().substring(from).contains("Exception: "));
		assertNull(s.QRCode);
		assertTrue(s.generated);
	}

	@Test
	public void theLastPoseMovesTheLeftWrist() throws Exception {
		// Only the last pose counts. Coordinates are fractions of the window, e.g. 0.25 on a
		// 1280-wide window gives 320.
		send(poses(pose(0.9f, 0.9f), pose(0.25f, 0.5f)));
		assertEquals(0.25f * s.width, s.leftWristX, 0.01);
		assertEquals(0.5f * s.height, s.leftWristY, 0.01);
	}

	@Test
	public void theLeftWristErasesTheBoxesItTouches() throws Exception {
		restart();
		type("x");
		send(poses(pose(0.5f, 0.5f)));
		press(PApplet.ENTER);
		frames(150);
		// Drawing is paused, and 300 ms lets a frame in progress end, so Boxs is not changed while
		// it is iterated.
		s.noLoop();
		Thread.sleep(300);
		float nearest = s.width;
		boolean fellOn = false;
		for (test_final.Box box : s.Boxs) {
			nearest = Math.min(nearest, PApplet.dist(box.position.x, box.position.y, s.leftWristX, s.leftWristY));
			// A box below the wrist's erase radius, but still on screen, shows that boxes fall
			// past the wrist.
			fellOn |= box.position.y > s.leftWristY + s.width / 10 && box.position.y < s.height;
		}
		s.loop();
		// No box may remain within width/10 of the wrist, e.g. 128 px at 1280.
		assertTrue(nearest >= s.width / 10);
		assertTrue(fellOn);
	}

	@Test
	public void infoAndErrorArePrinted() throws Exception {
		send("/info {\"model\":\"PoseNet\"}");
		send("/error no camera");
		assertTrue(out.toString().contains("PoseNet"));
		assertTrue(out.toString().contains("no camera"));
	}

	@Test
	public void eachFifthOfTheHeightPlaysItsOwnSound() throws Exception {
		// The wrist starts in band 5, so the first step of the loop changes band.
		send(poses(pose(0.5f, 0.9f)));
		for (int band = 1; band <= 5; band++) {
			int from = out.size();
			// (band - 0.5) / 5 puts the wrist mid-band, e.g. band 2 gives 0.3.
			send(poses(pose(0.5f, (band - 0.5f) / 5)));
			String printed = out.toString().substring(from);
			assertEquals(printed, 1, count(printed, " " + band + ".mp3 plays"));
			// (band + 3) % 5 + 1 is the band before, wrapping round: band 1 gives 5 and band 3
			// gives 2.
			assertEquals(printed, 1, count(printed, " " + ((band + 3) % 5 + 1) + ".mp3 stops"));
		}
	}

	static void frames(int n) throws InterruptedException {
		int end = s.frameCount + n;
		// Polls every 10 ms and fails if the frames do not arrive within 20 s.
		for (int waited = 0; s.frameCount < end; waited += 10) {
			assertTrue("the sketch stopped drawing", waited < 20000);
			Thread.sleep(10);
		}
	}

	static void press(char key) throws InterruptedException {
		// The char is used as both key and keyCode, which also covers BACKSPACE and ENTER because
		// they are char constants.
		s.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
		frames(2);
	}

	static void type(String text) throws InterruptedException {
		for (char key : text.toCharArray()) {
			press(key);
		}
	}

	static void restart() throws InterruptedException {
		// 'r' is pressed only while a code is shown, since otherwise it would be typed into the
		// text.
		if (s.generated) {
			press('r');
		}
		while (!s.textToEncode.isEmpty()) {
			press(PApplet.BACKSPACE);
		}
	}

	static void send(String line) throws Exception {
		// The line is split at the first space into an OSC address and one string argument.
		RunwayApp.send(runway, line);
		frames(5);
	}

	static String pose(float x, float y) {
		String[] keypoints = new String[17];
		Arrays.fill(keypoints, "[0,0]");
		// Index 9 is the left wrist keypoint; the other 16 stay at [0,0].
		keypoints[9] = "[" + x + "," + y + "]";
		return "[" + String.join(",", keypoints) + "]";
	}

	static String poses(String... poses) {
		return "/data {\"poses\":[" + String.join(",", poses) + "]}";
	}

	static int count(String text, String part) {
		// Pattern.quote makes dots literal, and limit -1 keeps trailing empty pieces, so a match
		// at the very end is still counted: "a.mp3 x a.mp3" gives 3 pieces, which is 2 matches.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	static String decode(PImage image) throws Exception {
		image.loadPixels();
		RGBLuminanceSource source = new RGBLuminanceSource(image.width, image.height, image.pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
