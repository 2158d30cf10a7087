/*
 * Hosts exactly one fragment in the fragmentContainer of a fixed layout; subclasses supply that
 * fragment through createFragment.
 */
package com.weltavia.media;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weltavia.R;

public abstract class SingleFragmentActivity extends FragmentActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_galleryactivity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        // After a configuration change the FragmentManager puts back the earlier fragment, so a
        // new one is created and added only when the container is empty, which keeps two copies
        // from stacking.
        if (fragment == null)
        {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
    }

    /**
     * Subclasses override this method to create the fragment hosted by this activity.
     */
    protected abstract Fragment createFragment();
}
