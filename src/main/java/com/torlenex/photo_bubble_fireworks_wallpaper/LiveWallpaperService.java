/*
 * Runs an Android live wallpaper. It draws a background picture and bubbles that drift one pixel
 * per frame, pop at the side edges, bounce off the top and bottom, and burst into sparks or pop
 * frames when tapped. The engine's surface callback measures the screen, derives every size from
 * its shorter side and starts the loop. onVisibilityChanged runs applyPreferences, which rebuilds
 * bitmaps, bubbles, spark groups and the background when settings, their saved last values or
 * missing objects call for it. drawFrame draws one frame and re-posts itself on the engine's
 * Handler until visible turns false. Touches only mark bubbles for drawBubbles to animate.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Live wallpaper service whose engine draws the background and the animated bubbles.
 */

public class LiveWallpaperService extends WallpaperService {

    /**
     * The engine most recently handed out. It is kept only so the next onCreateEngine call can
     * remove that engine's queued draw task before replacing it.
     */
    private BubbleEngine engine;

    /**
     * Each call builds a fresh BubbleEngine. Any drawTask still queued on the previous engine's
     * handler is removed first; a null token removes every pending post of that runnable. Only a
     * running drawFrame posts the next frame, so dropping the queued one ends that engine's loop.
     */
    @Override
    public Engine onCreateEngine() {
        if (engine != null) {
            engine.handler.removeCallbacks(engine.drawTask, null);
            engine = null;
        }

        engine = new BubbleEngine();
        return engine;
    }


    /**
     * Holds all wallpaper state: screen-derived sizes, shared bubble and pop-frame bitmaps, the
     * bubble array, the nine shared spark groups and the current background. Settings arrive
     * through applyPreferences, and frames run through drawTask on handler.
     */
    private class BubbleEngine extends Engine {


        /**
         * Bubble overlays for photo hearts and photo bubbles. createBubbleBitmap builds them at
         * photoHeartSize and photoBubbleSize, and makePhotoBubble draws them over each photo, so
         * they must exist before loadPhotoBitmaps runs.
         */
        Bitmap photoHeartBitmap;
        Bitmap photoBubbleBitmap;

        private Context context;
        private SharedPreferences preferences;
        /**
         * Spark picture chosen in settings: 3 hearts, 4 stars, 5 clover, 6 a random icon per
         * spark, 7 the bright bubble and 8 the bear. Any other value leaves sparks drawn with
         * smallBubble.
         */
        public int particleStyle = 3;
        /**
         * Gate for the draw loop. drawFrame returns at once when this is false, and because that
         * return comes before its try block, the loop also stops re-posting itself.
         */
        private boolean visible = false;
        private int screenHeight;
        private int screenWidth;
        /**
         * Travel values are the side lengths used for hit boxes, the bottom bounce limit and the
         * off-screen spawn offset. The Size values scale bitmaps and set the right-hand pop limit.
         * surfaceCreated gives each travel the same number as its size.
         */
        private int largeBubbleTravel;
        private int mediumBubbleTravel;
        private int smallBubbleTravel;
        private int photoHeartTravel;
        private int photoBubbleTravel;
        private int largeBubbleSize;
        private int mediumBubbleSize;
        private int smallBubbleSize;
        private int photoHeartSize;
        private int photoBubbleSize;
        /**
         * One alpha per size class: 255 for large bubbles and for photo bubbles with transparency
         * removed, 175 for medium and 150 for small. Bubbles share these Paint objects rather than
         * owning one each.
         */
        private Paint opaquePaint;
        private Paint semiPaint;
        private Paint faintPaint;
        private Rect screenRect;
        private Random random;
        /**
         * Null until createBubbles runs. onTouchEvent checks for null, but drawBubbles iterates
         * the array directly, so a frame needs applyPreferences to have built it first. Rebuilding
         * replaces every bubble and restarts all positions.
         */
        private Bubble[] bubbles;
        /**
         * Six square pop frames per size class, rebuilt by each createBubbles call. stepHorizontal
         * and drawBubbles both index them with Bubble.frame, which has to stay below 6.
         */
        private Bitmap[] popFramesLarge;
        private Bitmap[] popFramesMedium;
        private Bitmap[] popFramesSmall;
        private Bitmap background;
        /**
         * 0 plays the six pop frames on a tap, 1 throws untinted sparks, and 2 throws sparks
         * tinted by a random PorterDuff colour per spark. It is read once in the constructor and
         * again on every applyPreferences.
         */
        public int burstMode = 1;
        /**
         * Nine groups, three per size class in ascending order: indexes 0 to 2 small, 3 to 5
         * medium, 6 to 8 large. A tap picks one group at random for its class and the bubble keeps
         * a reference to it, so two bubbles can hold the same Spark objects.
         */
        private Spark[][] sparkGroups;
        private Bitmap largeBubble;
        private Bitmap mediumBubble;
        private Bitmap smallBubble;
        /**
         * Bitmap a bubble shows from the moment it is tapped. In burst mode 0 the pop frames
         * replace it on the next frame. In modes 1 and 2 it stays until the sparks are gone and
         * resetBubble assigns the normal image again.
         */
        private Bitmap transparentBubble;
        /**
         * True when at least one stored photo path points to an existing file. It switches
         * createBubbles to photo sprites and lets createBubbleBitmap honour the remove_glare
         * setting.
         */
        private boolean usePhotos = false;
        /**
         * photoSprites follows the order of photoPaths, skipping unreadable files. After
         * loadPhotoBitmaps compacts them, photoHearts holds at most two and photoBubbles at most
         * four photo bitmaps, with no null entries.
         */
        private PhotoSprite[] photoSprites;
        private Bitmap[] photoHearts;
        private Bitmap[] photoBubbles;
        /**
         * Also passed as the type argument to makePhotoBubble, where 1 selects the heart mask and
         * heart overlay and any other value the oval mask.
         */
        private int bubbleShape = 0;   // 0 = round, 1 = heart
        /**
         * Built with the no-argument constructor, so it posts to the looper of the thread that
         * creates the engine. drawTask, onCreateEngine and the visibility and surface callbacks
         * all add or remove posts on this one queue.
         */
        public final Handler handler = new Handler();
        /**
         * Empty until loadPhotoPaths fills it with the existing files, in slot order.
         */
        private String[] photoPaths = new String[]{};
        private SurfaceHolder surfaceHolder;
        /**
         * The same Runnable instance is used for every post, which is what lets removeCallbacks
         * find and drop a queued frame.
         */
        private final Runnable drawTask = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };


        /**
         * Pairs a finished photo bitmap with the bubble kind it will use. createBubbles passes
         * type straight through as Bubble.kind, so it picks the matching travel limits and pop
         * frames.
         */
        private class PhotoSprite {     // holds which type the photo bubble is and a reference to the bitmap

            Bitmap bitmap;
            int type; // 3 = heart, 4 = photo bubble

            public PhotoSprite(Bitmap bitmap, int type) {
                this.bitmap = bitmap;
                this.type = type;
            }
        }

        /**
         * Bubble takes a Spark reference, which initially is null
         */
        private class Bubble extends Sprite {

            /**
             * The spark group attached at tap time; null until the bubble is tapped in burst mode
             * 1 or 2.
             */
            Spark[] sparks;
            /**
             * Counter shared by both pop animations: the edge pop in stepHorizontal and the tap
             * pop in burst mode 0. Values 0 to 5 select a frame, and reaching 6 leads to a reset
             * that sets it back to 0.
             */
            int frame; // frame number used in bubble pop animation
            /**
             * Set by a tap and cleared when the pop finishes. While it is true, a second tap is
             * ignored and stepHorizontal stops advancing edge-pop frames for this bubble.
             */
            boolean popping;

            public Bubble(Bitmap bitmap, int directionX, int directionY, int posX, int posY, int kind, Paint paint, boolean popping, int frame) {
                super(bitmap, directionX, directionY, posX, posY, kind, paint);
                this.frame = frame;
                this.popping = popping;
            }

        }

        /**
         * This class takes in a reference to a Bubble instance, which holds the starting
         * position for the bubble's bitmap when it is displayed during the pop animation.
         */
        private class Spark {

            /**
             * createSparks always passes null here, so start positions come from onTouchEvent
             * instead.
             */
            Bubble bubbleRef;
            /**
             * Pixels per millisecond. drawBubbles multiplies these by the time since startTime, so
             * a spark's position is worked out afresh each frame rather than stepped.
             */
            double velocityX;
            double velocityY;
            Bitmap bitmap;
            /**
             * Weight used in createSparks: a partner spark's velocity is the lead spark's area
             * times its velocity, divided by the partner's own area, with the sign flipped.
             */
            int area;
            int startX;
            int startY;
            /**
             * SystemClock.elapsedRealtime at construction. Each tap resets it, so the trajectory
             * time starts again at 0.
             */
            long startTime;
            /**
             * Each spark owns its Paint so it can fade and be tinted on its own. drawBubbles
             * lowers alpha by 8 per drawn frame, and onTouchEvent restores 255.
             */
            Paint paint;

