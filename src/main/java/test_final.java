/*
 * A full-screen Processing sketch in which the user types some text, presses ENTER to turn it into
 * a QR code, and then erases falling 3D boxes with the left hand. Pose data arrives from Runway
 * through runwayDataEvent into the shared data field. Each draw call reads it through
 * storeLeftWrist to update the left-wrist position. That position decides which of five zone
 * sounds plays and which boxes are removed. The generated flag switches draw and keyPressed
 * between typing mode and box mode, and 'r' returns to typing.
 */
import com.cage.zxing4p3.ZXING4P;
import com.runwayml.ModelUtils;
import com.runwayml.RunwayOSC;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class test_final extends PApplet{

	//	Press 's' to save the image
	//  Press 'r' to start again

	ZXING4P zxing4p;
	RunwayOSC runway;
	JSONObject data;
	/**
	 * Index of the left wrist within each pose's keypoint array, used by storeLeftWrist.
	 */
	int leftWristInt  = ModelUtils.POSE_LEFT_WRIST_INDEX;
	int rightWristInt = ModelUtils.POSE_RIGHT_WRIST_INDEX;
	PImage QRCode;
	PFont font;
	boolean generated  = false;
	/**
	 * Makes the key hints print only on the first ENTER.
	 */
	boolean firstTime = true; 

	String textToEncode = ""; 

	boolean showCursor = true;
	/**
	 * The millis() value at the last cursor toggle; toggling every 500 ms gives a one-second
	 * blink.
	 */
	int lastTime = 0;

	ArrayList <Box> Boxs = new ArrayList<Box>();
	float angle;

	int numsounds = 5;

	SoundFile[] file;
	SoundFile soundfile;

	/**
	 * Stays 0 until the first pose arrives; no zone test passes at 0, so no zone sound plays
	 * before then.
	 */
	float leftWristY;
	float leftWristX;

	public void setup() {

		soundfile = new SoundFile(this, "00.mp3");
		soundfile.loop();

		runway = new RunwayOSC(this);

		file = new SoundFile[numsounds];        
		for (int i = 0; i < numsounds; i++) {
			file[i] = new SoundFile(this, (i+1)+".mp3");
		}

		zxing4p = new ZXING4P();
		zxing4p.version();

		font = loadFont("ArialMT-18.vlw");
		textFont(font, 18);
	}

	public void draw() {
		background(176, 218, 185);

		// With null data nothing changes, so the last known wrist position is kept.
		storeLeftWrist(data);

		// Each fifth of the screen height plays its own sound while the left wrist is in it
		if ((leftWristY > 0) && leftWristY < height/5) {
			if (!file[0].isPlaying()) {
				file[0].play(0.5f, 1);
			}
		} else {
			file[0].stop();
		}

		// The tests are strict, so a wrist exactly on a boundary plays no zone sound; height/5 is
		// integer division (1080 gives 216).
		if ((leftWristY > height/5) && leftWristY < height * 0.4f) {
			if (!file[1].isPlaying()) {
				file[1].play(0.5f, 1);
			}
		} else {
			file[1].stop();
		}

		if ((leftWristY > height * 0.4f) && leftWristY < height * 0.6f) {
			if (!file[2].isPlaying()) {
				file[2].play(0.5f, 1);
			}
		} else {
			file[2].stop();
		}

		if ((leftWristY > height * 0.6f) && leftWristY < height * 0.8f) {
			if (!file[3].isPlaying()) {
				file[3].play(0.5f, 1);
			}
		} else {
			file[3].stop();
		}

		if ((leftWristY > height * 0.8f) && leftWristY < height) {
			if (!file[4].isPlaying()) {
				file[4].play(0.5f, 1);
			}
		} else {
			file[4].stop();
		}




		if (generated) {
			// A new box is added every frame; a box leaves the list only when it touches the
			// wrist, and i-- keeps the loop from skipping the element that shifts into slot i.
			Boxs.add(new Box());
			for (int i = 0; i < Boxs.size (); i++) {
				Box box = Boxs.get(i);
				box.render();
				box.move();
				if (box.touchingLeftWrist() == true) {
					Boxs.remove(i);
					i--;
				}
			}   

			// QRCode is null when generation failed, but the boxes still run.
			if (QRCode != null) {
				set(0, 0, QRCode);
			}
		} else {

			fill(255);
			text("Tell us the things that you want to forget in your life, click enter to start and use your left hand to erase them:", 10, 15, width - 40, height);
			rect(0, 65, width, height);

			int t = millis();
			if (t - lastTime > 500) {
				showCursor = !showCursor;
				lastTime = t;
			}


			fill(0);
			if (showCursor) {
				text(textToEncode + "_", 10, 80, width - 40, height);
			} else {
				text(textToEncode, 10, 80, width - 40, height);
			}
		} 
	}

	class Box {

		PVector position = new PVector(0, 0);
		PVector speed = new PVector(0, 0);
		float colour;

		Box() {
			colorMode(RGB);
			position.x = random(width);
			position.y = 0;
			// Mapped from y = 0, so every box starts at the lower bound and falls 4 pixels per
			// frame.
			speed.y = map(position.y, 0, height, 4, 60);
		}

		public void render() {
			push(); 
			translate(position.x, position.y, random(0, 10));
			// Colour, alpha, stroke weight, rotation and size all scale with height, e.g. alpha
			// goes from 200 at the top to 0 at the bottom and size from 70 to 1.
			stroke(map( position.y, 0, height, 239, 21 ), map( position.y, 0, height, 100, 64 ), map( position.y, 0, height, 37, 166 ), map( position.y, 0, height, 200, 0 ) );
			strokeWeight(map(position.y, 0, height, 0.5f, 0))   ;
			rotateX(map(position.x, 0, height, 0, PI ));
			rotateY(map(position.y, 0, height, 0, TWO_PI*2));
			rotateZ(-map(position.y, 0, height, 0, TWO_PI));
			fill(map( position.y, 0, height, 50, 255 ), map( position.y, 0, height, 200, 100 ));
			box(map(position.y, 0, height, 70, 1));
			lights();
			ambientLight(random(255), random(255), random(255));
			pop();
		}

		public void move() { 
			position.y += speed.y;
		}   

		public boolean touchingLeftWrist() {
			// Hit radius is width/10 in integer pixels, e.g. 192 on a 1920-wide screen.
			if (dist(position.x, position.y, leftWristX, leftWristY) < width/10) {
				return true;
			}
			return false;
		}
	}  


	public String timeStamp() {
		// Builds year followed by two-digit month, day, hour, minute and second, a 14-character
		// sortable stamp.
		return year() + nf(month(), 2) + nf(day(), 2)
			+ nf(hour(), 2) + nf(minute(), 2) + nf(second(), 2);
	}

	public void keyPressed() {

		if (generated) {
			if ((key == 's') || (key == 'S')) {

				String ts = timeStamp();

				// Saves the whole frame, boxes included, not only the QR code.
				saveFrame(dataPath("")+"/timeStamp_"+ts+".gif");            
				println("QRCode image saved as data/timeStamp_"+ts+".gif");
			}
			if ((key == 'r') || (key=='R')) {
				generated  = false;
				textToEncode = "";
			}
		} else {
			if(key==RETURN || key==ENTER){ 

				//	Generates the QRCode image and saves as GIF in 'data' folder
				try {
					QRCode = zxing4p.generateQRCode(textToEncode, 100, 100);  
					// Writes the code to disk and reads it back; any exception in the try block
					// leaves QRCode null while generated still becomes true.
					QRCode.save(dataPath("")+"/qrcode_tmp.gif");

					QRCode = loadImage("qrcode_tmp.gif");

				} catch (Exception e) {
					println("Exception: " + e);
					QRCode = null;
				} 

				if (firstTime) {
					println("Press 's' to save the image to disk");
					println("Press 'r' to start again");
				}

				generated = true;
				firstTime = false;            
			} else if (key > 31 && key != CODED) {
				textToEncode += key;
			} else if (key == BACKSPACE && textToEncode.length() > 0) {
				textToEncode = textToEncode.substring(0, textToEncode.length()-1);
			}
		} 
	}  

	public void runwayDataEvent(JSONObject runwayData) {
		// Replaces the whole pose object; draw reads only the latest one.
		data = runwayData;
	}

	public void runwayInfoEvent(JSONObject info) {
		println(info);
	}

	public void runwayErrorEvent(String message) {
		println(message);
	}

	// Stores the left wrist position of the detected poses in screen coordinates
	public void storeLeftWrist(JSONObject data) {
		if (data != null) {

			JSONArray humans = data.getJSONArray("poses");

			// Each pose overwrites the fields, so with several people the last pose wins.
			// Coordinates are normalized, e.g. y 0.5 on a 1080-high screen gives 540.
			for (int h = 0; h < humans.size(); h++) {
				JSONArray bodyparts = humans.getJSONArray(h);

				JSONArray leftWrist = bodyparts.getJSONArray(leftWristInt);
				leftWristX = leftWrist.getFloat(0) * width;
				leftWristY = leftWrist.getFloat(1) * height;
			}
		}
	}   

	public void settings() {
		// P3D is required for the z translate, the rotations, box() and lights in Box.render.
		fullScreen(P3D);
	}
	
	static public void main(String[] passedArgs) {
		// Starts the sketch by class name, with any command-line arguments appended.
		String[] appletArgs = new String[] { "test_final" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
