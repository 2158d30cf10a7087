/*
 * A PreferenceCategory whose title is recoloured with the flavorcolor resource each time its row
 * is bound; the constructors pass straight to the superclass.
 */
package com.weltavia.iqmobile.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.weltavia.R;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // Runs after super binds the row so that this colour wins over the theme's title colour.
        titleView.setTextColor(getContext().getColor(R.color.flavorcolor));
    }
}
