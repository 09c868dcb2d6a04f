/*
 * Keeps a list of the fragments it has added to one container view, in the order they were shown,
 * so that the newest can be found or closed first. Each show call hides the keyboard, appends the
 * fragment to the list and commits an add transaction with a slide animation. Each close call
 * drops the fragment from the list and commits its removal. A container id of 0 turns showing off,
 * and the show methods then return null.
 */
package com.belreza.rcampo2.activities.animal;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class FragmentsManager {

    private final FragmentActivity fragmentActivity;
    private final Bundle bundle;
    /**
     * The order of this list is the order of showing, so the last element is the topmost fragment.
     * It tracks only fragments added through show.
     */
    private List<Fragment> open = new ArrayList<>();
    private int containerViewId;

    public FragmentsManager(FragmentActivity fragmentActivity, Bundle bundle, int containerViewId) {

        this.fragmentActivity = fragmentActivity;
        this.bundle = bundle;
        this.containerViewId = containerViewId;
    }

    /**
     * The container defaults to R.id.animalInfo.
     */
    public FragmentsManager(FragmentActivity fragmentActivity, Bundle bundle) {

        this(fragmentActivity, bundle, R.id.animalInfo);
    }

    public AnimalFragment show(String id, AnimalFragment.Listener listener) {

        return show(TextUtil.toLong(id, Long.valueOf(0)), listener);
    }

    public AnimalFragment show(long id, AnimalFragment.Listener listener) {

        Keyboard.hide(fragmentActivity);

        // Both the id and the container id must be set, or nothing is added and null is returned.
        // The keyboard is hidden either way. A string id that converts to 0 or less also ends
        // here.
        if (id > 0 && containerViewId != 0) {

            AnimalFragment fragment = new AnimalFragment();
            fragment.set(fragmentActivity, id, listener);
            // The same Bundle instance becomes the arguments of every AnimalFragment this manager
            // creates.
            fragment.setArguments(bundle);
            open.add(fragment);

            FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
            // The tag is built from the id, so id 42 gives "planos-id-42".
            transaction.add(containerViewId, fragment, "planos-id-" + id);
            transaction.commit();

            return fragment;

        } else {

            return null;
        }
    }

    public Fragment show(Fragment fragment) {

        Keyboard.hide(fragmentActivity);

        if (containerViewId == 0) {

            return null;
        }

        open.add(fragment);

        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
        // The fragment's own tag is reused, and that is null for a fragment that has not yet been
        // added anywhere.
        transaction.add(containerViewId, fragment, fragment.getTag());
        transaction.commit();

        return fragment;
    }

    public Fragment getLast() {

        Fragment fragment = null;

        if (open != null && open.size() > 0) {

            fragment = open.get(open.size() - 1);
        }

        return fragment;
    }

    public AnimalFragment getAnimalFragment() {

        if (open != null && open.size() > 0) {

            // The scan runs from newest to oldest, so the most recently shown AnimalFragment wins
            // even if other fragments lie on top of it.
            for (int i = open.size() - 1; i >= 0; i--) {

                Fragment fragment = open.get(i);

                if (fragment != null && fragment instanceof AnimalFragment) {

                    return (AnimalFragment) fragment;
                }
            }
        }

        return null;
    }

    public void clear() {

        if (open != null && open.size() > 0) {

            // The loop goes backwards because close removes entries from open, and going backwards
            // keeps the lower indices valid while it does.
            for (int i = open.size() - 1; i >= 0; i--) {

                close(open.get(i));
            }
        }
    }

    public Fragment close() {

        return close(getLast());
    }

    public Fragment close(Fragment fragment) {

        if (fragment == null) {

            return null;

        } else {

            // A fragment that is not in the list is still removed from the activity. The list
            // remove simply changes nothing.
            open.remove(fragment);

            FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();

            // Only a visible fragment gets the exit animation. Hidden ones are removed at once.
            if (fragment.isVisible()) {

                transaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
            }

            transaction.remove(fragment);
            transaction.commit();

            return fragment;
        }
    }
}
