/*
 * Animates bubbles drifting inside a view and pops them on touch, either by playing four pop
 * frames or by throwing out a burst of particles. Bubbles come in three sizes (type 0 small, 1
 * medium, 2 large), and all their pixel sizes are derived from one large size. onDraw calls
 * drawBubbles, which moves each bubble with moveHorizontal and moveVertical, advances any pop and
 * draws, then invalidates so drawing repeats every frame. A touch marks a bubble popped and, in
 * the burst modes, attaches one of nine prebuilt particle sets; once the frames or particles are
 * spent the bubble respawns at a random edge. createBubbles must run before bubbles appear, since
 * drawing and movement index its bubbles and pop frames.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class FloatingObjectsDialogView extends View {

    /**
     * Width and height in pixels used as movement and respawn bounds; they start at a 280 dp
     * fallback and setSize replaces them.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Pixels a bubble moves per axis on each draw, and also the step used in every edge test of
     * moveHorizontal and moveVertical.
     */
    public int speed;
    /**
     * Number of bubbles; the constructor also passes it to createBurstSets as the shape argument,
     * so with 6 each burst particle gets one of four decor images chosen at random.
     */
    public int bubbleCount = 6;
    /**
     * Static, so it is shared by every instance and read by BurstParticle when a particle is
     * built.
     */
    public static int effectMode = 1; // 0 = pop frames, 1 = particle burst, 2 = colored particle burst
    private Context context;
    /**
     * Four scaled pop frames per size, filled by loadPopFrames and indexed by Bubble.frame.
     */
    private Bitmap[] popFramesSmall, popFramesMedium, popFramesLarge;
    /**
     * Image a bubble shows from the moment it is touched until it respawns.
     */
    private Bitmap popBitmap;

    private Random random;
    private Bubble[] bubbles;
    /**
     * Shared unpopped images per size; respawning puts these back on a bubble, and smallBubble is
     * the fallback particle image.
     */
    private Bitmap largeBubble;
    private Bitmap mediumBubble;
    private Bitmap smallBubble;
    /**
     * Sizes in pixels, with medium 0.7 and small 0.35 of large. The travel values equal the sizes
     * and bound where a bubble may go vertically and where randomY may place it.
     */
    private int largeSize;
    private int mediumSize;
    private int smallSize;
    private int largeTravel;
    private int mediumTravel;
    private int smallTravel;

    /**
     * Nine particle sets, three per size in the order small, medium, large; onTouchEvent picks
     * from them by index range.
     */
    private BurstParticle[][] burstSets;
    /**
     * Shared by all bubbles of one size: small bubbles use faded (alpha 150), medium semi (175),
     * large opaque (255).
     */
    private Paint opaquePaint, semiPaint, fadedPaint;

    private SharedPreferences prefs;
    /**
     * Read from the "bubble_shape" preference here and again by reloadPreferences.
     */
    private int bubbleShape = 0;

    public FloatingObjectsDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        bubbleShape = prefs.getInt("bubble_shape", 0);
        // Fallback bounds give randomX and randomY a positive range before setSize runs, since
        // nextInt throws on zero or less.
        viewWidth = MainActivity.dpToPx(280.0F, context); // default fallback
        viewHeight = MainActivity.dpToPx(280.0F, context); // default fallback
        speed = 1; // default
        popBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_bubble);

        opaquePaint = new Paint();
        opaquePaint.setAlpha(255);
        semiPaint = new Paint();
        semiPaint.setAlpha(175);
        fadedPaint = new Paint();
        fadedPaint.setAlpha(150);

        random = new Random();

        // If dpToPx gives 144 px here, medium is (int) 100.8 = 100 and small is (int) 50.4 = 50.
        // These sizes must be set before the bitmaps below are scaled to them.
        largeSize = MainActivity.dpToPx(48.0F, context);
        largeTravel = largeSize;
        mediumSize = (int) (largeSize * 0.7);
        mediumTravel = (int) (largeSize * 0.7);
        smallSize = (int) (largeSize * 0.35);
        smallTravel = (int) (largeSize * 0.35);

        largeBubble = createBubbleBitmap(2);
        mediumBubble = createBubbleBitmap(1);
        smallBubble = createBubbleBitmap(0);

        // Particle sets are built once here and reused for every pop.
        createBurstSets(bubbleCount);
    }

    /**
     * Returns 1 when nextInt() is even and -1 when it is odd, including negative odd values where
     * % 2 gives -1.
     */
    private int getRandomDrift() {
        return new Random().nextInt() % 2 == 0 ? 1 : -1;
    }

    /**
     * Builds one burst in pairs: each even-index particle gets a random velocity, and the
     * odd-index particle after it gets the opposite momentum, so radius times velocity cancels
     * within each pair. The count is drawn from min to max - 1 and rounded up to even so every
     * particle has a partner; with 8 and 40 it lands between 8 and 40. max must exceed min, and
     * size must be at least 1, or nextInt gets a bound of zero and throws.
     */
    private BurstParticle[] createBurstParticles(int size, int min, int max, int shape) {
        Random random = new Random();
        int count = random.nextInt(max - min) + min;
        if (count % 2 != 0) count += 1;
        BurstParticle[] particles = new BurstParticle[count];

        // Horizontal speed is 0.5 to 1.5 and vertical 0.5 to 3.5 in either direction, in pixels
        // per millisecond as drawBubbles applies them.
        double xInc = randomSign() * (0.5 + random.nextDouble());
        double yInc = randomSign() * (0.5 + random.nextDouble() * 3);
        // radius is half the area of a circle of radius size and acts as the particle's mass;
        // burstRadius turns it back into a length, about size divided by root 2. For size 48:
        // radius = (int) (2304 * PI / 2) = 3619 and burstRadius = (int) sqrt(1151.96) = 33.
        int radius = (int) (Math.pow(size, 2) * Math.PI / 2);
        int burstRadius = (int) (Math.sqrt(radius / Math.PI));

        Bitmap burstBitmap = smallBubble;
        // Shapes 3 to 8 pick a decor or bright image; any other shape keeps smallBubble.
        switch (shape) {
            case 8: burstBitmap = createDecorBitmap(8, burstRadius); break;
            case 7: burstBitmap = createBrightBitmap(burstRadius); break;
            case 6: burstBitmap = createDecorBitmap(6, burstRadius); break;
            case 5: burstBitmap = createDecorBitmap(5, burstRadius); break;
            case 4: burstBitmap = createDecorBitmap(4, burstRadius); break;
            case 3: burstBitmap = createDecorBitmap(3, burstRadius); break;
        }
        // Particle 0 carries the full radius; every later particle gets a smaller one.
        particles[0] = new BurstParticle(null, xInc, yInc, radius, burstBitmap);

        for (int i = 1; i < count; i++) {
            if (i % 2 == 1) {
                // Moves opposite to the previous particle, scaled by the ratio of their radii
                BurstParticle p = particles[i - 1];
                // r lies from radius / 15 to radius - radius / 2 + radius / 15 - 1; for radius
                // 3619 that is 241 to 2050.
                int r = random.nextInt(radius - radius / 2) + radius / 15;
                // Partner momentum, p.radius times its velocity, reversed and divided by this
                // radius: a partner with radius 3619 and velocityX 1.0 against r = 1000 gives dx =
                // -3.619.
                double dx = p.radius * p.velocityX * -1 / r;
                double dy = p.radius * p.velocityY * -1 / r;
                // Image side follows this particle's own radius, while even-index particles use
                // burstRadius.
                int bitmapSide = (int) Math.sqrt(r / Math.PI);
                Bitmap bitmap = smallBubble;
                switch (shape) {
                    case 8: bitmap = createDecorBitmap(8, bitmapSide); break;
                    case 7: bitmap = createBrightBitmap(bitmapSide); break;
                    case 6: bitmap = createDecorBitmap(6, bitmapSide); break;
                    case 5: bitmap = createDecorBitmap(5, bitmapSide); break;
                    case 4: bitmap = createDecorBitmap(4, bitmapSide); break;
                    case 3: bitmap = createDecorBitmap(3, bitmapSide); break;
                }
                particles[i] = new BurstParticle(null, dx, dy, r, bitmap);
            } else {
                // Fresh random velocity for the next pair, which the following odd particle
                // mirrors.
                xInc = randomSign() * (0.5 + random.nextDouble());
                yInc = randomSign() * (0.5 + random.nextDouble() * 3);
                int r = random.nextInt(radius - radius / 2) + radius / 15;
                Bitmap bitmap = smallBubble;
                switch (shape) {
                    case 8: bitmap = createDecorBitmap(8, burstRadius); break;
                    case 7: bitmap = createBrightBitmap(burstRadius); break;
                    case 6: bitmap = createDecorBitmap(6, burstRadius); break;
                    case 5: bitmap = createDecorBitmap(5, burstRadius); break;
                    case 4: bitmap = createDecorBitmap(4, burstRadius); break;
                    case 3: bitmap = createDecorBitmap(3, burstRadius); break;
                }
                particles[i] = new BurstParticle(null, xInc, yInc, r, bitmap);
            }
        }
        return particles;
    }

    /**
     * Chooses one of four edges: 0 puts the bubble at the right edge moving left, 1 just off the
     * left edge moving right, 2 just above the top moving down, 3 at the bottom moving up; the
     * other axis gets a random drift and position. A bubble with no bitmap is left as it is.
     */
    private void respawnBubble(Bubble b) {
        if (b == null || b.bitmap == null) return;
        Random random = new Random();
        int from = random.nextInt(4);
        switch (from) {
            case 0: b.dirX = -1; b.dirY = getRandomDrift(); b.x = viewWidth; b.y = randomY(b.type); break;
            case 1: b.dirX = 1; b.dirY = getRandomDrift(); b.x = -b.bitmap.getWidth(); b.y = randomY(b.type); break;
            case 2: b.dirX = getRandomDrift(); b.dirY = 1; b.x = randomX(b.type); b.y = -b.bitmap.getHeight(); break;
            case 3: b.dirX = getRandomDrift(); b.dirY = -1; b.x = randomX(b.type); b.y = viewHeight; break;
        }
        // Swaps the pop frame or pop image back to the shared unpopped image for this size.
        assignBitmap(b.type, b);
    }

    /**
     * Any type outside 0 to 2 leaves the bitmap unchanged.
     */
    public void assignBitmap(int type, Bubble b) {
        switch (type) {
            case 2: b.bitmap = largeBubble; break;
            case 1: b.bitmap = mediumBubble; break;
            case 0: b.bitmap = smallBubble; break;
        }
    }

    /**
     * Keeps images 0, 1, 3 and 5 of the six decoded, scaled to this type's size, so each size gets
     * exactly four frames; c always equals i. A type other than 0 to 2 decodes the images and
     * stores nothing.
     */
    public void loadPopFrames(int type) {
        Bitmap[] temp = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b1),
                BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b2),
                BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b3),
                BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b4),
                BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b5),
                BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b6)
        };

        switch (type) {
            case 0:
                popFramesSmall = new Bitmap[4];
                int c = 0, s = 0;
                for (int i = 0; i < temp.length; i++) {
                    if (c == 0 || c == 1 || c == 3 || c == 5) {
                        popFramesSmall[s] = Bitmap.createScaledBitmap(temp[i], smallSize, smallSize, false);
                        s++;
                    }
                    c++;
                }
                break;
            case 1:
                popFramesMedium = new Bitmap[4];
                c = 0; s = 0;
                for (int i = 0; i < temp.length; i++) {
                    if (c == 0 || c == 1 || c == 3 || c == 5) {
                        popFramesMedium[s] = Bitmap.createScaledBitmap(temp[i], mediumSize, mediumSize, false);
                        s++;
                    }
                    c++;
                }
                break;
            case 2:
                popFramesLarge = new Bitmap[4];
                c = 0; s = 0;
                for (int i = 0; i < temp.length; i++) {
                    if (c == 0 || c == 1 || c == 3 || c == 5) {
                        popFramesLarge[s] = Bitmap.createScaledBitmap(temp[i], largeSize, largeSize, false);
                        s++;
                    }
                    c++;
                }
                break;
        }
    }

    /**
     * Replaces all bubbles with n new ones of random type, position and drift, each with its own
     * scaled copy of the base image, then builds the pop frames for all three sizes, which drawing
     * and moveHorizontal index. Sizes and bounds are read at call time, so calling after setSize
     * makes them match the view.
     */
    public void createBubbles(int n) {
        bubbles = new Bubble[n];
        Bitmap base = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
        Bubble b = null;

        for (int i = 0; i < n; i++) {
            int type = new Random().nextInt(3);
            switch (type) {
                case 0:
                    Bitmap small = Bitmap.createScaledBitmap(base, smallSize, smallSize, false);
                    b = new Bubble(small, getRandomDrift(), getRandomDrift(), randomX(0), randomY(0), 0, fadedPaint, false, 0);
                    break;
                case 1:
                    Bitmap medium = Bitmap.createScaledBitmap(base, mediumSize, mediumSize, false);
                    b = new Bubble(medium, getRandomDrift(), getRandomDrift(), randomX(1), randomY(1), 1, semiPaint, false, 0);
                    break;
                case 2:
                    Bitmap largeBaseBubble = Bitmap.createScaledBitmap(base, largeSize, largeSize, false);
                    b = new Bubble(largeBaseBubble, getRandomDrift(), getRandomDrift(), randomX(2), randomY(2), 2, opaquePaint, false, 0);
                    break;
            }
            bubbles[i] = b;
        }
        loadPopFrames(0);
        loadPopFrames(1);
        loadPopFrames(2);
    }

    /**
     * Builds three sets per size at indices 0-2 small, 3-5 medium, 6-8 large; onTouchEvent depends
     * on this order. Each call replaces all nine sets.
     */
    public void createBurstSets(int shape) {
        burstSets = new BurstParticle[][]{
                createBurstParticles(smallSize, 8, 40, shape),
                createBurstParticles(smallSize, 8, 40, shape),
                createBurstParticles(smallSize, 8, 40, shape),
                createBurstParticles(mediumSize, 8, 40, shape),
                createBurstParticles(mediumSize, 8, 40, shape),
                createBurstParticles(mediumSize, 8, 40, shape),
                createBurstParticles(largeSize, 8, 40, shape),
                createBurstParticles(largeSize, 8, 40, shape),
                createBurstParticles(largeSize, 8, 40, shape)
        };
    }

    /**
     * Scales the base image to the size for type, with unknown types getting the medium size;
     * sizes are read at call time.
     */
    public Bitmap createBubbleBitmap(int type) {
        Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
        switch (type) {
            case 0: return Bitmap.createScaledBitmap(source, smallSize, smallSize, false);
            case 1: return Bitmap.createScaledBitmap(source, mediumSize, mediumSize, false);
            case 2: return Bitmap.createScaledBitmap(source, largeSize, largeSize, false);
            default: return Bitmap.createScaledBitmap(source, mediumSize, mediumSize, false);
        }
    }

    /**
     * Runs once per frame: moves each bubble, advances its pop if popped, then draws the bubble's
     * current image over any particles. Movement continues while a bubble is popped.
     */
    public void drawBubbles(Canvas canvas) {
        if (bubbles == null) return;

        for (Bubble b : bubbles) {
            moveHorizontal(b.type, b);
            moveVertical(b.type, b);

            if (b.popped) {
                if (effectMode == 0) {
                    // Mode 0 shows one frame per draw. The bound is the large array's length, four
                    // for every size, so a pop lasts four draws and the fifth respawns the bubble.
                    if (b.frame < popFramesLarge.length) {
                        switch (b.type) {
                            case 0: b.bitmap = popFramesSmall[b.frame++]; break;
                            case 1: b.bitmap = popFramesMedium[b.frame++]; break;
                            case 2: b.bitmap = popFramesLarge[b.frame++]; break;
                        }
                    } else {
                        b.popped = false;
                        b.frame = 0;
                        respawnBubble(b);
                    }
                } else if (effectMode == 1 || effectMode == 2) {
                    if (b.burst != null) {
                        int particlesDone = 0;
                        for (BurstParticle p : b.burst) {
                            // Position comes from elapsed time rather than being accumulated, so
                            // frame rate does not change the path: x moves at velocityX pixels per
                            // ms and y adds a downward term of 0.005 times t squared. For t = 100
                            // ms and velocityY = 1: dy = 100 + 10000 / 2 * 0.01 = 150.
                            long timeElapsed = SystemClock.elapsedRealtime() - p.startTime;
                            int dx = (int) (p.velocityX * timeElapsed);
                            int distanceX = Math.abs(dx);
                            int realX = p.x + dx;
                            int dy = (int) (p.velocityY * timeElapsed + Math.pow(timeElapsed, 2) / 2 * 0.01);
                            int realY = p.y + dy;
                            int distanceY = Math.abs(dy);
                            // A particle is done once its offset reaches the view width or height,
                            // measured from its start and not from the view edges.
                            if (distanceX >= viewWidth || distanceY >= viewHeight) {
                                particlesDone++;
                            } else {
                                canvas.drawBitmap(p.bitmap, realX, realY, p.paint);
                                // Alpha falls by 8 per draw and stops at 0, so a particle starting
                                // at 255 vanishes after 32 draws but still counts as not done
                                // until it travels far enough.
                                int decay = 8;
                                int newAlpha = p.paint.getAlpha() - decay;
                                if (newAlpha < 0) newAlpha = 0;
                                p.paint.setAlpha(newAlpha);
                            }
                        }
                        // The bubble respawns only when every particle in its set is done.
                        if (b.burst != null && particlesDone == b.burst.length) {
                            b.popped = false;
                            respawnBubble(b);
                        }
                    }
                }
            }

            // Drawn last so it sits above its particles; while popping it shows popBitmap or a pop
            // frame.
            canvas.drawBitmap(b.bitmap, b.x, b.y, b.paint);
        }
    }

    /**
     * Scales the bright bubble image to a square of the given side.
     */
    public Bitmap createBrightBitmap(int effectDiameter) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bubble_bright), effectDiameter, effectDiameter, false);
    }

    /**
     * Shapes 3, 4 and 5 use the first three images of the list in order, 6 a random one of all
     * four, 8 its own image; any other shape scales the medium bubble. The result is a square of
     * burstDiameter pixels, which must be positive for createScaledBitmap.
     */
    public Bitmap createDecorBitmap(int shape, int burstDiameter) {
        int[] resources = new int[]{
                R.drawable.hearts,
                R.drawable.star_big,
                R.drawable.clover,
                R.drawable.moon
        };

        Bitmap bitmap = mediumBubble;

        switch (shape) {
            case 8: bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pooh); break;
            case 6: bitmap = BitmapFactory.decodeResource(getResources(),
                    resources[new Random().nextInt(4)]); break;
            case 5: bitmap = BitmapFactory.decodeResource(getResources(), resources[2]); break;
            case 4: bitmap = BitmapFactory.decodeResource(getResources(), resources[1]); break;
            case 3: bitmap = BitmapFactory.decodeResource(getResources(), resources[0]); break;
        }
        return Bitmap.createScaledBitmap(bitmap, burstDiameter, burstDiameter, false);
    }

    /**
     * Static nested, so it reads effectMode directly: in mode 2 at construction the paint gets a
     * random tint. Each particle owns its paint, so fading one leaves the others unchanged.
     */
    private static class BurstParticle {
        double velocityX, velocityY;
        int x, y;
        Bitmap bitmap;
        Paint paint;
        Bubble owner;
        int radius;
        /**
         * Set at construction and reset on each touch; drawBubbles measures the flight from it.
         */
        long startTime = SystemClock.elapsedRealtime();

        public BurstParticle(Bubble owner, double velocityX, double velocityY, int radius, Bitmap bitmap) {
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.bitmap = bitmap;
            this.owner = owner;
            this.radius = radius;
            // createBurstParticles passes no owner, so x and y stay 0 until onTouchEvent moves
            // them to the bubble.
            if (owner != null) {
                this.x = owner.x;
                this.y = owner.y;
            }
            paint = new Paint();
            paint.setAlpha(255);
            // SRC_ATOP tints only the image's non-transparent pixels.
            if (effectMode == 2) paint.setColorFilter(new PorterDuffColorFilter(randomColor(), PorterDuff.Mode.SRC_ATOP));
        }

        /**
         * Picks one of eight colors with equal chance; two are given as ARGB literals.
         */
        public int randomColor() {
            switch (new Random().nextInt(8)) {
                case 0: return Color.GREEN;
                case 1: return Color.RED;
                case 2: return Color.BLUE;
                case 3: return Color.CYAN;
                case 4: return Color.MAGENTA;
                case 5: return Color.YELLOW;
                case 6: return 0xFFFF9C00;
                case 7: return 0xFFB800FF;
            }
            return Color.BLUE;
        }
    }

    /**
     * frame indexes the pop frames, popped marks a touched bubble, and burst points at one of the
     * shared sets.
     */
    private class Bubble extends Sprite {
        int frame;
        boolean popped;
        BurstParticle[] burst;

        public Bubble(Bitmap bitmap, int dirX, int dirY, int x, int y, int type, Paint paint, boolean popped, int frame) {
            super(bitmap, dirX, dirY, x, y, type, paint);
            this.frame = frame;
            this.popped = popped;
        }
    }

    /**
     * type selects size bounds (0 small, 1 medium, 2 large); dirX and dirY are set to -1 or 1
     * throughout this view.
     */
    private class Sprite {
        Bitmap bitmap;
        int dirX, dirY, x, y;
        Paint paint;
        int type;

        public Sprite(Bitmap bitmap, int dirX, int dirY, int x, int y, int type, Paint paint) {
            this.bitmap = bitmap;
            this.dirX = dirX;
            this.dirY = dirY;
            this.x = x;
            this.y = y;
            this.type = type;
            this.paint = paint;
        }
    }

    /**
     * viewWidth must be positive or nextInt throws.
     */
    public int randomX(int type) {
        // Returns 0 to viewWidth - 1 for any type; this also replaces the shared random field.
        random = new Random();
        return random.nextInt(viewWidth);
    }

    /**
     * Returns a y from -travel up to viewHeight - 1, so a bubble may start partly above the view.
     * With viewHeight 840 and large travel 144, nextInt(984) - 144 gives -144 to 839. Unknown
     * types return 0.
     */
    public int randomY(int type) {
        Random random = new Random();
        switch (type) {
            case 2: return random.nextInt(viewHeight + largeTravel) - largeTravel;
            case 1: return random.nextInt(viewHeight + mediumTravel) - mediumTravel;
            case 0: return random.nextInt(viewHeight + smallTravel) - smallTravel;
        }
        return 0;
    }

    /**
     * nextInt(2) + 1 is 1 or 2; 2 gives 1 and 1 gives -1, each with equal chance.
     */
    public int randomSign() {
        return (new Random().nextInt(2) + 1) % 2 == 0 ? 1 : -1;
    }

    /**
     * Derives the three sizes from the shorter side: for 1080 by 1920, large is (int) 166.15 =
     * 166, medium 116 and small 58. Only numbers and layout params change; bitmaps built earlier
     * keep their sizes, while createBubbles and loadPopFrames read the new ones. Layout params
     * must already exist, so the view needs to be in a layout.
     */
    public void setSize(int width, int height) {
        int size = Math.min(height, width);
        viewWidth = width;
        viewHeight = height;
        largeSize = (int) (size / 6.5);
        largeTravel = largeSize;
        mediumSize = (int) (largeSize * 0.7);
        mediumTravel = (int) (largeSize * 0.7);
        smallSize = (int) (largeSize * 0.35);
        smallTravel = (int) (largeSize * 0.35);
        getLayoutParams().height = height;
        getLayoutParams().width = width;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBubbles(canvas);
        // Requests the next frame at once, so the animation runs continuously while the view is
        // shown.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits so only the action kind is compared.
        int action = MotionEvent.ACTION_MASK & event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            if (bubbles == null) {
                return super.onTouchEvent(event);
            }
            float touchEventX = event.getX();
            float touchEventY = event.getY();

            // Every unpopped bubble under the finger pops, so overlapping bubbles pop together.
            for (Bubble b : bubbles) {
                // Hit box is the bubble's current image placed at its top-left corner.
                Rect r = new Rect(b.x, b.y, b.x + b.bitmap.getWidth(), b.y + b.bitmap.getHeight());

                if (r.contains((int) touchEventX, (int) touchEventY) && !b.popped) {
                    if (effectMode == 1 || effectMode == 2) {
                        Random random = new Random();
                        switch (b.type) {
                            // Index ranges match the layout of burstSets: type 0 uses 0-2, type 1
                            // uses 3-5, type 2 uses 6-8.
                            case 0: b.burst = burstSets[random.nextInt(3)]; break;
                            case 1: b.burst = burstSets[3 + random.nextInt(3)]; break;
                            case 2: b.burst = burstSets[6 + random.nextInt(3)]; break;
                        }
                        // Resetting origin, clock and alpha restarts a set that an earlier pop may
                        // already have used.
                        for (BurstParticle p : b.burst) {
                            p.x = b.x;
                            p.y = b.y;
                            p.startTime = SystemClock.elapsedRealtime();
                            p.paint.setAlpha(255);
                        }
                    }
                    // In mode 0 drawBubbles replaces this with pop frames from the next draw.
                    b.bitmap = popBitmap;
                    b.popped = true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves by speed along dirX without bouncing. When the next step would pass the left edge or
     * the right limit viewWidth - size, an unpopped bubble shows the next pop frame on each call,
     * and once frame reaches four it respawns at a random edge. With speed 1 and x = 1 moving
     * left, 1 - 1 = 0 is not above 0, so the first pop frame shows. A popped bubble at an edge
     * advances no frame here and respawns only if frame is already four.
     */
    public void moveHorizontal(int type, Sprite s) {
        switch (type) {
            case 0:
                if (s.dirX == -1) {
                    if (s.x + (-speed) > 0) {
                        s.x += -speed;
                    } else {
                        if (s instanceof Bubble) {
                            Bubble b = (Bubble) s;
                            if (b.frame < popFramesSmall.length) {
                                if (!b.popped) {
                                    b.bitmap = popFramesSmall[b.frame++];
                                }
                            } else {
                                b.frame = 0;
                                respawnBubble(b);
                            }
                        }
                    }
                } else if (s.dirX == 1) {
                    if (s.x + speed < viewWidth - smallSize) {
                        s.x += speed;
                    } else {
                        if (s instanceof Bubble) {
                            Bubble b = (Bubble) s;
                            if (b.frame < popFramesSmall.length) {
                                if (!b.popped) {
                                    b.bitmap = popFramesSmall[b.frame++];
                                }
                            } else {
                                b.frame = 0;
                                respawnBubble(b);
                            }
                        }
                    }
                }
                break;
            case 1:
                if (s.dirX == -1) {
                    if (s.x + (-speed) > 0) {
                        s.x += -speed;
                    } else {
                        if (s instanceof Bubble) {
                            Bubble b = (Bubble) s;
                            if (b.frame < popFramesMedium.length) {
                                if (!b.popped) {
                                    b.bitmap = popFramesMedium[b.frame++];
                                }
                            } else {
                                b.frame = 0;
                                respawnBubble(b);
                            }
                        }
                    }
                } else if (s.dirX == 1) {
                    if (s.x + speed < viewWidth - mediumSize) {
                        s.x += speed;
                    } else {
                        if (s instanceof Bubble) {
                            Bubble b = (Bubble) s;
                            if (b.frame < popFramesMedium.length) {
                                if (!b.popped) {
                                    b.bitmap = popFramesMedium[b.frame++];
                                }
                            } else {
                                b.frame = 0;
                                respawnBubble(b);
                            }
                        }
                    }
                }
                break;
            case 2:
                if (s.dirX == -1) {
                    if (s.x + (-speed) > 0) {
                        s.x += -speed;
                    } else {
                        if (s instanceof Bubble) {
                            Bubble b = (Bubble) s;
                            if (b.frame < popFramesLarge.length) {
                                if (!b.popped) {
                                    b.bitmap = popFramesLarge[b.frame++];
                                }
                            } else {
                                b.frame = 0;
                                respawnBubble(b);
                            }
                        }
                    }
                } else if (s.dirX == 1) {
                    if (s.x + speed < viewWidth - largeSize) {
                        s.x += speed;
                    } else {
                        if (s instanceof Bubble) {
                            Bubble b = (Bubble) s;
                            if (b.frame < popFramesLarge.length) {
                                if (!b.popped) {
                                    b.bitmap = popFramesLarge[b.frame++];
                                }
                            } else {
                                b.frame = 0;
                                respawnBubble(b);
                            }
                        }
                    }
                }
        }
    }

    /**
     * Bounces instead: a step that would reach the top (y - speed not above 0) or the bottom limit
     * viewHeight - travel is taken backwards and the direction flips. Since travel equals the
     * size, the bubble's bottom stays inside the view.
     */
    public void moveVertical(int type, Sprite b) {
        switch (type) {
            case 0:
                if (b.dirY == -1) {
                    if (b.y - speed > 0) {
                        b.y -= speed;
                    } else {
                        b.y += speed;
                        b.dirY = 1;
                    }
                } else if (b.dirY == 1) {
                    if (b.y + speed < viewHeight - smallTravel) {
                        b.y += speed;
                    } else {
                        b.y -= speed;
                        b.dirY = -1;
                    }
                }
                break;
            case 1:
                if (b.dirY == -1) {
                    if (b.y - speed > 0) {
                        b.y -= speed;
                    } else {
                        b.y += speed;
                        b.dirY = 1;
                    }
                } else if (b.dirY == 1) {
                    if (b.y + speed < viewHeight - mediumTravel) {
                        b.y += speed;
                    } else {
                        b.y -= speed;
                        b.dirY = -1;
                    }
                }
                break;
            case 2:
                if (b.dirY == -1) {
                    if (b.y - speed > 0) {
                        b.y -= speed;
                    } else {
                        b.y += speed;
                        b.dirY = 1;
                    }
                } else if (b.dirY == 1) {
                    if (b.y + speed < viewHeight - largeTravel) {
                        b.y += speed;
                    } else {
                        b.y -= speed;
                        b.dirY = -1;
                    }
                }
        }
    }

    /**
     * Type 2 gives every particle a new random tint and type 1 removes tints. Any other value
     * leaves the particles as they are.
     */
    public void setBurstType(int type) {
        // Tints live in each particle's own paint, so this changes the shared sets in place for
        // every later pop; effectMode is left as it is.
        if (burstSets == null || burstSets.length == 0) return;
        if (type == 2) {
            for (BurstParticle[] set : burstSets) {
                for (BurstParticle p : set) {
                    p.paint.setColorFilter(new PorterDuffColorFilter(p.randomColor(), PorterDuff.Mode.SRC_ATOP));
                }
            }
        } else if (type == 1) {
            for (BurstParticle[] set : burstSets) {
                for (BurstParticle p : set) {
                    p.paint.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Only bubbleShape is refreshed; bitmaps and burst sets are not rebuilt.
     */
    public void reloadPreferences() {
        bubbleShape = prefs.getInt("bubble_shape", 0);
    }

}