            /**
             * Carries reference to the bubble if it is popped, xy velocities determine trajectory
             * arc of the sparks.
             */
            public Spark(Bubble bubbleRef, double velocityX, double velocityY, int area, Bitmap bitmap) {
                this.startTime = SystemClock.elapsedRealtime();
                this.velocityX = velocityX;
                this.velocityY = velocityY;
                this.bitmap = bitmap;
                this.bubbleRef = bubbleRef;
                this.area = area;
                // With a null bubble the start stays at 0,0 until onTouchEvent copies the tapped
                // bubble's corner in.
                if (bubbleRef != null) {
                    startX = bubbleRef.posX;
                    startY = bubbleRef.posY;
                }
                paint = new Paint();
                paint.setAlpha(255);

                // Burst mode 2 tints the spark when it is built. applyPreferences re-tints or
                // clears existing groups each time it reads the mode again.
                if (burstMode == 2) {
                    ColorFilter colorFilter = new PorterDuffColorFilter(randomColor(), PorterDuff.Mode.SRC_ATOP);
                    paint.setColorFilter(colorFilter);
                }

            }

            /**
             * Picks one of eight colours with equal chance from a new Random. nextInt(8) gives 0
             * to 7, which always fits the array.
             */
            public int randomColor() {
                Random generator = new Random();
                int x = generator.nextInt(8);
                int[] colors = {Color.GREEN, Color.RED, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW, 0xFFFF9C00, 0xFFB800FF};

                return colors[x];
            }


        }


        /**
         * Handles only ACTION_DOWN. Each bubble's hit box is a square of its travel size from its
         * top-left corner, and every unpopped bubble containing the touch pops, so overlapping
         * bubbles pop together. Example: a large bubble with travel 166 at 100,200 covers x 100 to
         * 265 and y 200 to 365, because Rect.contains excludes the right and bottom edges. A touch
         * at 150,250 pops it.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {

            int x, y;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (bubbles == null) {
                    return;
                }


                x = (int) event.getX();
                y = (int) event.getY();

                for (Bubble bubble : bubbles) {
                    // Large travel is the fallback, covering kind 2 and any kind not listed.
                    int height = largeBubbleTravel; // default for large bubbles
                    switch (bubble.kind) {
                        case 1:
                            height = mediumBubbleTravel;
                            break;
                        case 0:
                            height = smallBubbleTravel;
                            break;
                        case 2:
                            break;
                        case 3:
                            height = photoHeartTravel;
                            break;
                        case 4:
                            height = photoBubbleTravel;
                            break;

                    }

                    Rect bubbleBounds = new Rect(bubble.posX, bubble.posY, bubble.posX + height, bubble.posY + height);

                    if (bubbleBounds.contains(x, y) && !bubble.popping) {

                        // Mode 0 needs no spark group, because drawBubbles swaps in pop frames
                        // from the next frame on.
                        if (burstMode == 1 || burstMode == 2) {

                            Random generator = new Random();
                            int sparkIndex;

                            // Kind picks the size class of group: small bubbles 0 to 2, medium
                            // bubbles and photo bubbles 3 to 5, large bubbles and photo hearts 6
                            // to 8.
                            switch (bubble.kind) {

                                case 0:	// Small bubbles
                                    sparkIndex = generator.nextInt(3);
                                    bubble.sparks = sparkGroups[sparkIndex];
                                    break;

                                case 1: // Medium bubbles
                                    sparkIndex = generator.nextInt(3) + 3;
                                    bubble.sparks = sparkGroups[sparkIndex];

                                    break;

                                case 2: // Large bubbles
                                case 3: // Photo heart bubbles
                                    sparkIndex = generator.nextInt(3) + 6;
                                    bubble.sparks = sparkGroups[sparkIndex];
                                    break;

                                case 4:    // Photo bubbles
                                    sparkIndex = generator.nextInt(3) + 3;
                                    bubble.sparks = sparkGroups[sparkIndex];
                                    break;
                            }

                            // Rewinds the chosen group to this bubble's corner, the current time
                            // and full alpha. The Spark objects are shared, so any other bubble
                            // holding the same group sees its sparks restart here too.
                            for (Spark spark : bubble.sparks) {
                                spark.startX = bubble.posX;
                                spark.startY = bubble.posY;
                                spark.startTime = SystemClock.elapsedRealtime();
                                spark.paint.setAlpha(255);
                            }
                        }

                        // The image is swapped together with setting popping, so the next
                        // drawBubbles pass draws transparentBubble while the pop plays.
                        bubble.bitmap = transparentBubble;
                        bubble.popping = true;

                    }
                }
            }
        }

        /**
         * This represents a bubble sprite. A pertinent default paint is passed in and it is
         * set to each sprite to determine light or semi-transparent quality.
         */
        private class Sprite {

            Bitmap bitmap;
            /**
             * Always 1 or -1 once set; stepHorizontal and stepVertical act only on those two
             * values.
             */
            int directionX;
            int directionY;
            /**
             * Top-left corner in screen pixels. It can be negative or past the screen while a
             * bubble enters from off-screen.
             */
            int posX;
            int posY;
            /**
             * Bubble kind: 0 small, 1 medium, 2 large, 3 photo heart, 4 photo bubble. It chooses
             * travel, size and pop frames everywhere.
             */
            int kind;
            Paint paint;


            public Sprite(Bitmap bitmap, int directionX, int directionY, int posX, int posY, int kind, Paint paint) {
                this.bitmap = bitmap;
                this.directionX = directionX;
                this.directionY = directionY;
                this.posX = posX;
                this.posY = posY;
                this.kind = kind;
                this.paint = paint;
            }


        }


        /**
         * Hiding clears visible and drops any queued frame, which stops the loop whether a frame
         * is queued or already running. Showing runs applyPreferences, which ends by restarting
         * the loop, so settings changed while hidden take effect on return.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            // Preferences are fetched again only if missing; the constructor normally sets them.
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }
            if (!visible) {
                this.visible = false;
                handler.removeCallbacks(drawTask, null);
            } else {
                applyPreferences(preferences);
            }
        }

        /**
         * Reads the burst mode so the field matches settings from the start. It decodes
         * transparentBubble once and registers the surface callback that measures the screen and
         * starts drawing.
         */
        private BubbleEngine() {
            context = getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            surfaceHolder = getSurfaceHolder();
            burstMode = preferences.getInt("burst_pref", 1);
            transparentBubble = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_bubble);

