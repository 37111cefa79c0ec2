/*
 * Builds one centered text view: the attribution heading, then each credit string in CREDITS
 * order, one per line.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The credits page of the background pager: who made each picture.
 */
public class CreditsPageFragment extends Fragment {

    public interface Listener {
    }

    /**
     * Twelve credits, each listed once, in display order.
     */
    private static final int[] CREDITS = {R.string.laser_telescope_credit, R.string.rose_credit,
            R.string.jumping_bear_credit, R.string.nasa_credit, R.string.sunflowers_credit,
            R.string.frogs_credit, R.string.volcano_credit, R.string.fish_credit,
            R.string.light_bulb_credit, R.string.yellow_bird_credit, R.string.amy_credit,
            R.string.cat_credit};

    public static CreditsPageFragment newInstance() {
        return new CreditsPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each credit is preceded by a newline, so a blank line follows the heading. With credits
        // A and B the text is "Heading:\n\nA\nB".
        StringBuilder text = new StringBuilder(getString(R.string.attribution)).append(":\n");
        for (int credit : CREDITS) {
            text.append('\n').append(getString(credit));
        }
        TextView credits = new TextView(getActivity());
        credits.setGravity(Gravity.CENTER);
        credits.setText(text.toString());
        return credits;
    }
}
