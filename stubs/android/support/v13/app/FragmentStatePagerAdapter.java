/*
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter (support-v13 is not served).
 * A support-v4 PagerAdapter whose pages are framework android.app.Fragment objects: a page that
 * leaves the pager is removed from the FragmentManager after its state is saved, and that state is
 * handed back to the page made for the same position later. saveState/restoreState carry the
 * saved states and the live pages across a pager's own state save. Only the members the gallery
 * activities use; no fragment menus or animations beyond what the framework does.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private Fragment mCurrentPrimaryItem = null;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.mFragmentManager = fm;
    }

    /** The fragment shown at the given position. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < this.mFragments.size() && this.mFragments.get(position) != null)
            return this.mFragments.get(position);
        if (this.mCurTransaction == null)
            this.mCurTransaction = this.mFragmentManager.beginTransaction();
        Fragment fragment = getItem(position);
        if (position < this.mSavedState.size() && this.mSavedState.get(position) != null)
            fragment.setInitialSavedState(this.mSavedState.get(position));
        while (this.mFragments.size() <= position)
            this.mFragments.add(null);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        this.mFragments.set(position, fragment);
        this.mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (this.mCurTransaction == null)
            this.mCurTransaction = this.mFragmentManager.beginTransaction();
        while (this.mSavedState.size() <= position)
            this.mSavedState.add(null);
        this.mSavedState.set(position, fragment.isAdded() ? this.mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < this.mFragments.size())
            this.mFragments.set(position, null);
        this.mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == this.mCurrentPrimaryItem)
            return;
        if (this.mCurrentPrimaryItem != null) {
            this.mCurrentPrimaryItem.setMenuVisibility(false);
            this.mCurrentPrimaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        this.mCurrentPrimaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.mCurTransaction != null) {
            this.mCurTransaction.commitAllowingStateLoss();
            this.mCurTransaction = null;
            this.mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * This stub always returns a Bundle, with a "states" array even when it is empty. The
     * library's adapter returns null when it holds no saved states and no added pages.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArray("states", this.mSavedState.toArray(new Fragment.SavedState[this.mSavedState.size()]));
        for (int i = 0; i < this.mFragments.size(); i++) {
            Fragment f = this.mFragments.get(i);
            if (f != null && f.isAdded())
                this.mFragmentManager.putFragment(state, "f" + i, f);
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null)
            return;
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        this.mSavedState.clear();
        this.mFragments.clear();
        Parcelable[] states = bundle.getParcelableArray("states");
        if (states != null)
            for (Parcelable p : states)
                this.mSavedState.add((Fragment.SavedState) p);
        for (String key : bundle.keySet()) {
            if (!key.startsWith("f"))
                continue;
            Fragment f = this.mFragmentManager.getFragment(bundle, key);
            if (f == null)
                continue;
            int index = Integer.parseInt(key.substring(1));
            while (this.mFragments.size() <= index)
                this.mFragments.add(null);
            f.setMenuVisibility(false);
            this.mFragments.set(index, f);
        }
    }
}