            surfaceHolder.addCallback(new SurfaceHolder.Callback() {


                // Left empty: sizes and screenRect stay as measured in surfaceCreated when the
                // surface changes size.
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                // Measures the surface, derives every size from the shorter side and starts the
                // draw loop. Bitmap builders and random positions all read these sizes, so they
                // need to be set before applyPreferences builds bubbles. createScaledBitmap
                // rejects a size of 0, and nextInt(0) throws.
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    visible = true;

                    screenHeight = surfaceHolder.getSurfaceFrame().height();
                    screenWidth = surfaceHolder.getSurfaceFrame().width();

                    if (screenHeight == 0 || screenWidth == 0) {  // fall back to the display size if the surface frame has no size yet
                        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                        Point p = new Point();
                        display.getSize(p);
                        screenHeight = p.y;
                        screenWidth = p.x;

                    }

                    // Worked example for a 1080 by 2340 surface: shortSide 1080 gives large
                    // (int)(1080 / 6.5) = 166, medium (int)(166 * .7) = 116, small (int)(166 *
                    // .35) = 58, photo heart (int)(1080 / 4.2) = 257 and photo bubble 166.
                    int shortSide = Math.min(screenHeight, screenWidth);
                    screenRect = new Rect(0, 0, screenWidth, screenHeight);
                    opaquePaint = new Paint();
                    opaquePaint.setAlpha(255);
                    semiPaint = new Paint();
                    semiPaint.setAlpha(175);
                    faintPaint = new Paint();
                    faintPaint.setAlpha(150);

                    random = new Random();
                    largeBubbleSize = (int) (shortSide / 6.5);
                    largeBubbleTravel = largeBubbleSize;
                    mediumBubbleSize = (int) (largeBubbleSize * .7);
                    mediumBubbleTravel = (int) (largeBubbleTravel * .7);
                    smallBubbleSize = (int) (largeBubbleSize * .35);
                    smallBubbleTravel = (int) (largeBubbleTravel * .35);
                    photoHeartSize = (int)(shortSide / 4.2);
                    photoHeartTravel = photoHeartSize;
                    photoBubbleSize = largeBubbleSize;
                    photoBubbleTravel = photoBubbleSize;

                    /* Read the display metrics */
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    display.getMetrics(metrics);

                    // Starts the draw loop; drawFrame keeps re-posting itself while visible is
                    // true. A frame already queued is dropped first, so only one loop runs.
                    handler.removeCallbacks(drawTask, null);
                    handler.post(drawTask);
                }

                // Stops the loop when the surface goes away. drawFrame's early return on an
                // invalid surface does not stop it, because that path still re-posts.
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    visible = false;
                    handler.removeCallbacks(drawTask, null);
                }

            });
        }

        /**
         * Create and set the currently selected background image, and
         * establish how many bubbles will be created.
         */
        private void applyPreferences(SharedPreferences preferences) {

            // Runs first because createBubbleBitmap reads usePhotos to choose the glare image, and
            // loadPhotoBitmaps reads the photoPaths this fills.
            usePhotos = loadPhotoPaths();

            /* Determine which burst mode is set.  1 = bursts, 2 = rainbow burst, 0 = no burst  */
            burstMode = preferences.getInt("burst_pref", 1);

            particleStyle = preferences.getInt("particle_pref", 3);
            bubbleShape = preferences.getInt("bubble_shape", 0);
            // bubble_shape_last and BUBBLE_EDIT_FLAG are change markers. The flag forces every
            // base bitmap and photo bitmap to be rebuilt, and the home-screen engine writes both
            // back once it has reloaded.
            int bubbleShapeLast = preferences.getInt("bubble_shape_last", 0);
            boolean photosEdited = preferences.getBoolean("BUBBLE_EDIT_FLAG", false);

            // Each base bubble is built on first use and rebuilt only when the edit flag is set. A
            // shape change alone leaves these five bitmaps as they were.
            if (largeBubble == null || photosEdited) {
                largeBubble = createBubbleBitmap(2);
            }

            if (mediumBubble == null || photosEdited) {
                mediumBubble = createBubbleBitmap(1);
            }

            if (smallBubble == null || photosEdited) {
                smallBubble = createBubbleBitmap(0);
            }

            // The photo overlays have to be ready before loadPhotoBitmaps, which draws them over
            // every photo.
            if (photoHeartBitmap == null || photosEdited) {
                photoHeartBitmap = createBubbleBitmap(3);
            }

            if (photoBubbleBitmap == null || photosEdited) {
                photoBubbleBitmap = createBubbleBitmap(4);
            }


            // The preview engine reloads photos on every call and never writes the markers back,
            // so the home-screen engine still sees the edit flag and the shape change later.
            if (isPreview()) {
                loadPhotoBitmaps();
            } else {
                if (photosEdited || photoBubbles == null || photoHearts == null || photoSprites == null || bubbleShapeLast != bubbleShape) {

                    loadPhotoBitmaps();
                    // commit writes synchronously, so the cleared flag is stored before the next
                    // visibility change reads it.
                    preferences.edit().putInt("bubble_shape_last", bubbleShape).putBoolean("BUBBLE_EDIT_FLAG", false).commit();

                }
            }

            // last_bubble_count defaults to -1, which differs from the default count of 7, so a
            // first run always builds bubbles and records the count.
            int bubbleCount = preferences.getInt("bubble_count", 7);
            int bubbleCountLast = preferences.getInt("last_bubble_count", -1);




            boolean a_photo_bubble_has_changed = false;

            // Only the home-screen engine tracks spark style and photo-slot changes, because both
            // write markers back into preferences. The preview relies on the null check for
            // sparkGroups further down.
            if (!isPreview()) {
            /* Determine if sparks are different: if they are, create them anew */
                int particleStyleLast = preferences.getInt("particle_pref_last", 1);
                // The stored default of 1 differs from the default style 3, so a first run
                // rebuilds the groups unless the style itself is 1.
                boolean dif_spark_style = particleStyle != particleStyleLast;

                if (dif_spark_style) {
                    createSparkGroups(particleStyle);
                    preferences.edit().putInt("particle_pref_last", particleStyle).commit();
                }

                /* Check whether any bubble's picture status has changed since last time. */

                for (int index = 0; index < 7; index++) {
                    /* "last_time_bubble_had_pic" is a boolean entry in SharedPrefs that is
                     *  only used to compare with the "bubble_has_pic" to determine if that bubble's status
                     *  has changed.
                     *
                     *   Default returns false if index is uninitialized  */

                    String lastTimeKey = "last_time_bubble_had_pic_" + index;
                    String bubbleHasPicKey = "bubble_has_pic_" + index;

                    boolean last_time_bubble_had_pic = preferences.getBoolean(lastTimeKey, false);
                    boolean bubble_has_pic = preferences.getBoolean(bubbleHasPicKey, false);

                    // Keys with suffixes 0 to 6 are compared. A changed slot copies its new status
                    // into the last_time key, so each change forces a rebuild only on the apply
                    // that first sees it.
                    if (last_time_bubble_had_pic != bubble_has_pic) {
                        a_photo_bubble_has_changed = true;
                        preferences.edit().putBoolean(lastTimeKey, bubble_has_pic).commit();
                    }
                }


            }


            // Rebuilding throws away every bubble's position and pop state. It happens only when
            // the photos were edited, no bubbles exist yet, the count or a photo slot changed, or
            // the engine is a preview.
            if (photosEdited || bubbles == null || bubbleCountLast != bubbleCount || a_photo_bubble_has_changed || isPreview()) {
                createBubbles(bubbleCount);

            }

            // Recorded after the rebuild so the next call sees no change in count.
            if (bubbleCountLast != bubbleCount) {
                preferences.edit().putInt("last_bubble_count", bubbleCount).commit();
            }


            // A first run builds the groups; otherwise existing sparks are retinted. Mode 2 draws
            // a fresh random colour for every spark on each call, and mode 1 removes the tint.
            // Mode 0 leaves tints alone, since sparks are not drawn then.
            if (sparkGroups == null) {
                createSparkGroups(particleStyle);
            } else if (burstMode == 2) {
                for (Spark[] sparkGroup : sparkGroups) {
                    if (sparkGroup == null) {
                        continue;
                    }
                    for (Spark spark : sparkGroup) {
                        ColorFilter colorFilter = new PorterDuffColorFilter(spark.randomColor(), PorterDuff.Mode.SRC_ATOP);
                        spark.paint.setColorFilter(colorFilter);
                    }
                }
            } else if (burstMode == 1) {
                for (Spark[] sparkGroup : sparkGroups) {
                    if (sparkGroup == null) {
                        continue;
                    }
                    for (Spark spark : sparkGroup) {
                        spark.paint.setColorFilter(null);
                    }
                }
            }


            // image_path holds the literal string NULL when no photo background is chosen. In that
            // case a bundled picture is picked through the background_pref key.
            boolean photoBackgroundChanged = preferences.getBoolean("background_image_changed", false);
            String imagePath = preferences.getString("image_path", "NULL");
            if (!imagePath.equals("NULL")) {
                // Decoding is skipped unless this is a preview, the background flag is set or
                // nothing is loaded yet, so repeated visibility changes keep the current bitmap.
                if (isPreview() || photoBackgroundChanged || background == null) {
					/* Determine the degree to rotate image based on exif data */
                    int angle = 0;
                    try {
                        // Any exception while reading EXIF leaves the angle at 0, so the photo is
                        // drawn unrotated.
                        angle = imagePath.equals("NULL") ? 0 : readExifRotation(imagePath);
                    } catch (Exception ignored) {
                    }

                    // The screen height is the target for the larger image side. A null result
                    // keeps the previous background, and drawFrame skips drawing a background
                    // while it is null.
                    Bitmap backgroundBit = decodeSampledBitmap(imagePath, angle, screenHeight);

                    if (backgroundBit != null) {
                        // extractThumbnail scales and centre-crops to exactly the screen size, so
                        // drawFrame can draw it into screenRect without distortion.
                        background = ThumbnailUtils.extractThumbnail(backgroundBit, screenWidth, screenHeight);
                        backgroundBit.recycle();
                    }
                }
                // Both branches restart the loop. Removing first keeps a single drawTask in the
                // queue.
                visible = true;
                handler.removeCallbacks(drawTask, null);
                handler.post(drawTask);
            } else {
                if (isPreview() || photoBackgroundChanged || background == null) {
                    // Unknown keys fall back to the telescope image already set as the default.
                    int resource = R.drawable.telescope;
                    String whichImage = preferences.getString("background_pref", "laser_telescope");
                    if (whichImage.equals("laser_telescope")) {
                        resource = R.drawable.telescope;
                    } else if (whichImage.equals("red_rose")) {
                        resource = R.drawable.rose;
                    } else if (whichImage.equals("polar_bear")) {
                        resource = R.drawable.jumping_bear;
                    } else if (whichImage.equals("sunflowers")) {
                        resource = R.drawable.sunflowers;
                    } else if (whichImage.equals("frogs")) {
                        resource = R.drawable.frogs;
                    } else if (whichImage.equals("volcano")) {
                        resource = R.drawable.volcano;
                    } else if (whichImage.equals("fish")) {
                        resource = R.drawable.fish;
                    } else if (whichImage.equals("light_bulb")) {
                        resource = R.drawable.light_bulb;
                    } else if (whichImage.equals("coronal_ejection")) {
                        resource = R.drawable.coronal_ejection;
                    } else if (whichImage.equals("blue_sky")) {
                        resource = R.drawable.blue_sky;
                    } else if (whichImage.equals("black")) {
                        resource = R.drawable.black_background;
                    } else if (whichImage.equals("bubble_nebula")) {
                        resource = R.drawable.bubble_nebula;
                    } else if (whichImage.equals("spiral_galaxy")) {
                        resource = R.drawable.spiral_galaxy;
                    } else if (whichImage.equals("yellow_bird")) {
                        resource = R.drawable.yellow_bird;
                    } else if (whichImage.equals("amy_dog")) {
                        resource = R.drawable.amy;
                    } else if (whichImage.equals("cat")) {
                        resource = R.drawable.cat;
                    }


                    Bitmap backgroundBit = BitmapFactory.decodeResource(getResources(), resource);
                    background = ThumbnailUtils.extractThumbnail(backgroundBit, screenWidth, screenHeight);
                    backgroundBit.recycle();
                }

                visible = true;
                handler.removeCallbacks(drawTask, null);
                handler.post(drawTask);
            }

            // Only the home-screen engine clears the flag, so a preview does not hide the change
            // from it.
            if (!isPreview() && photoBackgroundChanged) {
                // Reset the flag so the background is not reloaded next time.
                preferences.edit().putBoolean("background_image_changed", false).commit();
            }
        }

        /**
         * Respawns a bubble just outside one of the four edges, chosen with equal chance, heading
         * inward, then restores its normal image. Entering from the left or top starts one travel
         * length off-screen. Entering from the right or bottom starts at screenWidth or
         * screenHeight.
         */
        private void resetBubble(Bubble bubble) {
            if (bubble == null) {
                return;
            }
            int bubbleHeight = largeBubbleTravel;
            switch (bubble.kind) {
                case 2:
                    break;
                case 1:
                    bubbleHeight = mediumBubbleTravel;
                    break;
                case 0:
                    bubbleHeight = smallBubbleTravel;
                    break;
                case 3:
                    bubbleHeight = photoHeartTravel;
                    break;
                case 4:
                    bubbleHeight = photoBubbleTravel;
                    break;
            }

            int i = new Random().nextInt(4);
            switch (i) {
                case 0: // right to left
                    bubble.directionX = -1;
                    // The cross-axis direction is random. stepVertical turns a bubble around on
                    // its first frame if it starts at or above the top heading up.
                    bubble.directionY = randomSign();
                    bubble.posX = screenWidth;
                    bubble.posY = randomY(bubble.kind);
                    break;
                case 1: // left to right
                    bubble.directionX = 1;
                    bubble.directionY = randomSign();
                    bubble.posX = bubbleHeight * -1;
                    bubble.posY = randomY(bubble.kind);
                    break;
                case 2: // top to bottom
                    bubble.directionY = 1;
                    bubble.directionX = randomSign();
                    bubble.posY = bubbleHeight * -1;
                    bubble.posX = randomX(bubble.kind);

                    break;
                case 3: // bottom to top
                    bubble.directionY = -1;
                    bubble.directionX = randomSign();
                    bubble.posY = screenHeight;
                    bubble.posX = randomX(bubble.kind);
                    break;
                default:
                    break;

            }

            // Replaces a pop frame or the tap image with the normal bitmap. Photo kinds draw a
            // random photo again, so a respawned photo bubble can show a different picture.
            assignBubbleBitmap(bubble.kind, bubble);
        }

        /**
         * Kinds 0 to 2 share the base bitmaps, and 3 and 4 go through pickBubbleBitmap. Any other
         * kind keeps its current bitmap.
         */
        public void assignBubbleBitmap(int bubbleKind, Bubble bubble) {
            switch (bubbleKind) {
                case 0:
                    bubble.bitmap = smallBubble;
                    break;
                case 1:
                    bubble.bitmap = mediumBubble;
                    break;
                case 2:
                    bubble.bitmap = largeBubble;
                    break;
                case 3:
                    bubble.bitmap = pickBubbleBitmap(3);

                    break;

                case 4:
                    bubble.bitmap = pickBubbleBitmap(4);

            }
        }

        /**
         * Pop bubble pop bitmap animation frames are created here, of three sizes.
         *
         * @param whichFrames Determines whether frames used in pop  Bitmap frame array will be
         *                    large, medium, or small. (0 = small, 1 = med. 2 = large.)
         */
        public void loadPopFrames(int whichFrames) {
            // All six source frames are decoded on every call, then scaled square to the size
            // class picked by whichFrames. Any other value decodes them and changes nothing.
            Bitmap[] largeFrames = new Bitmap[6];
            largeFrames[0] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b1);
            largeFrames[1] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b2);
            largeFrames[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b3);
            largeFrames[3] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b4);
            largeFrames[4] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b5);
            largeFrames[5] = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_b6);

            switch (whichFrames) {
                case 0:
                    popFramesSmall = new Bitmap[6];
                    int smallFrameIndex = 0;
                    for (Bitmap frame : largeFrames) {
                        Bitmap smallerFrame = Bitmap.createScaledBitmap(frame, smallBubbleSize, smallBubbleSize, false);
                        popFramesSmall[smallFrameIndex] = smallerFrame;
                        smallFrameIndex++;
                    }
                    break;
                case 1:
                    popFramesMedium = new Bitmap[6];
                    int mediumFrameIndex = 0;
                    for (Bitmap frame : largeFrames) {
                        Bitmap smallerFrame = Bitmap.createScaledBitmap(frame, mediumBubbleSize, mediumBubbleSize, false);
                        popFramesMedium[mediumFrameIndex] = smallerFrame;
                        mediumFrameIndex++;
                    }
                    break;
                case 2:
                    popFramesLarge = new Bitmap[6];
                    int largeFrameIndex = 0;
                    for (Bitmap frame : largeFrames) {
                        Bitmap smallerFrame = Bitmap.createScaledBitmap(frame, largeBubbleSize, largeBubbleSize, false);
                        popFramesLarge[largeFrameIndex] = smallerFrame;
                        largeFrameIndex++;
                    }
                    break;


            }
        }

        /**
         * Builds nine groups by calling createSparks with 8 and 40, which gives each group an even
         * count from 8 to 40. Unknown styles fall back to smallBubble, and sparks whose bitmap is
         * null are skipped when drawing.
         */
        private void createSparkGroups(int particleStyle) {

            /* Arrange spark groups in order according to size. */
            sparkGroups = new Spark[][]{createSparks(smallBubbleSize, 8, 40, particleStyle),
                    createSparks(smallBubbleSize, 8, 40, particleStyle),
                    createSparks(smallBubbleSize, 8, 40, particleStyle),
                    createSparks(mediumBubbleSize, 8, 40, particleStyle),
                    createSparks(mediumBubbleSize, 8, 40, particleStyle),
                    createSparks(mediumBubbleSize, 8, 40, particleStyle),
                    createSparks(largeBubbleSize, 8, 40, particleStyle),
                    createSparks(largeBubbleSize, 8, 40, particleStyle),
                    createSparks(largeBubbleSize, 8, 40, particleStyle),

            };
        }

        /**
         * Without photos, each bubble gets a random size class and its own bitmap scaled from the
         * round or heart image. The nextInt mapping is inverted: 2 gives a small kind 0 bubble and
         * 0 a large kind 2 bubble. With photos, each bubble copies a random photo sprite, so the
         * same photo can appear several times. Pop frames are rebuilt at the end of every call.
         */
        public void createBubbles(int maxBubbles) {

            /* Fill in a bubble array size of 'maxBubbles' to be created */
            bubbles = new Bubble[maxBubbles];

            if (!usePhotos) {
                Bitmap shapeBit;

                /* Pick the round or heart bubble image according to the chosen shape. */
                if (bubbleShape == 0) {
                    shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
                } else {
                    shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
                }

                Bubble bubble = null;
                for (int index = 0; index < maxBubbles; index++) {
                    int bubbleKind = new Random().nextInt(3);
                    switch (bubbleKind) {
                        case 2:
                            Bitmap smallBubbleBit = Bitmap.createScaledBitmap(shapeBit, smallBubbleSize, smallBubbleSize, false);
                            bubble = new Bubble(smallBubbleBit, randomSign(), randomSign(), randomX(0), randomY(0), 0, faintPaint, false, 0);
                            break;
                        case 1:
                            Bitmap mediumBubbleBit = Bitmap.createScaledBitmap(shapeBit, mediumBubbleSize, mediumBubbleSize, false);
                            bubble = new Bubble(mediumBubbleBit, randomSign(), randomSign(), randomX(1), randomY(1), 1, semiPaint, false, 0);
                            break;
                        case 0:
                            Bitmap largeBubbleBit = Bitmap.createScaledBitmap(shapeBit, largeBubbleSize, largeBubbleSize, false);
                            bubble = new Bubble(largeBubbleBit, randomSign(), randomSign(), randomX(2), randomY(2), 2, opaquePaint, false, 0);
                            break;
                    }
                    bubbles[index] = bubble;
                }

            } else {


                for (int index = 0; index < maxBubbles; index++) {
                    Bubble bubble;
                    if (photoSprites != null && photoSprites.length > 0) {
                        int photoIndex = new Random().nextInt(photoSprites.length);
                        PhotoSprite sprite = photoSprites[photoIndex];
                        Paint paint;
                        // remove_bubble_transparency chooses the fully opaque paint over the
                        // 175-alpha paint for photo bubbles.
                        boolean removeAlpha = preferences.getBoolean("remove_bubble_transparency", false);
                        paint = removeAlpha ? opaquePaint : semiPaint;
                        bubble = new Bubble(sprite.bitmap, randomSign(), randomSign(), randomX(sprite.type), randomY(sprite.type), sprite.type, paint, false, 0);

                    } else {
                        // Without usable photos every bubble becomes a medium kind 1 bubble scaled
                        // from the shared mediumBubble, so mediumBubble must exist before this
                        // call.
                        Bitmap unavailableBubble = Bitmap.createScaledBitmap(mediumBubble, mediumBubbleSize, mediumBubbleSize, false);
                        bubble = new Bubble(unavailableBubble, randomSign(), randomSign(), randomX(1), randomY(1), 1, semiPaint, false, 0);

                    }

                    bubbles[index] = bubble;
                }

            }
            // drawBubbles and stepHorizontal read these frame arrays, so they are rebuilt with
            // every bubble array.
            loadPopFrames(0);
            loadPopFrames(1);
            loadPopFrames(2);
        }

        /**
         * The remove_glare setting counts only when photos are in use; otherwise the plain round
         * or heart image is used. which selects the size: 0 small, 1 medium, 2 large, 3 photo
         * heart, 4 photo bubble, and any other value medium.
         */
        public Bitmap createBubbleBitmap(int which) {
            Bitmap shapeBit;

            /* If photo bubbles are in use, give the user a choice of whether to include the
               bubble's glare */
            if (usePhotos) {
                boolean removeGlare = preferences.getBoolean("remove_glare", false);
                if (!removeGlare) {
                    if (bubbleShape == 0) {
                        shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
                    } else {
                        shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
                    }
                } else {
                    if (bubbleShape == 0) {
                        shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_no_glare);
                    } else {
                        shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble_no_glare);
                    }
                }
            } else {
                if (bubbleShape == 0) {
                    shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
                } else {
                    shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble);
                }

            }

            /* Since we may have a different size bubble (largeBubble, mediumBubble, smallBubble),
               scale the image to fit the chosen size.
            */
            switch (which) {
                case 0:
                    return Bitmap.createScaledBitmap(shapeBit, smallBubbleSize, smallBubbleSize, false);
                case 1:
                    return Bitmap.createScaledBitmap(shapeBit, mediumBubbleSize, mediumBubbleSize, false);
                case 2:
                    return Bitmap.createScaledBitmap(shapeBit, largeBubbleSize, largeBubbleSize, false);
                case 3:
                    return Bitmap.createScaledBitmap(shapeBit, photoHeartSize, photoHeartSize, false);
                case 4:
                    return Bitmap.createScaledBitmap(shapeBit, photoBubbleSize, photoBubbleSize, false);

                default:
                    return Bitmap.createScaledBitmap(shapeBit, mediumBubbleSize, mediumBubbleSize, false);
            }
        }

        /**
         * This is the method that draws the background image or photo, and then the bubbles.
         */
        public void drawFrame() {

            if (!visible) {
                return;
            }

            // The next frame is posted in finally with no delay, so the loop runs as often as the
            // handler and lockCanvas allow. Bubbles move one pixel per frame and so speed up with
            // the frame rate. Sparks use elapsed time and do not.
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // Returning here still runs finally, which re-posts drawTask. The loop keeps
                // polling until the surface is valid or visible turns false.
                if (!holder.getSurface().isValid()) {
                    return;
                }
                c = holder.lockCanvas();
                if (c != null) {
                    if (background != null && !background.isRecycled()) {
                        c.drawBitmap(background, null, screenRect, null);
                    }
                    drawBubbles(c); //The drawBubbles method does all the animation and updating

                }
            } finally {
                // Posting back only a canvas that was actually obtained keeps each lock paired
                // with one unlock.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
                handler.post(drawTask);
            }
        }

        /**
         * Each bubble is moved, then its pop is advanced, then it is drawn, so its sparks end up
         * under the bubble's own image. Needs bubbles and the pop frame arrays from createBubbles.
         */
        public void drawBubbles(Canvas c) {
            for (Bubble bubble : bubbles) {
                stepHorizontal(bubble.kind, bubble);
                stepVertical(bubble.kind, bubble);
                if (bubble.popping) {
                    switch (burstMode) {
                        case 0: // Popping with no sparkles
                            // Mode 0 shows one pop frame per draw. Photo hearts use the large
                            // frames here and photo bubbles the medium frames. After the sixth
                            // frame the bubble leaves popping and respawns.
                            if (bubble.frame < popFramesLarge.length) {
                                switch (bubble.kind) {
                                    case 2:
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame++;
                                        break;
                                    case 1:
                                        bubble.bitmap = popFramesMedium[bubble.frame];
                                        bubble.frame++;
                                        break;
                                    case 0:
                                        bubble.bitmap = popFramesSmall[bubble.frame];
                                        bubble.frame++;
                                        break;
                                    case 3:
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame++;
                                        break;
                                    case 4:
                                        bubble.bitmap = popFramesMedium[bubble.frame];
                                        bubble.frame++;
                                        break;
                                }
                            } else {
                                bubble.frame = 0;
                                bubble.popping = false;
                                resetBubble(bubble);
                            }

                            break;
                        case 1: // Popping with sparkles
                        case 2: // same as mode 1 but with many colors selected on launch

                            Spark[] sparks = bubble.sparks;

                            boolean allSparksOffScreen = false;
                            int sparksOffCount = 0;

                            if (sparks != null) {

                                for (Spark spark : sparks) {
                                    // Time is in milliseconds since the tap. x = startX + vx * t
                                    // and y = startY + vy * t + 0.005 * t squared, a constant
                                    // downward pull. For vx 1.0, vy -2.0 and t 100, the offsets
                                    // are 100 and -200 + 50 = -150.
                                    double time = SystemClock.elapsedRealtime() - spark.startTime;

                                    int xOffset = (int) (spark.velocityX * time);
                                    int xDistance = Math.abs(xOffset);
                                    int posX = spark.startX + xOffset;

                                    int yOffset = (int) ((spark.velocityY * time) + (Math.pow(time, 2) / 2) * .01);
                                    int yDistance = Math.abs(yOffset);
                                    int posY = spark.startY + yOffset;

                                    // A spark counts as off-screen once its offset from the start
                                    // reaches the screen size on either axis, not when it crosses
                                    // an edge, so faded sparks keep flying until then. With vy 0
                                    // on a 2340-pixel-high screen, the vertical test trips near t
                                    // 684.
                                    if (xDistance < screenWidth && yDistance < screenHeight) {

                                        if (spark.bitmap != null && !spark.bitmap.isRecycled()) {
                                            c.drawBitmap(spark.bitmap, posX, posY, spark.paint);
                                        }
                                        // Fades by 8 per drawn frame, so a spark starting at 255
                                        // reaches 0 after 32 frames.
                                        int alpha = spark.paint.getAlpha();
                                        alpha -= 8;
                                        if (alpha < 0) {
                                            alpha = 0;
                                        }
                                        spark.paint.setAlpha(alpha);
                                    } else { // Spark is off-screen
                                        sparksOffCount++;
                                    }
                                }
                            }

                            // The pop ends only when every spark in the group is past its distance
                            // limit.
                            if (sparks != null && sparksOffCount == sparks.length) {
                                allSparksOffScreen = true;
                            }

                            if (allSparksOffScreen) {
                                bubble.popping = false;
                                resetBubble(bubble);
                            }
                            break;
                    }
                }


                // Drawn last so the bubble sits above its sparks; recycled bitmaps are skipped.
                if (bubble.bitmap != null && !bubble.bitmap.isRecycled()) {
                    c.drawBitmap(bubble.bitmap, bubble.posX, bubble.posY, bubble.paint);
                }
            }
        }

        /**
         * Decodes the bright bubble and scales it square to size, for spark style 7.
         */
        public Bitmap createBrightBubble(int size) {
            Bitmap bubbleBit = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_bright);
            return Bitmap.createScaledBitmap(bubbleBit, size, size, false);
        }

        /**
         * This method is used to produce spark arrays.
         *
         * @param size          Bubble size from which the area of the sparks is derived.
         * @param minSpark      Lowest number of sparks.
         * @param maxSpark      Upper bound (exclusive) of the number of sparks.
         * @param particleStyle Particle style chosen in the settings.
         * @return The sparks of one burst.
         */


        private Spark[] createSparks(int size, int minSpark, int maxSpark, int particleStyle) {

            Random generator = new Random();
            int range = maxSpark - minSpark;
            // nextInt(32) + 8 gives 8 to 39, and odd counts are raised by one. Groups therefore
            // hold an even number from 8 to 40, and every spark at an even index has a partner
            // after it.
            int sparkCount = generator.nextInt(range) + minSpark;

            if (sparkCount % 2 != 0) {
                sparkCount += 1; // Make sure spark count is even
            }

            Spark[] sparks = new Spark[sparkCount];

            // Speeds are in pixels per millisecond: horizontal 0.5 to 1.5 and vertical 0.5 to 3.5,
            // each with a random sign from randomDirection.
            double xVelocity = randomDirection();
            xVelocity *= generator.nextDouble() + .5;

            double yVelocity = randomDirection();
            yVelocity *= (generator.nextDouble() * 3) + .5;

            // Use half the area of a circle of the given size as the mass of the spark group.
            int area = (int) (Math.PI * Math.pow(size, 2) / 2);

            // Since area is pi times size squared over 2, this radius is size over root 2. For
            // size 166, area is (int)(pi * 13778) = 43284 and the radius 117. That radius is the
            // bitmap side for the first spark and for every later even-index spark.
            double particleRadiusSquared = area / Math.PI;
            int particleRadiusInteger = (int) Math.sqrt(particleRadiusSquared);

            Bitmap sparkBitmap = smallBubble;

            switch (particleStyle) {
                case 3: // Hearts
                    sparkBitmap = createShapeBitmap(3, particleRadiusInteger);
                    break;
                case 4:
                    sparkBitmap = createShapeBitmap(4, particleRadiusInteger);
                    break;
                case 5:
                    sparkBitmap = createShapeBitmap(5, particleRadiusInteger);
                    break;
                case 6: // Random mix
                    sparkBitmap = createShapeBitmap(6, particleRadiusInteger);
                    break;
                case 7: // Bright bubble
                    sparkBitmap = createBrightBubble(particleRadiusInteger);
                    break;
                case 8: // Pooh bubble
                    sparkBitmap = createShapeBitmap(8, particleRadiusInteger);
                    break;
            }

            // Index 0 carries the whole group area. For size 166, its partner at index 1 therefore
            // moves at least 43284 / 24526, about 1.76 times as fast, in the opposite direction.
            Spark firstSpark = new Spark(null, xVelocity, yVelocity, area, sparkBitmap);


            sparks[0] = firstSpark;

            for (int index = 1; index < sparkCount; index++) {

                /* Divide up the spark pie slices using constraints of conservation of momentum. */
                if ((index % 2) == 1) {
                    // Odd indexes pair with the spark before them. The area is random from area/15
                    // to area/15 + area - area/2 - 1, which is 2885 to 24526 for size 166. The
                    // velocity is chosen so area times velocity over the pair sums to zero.
                    // Example: a lead of area 43284 with vx 1.0 and a partner of area 21642 gives
                    // the partner vx -2.0.
                    int sparkArea = generator.nextInt(area - area / 2) + area / 15;
                    double pairedXVelocity = sparks[index - 1].area * sparks[index - 1].velocityX * -1 / sparkArea;
                    double pairedYVelocity = sparks[index - 1].area * sparks[index - 1].velocityY * -1 / sparkArea;

                    // This partner's bitmap follows its own area: area 2885 gives (int)
                    // sqrt(918.3) = 30 pixels.
                    particleRadiusInteger = (int) Math.sqrt(sparkArea / Math.PI);

                    sparkBitmap = smallBubble;

                    switch (particleStyle) {
                        case 3:
                            sparkBitmap = createShapeBitmap(3, particleRadiusInteger);
                            break;
                        case 4:
                            sparkBitmap = createShapeBitmap(4, particleRadiusInteger);
                            break;
                        case 5:
                            sparkBitmap = createShapeBitmap(5, particleRadiusInteger);
                            break;
                        case 6: // Random mix

                            sparkBitmap = createShapeBitmap(6, particleRadiusInteger);
                            break;
                        case 7: // Bright bubbles
                            sparkBitmap = createBrightBubble(particleRadiusInteger);
                            break;
                        case 8: // Pooh bubble
                            sparkBitmap = createShapeBitmap(8, particleRadiusInteger);
                            break;
                    }


                    Spark partnerSpark = new Spark(null, pairedXVelocity, pairedYVelocity, sparkArea, sparkBitmap);
                    sparks[index] = partnerSpark;

                } else {
                    // Even slots start a new pair with a fresh random direction and speed. Their
                    // bitmap is sized from the group radius (via particleRadiusSquared), not from
                    // this spark's own sparkArea.
                    xVelocity = randomDirection();
                    xVelocity *= generator.nextDouble() + .5;

                    yVelocity = randomDirection();
                    yVelocity *= (generator.nextDouble() * 3) + .5;

                    // This area still sets the next partner's speed through the momentum rule
                    // above.
                    int sparkArea = generator.nextInt(area - area / 2) + area / 15;
                    particleRadiusInteger = (int) Math.sqrt(particleRadiusSquared);

                    sparkBitmap = smallBubble;

                    switch (particleStyle) {
                        case 3:
                            sparkBitmap = createShapeBitmap(3, particleRadiusInteger);
                            break;
                        case 4:
                            sparkBitmap = createShapeBitmap(4, particleRadiusInteger);
                            break;
                        case 5:
                            sparkBitmap = createShapeBitmap(5, particleRadiusInteger);
                            break;
                        case 6: // Random mix
                            sparkBitmap = createShapeBitmap(6, particleRadiusInteger);
                            break;
                        case 7: // Bright bubbles
                            sparkBitmap = createBrightBubble(particleRadiusInteger);
                            break;
                        case 8: // Pooh bubble
                            sparkBitmap = createShapeBitmap(8, particleRadiusInteger);
                            break;
                    }

                    Spark leadSpark = new Spark(null, xVelocity, yVelocity, sparkArea, sparkBitmap);
                    sparks[index] = leadSpark;
                }
            }

            return sparks;
        }

        /**
         * Decodes a fresh icon on every call and scales it square. Style 6 picks any of the four
         * icons, the moon included, separately for each spark. Unlisted shapes scale mediumBubble
         * instead.
         */
        public Bitmap createShapeBitmap(int shape, int size) {
            Bitmap shapeBit = mediumBubble;
            int[] iconImages = new int[]{
                    R.drawable.hearts,    // 0
                    R.drawable.star_big,   // 1
                    R.drawable.clover,    // 2
                    R.drawable.moon       // 3
            };

            switch (shape) {

                case 3: // Hearts
                    shapeBit = BitmapFactory.decodeResource(getResources(), iconImages[0]);
                    break;
                case 4: // Stars
                    shapeBit = BitmapFactory.decodeResource(getResources(), iconImages[1]);
                    break;
                case 5: // Clover
                    shapeBit = BitmapFactory.decodeResource(getResources(), iconImages[2]);
                    break;
                case 6: // Mix
                    int randomIndex = new Random().nextInt(4);
                    shapeBit = BitmapFactory.decodeResource(getResources(), iconImages[randomIndex]);
                    break;
                case 8: // Bear
                    shapeBit = BitmapFactory.decodeResource(getResources(), R.drawable.pooh);
                    break;
            }
            return Bitmap.createScaledBitmap(shapeBit, size, size, false);
        }

        /**
         * Crops the photo to a centred square and masks it to a heart when type is 1, or a circle
         * otherwise. It then shrinks the result to leave a margin inside the bubble and draws the
         * bubble image over it. Callers pass bubbleShape as type, not the sprite kind 3 or 4.
         */
        public Bitmap makePhotoBubble(Bitmap userPhoto, Bitmap bubbleImage, int size, int type) {

            // Output bitmap of size 'size'
            Bitmap returnBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnBitmap);

            int shortSide = Math.min(userPhoto.getWidth(), userPhoto.getHeight());
            // extractThumbnail centre-crops to a square of the short side, so a 4000 by 3000 photo
            // becomes 3000 by 3000 before masking.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(userPhoto, shortSide, shortSide);

            Bitmap maskedPhoto = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskedPhoto);

            final Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);

            final Rect maskRect = new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
            final RectF rectF = new RectF(maskRect);


            // Clearing to fully transparent first leaves every pixel outside the mask at alpha 0.
            maskCanvas.drawARGB(0, 0, 0, 0);
            switch (type) {
                case 1: // heart bubble
                    Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart_mask);
                    // rescale so size fits the height and width
                    Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, shortSide, shortSide, false);
                    maskCanvas.drawBitmap(scaledMask, maskRect, maskRect, maskPaint);
                    break;
                default: // circular bubble
                    maskCanvas.drawOval(rectF, maskPaint);
                    break;
            }

            // SRC_IN keeps photo pixels only where the mask has already drawn, using the mask's
            // alpha, which cuts the photo to the shape.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskCanvas.drawBitmap(thumbnail, maskRect, maskRect, maskPaint);

            // Draw the masked photo centered, slightly smaller than the bubble
            int photoSize = size - MainActivity.dpToPx(6.0f, context);
            Bitmap resizedPhoto = Bitmap.createScaledBitmap(maskedPhoto, photoSize, photoSize, false);
            // Worked example: if size is 257 and dpToPx returns 16, photoSize is 241 and the inset
            // is 128 - 120 = 8 on each side.
            int inset = (size / 2) - (photoSize / 2);
            canvas.drawBitmap(resizedPhoto, inset, inset, null);

            // Heart bubbles use the heart image, with or without glare; others use the bubble image passed in
            if (type == 1) {
                boolean remove_glare = preferences.getBoolean("remove_glare", false);
                bubbleImage = Bitmap.createScaledBitmap(!remove_glare
                        ? BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble)
                        : BitmapFactory.decodeResource(getResources(), R.drawable.heart_bubble_no_glare),
                        size, size, false);
            }

            // Set the bubble to the canvas last
            canvas.drawBitmap(bubbleImage, 0, 0, null);

            return returnBitmap;
        }

        /**
         * Picks a random loaded photo for kind 3 or 4. Missing arrays or entries fall back to
         * largeBubble for hearts and mediumBubble for photo bubbles, as happens when
         * loadPhotoBitmaps never filled the arrays.
         */
        public Bitmap pickBubbleBitmap(int type) {
            switch (type) {

                case 3: // heart bubbles
                    if (photoHearts == null || photoHearts.length == 0) {
                        return largeBubble;
                    } else {
                        int index = new Random().nextInt(photoHearts.length);
                        Bitmap photoHeart = photoHearts[index];
                        if (photoHeart == null) {
                            return largeBubble;
                        } else {
                            return photoHeart;
                        }
                    }
                case 4: // photo bubbles
                    if (photoBubbles == null || photoBubbles.length == 0) {
                        return mediumBubble;
                    } else {
                        int index = new Random().nextInt(photoBubbles.length);
                        Bitmap photoBubble = photoBubbles[index];
                        if (photoBubble == null) {
                            return mediumBubble;
                        } else {
                            return photoBubble;
                        }
                    }

                default: // generic and unknown bubbles
                    return mediumBubble;
            }
        }

        /**
         * Returns 0 to screenWidth - 1 whatever the kind, and replaces the random field on each
         * call. Needs screenWidth above 0, because nextInt(0) throws.
         */
        public int randomX(int bubbleKind) {
            random = new Random();
            int x = random.nextInt(screenWidth);
            return x;
        }

        /**
         * Allows a start up to one travel length above the top. For a 2340-pixel screen and travel
         * 166, nextInt(2506) - 166 gives -166 to 2339. Unknown kinds start at 0.
         */
        public int randomY(int bubbleKind) {
            Random generator = new Random();
            switch (bubbleKind) {
                case 2:
                    return generator.nextInt(screenHeight + largeBubbleTravel) - largeBubbleTravel;
                case 1:
                    return generator.nextInt(screenHeight + mediumBubbleTravel) - mediumBubbleTravel;
                case 0:
                    return generator.nextInt(screenHeight + smallBubbleTravel) - smallBubbleTravel;
                case 3:
                    return generator.nextInt(screenHeight + photoHeartTravel) - photoHeartTravel;
                case 4:
                    return generator.nextInt(screenHeight + photoBubbleTravel) - photoBubbleTravel;
                default:
                    return 0;
            }

        }

        /**
         * nextInt(2) + 1 is 1 or 2, and only 2 is even, so the result is 1 or -1 with equal
         * chance.
         */
        public int randomDirection() {
            return (((new Random()).nextInt(2) + 1) % 2 == 0) ? 1 : -1;
        }

        /**
         * Uses the whole int range. Negative odd values give a remainder of -1, which is still not
         * 0, so even values give 1 and odd ones -1.
         */
        private int randomSign() {
            if (new Random().nextInt() % 2 == 0) {
                return 1;
            } else {
                return -1;
            }
        }

        /**
         * Only the four pure rotations are mapped. Flipped or transposed orientations and a read
         * failure give 0.
         */
        private int readExifRotation(String filePath) {
            // The ExifInterface constructor reads the file and throws IOException when it cannot.
            // A missing orientation tag counts as ORIENTATION_NORMAL.
            int result;
            /*find file rotation angle  */
            try { // for TAG_ORIENTATION:
                int orientation = new ExifInterface(filePath)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                result = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        result = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270;
                        break;
                }
            } catch (IOException e) {
                Log.e("Photo EXIF", "Unable to get image exif orientation", e);
                result = 0;
            }
            return result;
        }

        /**
         * Decodes in two passes, first only the bounds and then the pixels at a power-of-two
         * sample size, and finally rotates by the EXIF angle. Any failure returns what has been
         * decoded so far, which is null during the first pass.
         */
        private Bitmap decodeSampledBitmap(String imagePath, int rotateAngle, int imageHeight) {

            File imageFile = new File(imagePath);
            Bitmap bitmap = null;

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int inSampleSize;
            try {
                FileInputStream inputStream = new FileInputStream(imageFile);
                // With inJustDecodeBounds set, this returns null and only fills outWidth and
                // outHeight. The sample size is 2 to the rounded log2 of the larger side over
                // imageHeight. A 4000 by 3000 image against 2340 gives log2 1.71 = 0.77, rounded
                // to 1: sample size 2 and a 2000 by 1500 decode. An image 8000 wide gives 1.77,
                // rounded to 2: sample size 4.
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                // Calculate inSampleSize
                if (options.outHeight > imageHeight || options.outWidth > imageHeight) {
                    // Ratio of the requested size to the larger side of the image
                    final double ratio = (double) imageHeight / Math.max(options.outHeight, options.outWidth);

                    // Round the sample size to a power of two.
                    inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(ratio) / Math.log(0.5)));
                } else {
                    // Images already within the target decode at full size.
                    inSampleSize = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return bitmap;
            }


            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            try {
                FileInputStream inputStream = new FileInputStream(imageFile);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                // Rotate the image by the EXIF angle
                Matrix matrix = new Matrix();
                matrix.postRotate(rotateAngle);
                // Rotation creates a new bitmap. If the second decode returned null, getWidth
                // throws and the catch returns null.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, false);
            } catch (Exception e) {
                e.printStackTrace();
                return bitmap;
            }

            return bitmap;
        }

        /* Load the paths to each of the 6 chosen photos and return confirmation of whether
        *  or not 'usePhotos' should be set to true. This happens if even a single photo has
        *  been set.
        *
        *  This method is used in applyPreferences() to determine whether the bubbles
        *  should show the user's photos. */
        public boolean loadPhotoPaths() {
            // Slots 1 to 6 are checked in order and only paths whose file exists are kept, so
            // photoPaths has no gaps and keeps slot order.
            ArrayList<String> active_paths = new ArrayList<>(6);
            boolean set_to_true = false;
            int pathIndex = 0;

            for (int slot = 1; slot < 7; slot++) {
                String bubblePath = "bubble_photo_path_" + slot;
                String BUBBLE_HAS_PIC = "bubble_has_pic_" + slot;
                String photoString = preferences.getString(bubblePath, null);

                if (photoString != null) {
                    File check = new File(photoString);
                    if (check.exists()) {
                        active_paths.add(photoString);
                        set_to_true = true;
                        pathIndex++;
                    } else {

                        // Passing null to putString removes the key, and the has-pic flag is
                        // cleared with it. The comparison later in applyPreferences then sees the
                        // slot as having no picture.
                        preferences.edit().putString(bubblePath, null).commit(); // Clear if pic disappears
                        preferences.edit().putBoolean(BUBBLE_HAS_PIC, false).commit(); // Clear if pic disappears
                    }
                }
            }

            photoPaths = new String[pathIndex];
            pathIndex = 0;
            for (String element : active_paths) {
                photoPaths[pathIndex] = element;
                pathIndex++;
            }

            return set_to_true;
        }

        /**
         * Needs the image read permission for the running Android version: READ_EXTERNAL_STORAGE
         * below API 33 and READ_MEDIA_IMAGES from 33 on. Without it, every photo array keeps its
         * previous value. Paths containing Bubble1 or Bubble2 become heart bitmaps and the rest
         * photo bubbles, each wrapped in a PhotoSprite.
         */
        public void loadPhotoBitmaps() {


            if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    )
            ) {

                // Fixed slots: two hearts (slots 1 and 2) and four photo bubbles.
                photoBubbles = new Bitmap[4];
                photoHearts = new Bitmap[2];
                // Sized for every path and trimmed after the loop, since unreadable files are
                // skipped without taking a slot.
                photoSprites = new PhotoSprite[photoPaths.length];

                if (photoPaths.length > 0) {
                    int heartIndex = 0;
                    int bubbleIndex = 0;
                    int spriteIndex = 0;

                    for (String path : photoPaths) {

                        if (path != null) {
                            if (path.contains("Bubble1") || path.contains("Bubble2")) { //Save the photos of slots 1 and 2 as hearts
                                Bitmap userPhoto = BitmapFactory.decodeFile(path);
                                if (userPhoto == null) { // Not a readable picture: leave it out.
                                    continue;
                                }
                                photoHearts[heartIndex] = makePhotoBubble(userPhoto, photoHeartBitmap, photoHeartSize, bubbleShape);
                                photoSprites[spriteIndex] = new PhotoSprite(photoHearts[heartIndex], 3);
                                heartIndex++;
                            } else { //Save all the other photos as general bubbles
                                Bitmap userPhoto = BitmapFactory.decodeFile(path);
                                if (userPhoto == null) {
                                    continue;
                                }
                                photoBubbles[bubbleIndex] = makePhotoBubble(userPhoto, photoBubbleBitmap, photoBubbleSize, bubbleShape);
                                photoSprites[spriteIndex] = new PhotoSprite(photoBubbles[bubbleIndex], 4);
                                bubbleIndex++;
                            }
                            // Reached only for a decoded photo, which keeps spriteIndex equal to
                            // the number of filled sprites.
                            spriteIndex++;


                        }
                    }
                    // Photos left out leave no empty sprites at the end.
                    photoSprites = Arrays.copyOf(photoSprites, spriteIndex);

                }

                // Empty fixed slots are dropped so pickBubbleBitmap never picks a null entry. An
                // empty array makes it fall back to the plain bubbles.
                ArrayList<Bitmap> heartList = new ArrayList<>(2);
                for (Bitmap heart : photoHearts) {
                    if (heart != null) {
                        heartList.add(heart);
                    }
                }

                photoHearts = new Bitmap[heartList.size()];

                int index = 0;
                for (Bitmap heart : heartList) {
                    photoHearts[index] = heart;
                    index++;
                }


                ArrayList<Bitmap> regList = new ArrayList<>(4);
                for (Bitmap photoBubble : photoBubbles) {
                    if (photoBubble != null) {
                        regList.add(photoBubble);
                    }
                }

                photoBubbles = new Bitmap[regList.size()];
                int bubbleIndex = 0;
                for (Bitmap photoBubble : regList) {
                    photoBubbles[bubbleIndex] = photoBubble;
                    bubbleIndex++;
                }
            }
        }


        /**
         * Move the sprite horizontally; when it reaches a side edge, step through the Bitmap
         * pop frames and then respawn the bubble.
         *
         * @param bubbleKind - The bubble's kind determines which Bitmap pop frames to use
         * @param sprite     - The sprite providing direction factors and position.
         */
        public void stepHorizontal(int bubbleKind, Sprite sprite) {
            // Moves one pixel per frame. Going left, the bubble stops at posX 1; going right, it
            // stops where posX + 1 reaches screenWidth - size, for example 913 for width 1080 and
            // size 166. At the edge it stays put while six pop frames play, one per frame, and on
            // the seventh call it resets.
            switch (bubbleKind) {
                case 2: // large bubble
                    // at the left edge, play the pop frames and then respawn
                    if (sprite.directionX == -1) {
                        if (sprite.posX - 1 > 0) {
                            sprite.posX--;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesLarge.length) {
                                    // While popping is set, the tap animation owns the bitmap, so
                                    // edge frames pause.
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    }

                    // at the right edge, play the pop frames and then respawn
                    else if (sprite.directionX == 1) {
                        if (sprite.posX + 1 < screenWidth - largeBubbleSize) {
                            sprite.posX++;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesLarge.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    }
                    break;


                // Same rule with the medium frames and mediumBubbleSize as the right-hand limit.
                case 1: // medium bubble
                    if (sprite.directionX == -1) {
                        if (sprite.posX - 1 > 0) {
                            sprite.posX--;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesMedium.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesMedium[bubble.frame];
                                        bubble.frame += 1;
                                    }

                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    } else if (sprite.directionX == 1) {
                        if (sprite.posX + 1 < screenWidth - mediumBubbleSize) {
                            sprite.posX++;
                        } else {

                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesMedium.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesMedium[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    }
                    break;

                // Same rule with the small frames and smallBubbleSize.
                case 0: // small bubbles
                    if (sprite.directionX == -1) {
                        if (sprite.posX - 1 > 0) {
                            sprite.posX--;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesSmall.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesSmall[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }

                        }
                    } else if (sprite.directionX == 1) {
                        if (sprite.posX + 1 < screenWidth - smallBubbleSize) {
                            sprite.posX++;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesSmall.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesSmall[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }

                            }
                        }
                    }
                    break;
                // Photo hearts use the large frames with photoHeartSize as the right-hand limit.
                case 3: // Photo heart bubble
                    if (sprite.directionX == -1) {
                        if (sprite.posX - 1 > 0) {
                            sprite.posX--;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesLarge.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    }

                    // at the right edge, play the pop frames and then respawn
                    else if (sprite.directionX == 1) {
                        if (sprite.posX + 1 < screenWidth - photoHeartSize) {
                            sprite.posX++;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesLarge.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    }

                    break;
                // Photo bubbles also use the large frames here, with photoBubbleSize as the
                // right-hand limit.
                case 4: // Photo bubble
                    if (sprite.directionX == -1) {
                        if (sprite.posX - 1 > 0) {
                            sprite.posX--;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesLarge.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    }

                    // at the right edge, play the pop frames and then respawn
                    else if (sprite.directionX == 1) {
                        if (sprite.posX + 1 < screenWidth - photoBubbleSize) {
                            sprite.posX++;
                        } else {
                            if (sprite instanceof Bubble) {
                                Bubble bubble = (Bubble) sprite;
                                if (bubble.frame < popFramesLarge.length) {
                                    if (!bubble.popping) {
                                        bubble.bitmap = popFramesLarge[bubble.frame];
                                        bubble.frame += 1;
                                    }
                                } else {
                                    bubble.frame = 0;
                                    resetBubble(bubble);
                                }
                            }
                        }
                    }

                    break;
            }
        }

        /**
         * Moves one pixel per frame and bounces instead of popping. Going up, posY 1 or less turns
         * the bubble down; going down, it turns once posY + 1 reaches screenHeight - travel, which
         * is 2173 for 2340 and travel 166. The turning frame already steps one pixel the new way.
         * A bubble at posY -100 heading up turns down on its first frame. Unknown kinds do not
         * move vertically.
         */
        public void stepVertical(int bubbleKind, Sprite sprite) {

            switch (bubbleKind) {
                case 2: // large bubble
                    // if at the top edge, switch directionY to positive
                    if (sprite.directionY == -1) {
                        if (sprite.posY - 1 > 0) {
                            sprite.posY--;
                        } else {

                            sprite.posY++;
                            sprite.directionY = 1;
                        }
                    }

                    // if at the bottom edge, switch directionY to negative
                    else if (sprite.directionY == 1) {
                        if (sprite.posY + 1 < screenHeight - largeBubbleTravel) {
                            sprite.posY++;
                        } else {

                            sprite.posY--;
                            sprite.directionY = -1;
                        }
                    }
                    break;
                // Same bounce with mediumBubbleTravel as the bottom limit.
                case 1: // medium bubble
                    if (sprite.directionY == -1) {
                        if (sprite.posY - 1 > 0) {
                            sprite.posY--;
                        } else {

                            sprite.posY++;
                            sprite.directionY = 1;
                        }
                    } else if (sprite.directionY == 1) {
                        if (sprite.posY + 1 < screenHeight - mediumBubbleTravel) {
                            sprite.posY++;
                        } else {

                            sprite.posY--;
                            sprite.directionY = -1;
                        }
                    }
                    break;
                // Same bounce with smallBubbleTravel as the bottom limit.
                case 0: // small bubble

                    // if at the top edge, switch directionY to positive
                    if (sprite.directionY == -1) {
                        if (sprite.posY - 1 > 0) {
                            sprite.posY--;
                        } else {

                            sprite.posY++;
                            sprite.directionY = 1;
                        }
                    }

                    // if at the bottom edge, switch directionY to negative
                    else if (sprite.directionY == 1) {
                        if (sprite.posY + 1 < screenHeight - smallBubbleTravel) {
                            sprite.posY++;
                        } else {

                            sprite.posY--;
                            sprite.directionY = -1;

                        }
                    }
                    break;
                // Same bounce with photoHeartTravel as the bottom limit.
                case 3: // heart

                    // if at the top edge, switch directionY to positive
                    if (sprite.directionY == -1) {
                        if (sprite.posY - 1 > 0) {
                            sprite.posY--;
                        } else {

                            sprite.posY++;
                            sprite.directionY = 1;

                        }
                    }

                    // if at the bottom edge, switch directionY to negative
                    else if (sprite.directionY == 1) {
                        if (sprite.posY + 1 < screenHeight - photoHeartTravel) {
                            sprite.posY++;
                        } else {

                            sprite.posY--;
                            sprite.directionY = -1;

                        }
                    }
                    break;
                // Same bounce with photoBubbleTravel as the bottom limit.
                case 4: // photo bubble

                    // if at the top edge, switch directionY to positive
                    if (sprite.directionY == -1) {
                        if (sprite.posY - 1 > 0) {
                            sprite.posY--;
                        } else {
                            sprite.posY++;
                            sprite.directionY = 1;
                        }
                    }

                    // if at the bottom edge, switch directionY to negative
                    else if (sprite.directionY == 1) {
                        if (sprite.posY + 1 < screenHeight - photoBubbleTravel) {
                            sprite.posY++;
                        } else {
                            sprite.posY--;
                            sprite.directionY = -1;
                        }
                    }
                    break;

            }
        }

    }
}
