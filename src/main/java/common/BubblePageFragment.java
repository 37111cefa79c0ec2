/*
 * Stacks a full-size FloatingObjectsView over a center-cropped drawable in a FrameLayout. The
 * drawable id and the screen width and height are carried in the argument bundle set by
 * newInstance, and the bubble count comes from the default preferences.
 */
package common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.torlenex.photo_bubble_fireworks_wallpaper.FloatingObjectsView;

/**
 * A page of the background pager: one background picture with the chosen bubbles floating on it.
 */
public class BubblePageFragment extends Fragment {

    /**
     * Unlike constructor fields, arguments are restored when the system recreates the fragment, so
     * onCreateView can always read them.
     */
    public static BubblePageFragment newInstance(int drawable, int width, int height) {
        BubblePageFragment fragment = new BubblePageFragment();
        Bundle args = new Bundle();
        args.putInt("drawable", drawable);
        args.putInt("width", width);
        args.putInt("height", height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        FrameLayout page = new FrameLayout(getActivity());

        ImageView background = new ImageView(getActivity());
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // CENTER_CROP fills the page and trims the overflow while keeping the picture's
        // proportions.
        background.setImageResource(args.getInt("drawable"));
        page.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FloatingObjectsView bubbles = new FloatingObjectsView(getActivity(), null);
        // The bubble view is given the screen size from the arguments rather than its own measured
        // size.
        bubbles.setScreenSize(args.getInt("width"), args.getInt("height"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The count is read when the view is created, so a changed count shows only on pages
        // created afterwards. It defaults to 7.
        bubbles.setObjectCount(prefs.getInt("bubble_count", 7));
        page.addView(bubbles, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }
}
