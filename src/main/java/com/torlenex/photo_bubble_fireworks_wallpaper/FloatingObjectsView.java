package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class FloatingObjectsView extends View {
	private Random random;
	private BurstParticle[][] burstParticles;
	private int screenHeight;
	private int screenWidth;

	public int speed;

	private Bitmap poppedBitmap;
	public int particleMode = 3; 

	/* It determines whether the bubble will burst into explosion particles and if so, in what color:
	 * 0 = no bubble will burst into explosion particles at all
	 * 1 = all bubbles burst into explosion particles with the same (white) color
	 * 2 = all bubbles burst into explosion particles with random colors
	 */
	public static int burstType = 1;

	private FloatingBubble[] bubbles;
	private PhotoBubbleSprite[] photoBubbles;

	private SharedPreferences prefs;

	private String[] photoPaths;
	private Bitmap[] photoBitmaps, largePhotoBitmaps;
	private Bitmap smallBubbleBitmap, mediumBubbleBitmap, largeBubbleBitmap, extraShapeBitmap, bigShapeBitmap;

	private Bitmap[] smallPopFrames, mediumPopFrames, largePopFrames;

	/**
	 * The sizes come in equal pairs: tinyBubbleSize and smallBubbleSize, scaledBubbleSize and
	 * mediumBubbleSize, bubbleSize, photoSize, extraSize and baseBubbleSize, and bigSize and
	 * largeSize. Vertical bounds and randomY read one name of each pair, while horizontal bounds
	 * and bitmap creation read the other, so a pair must change together. With a 1080-pixel
	 * smallest edge, base is 166, medium 116, small 58 and large 257.
	 */
	private int scaledBubbleSize, tinyBubbleSize, bubbleSize, baseBubbleSize , mediumBubbleSize, smallBubbleSize, largeSize, extraSize, bigSize, photoSize;
	private Paint opaquePaint, fadedPaint, semiPaint;
	private int bubbleShape = 0;

	private Context context;

	private boolean hasPhotos = false;
	private boolean paused = false;

	/**
	 * The context must be an Activity, because it is cast to read the display metrics.
	 */
	public FloatingObjectsView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		this.context = context;

		photoPaths = new String[0];
		photoBitmaps = new Bitmap[4];
		largePhotoBitmaps = new Bitmap[2];

		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		bubbleShape = prefs.getInt("bubble_shape", 0);

		// hasPhotos must be known before the default bitmaps are built, since createBubbleBitmap
		// picks its source image from it.
		hasPhotos = loadPhotoPaths();

		// Get the screen dimensions.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;


		// Calibrate positions and sizes of bubbles and their burst particles,
		// which are relative to the size of device screen.
		int smallestEdge = (screenHeight < screenWidth) ? screenHeight : screenWidth;


		// The step in pixels per frame on each axis.
		speed = 1;

		// burstType is static, and each BurstParticle reads it when constructed to decide on a
		// random colour, so it must be set before initBurstParticles.
		burstType = prefs.getInt("burst_pref", 1);
		// Retrieve a version of the popped bubble to use to represent a "popping" state in bubbles.
		poppedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_bubble);

		// Use this Paint to make sure the bitmap's pixels are opaque.
		opaquePaint = new Paint();
		// Alpha 255 is fully opaque, 175 is about 69% and 150 is about 59%. These are used for
		// big, medium and small bubbles.
		opaquePaint.setAlpha(255);
		// Use this Paint to make each pixel semi-transparent.
		semiPaint = new Paint();
		semiPaint.setAlpha(175);
		// Use this Paint to make each pixel more transparent.
		fadedPaint = new Paint();
		fadedPaint.setAlpha(150);


		random = new Random();

		// Set the up bubble sizes relative to devices with small vs. broad widths:
		baseBubbleSize = (int) (smallestEdge / 6.5);
		// The basic bubble size.
		bubbleSize = baseBubbleSize;

		// A medium bubble.
		mediumBubbleSize = (int) (0.7 * baseBubbleSize);

		// A medium-small bubble.
		scaledBubbleSize = (int) (0.7 * baseBubbleSize);

		// A small bubble.
		smallBubbleSize = (int) (0.35 * baseBubbleSize);

		// A tiny bubble.
		tinyBubbleSize = (int) (0.35 * baseBubbleSize);

		// Begin with a photo bubble size that is identical to the basic bubble size.
		photoSize = baseBubbleSize;

		// A bubble that is a wild shape.
		extraSize = baseBubbleSize;

		// A large bubble.
		largeSize =  bigSize = (int) (smallestEdge/4.2);

		// Create bitmaps for bubbles to use as default images.
		largeBubbleBitmap = createBubbleBitmap(2);
		mediumBubbleBitmap = createBubbleBitmap(1);
		smallBubbleBitmap = createBubbleBitmap(0);




		// Kinds 3 and 4 give the frames that loadPhotoBubbles draws over large and regular photos.
		bigShapeBitmap = createBubbleBitmap(3);
		extraShapeBitmap = createBubbleBitmap(4);


		// Create bubble burst particles.
		particleMode = prefs.getInt("particle_pref", 3);
		// This must follow the default bitmaps, because particle choice 1, the default and
		// createShapeBitmap's fallbacks reuse smallBubbleBitmap or mediumBubbleBitmap.
		initBurstParticles(particleMode);
	}

	/**
	 * directionX and directionY are each -1 or 1. x and y give the top-left corner. kind runs from
	 * 0 to 4, through small, medium and basic large bubbles to large and regular photo bubbles.
	 */
	private class BubbleSprite {
		Bitmap bitmap;
		// Used to determine which direction the bubble will move.
		int directionX, directionY;
		// The position of the bubble.
		int x, y;

		// Keeps track of the type of bubble (from smallest to largest).
		int kind;

		Paint paint;

		public BubbleSprite(Bitmap bitmap, int directionX, int directionY, int x, int y, int kind, Paint paint) {
			this.bitmap = bitmap;
			this.directionX = directionX;
			this.directionY = directionY;
			this.x = x;
			this.y = y;
			this.kind = kind;
			this.paint = paint;
		}
	}

	private static class PhotoBubbleSprite {
		Bitmap bitmap;

		// Keeps track of the type of bubble (from smallest to largest).
		int kind;

		public PhotoBubbleSprite(Bitmap bitmap, int kind) {
			this.bitmap = bitmap;
			this.kind = kind;
		}
	}

	/**
	 * frame indexes the 4 pop frames, and 4 means the animation has finished. particles refers to
	 * one of the nine sets in burstParticles.
	 */
	private class FloatingBubble extends BubbleSprite
	{
		int frame;
		boolean popping;

		BurstParticle[] particles;

		public FloatingBubble(Bitmap bitmap, int directionX, int directionY, int x, int y, int kind, Paint paint, boolean popping, int frame) {
			super(bitmap, directionX, directionY, x, y, kind, paint);
			this.frame = frame;
			this.popping = popping;
		}
	}

	private int getRandomDrift() {
		Random r = new Random();
		int possibility = r.nextInt();
		// Odd remainders from negative numbers are -1 rather than 1, so the test against 0 still
		// splits even from odd: even gives 1, odd gives -1.
		if (possibility%2 == 0) {
			return 1;
		}
		else
			return -1;
	}

	/**
	 * Positions are copied from the bubble when a burst starts, and startTime uses elapsedRealtime
	 * for time-based motion.
	 */
	private static class BurstParticle {
		Bitmap bitmap;
		// Determines direction and angle that the particle will travel.
		double velocityX, velocityY;
		// The particle's mass, and its starting position.
		int sizeCode, x, y;
		long startTime;

		FloatingBubble parent;

		Paint paint;

		public BurstParticle(FloatingBubble parent, double velocityX, double velocityY, int sizeCode, Bitmap bitmap) {
			startTime = SystemClock.elapsedRealtime();
			this.velocityX = velocityX;
			this.velocityY = velocityY;
			this.bitmap = bitmap;
			this.parent = parent;
			this.sizeCode = sizeCode;
			if (parent != null) {
				x = parent.x;
				y = parent.y;
			}
			paint = new Paint();
			paint.setAlpha(255);
			if (burstType == 2) {
				paint.setColorFilter(new PorterDuffColorFilter(randomColor(), PorterDuff.Mode.SRC_ATOP));
			}
		}

		public int randomColor() {
			Random r = new Random();
			// The bound of 8 matches the eight colours in the table.
			int selectColor = r.nextInt(8);

			int[] c = new int[]{     // Eight possibilities: Green, Red, Blue, Cyan, Magenta, Yellow, Orange, and Violet.
					0xFF00FF00, 0xFFFF0000, 0xFF0000FF, 0xFF00FFFF,
					0xFFFF00FF, 0xFFFFFF00, 0xFFFF9C00, 0xFFB800FF
			};

			return c[selectColor];
		}
	}

	/**
	 * The bubble enters from a random side, moving inward with a random drift on the other axis.
	 * Afterwards it takes the default bitmap for its kind, or a random photo for kinds 3 and 4.
	 */
	private void respawnBubble(FloatingBubble b) {
		if (b == null || b.bitmap == null)
			return;
		Random side = new Random();
		switch(side.nextInt(4)){    // Bubble spawns at a random side of the screen.
		case 0:  // WEST
			b.directionX = -1;
			b.directionY = getRandomDrift();
			// Place the bubble at the right side of the screen.
			b.x = screenWidth;
			b.y = randomY(b.kind);
			break;
		case 1:  // EAST
			b.directionX = 1;
			b.directionY = getRandomDrift();
			// Place the bubble off the left side of the screen.
			b.x = - b.bitmap.getWidth();
			b.y = randomY(b.kind);
			break;
		case 2:  // SOUTH
			b.directionY = 1;
			b.directionX = getRandomDrift();
			// Place the bubble off the top of the screen.
			b.y = -b.bitmap.getHeight();
			b.x = randomX(b.kind);
			break;
		case 3:  // NORTH
			b.directionY = -1;
			b.directionX = getRandomDrift();
			// Place the bubble at the bottom of the screen.
			b.y = screenHeight;
			b.x = randomX(b.kind);
			break;
		}
		// This restores the regular bitmap after pop frames or the popped image had replaced it.
		assignBitmap(b.kind, b);
	}


	public void assignBitmap(int kind, FloatingBubble b) {
		switch (kind) {
		case 0:      // b is a small bubble.
			b.bitmap = smallBubbleBitmap;
			break;
		case 1:      // b is a medium bubble.
			b.bitmap = mediumBubbleBitmap;
			break;
		case 2:      // b is a big basic bubble.
			b.bitmap = largeBubbleBitmap;
			break;
		case 3:      // b is a large photo bubble.
			b.bitmap = pickPhotoBitmap(3);
			break;
		case 4:      // b is a regular-sized photo bubble.
			b.bitmap = pickPhotoBitmap(4);
			break;
		}
	}
	// Tap all the bubbles.
	public void tapAllBubbles() {
		if (bubbles == null || bubbles.length == 0) {
			return;
		}
		int bubblesLength = bubbles.length;
		for (int j = 0; j < bubblesLength; j++) {
			BubbleSprite curBubble = bubbles[j];

			if (curBubble != null && curBubble.bitmap != null) {
				long eventTime = SystemClock.uptimeMillis();
				// The synthetic tap lands on the bubble's center. Any other bubble covering that
				// point pops with it.
				MotionEvent ev = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, curBubble.x + curBubble.bitmap.getWidth()/2,  curBubble.y + curBubble.bitmap.getHeight()/2, 0);
				onTouchEvent(ev);
			}
		}
	}



	public void loadPopFrames(int kind) {
		// Load up the bubble-popping animation frames.
		Bitmap[] tempBitmaps = new Bitmap[6];
		tempBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b1);
		tempBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b2);
		tempBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b3);
		tempBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b4);
		tempBitmaps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b5);
		tempBitmaps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b6);
		Bitmap curBitmap;

		int baseSpriteSize = 0;

		switch(kind) {
		// Add the bubble-popping animation frames.
		case 0:   // Small bubbles.
			baseSpriteSize = smallBubbleSize;
			smallPopFrames = new Bitmap[4];
			int j = 0, k = 0;
			for (int h = 0; h < 6; h++) {
				curBitmap = tempBitmaps[h];
				switch (j) {
				// Source frames 0, 1, 3 and 5 of the six become the 4 pop frames; j always equals
				// h. The size must be at least 1, or Bitmap.createScaledBitmap throws.
				case 0: case 1: case 3: case 5:  // Use frames 0, 1, 3 and 5
					smallPopFrames[k] = Bitmap.createScaledBitmap(curBitmap, baseSpriteSize, baseSpriteSize, false);
					k++;
					break;
				}
				j++;
			}
			break;
		case 1:   // Medium bubbles.
			baseSpriteSize = mediumBubbleSize;
			mediumPopFrames = new Bitmap[4];
			j = 0;
			k = 0;
			for (int h = 0; h < 6; h++) {
				curBitmap = tempBitmaps[h];
				switch (j) {
				case 0: case 1: case 3: case 5:  // Use frames 0, 1, 3 and 5
					mediumPopFrames[k] = Bitmap.createScaledBitmap(curBitmap, baseSpriteSize, baseSpriteSize, false);
					k++;
					break;
				}
				j++;
			}
			break;
		case 2:   // Large bubbles.
			baseSpriteSize = baseBubbleSize;
			largePopFrames = new Bitmap[4];
			j = 0;
			k = 0;
			for (int h = 0; h < 6; h++) {
				curBitmap = tempBitmaps[h];
				switch (j) {
				case 0: case 1: case 3: case 5:  // Use frames 0, 1, 3 and 5
					largePopFrames[k] = Bitmap.createScaledBitmap(curBitmap, baseSpriteSize, baseSpriteSize, false);
					k++;
					break;
				}
				j++;
			}
			break;
		}
	}


	public void createBubbles(int initialNumber) {
		bubbles = new FloatingBubble[initialNumber];

		FloatingBubble p;
		Bitmap bubbleBitmap;

		if (!hasPhotos) {
			if (bubbleShape == 0) {    // Circular nature bubble.
				bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
			}
			else {    // Heart bubble.
				bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
			}
			// Each bubble has an equal chance of being big and opaque, medium and
			// semi-transparent, or small and faded.
			for (int k = 0; k < initialNumber; k++) {
				Random r = new Random();
				// Randomize the bubble's size.
				switch (r.nextInt(3)) {
				case 0:    // Big bubble.
					Bitmap bigBitmap = Bitmap.createScaledBitmap(bubbleBitmap, baseBubbleSize, baseBubbleSize, false);
					p = new FloatingBubble(bigBitmap, getRandomDrift(), getRandomDrift(), randomX(2), randomY(2), 2, opaquePaint, false,0);
					break;
				case 1:    // Medium bubble.
					Bitmap mediumScaledBitmap = Bitmap.createScaledBitmap(bubbleBitmap, mediumBubbleSize, mediumBubbleSize, false);
					p = new FloatingBubble(mediumScaledBitmap, getRandomDrift(), getRandomDrift(), randomX(1), randomY(1), 1, semiPaint, false,0);
					break;
				case 2:    // Small bubble.
				default:
					Bitmap smallBitmap = Bitmap.createScaledBitmap(bubbleBitmap, smallBubbleSize, smallBubbleSize, false);
					p = new FloatingBubble(smallBitmap, getRandomDrift(), getRandomDrift(), randomX(0), randomY(0), 0, fadedPaint, false,0);
					break;
				}
				bubbles[k] = p;
			}
		}
		else {
			for (int k = 0; k < initialNumber; k++) {
				if (photoBubbles != null && photoBubbles.length > 0) {
					int index = new Random().nextInt(photoBubbles.length);
					PhotoBubbleSprite c = photoBubbles[index];
					// Photo bubbles are drawn opaque when remove_bubble_transparency is set, and
					// semi-transparent otherwise.
					boolean noGlare = prefs.getBoolean("remove_bubble_transparency", false);
					Paint paintToUse = semiPaint;
					if (noGlare) {
						paintToUse = opaquePaint;
					}
					p = new FloatingBubble(c.bitmap, getRandomDrift(), getRandomDrift(), randomX(c.kind), randomY(c.kind), c.kind, paintToUse,false,0);
				}
				else {
					Bitmap mediumScaledBitmap = Bitmap.createScaledBitmap(null, mediumBubbleSize, mediumBubbleSize, false);
					p = new FloatingBubble(mediumScaledBitmap, getRandomDrift(), getRandomDrift(), randomX(1), randomY(1), 1, semiPaint, false,0);
				}
				bubbles[k] = p;
			}
		}

		// Load up the bubble-popping animation frames.
		loadPopFrames(0);
		loadPopFrames(1);
		loadPopFrames(2);
	}

	// Creates the bubble burst particle explosion bitmaps.
	public void initBurstParticles(int particleChoice) {

		/*
		 *  Particle choice:
		 *  3. Hearts
		 *  4. Star
		 *  5. Clover
		 *  6. A random choice of hearts, star, clover or moon
		 *  7. Bright bubbles
		 *  8. Pooh
		 *  Any other value uses small bubbles.
		 */


		burstParticles = new BurstParticle[9][];
		// Nine independently randomised sets, three for each parent size, so bubbles of one size
		// vary between bursts.
		burstParticles[0] = createBurstParticles(smallBubbleSize, 8, 40, particleChoice);
		burstParticles[1] = createBurstParticles(smallBubbleSize, 8, 40, particleChoice);
		burstParticles[2] = createBurstParticles(smallBubbleSize, 8, 40, particleChoice);
		burstParticles[3] = createBurstParticles(mediumBubbleSize, 8, 40, particleChoice);
		burstParticles[4] = createBurstParticles(mediumBubbleSize, 8, 40, particleChoice);
		burstParticles[5] = createBurstParticles(mediumBubbleSize, 8, 40, particleChoice);
		burstParticles[6] = createBurstParticles(baseBubbleSize, 8, 40, particleChoice);
		burstParticles[7] = createBurstParticles(baseBubbleSize, 8, 40, particleChoice);
		burstParticles[8] = createBurstParticles(baseBubbleSize, 8, 40, particleChoice);
	}

	// Create the bubble burst explosion particle system.
	private BurstParticle[] createBurstParticles(int parentSize, int minimumParticles, int maximumParticles, int particleChoice) {
		Random r = new Random();
		// Determine the number of spawned particles.
		int arraySize = r.nextInt(maximumParticles - minimumParticles) + minimumParticles;

		if (arraySize%2 != 0) {
			// Create an even number of particles.
			++arraySize;
		}

		double vX, vY;   // velocity directions and magnitude.
		BurstParticle p;
		Bitmap burstBitmap;

		BurstParticle[] newParticles = new BurstParticle[arraySize];

		// Randomize initial x and y velocities that are anchored from a central starting point.
		vX = randomSign() * (r.nextDouble() + 0.5);
		vY = randomSign() * (r.nextDouble()*3 + 0.5);		// Creates a more bouncy burst.

		// Half the area of a circle whose radius is the parent's size.
		int unreducedMass = (int)(Math.pow(parentSize, 2)*Math.PI/2);

		// Translate the mass into a bitmap size: the radius of a circle with that area.
		int sizeCode =  (int)Math.sqrt(unreducedMass/Math.PI);

		switch (particleChoice) {
		case 1:
			burstBitmap = smallBubbleBitmap;
			break;
		case 3:   // Heart shape style burst particles.
			burstBitmap = createShapeBitmap(3, sizeCode);
			break;
		case 4:   // Star shape style burst particles.
			burstBitmap = createShapeBitmap(4, sizeCode);
			break;
		case 5:   // Clover shape style burst particles.
			burstBitmap = createShapeBitmap(5, sizeCode);
			break;
		case 6: // Random shape style burst particles.
			burstBitmap = createShapeBitmap(6, sizeCode);
			break;
		case 7: // Bright burst particles.
			burstBitmap = createBrightBubbleBitmap(sizeCode);
			break;
		case 8: // Pooh style burst particles.
			burstBitmap = createShapeBitmap(8, sizeCode);
			break;
		default:
			burstBitmap = smallBubbleBitmap;
			break;
		}
		// The sizeCode argument holds a mass here, not a pixel size. The next odd particle reads
		// that mass back as prev.sizeCode.
		p = new BurstParticle(null, vX, vY, unreducedMass, burstBitmap);
		newParticles[0] = p;

		for (int i = 1; i < arraySize; i++) {
			int particleMass;
			if (i % 2 == 1) {  // ODD particle
				BurstParticle prev = newParticles[i - 1];
				// particleMass lies in [mass/15, mass/2 + mass/15). For a mass of 5284 that is 352
				// to 2993.
				particleMass = r.nextInt(unreducedMass - unreducedMass/2) + unreducedMass/15;
				// Move opposite to the previous particle, scaled by the ratio of their masses.
				vX = prev.sizeCode*prev.velocityX*(-1.0)/particleMass;
				vY = prev.sizeCode*prev.velocityY*(-1.0)/particleMass;
				sizeCode =  (int)(Math.sqrt(particleMass/Math.PI));

				switch (particleChoice) {
				case 1:
					burstBitmap = smallBubbleBitmap;
					break;
				case 3: 
					burstBitmap = createShapeBitmap(3, sizeCode);
					break;
				case 4: 
					burstBitmap = createShapeBitmap(4, sizeCode);
					break;
				case 5: 
					burstBitmap = createShapeBitmap(5, sizeCode);
					break;
				case 6: 
					burstBitmap = createShapeBitmap(6, sizeCode);
					break;
				case 7: 
					burstBitmap = createBrightBubbleBitmap(sizeCode);
					break;
				case 8: 
					burstBitmap = createShapeBitmap(8, sizeCode);
					break;
				default:
					burstBitmap = smallBubbleBitmap;
					break;
				}

				p = new BurstParticle(null, vX, vY, particleMass, burstBitmap);
			}
			else {  // EVEN particle
				vX = randomSign() * (r.nextDouble() + 0.5);
				vY = randomSign() * (r.nextDouble()*3 + 0.5);		// Creates a more bouncy burst. 

				particleMass = r.nextInt(unreducedMass - unreducedMass/2) + unreducedMass/15;

				// An even particle's bitmap is sized from the parent's full mass, while the
				// particleMass it stores only sets its odd partner's velocity.
				sizeCode =  (int)(Math.sqrt(unreducedMass/Math.PI));

				switch (particleChoice) {
				case 1:
					burstBitmap = smallBubbleBitmap;
					break;
				case 3: 
					burstBitmap = createShapeBitmap(3, sizeCode);
					break;
				case 4: 
					burstBitmap = createShapeBitmap(4, sizeCode);
					break;
				case 5: 
					burstBitmap = createShapeBitmap(5, sizeCode);
					break;
				case 6: 
					burstBitmap = createShapeBitmap(6, sizeCode);
					break;
				case 7: 
					burstBitmap = createBrightBubbleBitmap(sizeCode);
					break;
				case 8: 
					burstBitmap = createShapeBitmap(8, sizeCode);
					break;
				default:
					burstBitmap = smallBubbleBitmap;
					break;
				}

				p = new BurstParticle(null, vX, vY, particleMass, burstBitmap);
			}
			newParticles[i] = p;
		}
		return newParticles;
	}

	public Bitmap createBubbleBitmap(int kind) {
		Bitmap initialBitmap, scaledBitmap;	

		// Create the bubble's bitmap include a bitmap option for different kinds of bubbles:
		if (hasPhotos) {
			if (!prefs.getBoolean("remove_glare", false)) {  // Regular bubbles and shapes.
				if (bubbleShape == 0) {				// Circular nature bubble.
					initialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
				}
				else { 							// Heart shape bubble.
					initialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
				}
			}
			else {      // No glare bubbles and shapes.
				if (bubbleShape == 0) {			// No-glare circular nature bubble.
					initialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_no_glare);
				}
				else { 							// Heart shape bubble.
					initialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble_no_glare);
				}
			}
		}
		else {  // No photos
			if (bubbleShape == 0) {    // Circular nature bubble.
				initialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
			}
			else {    // Heart bubble.
				initialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
			}
		}
		switch (kind) {
		case 0:								  // Small bubble
			scaledBitmap = Bitmap.createScaledBitmap(initialBitmap, smallBubbleSize, smallBubbleSize, false);
			return scaledBitmap;
		case 1:
			scaledBitmap = Bitmap.createScaledBitmap(initialBitmap, mediumBubbleSize, mediumBubbleSize, false);
			return scaledBitmap;
		case 2:
			scaledBitmap = Bitmap.createScaledBitmap(initialBitmap, baseBubbleSize, baseBubbleSize, false);
			return scaledBitmap;
		case 3:
			scaledBitmap = Bitmap.createScaledBitmap(initialBitmap, largeSize, largeSize, false);
			return scaledBitmap;
		case 4:
			scaledBitmap = Bitmap.createScaledBitmap(initialBitmap, photoSize, photoSize, false);
			return scaledBitmap;

		default:
			scaledBitmap = Bitmap.createScaledBitmap(initialBitmap, mediumBubbleSize, mediumBubbleSize, false);
			return scaledBitmap;
		}
	}


	// Draws the bubbles to the canvas.
	public void drawBubbles(Canvas canvas) {

		if (bubbles == null) {
			return;
		}
		for (FloatingBubble curr : bubbles) {
			moveHorizontally(curr.kind, curr);
			moveVertically(curr.kind, curr);

			// Perform the popping animation.
			if (curr.popping) {
				switch (burstType) {
				case 0:
					// No burst particles; show the popping animation frames instead.
					if (curr.frame < largePopFrames.length) {
						switch(curr.kind) {
						case 0:
							curr.bitmap = smallPopFrames[curr.frame];
							curr.frame++;
							break;
						case 1:
						case 4:
							curr.bitmap = mediumPopFrames[curr.frame];
							curr.frame++;
							break;
						case 2:
						case 3:
							curr.bitmap = largePopFrames[curr.frame];
							curr.frame++;
							break;
						}
					}
					else {
						curr.frame = 0;
						curr.popping = false;
						respawnBubble(curr);
					}
					break;
				case 1:
				case 2:
					// Animate the burst particles; count those that have left the screen.
					int offscreenCount = 0;
					if (curr.particles != null) {
						for (BurstParticle p : curr.particles) {
							long timeElapsed = SystemClock.elapsedRealtime() - p.startTime;
							int offsetX = (int)(p.velocityX*timeElapsed);
							int curX = p.x + offsetX;
							// 0.01 is the gravity acceleration constant used.
							int offsetY = (int)(p.velocityY*timeElapsed + Math.pow(timeElapsed, 2)/2*0.01);
							// A particle counts as gone once it has travelled a full screen width
							// or height from where the burst started, not when it crosses the
							// screen edge.
							if (Math.abs(offsetX) < screenWidth && Math.abs(offsetY) < screenHeight) {
								// draw particle
								canvas.drawBitmap(p.bitmap, curX, p.y + offsetY, p.paint);
								// subtract some alpha and set it in the paintbrush for each particle:
								int curAlpha = p.paint.getAlpha();
								// Losing 8 alpha per frame takes a particle from 255 to 0 in 32
								// frames, even while it is still on screen.
								curAlpha -= 8;
								if (curAlpha < 0) {
									curAlpha = 0;
								}
								p.paint.setAlpha(curAlpha);
							}
							else {
								offscreenCount++;
							}
						}
					}
					// The bubble respawns only after every particle in its set has counted as
					// gone.
					if (curr.particles != null && offscreenCount == curr.particles.length) {
						curr.popping = false;
						respawnBubble(curr);
					}
					break;
				}
			}

			// While paused, bubbles still move and pop and particles still draw; only the bubble
			// bitmaps are skipped.
			if (!paused) {
				canvas.drawBitmap(curr.bitmap, curr.x, curr.y, curr.paint);
			}
		}
	}


	public Bitmap createBrightBubbleBitmap(int power) {
		Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_bright);
		return Bitmap.createScaledBitmap(sourceBitmap, power, power, false);
	}


	// Specify a bitmap to represent a certain shape or image
	public Bitmap createShapeBitmap(int shape, int power) {
		Bitmap sourceBitmap ;
		switch(shape) {
		case 3:    // Use heart shape.
			sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hearts);
			break;
		case 4:    // Use star shape.
			sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star_big);
			break;
		case 5:    // Use clover shape.
			sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clover);
			break;
		case 6:    // Use a random shape.
			Random p = new Random();

			int possibility = p.nextInt(4);
			int[] possibilities = new int[]{R.drawable.hearts, R.drawable.star_big, R.drawable.clover, R.drawable.moon};

			switch(possibility) {
			case 0: case 1: case 2: case 3:
				sourceBitmap = BitmapFactory.decodeResource(getResources(), possibilities[possibility]);
				break;
			default:
				sourceBitmap = mediumBubbleBitmap;
				break;
			}
			break;
		case 8:    // A little pooh head.
			sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pooh);
			break;
		default:   // Use circle (a regular, medium bubble) as a default.
			sourceBitmap = mediumBubbleBitmap;
			break;
		}
		return Bitmap.createScaledBitmap(sourceBitmap, power, power, false);
	}


	// Creates bubble based off of a photo chosen
	public Bitmap createPhotoBubbleBitmap(Bitmap takenPhoto, Bitmap baseBubble, int bubbleSize, int bubbleKind) {

		// Create a bitmap that will house and display some other kind of bitmap in the bubble.
		Bitmap bmOverlay = Bitmap.createBitmap(bubbleSize, bubbleSize, Bitmap.Config.ARGB_8888);
		Canvas bmOverlayCanvas = new Canvas(bmOverlay);

		int cropSize = Math.min(takenPhoto.getWidth(), takenPhoto.getHeight());


		// Crop the bitmap to a square.
		Bitmap croppedBitmap = ThumbnailUtils.extractThumbnail(takenPhoto, cropSize, cropSize);

		Bitmap output = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);			

		Canvas canvas = new Canvas(output);		

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		final Rect rect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());

		final RectF rectF = new RectF(rect);

		// Clear to transparent, so that only the mask drawn next has alpha for SRC_IN to keep.
		canvas.drawARGB(0, 0, 0, 0);

		// Create a heart shaped mask for heart bubbles.
		if (bubbleKind == 1) {
			Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.heart_mask);
			Bitmap scaledmask = Bitmap.createScaledBitmap(mask, cropSize, cropSize, false);
			canvas.drawBitmap(scaledmask, rect, rect, paint);         // Draw a heart-shaped overlay, which
			// will be used to mask the croppedBitmap.
		}
		else {
			// Create a round shaped image as an overlay for the user's image.
			canvas.drawOval(rectF, paint);                           // Draw a circular overlay on top,
			// which will be used to mask the croppedBitmap.
		}

		// Use the overlay as an alpha mask: keep only the photo's pixels inside it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(croppedBitmap, rect, rect, paint);


		// The photo is shrunk by 6 dp, converted to pixels, to leave a rim for the bubble drawn on
		// top. If that is 18 px at a bubbleSize of 257, the photo is 239 px and is offset by 128 -
		// 119 = 9.
		int innerSize = bubbleSize - MainActivity.dpToPx(6.0F, context);
		Bitmap scaledCropped = Bitmap.createScaledBitmap(output, innerSize, innerSize, false);
		float diff = bubbleSize/2 - innerSize/2;

		// Center the masked photo inside the bubble.
		bmOverlayCanvas.drawBitmap(scaledCropped, diff, diff, null);

		// The bubbleKind argument receives bubbleShape, where 1 means heart. A heart replaces the
		// passed base bubble with a heart frame that honours remove_glare.
		if (bubbleKind == 1) {
			// Use heart shape.
			baseBubble = !prefs.getBoolean("remove_glare", false) ? 
					BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble) : BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble_no_glare);
			baseBubble = Bitmap.createScaledBitmap(baseBubble, bubbleSize, bubbleSize, false);
		}

		// Draw the bubble on top of the photo.
		bmOverlayCanvas.drawBitmap(baseBubble, 0, 0, null);
		return bmOverlay;
	}

	public Bitmap pickPhotoBitmap(int kind) {
		Bitmap randomBitmap;
		switch(kind) {
		case 4:    // A regular-sized photo bubble.
			// An empty photo gallery, or an empty slot, falls back to the default bubble of
			// matching size.
			if (photoBitmaps == null || photoBitmaps.length == 0) {
				return mediumBubbleBitmap;
			}
			int photoBitmapsCount = photoBitmaps.length;

			Random r = new Random();

			int selectPhotoIndex = r.nextInt(photoBitmapsCount);
			randomBitmap = photoBitmaps[selectPhotoIndex];

			if (randomBitmap == null)
				randomBitmap = mediumBubbleBitmap;

			break;
		case 3:    // A large photo bubble.
			if (largePhotoBitmaps == null || largePhotoBitmaps.length == 0) {
				return largeBubbleBitmap;
			}
			int largePhotoBitmapsCount = largePhotoBitmaps.length;

			Random b = new Random();

			int selectLargePhotoIndex = b.nextInt(largePhotoBitmapsCount);
			randomBitmap = largePhotoBitmaps[selectLargePhotoIndex];

			if (randomBitmap == null)
				randomBitmap = largeBubbleBitmap;

			break;
		default:
			randomBitmap = mediumBubbleBitmap;
			break;
		}
		return randomBitmap;
	}

	public int randomX(int kind) {
		random = new Random();
		// Values range from 0 to screenWidth - 1, and screenWidth must be positive. A bubble may
		// start partly past the right edge.
		return random.nextInt(screenWidth);
	}


	public int randomY(int kind) {
		Random rand = new Random();
		switch(kind) {
		case 0:   // This is a small bubble.
			// This ranges from -size to screenHeight - 1, so a bubble may start partly above the
			// top. With a height of 1920 and a size of 58, that is -58 to 1919.
			return rand.nextInt(screenHeight + tinyBubbleSize) - tinyBubbleSize;
		case 1:   // This is a medium size bubble.
			return rand.nextInt(screenHeight + scaledBubbleSize) - scaledBubbleSize;
		case 2:   // This is the base normal size bubble.
			return rand.nextInt(screenHeight + bubbleSize) - bubbleSize;
		case 3:   // This is a large size bubblephoto.
			return rand.nextInt(screenHeight + bigSize) - bigSize;
		case 4:   // This is a regular-sized bubblephoto.
			return rand.nextInt(screenHeight + extraSize) - extraSize;
		default:
			return 0;
		}
	}

	public int randomSign() {
		//	Is this particle moving right or left?  (Assume that the x value = 0 is to the left)

		Random rand = new Random();
		// nextInt(2) of 0 gives (1 % 2) = 1 and so -1, and 1 gives 0 and so 1.
		return ((rand.nextInt(2) + 1) % 2 == 0 ? 1 : -1);
	}


	@Override 
	public void onDraw(Canvas canvas) {
		drawBubbles(canvas);
		// Invalidating from onDraw requests the next frame at once, which keeps the animation
		// running. Bubbles move speed pixels per frame, so their on-screen speed follows the frame
		// rate.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		int action = e.getAction() & MotionEvent.ACTION_MASK;


		if (action == MotionEvent.ACTION_DOWN)
		{
			if (bubbles == null) {
				return super.onTouchEvent(e);
			}

			// Grab the x and y coordinates of the touch press.
			final float touchX = e.getX();
			final float touchY = e.getY();

			// Every bubble under the touch point pops, not just the top one. Bubbles already
			// popping are skipped.
			for (FloatingBubble curr : bubbles) {
				Rect touchTarget = new Rect(curr.x, curr.y, curr.x + curr.bitmap.getWidth(), curr.y + curr.bitmap.getHeight());
				if (touchTarget.contains((int) touchX, (int) touchY))
				{

					// First, make sure this bubble is not already in the
					// process of popping.
					if (curr.popping) {
						continue;
					}

					switch (burstType)
					{
					case 0:
						break;
					case 1:
					case 2:
						// Choose a random set of burst particles:
						Random r = new Random();
						// Small bubbles use sets 0 to 2, medium and regular photo bubbles use sets
						// 3 to 5, and basic large and large photo bubbles use sets 6 to 8. This
						// matches the sizes the sets were built from.
						switch(curr.kind) {
						case 0:	  // Tiniest bubbles
							int chosenIndex = r.nextInt(3);
							switch(chosenIndex) {
							case 0: case 1: case 2: case 3: case 4:
								curr.particles = burstParticles[chosenIndex];
								break;
							}
							break;
						case 1:     // Medium bubbles

							chosenIndex = r.nextInt(3) + 3; // Don't select from the tiniest sets...

							switch(chosenIndex) {
							case 3: case 4: case 5:
								curr.particles = burstParticles[chosenIndex];
								break;
							}
							break;
						case 2:   // Basic, large normal bubbles
						case 3:   // Large photo bubbles
							chosenIndex = r.nextInt(3) + 6; // Don't select from the tinier sets...

							switch(chosenIndex) {
							case 6: case 7: case 8:
								curr.particles = burstParticles[chosenIndex];
								break;
							}
							break;
						case 4:    // Regular-sized photo bubbles
							chosenIndex = r.nextInt(3) + 3; 

							switch(chosenIndex) {
							case 3: case 4: case 5:
								curr.particles = burstParticles[chosenIndex];
								break;
							}
							break;

						}

						// Start the animation for every particle in this set:
						for (BurstParticle b : curr.particles) {
							b.x = curr.x;
							b.y = curr.y;
							b.startTime = SystemClock.elapsedRealtime();
							b.paint.setAlpha(255);
						}
						break;
					}

					// Finally, assign this bubble its popped bitmap.
					curr.bitmap = poppedBitmap;
					curr.popping = true;
				}
			}
		}
		return super.onTouchEvent(e);
	}


	/**
	 * This checks slots 1 to 6 and keeps the existing files in slot order. A stored path whose
	 * file is gone is cleared, and its has-pic flag is set to false. It returns true if any file
	 * exists.
	 */
	public boolean loadPhotoPaths() {
		boolean hasPhotos= false;   // Returns whether a photo was retrieved.
		ArrayList<String> paths = new ArrayList<String>(6);
		int counter = 0;
		int index = 0;
		// Create a group of photos:
		for (int i = 1; i < 7; i++) {
			String pathKey = "bubble_photo_path_"+i;
			String hasPicKey = "bubble_has_pic_"+i;
			String path = prefs.getString(pathKey, null);
			if (path != null) {
				File photo = new File(path);
				if (photo.exists()) {
					paths.add(path);
					counter++;
					hasPhotos = true;
				}
				else {
					path = null;
					prefs.edit().putString(pathKey,  path).commit();
					prefs.edit().putBoolean(hasPicKey, false).commit();
				}
			}
		}

		// Initialize the path array's size:
		photoPaths = new String[counter];

		// Update your array with the path's found:
		for (String addPath : paths) {
			photoPaths[index] = addPath;
			index++;
		}
		return hasPhotos;
	}


	public boolean loadPhotoBubbles() {
		boolean loadedBubbles = false;
		int currentApiVersion = Build.VERSION.SDK_INT;
		// READ_MEDIA_IMAGES is checked from API 33 on and READ_EXTERNAL_STORAGE below it. && binds
		// tighter than ||, so each check pairs with its own version test. Without either
		// permission, the arrays are not rebuilt and the method returns false.
		if (currentApiVersion < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				|| currentApiVersion >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
						Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
				) {

			// Prepare the desired bitmap array sizes for each photo type:
			Bitmap[] tempLarge, tempExtraBitmaps;
			tempLarge = new Bitmap[2];
			tempExtraBitmaps = new Bitmap[4];
			photoBitmaps = new Bitmap[4];
			largePhotoBitmaps = new Bitmap[2];
			photoBubbles = new PhotoBubbleSprite[photoPaths.length];
			if (photoPaths.length > 0) {
				// Create the scaled bitmaps and add them to the appropriate array group:
				int loadedCount = 0, largeCount = 0;
				for (String path : photoPaths) {
					if (path == null)
						continue;

					Bitmap bitmapFromPath, resizedBitmap;
					if (path.contains("Bubble1") || path.contains("Bubble2")) {     // Photos of slots 1 and 2 (folders Bubble1 and Bubble2) become large photo bubbles.
						bitmapFromPath = BitmapFactory.decodeFile(path);
						if (bitmapFromPath == null)   // Not a readable picture: leave it out.
							continue;
						resizedBitmap = createPhotoBubbleBitmap(bitmapFromPath, bigShapeBitmap, largeSize, bubbleShape);
						tempLarge[loadedCount] = resizedBitmap;
						largePhotoBitmaps[loadedCount] = resizedBitmap;
						photoBubbles[loadedCount] = new PhotoBubbleSprite(tempLarge[loadedCount], 3);
						largeCount++;
					}
					else {    // Use the regular photo bubble size.
						bitmapFromPath = BitmapFactory.decodeFile(path);
						if (bitmapFromPath == null)
							continue;
						resizedBitmap = createPhotoBubbleBitmap(bitmapFromPath, extraShapeBitmap, photoSize, bubbleShape);

						tempExtraBitmaps[loadedCount - largeCount] = resizedBitmap;
						photoBitmaps[loadedCount - largeCount] = resizedBitmap;
						photoBubbles[loadedCount] = new PhotoBubbleSprite(tempExtraBitmaps[loadedCount - largeCount], 4);

					}
					loadedCount++;
				}
				// Photos left out leave no empty sprites at the end, and none loaded means plain bubbles.
				photoBubbles = Arrays.copyOf(photoBubbles, loadedCount);
				loadedBubbles = loadedCount > 0;
			}
		}
		// Place all of the large photos into their own gallery, leaving out empty slots.
		ArrayList<Bitmap> largePhotos = new ArrayList<Bitmap>(2);
		for (Bitmap s : largePhotoBitmaps) {
			if (s != null) {
				largePhotos.add(s);
			}
		}
		// Store the leftover photos:
		largePhotoBitmaps = new Bitmap[largePhotos.size()];
		int largeIndex = 0;
		for (Bitmap t : largePhotos) {
			largePhotoBitmaps[largeIndex] = t;
			largeIndex++;
		}

		// Place all of the regular-sized photos into their own gallery, leaving out empty slots.
		ArrayList<Bitmap> regularPhotos = new ArrayList<Bitmap>(4);
		for (Bitmap s : photoBitmaps) {
			if (s != null) {
				regularPhotos.add(s);
			}
		}
		// Store the leftover photos:
		photoBitmaps = new Bitmap[regularPhotos.size()];
		int regularIndex = 0;
		for (Bitmap t : regularPhotos) {
			photoBitmaps[regularIndex] = t;
			regularIndex++;
		}
		return loadedBubbles;
	}

	// Repick settings only
	public void reloadPreferences() {
		// Determine whether to load photos:
		bubbleShape = prefs.getInt("bubble_shape", 0);
		// bubbleShape is read before the photo bubbles are built, since the mask shape depends on
		// it. hasPhotos takes the result of loadPhotoBubbles rather than loadPhotoPaths.
		loadPhotoPaths();
		this.hasPhotos = loadPhotoBubbles();
	}

	/**
	 * This only recolours existing particles. It does not change the static burstType, which
	 * drawing, touch handling and new particles read. Any type other than 1 or 2 leaves the
	 * filters as they are.
	 */
	public void setBurstType(int type) {
		if (burstParticles == null || burstParticles.length == 0)
			return;

		if (type == 2) {  // Burst into random color particles.

			for (BurstParticle[] b : burstParticles) {
				for (BurstParticle p : b) {
					p.paint.setColorFilter(new PorterDuffColorFilter(p.randomColor(),PorterDuff.Mode.SRC_ATOP));
				}
			}

		}
		else if (type == 1) {  // Burst into plain white particles.

			for (BurstParticle[] b : burstParticles) {
				for (BurstParticle p : b) {
					p.paint.setColorFilter(null);
				}
			}

		}
	}
	
	
	/**
	 * Only the size fields change here. Bitmaps already built keep their old pixel sizes, while
	 * later pop frames, spawn ranges and movement bounds use the new values.
	 */
	public void setScreenSize(int screenWidth, int screenHeight) {
		
		int smallestEdge = (screenHeight < screenWidth) ? screenHeight : screenWidth;
		
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		// Set the up bubble sizes relative to devices with small vs. broad widths:
		baseBubbleSize = (int) (smallestEdge / 6.5);
		// The basic bubble size.
		bubbleSize = baseBubbleSize;

		// A medium bubble.
		mediumBubbleSize = (int) (0.7 * baseBubbleSize);

		// A medium-small bubble.
		scaledBubbleSize = (int) (0.7 * baseBubbleSize);

		// A small bubble.
		smallBubbleSize = (int) (0.35 * baseBubbleSize);

		// A tiny bubble.
		tinyBubbleSize = (int) (0.35 * baseBubbleSize);

		// Begin with a photo bubble size that is identical to the basic bubble size.
		photoSize = baseBubbleSize;

		// A bubble that is a wild shape.
		extraSize = baseBubbleSize;

		// A large bubble.
		largeSize =  bigSize = (int) (smallestEdge/4.2);
	}
	
	public void moveHorizontally(int kind, BubbleSprite sprite) {
		switch (kind) {
		case 0:
			if (sprite.directionX == -1) {   // Go westward
				// A horizontal edge makes the bubble play the pop frames in place and then
				// respawn, while a vertical edge only bounces it. The frame counter is held while
				// a tap pop is running, because drawBubbles advances the same counter.
				if (sprite.x + (-1)*speed > 0) {
					sprite.x += (-1)*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < smallPopFrames.length) {
							if (!b.popping) {
								b.bitmap = smallPopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			else if (sprite.directionX == 1) {   // Go eastward
				// The limit is the screen width minus the bubble size, so the bubble's right edge
				// stops at the screen edge.
				if (sprite.x + 1*speed < screenWidth - smallBubbleSize) {
					sprite.x += 1*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < smallPopFrames.length) {
							if (!b.popping) {
								b.bitmap = smallPopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			break;

		case 1:
			if (sprite.directionX == -1) {   // Go westward
				if (sprite.x + (-1)*speed > 0) {
					sprite.x += (-1)*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < mediumPopFrames.length) {
							if (!b.popping) {
								b.bitmap = mediumPopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			else if (sprite.directionX == 1) {   // Go eastward
				if (sprite.x + 1*speed < screenWidth - mediumBubbleSize) {
					sprite.x += 1*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < mediumPopFrames.length) {
							if (!b.popping) {
								b.bitmap = mediumPopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}

			break;
		case 2:
			if (sprite.directionX == -1) {   // Go westward
				if (sprite.x + (-1)*speed > 0) {
					sprite.x += (-1)*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < largePopFrames.length) {
							if (!b.popping) {
								b.bitmap = largePopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			else if (sprite.directionX == 1) {   // Go eastward
				if (sprite.x + 1*speed < screenWidth - baseBubbleSize) {
					sprite.x += 1*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < largePopFrames.length) {
							if (!b.popping) {
								b.bitmap = largePopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			break;
		case 3:
			if (sprite.directionX == -1) {   // Go westward
				if (sprite.x + (-1)*speed > 0) {
					sprite.x += (-1)*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < largePopFrames.length) {
							if (!b.popping) {
								b.bitmap = largePopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			else if (sprite.directionX == 1) {   // Go eastward
				if (sprite.x + 1*speed < screenWidth - largeSize) {
					sprite.x += 1*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < largePopFrames.length) {
							if (!b.popping) {
								b.bitmap = largePopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}

			break;
		case 4:
			if (sprite.directionX == -1) {   // Go westward
				if (sprite.x + (-1)*speed > 0) {
					sprite.x += (-1)*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < largePopFrames.length) {
							if (!b.popping) {
								b.bitmap = largePopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			else if (sprite.directionX == 1) {   // Go eastward
				if (sprite.x + 1*speed < screenWidth - photoSize) {
					sprite.x += 1*speed;
				}
				else {
					if (sprite instanceof FloatingBubble) {
						FloatingBubble b = (FloatingBubble) sprite;
						if (b.frame < largePopFrames.length) {
							if (!b.popping) {
								b.bitmap = largePopFrames[b.frame];
								b.frame++;
							}
						}
						else {
							b.frame = 0;
							respawnBubble(b);
						}
					}
				}
			}
			break;
		}
	}

	public void moveVertically(int kind, BubbleSprite sprite) {
		switch (kind) {
		case 0:
			// At either limit the bubble steps back one unit and reverses direction.
			if (sprite.directionY == -1) {   // Move upward
				if (sprite.y - 1*speed > 0) {
					sprite.y -= 1*speed;
				}
				else {
					sprite.y += 1*speed;
					sprite.directionY = 1;
				}
			}
			else if (sprite.directionY == 1) {   // Move downward
				if (sprite.y + 1*speed < screenHeight - tinyBubbleSize) {
					sprite.y += 1*speed;
				}
				else {
					sprite.y -= 1*speed;
					sprite.directionY = -1;
				}
			}

			break;
		case 1:
			if (sprite.directionY == -1) {   // Move upward
				if (sprite.y - 1*speed > 0) {
					sprite.y -= 1*speed;
				}
				else {
					sprite.y += 1*speed;
					sprite.directionY = 1;
				}
			}
			else if (sprite.directionY == 1) {   // Move downward
				if (sprite.y + 1*speed < screenHeight - scaledBubbleSize) {
					sprite.y += 1*speed;
				}
				else {
					sprite.y -= 1*speed;
					sprite.directionY = -1;
				}
			}

			break;
		case 2:
			if (sprite.directionY == -1) {   // Move upward
				if (sprite.y - 1*speed > 0) {
					sprite.y -= 1*speed;
				}
				else {
					sprite.y += 1*speed;
					sprite.directionY = 1;
				}
			}
			else if (sprite.directionY == 1) {   // Move downward
				if (sprite.y + 1*speed < screenHeight - bubbleSize) {
					sprite.y += 1*speed;
				}
				else {
					sprite.y -= 1*speed;
					sprite.directionY = -1;
				}
			}
			break;
		case 3:
			if (sprite.directionY == -1) {   // Move upward
				if (sprite.y - 1*speed > 0) {
					sprite.y -= 1*speed;
				}
				else {
					sprite.y += 1*speed;
					sprite.directionY = 1;
				}
			}
			else if (sprite.directionY == 1) {   // Move downward
				if (sprite.y + 1*speed < screenHeight - bigSize) {
					sprite.y += 1*speed;
				}
				else {
					sprite.y -= 1*speed;
					sprite.directionY = -1;
				}
			}

			break;
		case 4:
			if (sprite.directionY == -1) {   // Move upward
				if (sprite.y - 1*speed > 0) {
					sprite.y -= 1*speed;
				}
				else {
					sprite.y += 1*speed;
					sprite.directionY = 1;
				}
			}
			else if (sprite.directionY == 1) {   // Move downward
				if (sprite.y + 1*speed < screenHeight - extraSize) {
					sprite.y += 1*speed;
				}
				else {
					sprite.y -= 1*speed;
					sprite.directionY = -1;
				}
			}
			break;
		}
	}

	public void pause(){
		paused = true;
	}

	// Set by the title screen; nothing in this version reads it.
	public static int spawnMode;

	public void startFloating() {
		paused = false;
	}

	public void stopFloating() {
		pause();
	}

	public void clearObjects() {
		bubbles = null;
	}

	// Builds that many bubbles from the current preferences, as NumberOfBubblesSetter does.
	public void setObjectCount(int count) {
		reloadPreferences();
		createBubbles(count);
	}
}
