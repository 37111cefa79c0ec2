/*
 * Builds a centered vertical layout with two buttons and passes their clicks to the host activity
 * through PhotoSourceListener. The host must implement that interface, because each click casts
 * getActivity() to it.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Page 0 of the background pager: a random photo or one of the user's own, both handled by the
 * host activity.
 */
public class BlankPageFragment extends Fragment {

    public interface PhotoSourceListener {
        void loadRandomImage();

        void checkPermissionsAndPick();
    }

    public static BlankPageFragment newInstance() {
        return new BlankPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        Button randomButton = new Button(getActivity());
        randomButton.setText(R.string.random_photo);
        // Child 0 is this random-photo button and child 1 the own-photo button, and the pager test
        // finds them by that index. A host that lacks the interface throws ClassCastException on
        // the click.
        randomButton.setOnClickListener(v -> ((PhotoSourceListener) getActivity()).loadRandomImage());
        layout.addView(randomButton);

        Button ownButton = new Button(getActivity());
        ownButton.setText(R.string.own_photo);
        ownButton.setOnClickListener(v -> ((PhotoSourceListener) getActivity()).checkPermissionsAndPick());
        layout.addView(ownButton);
        return layout;
    }
}
