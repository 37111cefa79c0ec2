/*
 * Shows two spinners filled from string arrays and maps each chosen position to a stored int
 * through the parallel value arrays. Each value is written to the default preferences and passed
 * at once to a live FloatingObjectsView preview. The burst type is also put in the static
 * FloatingObjectsView.burstType, so every user of that class sees it. The Next button opens
 * NumberOfBubblesSetter and finishes this screen, so Back does not come back here.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The step between the bubble editor and the bubble count: how a touched bubble bursts
 * (burst_pref) and into which particles (particle_pref), previewed on floating bubbles.
 */
public class BubbleBurstSelectionActivity extends AppCompatActivity {

    // burst_pref values in the order of R.array.burst_types.
    private static final int[] BURST_TYPES = {0, 1, 2};
    // particle_pref values in the order of R.array.particle_types.
    private static final int[] PARTICLE_TYPES = {1, 3, 4, 5, 6, 7, 8};

    private SharedPreferences prefs;
    private FloatingObjectsView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Both defaults, 1 and 3, sit at index 1 of their value arrays, so a fresh install starts
        // with the second entry of each spinner selected.
        Spinner burstSpinner = createSpinner(R.array.burst_types, BURST_TYPES, prefs.getInt("burst_pref", 1));
        Spinner particleSpinner = createSpinner(R.array.particle_types, PARTICLE_TYPES, prefs.getInt("particle_pref", 3));
        layout.addView(burstSpinner);
        layout.addView(particleSpinner);

        Button next = new Button(this);
        next.setText(R.string.next);
        next.setOnClickListener(v -> {
            startActivity(new Intent(this, NumberOfBubblesSetter.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        });
        layout.addView(next);

        preview = new FloatingObjectsView(this, null);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        // The preview shows the stored bubble_count, which defaults to 7, the same default the
        // pager pages use.
        preview.setObjectCount(prefs.getInt("bubble_count", 7));

        // These listeners are attached after the initial setSelection. A Spinner still reports its
        // selection once it is laid out, so they also run at start, saving the stored value again
        // and pushing it into the preview.
        burstSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void select(int position) {
                FloatingObjectsView.burstType = BURST_TYPES[position];
                // commit() writes synchronously, so the value is stored before anything that runs
                // afterwards reads it.
                prefs.edit().putInt("burst_pref", FloatingObjectsView.burstType).commit();
                preview.setBurstType(FloatingObjectsView.burstType);
            }
        });
        particleSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void select(int position) {
                prefs.edit().putInt("particle_pref", PARTICLE_TYPES[position]).commit();
                preview.initBurstParticles(PARTICLE_TYPES[position]);
            }
        });
    }

    /**
     * Selects the position whose value equals the stored one; for example, particle_pref 5 matches
     * index 3 of PARTICLE_TYPES. A stored value found in neither array leaves position 0 selected.
     * The labels array must not be longer than the values array, because a selected position
     * indexes the values array directly.
     */
    private Spinner createSpinner(int labels, int[] values, int selected) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == selected) {
                spinner.setSelection(i);
            }
        }
        return spinner;
    }

    /**
     * Reduces the platform callback to the selected position and ignores the case where the
     * selection is cleared.
     */
    private abstract static class SelectionListener implements AdapterView.OnItemSelectedListener {
        abstract void select(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            select(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
