/*
 * Splash screen that animates floating objects and the title, then moves on. After the first
 * layout pass it starts a combined fade and scale on the title and schedules two tasks on the
 * activity's handler: HideObjectsTask at 2000 ms and StartNextActivityTask at 3000 ms. The next
 * screen is PictureBubbleMaker once the terms are accepted, otherwise TOSAgreement. Both tasks
 * reach the activity through a WeakReference, and onDestroy removes them so neither runs after the
 * splash is gone.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class TitleActivity extends AppCompatActivity {

    private boolean animationStarted = false;
    private StartNextActivityTask startTask;
    private HideObjectsTask hideTask;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_title);

        FloatingObjectsView fov = (FloatingObjectsView) findViewById(R.id.fov);
        fov.startFloating();
        fov.setObjectCount(7);
        // spawnMode is a static field, so this value is shared by every FloatingObjectsView
        // instance.
        FloatingObjectsView.spawnMode = 2;

        final View title = findViewById(R.id.title_view);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        startTask = new StartNextActivityTask(this);
        hideTask = new HideObjectsTask(this);

        handler = new Handler();
        final View titleLayout = findViewById(R.id.title_layout);
        final ViewTreeObserver observer = titleLayout.getViewTreeObserver();
        // Waiting for global layout means the title has its size before the scale animation, which
        // pivots on the view's center (0.5, 0.5 relative to itself).
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ActionBar ab = getSupportActionBar();
                if(ab != null) {
                    ab.hide();
                }

                // Opacity goes from 0.4 to 1.0 and size from 80% to 110%; fillAfter keeps full
                // opacity and the 110% scale once the animation ends.
                Animation fadeIn = new AlphaAnimation(0.4f, 1.0f);

                fadeIn.setFillAfter(true);
                fadeIn.setDuration(1500);
                Animation scaleUp = new ScaleAnimation(0.8f, 1.1f, 0.8f, 1.1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleUp.setFillAfter(true);
                scaleUp.setDuration(2000);

                AnimationSet titleAnimation = new AnimationSet(false);
                titleAnimation.setInterpolator(new AccelerateInterpolator());
                // The set's duration is applied to every child, so the fade set to 1500 ms also
                // runs for 2000 ms.
                titleAnimation.setDuration(2000);
                titleAnimation.setFillAfter(true);
                titleAnimation.addAnimation(fadeIn);
                titleAnimation.addAnimation(scaleUp);
                title.startAnimation(titleAnimation);

                // The guard keeps the tasks from being scheduled twice if the listener fires again
                // before it is removed.
                if (!animationStarted) {
                    handler.postDelayed(startTask, 3000);
                    handler.postDelayed(hideTask, 2000);
                    animationStarted = true;
                }

                // The observer captured earlier may have been replaced, so removal is attempted
                // only while it is still alive.
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both tasks are created together in onCreate, so checking startTask alone covers hideTask
        // too.
        if(handler != null && startTask != null) {
            handler.removeCallbacks(startTask, null);
            handler.removeCallbacks(hideTask, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A static nested class with a weak reference, so a pending post does not keep a destroyed
     * activity in memory.
     */
    private static class StartNextActivityTask implements Runnable {

        private StartNextActivityTask(TitleActivity context) {
            this.activityRef = new WeakReference<TitleActivity>(context);
        }

        private WeakReference<TitleActivity> activityRef;

        @Override
        public void run() {
            Intent intent;

            TitleActivity context = activityRef.get();

            // A cleared reference means the activity is gone, and then nothing is started.
            if (context != null) {
                SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                if (prefManager.getBoolean("tos_accepted", false)) {
                    intent = new Intent(context, PictureBubbleMaker.class);
                } else {
                    intent = new Intent(context, TOSAgreement.class);
                }

                // Calling finish after startActivity takes the splash off the back stack; any
                // exception from starting the activity is swallowed, leaving the splash open.
                try {
                    context.startActivity(intent);
                    context.overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    context.finish();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Runs 1000 ms before the transition, so the floating objects stop and are cleared while the
     * title is still on screen.
     */
    private static class HideObjectsTask implements Runnable {

        public HideObjectsTask(TitleActivity context) {
            this.activityRef = new WeakReference<TitleActivity>(context);
        }

        private WeakReference<TitleActivity> activityRef;

        @Override
        public void run() {

            TitleActivity context = activityRef.get();
            if (context != null) {
                FloatingObjectsView fov = (FloatingObjectsView) context.findViewById(R.id.fov);
                fov.stopFloating();
                fov.clearObjects();
            }

        }

    }

}
