/*
 * Ties one section to one fragment, so the shared static opener knows which banner was clicked.
 */
package app.loader;

import android.view.View;

/**
 * Click on a section banner: opens the section's page.
 */
final class SectionItemClickListener implements View.OnClickListener {
    private final LifestyleFragment fragment;
    private final LifestyleSection section;

    SectionItemClickListener(LifestyleFragment fragment, LifestyleSection section) {
        this.fragment = fragment;
        this.section = section;
    }

    @Override
    public final void onClick(View view) {
        // The listener holds no state of its own; the fragment's static method does the opening.
        LifestyleFragment.openSection(fragment, section);
    }
}
