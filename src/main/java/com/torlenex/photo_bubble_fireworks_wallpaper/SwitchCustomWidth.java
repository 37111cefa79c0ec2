/*
 * A SwitchCompat that, after each normal measure pass, forces its track width to 80 dp by writing
 * SwitchCompat's private mSwitchWidth field through reflection. The dp value is converted with
 * MainActivity.dpToPx using the context kept from the constructor. If the field is missing or
 * inaccessible, the stack trace is printed and the default width stays.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import java.lang.reflect.Field;

public class SwitchCustomWidth extends SwitchCompat {

    private Context context;

    public SwitchCustomWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Overrides the switch width through its private field
        Field switchWidthField;
        try {
            switchWidthField = SwitchCompat.class.getDeclaredField("mSwitchWidth");
            switchWidthField.setAccessible(true);

            switchWidthField.setInt(this, MainActivity.dpToPx(80f, context));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        }

    }

}
