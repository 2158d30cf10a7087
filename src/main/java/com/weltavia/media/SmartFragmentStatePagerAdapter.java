package com.weltavia.media;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter that also lets callers reach the live fragment at a position. An entry exists only
 * between instantiateItem and destroyItem for that position.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter
{
    // Sparse array to keep track of Registered Fragments in memory
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Entries are keyed by position, so a later fragment at the same position replaces the
        // earlier entry.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The entry is dropped before the superclass tears the fragment down, so lookups never
        // return a fragment being destroyed.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position)
    {
        return registeredFragments.get(position);
    }

}
