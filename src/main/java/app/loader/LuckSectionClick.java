/*
 * Click handler that passes the fragment it was created with to LifestyleFragment.openLuck.
 */
package app.loader;

import android.view.View;

/**
 * Click on the luck section while luck is active: opens the luck screen.
 */
final class LuckSectionClick implements View.OnClickListener {
    private final LifestyleFragment fragment;

    LuckSectionClick(LifestyleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        LifestyleFragment.openLuck(fragment);
    }
}
