/*
 * Entity that loads one Image per resource path at construction and keeps a speed, which is added
 * to the inherited base value unless zeroBase sets it to 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class AnimatedImage extends Entity {
	private String[] framePaths;
	public int speed = 0;
	private Image[] frames;

	// Loads every frame path; a zeroBase entity keeps a base value of 0
	AnimatedImage(String[] framePaths, int speed, boolean zeroBase) {
		super(null);
		if (framePaths != null) {
			this.framePaths = framePaths;
			frames = new Image[this.framePaths.length];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = loadImage(this.framePaths[i]);
			}
		}
		this.speed = speed;
		if (zeroBase) {
			baseValue = 0;
		} else {
			// With the default base of 5, speed 3 gives a base value of 8.
			baseValue += speed;
		}
	}

	public Image[] getFrames() {
		return frames;
	}

	private Image loadImage(String path) {
		// Stays null on IOException, so that frame slot is left null.
		Image result = null;
		try {
			result = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
