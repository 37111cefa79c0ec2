/*
 * Drives LiveWallpaperService's engine through a fake surface and reads back the pixels it paints
 * into a 240 by 480 bitmap. From those pixels it checks the background, the bubbles and the
 * bursts, and how the settings in the default shared preferences are applied. Each test writes
 * preferences, calls start to build the engine and fire its surface callbacks, then runs frames
 * one main-looper task at a time through frames, frameUntil or showsWithin; closeEngine stops
 * whatever engine is still set. Colours are matched against the centre pixel of each drawable, and
 * the engine's private fields bubbles, kind and drawTask are read by reflection.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * LiveWallpaperService driven as the system drives it: the engine's surface callbacks fire on a
 * surface that draws into {@link #screen}, the engine is shown, hidden and touched, and frames run
 * one at a time from the main looper (the engine re-posts each frame at once, so idling the looper
 * would never end while it is visible). Drawables are solid-colour placeholders, so what was drawn
 * is read from the colours of the pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {

    /**
     * Surface size in pixels: start hands it to the holder and to surfaceChanged, and every pixel
     * scan and region below uses it as its bounds.
     */
    private static final int W = 240, H = 480;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every frame paints here, because ScreenSurface.lockCanvas wraps this bitmap, so each frame
     * overwrites it in place and find and share always read the last frame drawn.
     */
    private final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    /**
     * Incremented by unlockCanvasAndPost, so it counts posted frames; the hidden-engine test
     * compares it before and after running the queued tasks.
     */
    private int posted;
    /**
     * Set by start and used by stop, closeEngine and the reflection helpers; a second start
     * replaces it, so a test that starts twice calls stop first.
     */
    private WallpaperService.Engine engine;
    private BaseSurfaceHolder holder;

    @After
    public void closeEngine() {
        if (engine != null) {
            stop();
        }
    }

    @Test
    public void backgroundIsTheNamedPictureOrTheTurnedPhotoCroppedToTheSurface() throws Exception {
        // One bubble only, so it covers little of the screen and assertFills can still reach its
        // 90 and 80 percent shares.
        prefs.edit().putString("background_pref", "red_rose").putBoolean("background_image_changed", true)
                .putInt("bubble_count", 1).commit();
        // The first run is a preview, which the next assertion expects to leave
        // background_image_changed set.
        start(true);
        frames(2);
        int rose = colour(R.drawable.rose);
        assertFills(new Rect(0, 0, W, H), rose);
        assertTrue("a preview leaves the change flag", prefs.getBoolean("background_image_changed", false));
        stop();

        // 300x200, left half red, right half blue, stored as "turn 90 degrees clockwise".
        File photo = photo(new File(app.getCacheDir(), "wallpaper.jpg"), 300, 200, Color.RED, Color.BLUE);
        // The orientation tag asks for a clockwise quarter turn of the stored 300x200 picture,
        // which puts its red left half on top and its blue right half below in a 200x300 portrait.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // background_pref still names red_rose and the change flag is still true from the preview
        // run; the non-preview engine is expected to draw the photo anyway and clear the flag.
        prefs.edit().putString("image_path", photo.getPath()).commit();
        start(false);
        frames(2);
        // Rows near the red/blue edge blend when the photo is scaled.
        assertFills(new Rect(0, 0, W, H / 2 - 4), Color.RED);
        assertFills(new Rect(0, H / 2 + 4, W, H), Color.BLUE);
        assertFalse(prefs.getBoolean("background_image_changed", true));
    }

    @Test
    public void bubblesFollowCountShapeGlareAndTheEditorsPhotos() throws Exception {
        // Shape 1 is expected to give heart bubbles: the heart drawable's colour shows and the
        // plain bubble's does not.
        prefs.edit().putString("background_pref", "black").putInt("bubble_count", 5).putInt("bubble_shape", 1).commit();
        start(false);
        frames(2);
        assertEquals(5, Array.getLength(bubbles()));
        assertTrue(shows(colour(R.drawable.heart_bubble)));
        assertFalse(shows(colour(R.drawable.bubble)));
        // Kept so that an identity check can tell whether hiding and showing rebuilt the array
        // when no setting changed.
        Object kept = bubbles();
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertSame("nothing changed: the same bubbles go on", kept, bubbles());

        // The editor saves cropped photos in slots 1, 3 and 4, round bubbles without glare, and flags the edit.
        // Slot 5's file is no picture: it is left out.
        File saved = photo(new File(app.getCacheDir(), "Bubble1/bubble_image.jpg"), 100, 100, Color.GREEN, Color.GREEN);
        // Slots 3, 4 and 5 are all written as pictures first, which also creates each Bubble
        // folder; slot 5's file is then overwritten with text.
        for (int slot : new int[]{3, 4, 5}) {
            File other = photo(new File(app.getCacheDir(), "Bubble" + slot + "/bubble_image.jpg"), 100, 100, Color.GREEN, Color.GREEN);
            prefs.edit().putString("bubble_photo_path_" + slot, other.getPath()).putBoolean("bubble_has_pic_" + slot, true).commit();
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "Bubble5/bubble_image.jpg"))) {
            out.write("no picture".getBytes());
        }
        // Photo bubbles also need the image permission; without it the next test expects every
        // bubble to stay plain.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Slot 1, the new shape, the glare choice, the count and the edit flag go in one commit,
        // so the engine sees all of them at the next show.
        prefs.edit().putString("bubble_photo_path_1", saved.getPath()).putBoolean("bubble_has_pic_1", true)
                .putInt("bubble_shape", 0).putBoolean("remove_glare", true).putInt("bubble_count", 3)
                .putBoolean("BUBBLE_EDIT_FLAG", true).commit();
        // Hiding and then showing is what applies the stored settings.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        frames(2);
        Object[] bubbles = (Object[]) bubbles();
        assertEquals(3, bubbles.length);
        for (Object bubble : bubbles) {
            // The message names kinds 3 and 4 as the photo bubbles; the next test expects kind 1
            // for plain medium bubbles.
            int kind = ReflectionHelpers.getField(bubble, "kind");
            assertTrue("a photo bubble (slot 1 a photo heart, slots 3 and 4 photo bubbles)", kind == 3 || kind == 4);
        }
        assertTrue(shows(colour(R.drawable.bubble_no_glare)));
        // A tolerance of 60 per channel, because JPEG compression and scaling shift the saved
        // green.
        assertNotNull("the saved photo's green shows inside its bubble", find(Color.GREEN, 60));
        assertFalse(shows(colour(R.drawable.heart_bubble)));
        // The engine is expected to clear the edit flag and to record the shape and count it
        // applied under bubble_shape_last and last_bubble_count.
        assertFalse(prefs.getBoolean("BUBBLE_EDIT_FLAG", true));
        assertEquals(0, prefs.getInt("bubble_shape_last", -1));
        assertEquals(3, prefs.getInt("last_bubble_count", -1));
    }

    @Test
    public void photoSlotsWithoutPermissionOrFileGivePlainBubbles() throws Exception {
        // The photo file exists, but no image permission is granted in this test.
        File saved = photo(new File(app.getCacheDir(), "Bubble1/bubble_image.jpg"), 100, 100, Color.GREEN, Color.GREEN);
        prefs.edit().putString("background_pref", "black").putInt("bubble_count", 4).putBoolean("remove_glare", true)
                .putString("bubble_photo_path_1", saved.getPath()).putBoolean("bubble_has_pic_1", true).commit();
        start(false);
        frames(2);
        for (Object bubble : (Object[]) bubbles()) {
            assertEquals("no image permission: plain medium bubbles", 1, (int) ReflectionHelpers.getField(bubble, "kind"));
        }
        assertTrue(shows(colour(R.drawable.bubble_no_glare)));

        // The file is deleted while its path is still stored. After the next show the slot's path
        // and pic flag are expected to be gone, and the bubbles to have glare again even though
        // remove_glare is still true.
        assertTrue(saved.delete());
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        frames(2);
        assertEquals(null, prefs.getString("bubble_photo_path_1", null));
        assertFalse(prefs.getBoolean("bubble_has_pic_1", true));
        assertTrue("the photo is gone: plain bubbles with glare", shows(colour(R.drawable.bubble)));
        assertFalse(shows(colour(R.drawable.bubble_no_glare)));
    }

    @Test
    public void touchedBubbleBurstsIntoTheChosenParticlesAndComesBack() throws Exception {
        // burst_pref 1 together with particle_pref 3 is expected to give heart particles.
        prefs.edit().putString("background_pref", "black").putInt("bubble_count", 1)
                .putInt("burst_pref", 1).putInt("particle_pref", 3).commit();
        start(false);
        int bubble = colour(R.drawable.bubble);
        // Runs up to 300 frames until the bubble's colour is on screen; the first pixel found is
        // where the touch lands.
        Point at = frameUntil(bubble);
        assertNotNull("the bubble is drawn", at);

        touch(at);
        // One frame after the touch already has to show the burst in place of the bubble.
        frames(1);
        assertFalse("the bubble is gone", shows(bubble));
        assertTrue("heart particles", showsWithin(colour(R.drawable.hearts)));

        // The test expects the bubble back within 300 frames once the clock has moved on 10
        // seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertNotNull("the bubble comes back", frameUntil(bubble));
    }

    @Test
    public void randomColourBurstAndPopFramesWithoutBurst() throws Exception {
        // burst_pref 2 with particle_pref 7 is expected to give particles drawn from the eight
        // colours listed below.
        prefs.edit().putString("background_pref", "black").putInt("bubble_count", 1)
                .putInt("burst_pref", 2).putInt("particle_pref", 7).commit();
        start(false);
        int bubble = colour(R.drawable.bubble);
        touch(frameUntil(bubble));
        assertTrue("particles in random colours", showsWithin(Color.GREEN, Color.RED, Color.BLUE, Color.CYAN,
                Color.MAGENTA, Color.YELLOW, 0xFFFF9C00, 0xFFB800FF));

        // burst_pref 0 is expected to play the six pop drawables, one per frame and in order, with
        // no particles.
        prefs.edit().putInt("burst_pref", 0).commit();
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        // Moves the clock so that the bubble popped above is drawn again before the second touch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        touch(frameUntil(bubble));
        int[] popFrames = {R.drawable.bubble_b1, R.drawable.bubble_b2, R.drawable.bubble_b3,
                R.drawable.bubble_b4, R.drawable.bubble_b5, R.drawable.bubble_b6};
        for (int popFrame : popFrames) {
            frames(1);
            assertTrue(shows(colour(popFrame)));
        }
        assertNotNull("the bubble comes back", frameUntil(bubble));
    }

    @Test
    public void hiddenStopsDrawingAndShownAgainAppliesTheNewSettings() throws Exception {
        prefs.edit().putString("background_pref", "black").putInt("bubble_count", 2).commit();
        start(false);
        // Counts queue messages whose callback is the engine's drawTask; exactly one means
        // surfaceCreated, surfaceChanged and the show together started a single loop.
        assertEquals("the surface and the show start one draw loop", 1, queuedFrames());
        frames(2);
        engine.onVisibilityChanged(false);
        int drawn = posted;
        // Capped at 10 tasks, because a loop that kept re-posting would never leave the queue
        // idle; once hiding stops the loop, the queue drains and posted stays the same.
        for (int i = 0; i < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("nothing drawn while hidden", drawn, posted);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        // The background pager applies another picture; the count step stores another count.
        prefs.edit().putString("background_pref", "volcano").putBoolean("background_image_changed", true)
                .putInt("bubble_count", 6).commit();
        engine.onVisibilityChanged(true);
        frames(2);
        assertTrue(posted > drawn);
        // Only 80 percent here rather than assertFills' 90, since six bubbles now cover part of
        // the volcano.
        assertTrue(share(new Rect(0, 0, W, H), colour(R.drawable.volcano)) > 0.8);
        assertEquals(6, Array.getLength(bubbles()));
    }

    /**
     * Creates the service and its engine, then does what the system's attach and surface update
     * do: the engine's own holder gets a surface (one drawing into {@link #screen}) and its size,
     * drawing is allowed, and the callbacks the engine registered are told; then it is shown.
     */
    private void start(boolean preview) throws Exception {
        // create() runs the service's onCreate; the engine returned is not attached to any system
        // connection.
        LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
        engine = service.onCreateEngine();
        holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // The surface field is replaced directly, so every lockCanvas the engine makes returns a
        // canvas on screen.
        holder.mSurface = new ScreenSurface();
        holder.setSurfaceFrameSize(W, H);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
        // isPreview() reads the system connection's attach record; only its preview flag is needed.
        Class<?> record = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        // Unsafe.allocateInstance builds the wrapper without calling any constructor, so all its
        // other fields stay null or zero and only mIsPreview is set.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, record);
        ReflectionHelpers.setField(record, wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);

        // onCreate runs first, so the callbacks the engine adds to the holder are in place before
        // they are told about the surface.
        engine.onCreate(holder);
        // Same order as the system: created, then changed with the format and size; the show comes
        // only after both.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
        }
        engine.onVisibilityChanged(true);
    }

    /** Closes the engine as the system does when its wallpaper goes away. */
    private void stop() {
        // Hidden first, then the surface destroyed, then the engine destroyed, which is the
        // reverse of start.
        engine.onVisibilityChanged(false);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        engine.onDestroy();
    }

    /**
     * Always valid; every lock hands out a new canvas over screen, and unlocking only counts the
     * post, since the canvas has already drawn into screen.
     */
    private class ScreenSurface extends Surface {
        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }
    }

    /**
     * One task is one frame while the engine is visible, because the engine re-posts its draw task
     * after every frame.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Runs frames until a pixel shows the colour; returns it, or null after 300 frames. */
    private Point frameUntil(int colour) {
        for (int i = 0; i < 300; i++) {
            frames(1);
            Point at = find(colour);
            if (at != null) {
                return at;
            }
        }
        return null;
    }

    /** Runs frames 16 ms apart until one shows one of the colours; false after 20 frames. */
    private boolean showsWithin(int... colours) {
        for (int i = 0; i < 20; i++) {
            // A 16 ms step per frame makes clock-based animation move at about 60 frames per
            // second.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            frames(1);
            for (int colour : colours) {
                if (shows(colour)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Draw tasks waiting in the main looper's queue: one for each running draw loop. */
    private int queuedFrames() {
        // Compared by identity with each message's callback below.
        Object drawTask = ReflectionHelpers.getField(engine, "drawTask");
        int count = 0;
        // Walks the queue's linked list from mMessages through each message's next field.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == drawTask) {
                count++;
            }
        }
        return count;
    }

    private void touch(Point at) {
        // ACTION_DOWN at the found pixel, with down time and event time 0 and no meta state.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
    }

    private Object bubbles() {
        return ReflectionHelpers.getField(engine, "bubbles");
    }

    private boolean shows(int colour) {
        return find(colour) != null;
    }

    private Point find(int colour) {
        // A tolerance of 4 per channel allows only small rounding.
        return find(colour, 4);
    }

    /** A pixel showing the colour, within the tolerance per channel, over the black background at any paint alpha from 50%. */
    private Point find(int colour, int tolerance) {
        // k is the brightest channel of the pixel over the brightest channel of the colour. A
        // colour drawn at alpha a over black scales every channel by a, so k comes out near a.
        // Example: colour (200,100,0) at 50 percent gives pixel (100,50,0), k = 100/200 = 0.5, and
        // each channel then differs by 0, so it matches; at 40 percent k = 0.4 and it fails. A
        // black colour divides by zero, which gives infinity or NaN, so black is never found.
        int cr = Color.red(colour), cg = Color.green(colour), cb = Color.blue(colour);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int p = screen.getPixel(x, y);
                double k = (double) Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p)))
                        / Math.max(cr, Math.max(cg, cb));
                // The upper bound of 1.01 leaves room for rounding that makes a pixel slightly
                // brighter than the colour.
                if (k >= 0.5 && k <= 1.01 && Math.abs(Color.red(p) - cr * k) <= tolerance
                        && Math.abs(Color.green(p) - cg * k) <= tolerance && Math.abs(Color.blue(p) - cb * k) <= tolerance) {
                    return new Point(x, y);
                }
            }
        }
        return null;
    }

    /** The colour fills the region, its bottom row and its right column, but for one bubble. */
    private void assertFills(Rect region, int colour) {
        // The whole region must reach 90 percent, and its bottom row and right column 80 percent
        // each, so a picture that stops short of the edges fails even when its bulk matches.
        assertTrue(share(region, colour) > 0.9);
        assertTrue(share(new Rect(region.left, region.bottom - 1, region.right, region.bottom), colour) > 0.8);
        assertTrue(share(new Rect(region.right - 1, region.top, region.right, region.bottom), colour) > 0.8);
    }

    /** Share of the region's pixels within 40 per channel of the colour. */
    private double share(Rect region, int colour) {
        int near = 0;
        for (int y = region.top; y < region.bottom; y++) {
            for (int x = region.left; x < region.right; x++) {
                int p = screen.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(colour)) <= 40 && Math.abs(Color.green(p) - Color.green(colour)) <= 40
                        && Math.abs(Color.blue(p) - Color.blue(colour)) <= 40) {
                    near++;
                }
            }
        }
        // Example: 200 near pixels in a 240 by 1 row give 200/240, about 0.83.
        return (double) near / (region.width() * region.height());
    }

    private int colour(int drawable) {
        Bitmap picture = BitmapFactory.decodeResource(app.getResources(), drawable);
        // The centre pixel stands for the whole drawable, since the drawables are solid colours.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** A JPEG with its left half in one colour and its right half in another. */
    private static File photo(File file, int width, int height, int left, int right) throws Exception {
        // Creates missing parent folders such as Bubble1 on first use.
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // Fills the whole picture with the right colour, then clips to the left half (x from 0 to
        // 149 for width 300) and fills that; quality 100 keeps JPEG blending to the seam.
        canvas.drawColor(right);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(left);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
