/*
 * Builds the lifestyle tab: a luck section, a wallet section and an expandable list of banners for
 * dynamic sections fetched from the repository's dispatcher. Whether luck is active comes from
 * ImageLoader.isLuckEnabled and is kept in sectionState, which decides whether the luck section
 * opens or sits under a clickable eligibility mask. onCreateView inflates the views, evaluates
 * that state and builds the banners. setVisibleToUser repeats the evaluation each time the tab
 * becomes visible and can trigger a section load. openSection and openLuck are static helpers that
 * start the target activity with a slide-in transition.
 */
package app.loader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class LifestyleFragment extends Fragment {
    private AccountManager repository = null;

    //----------------------------
    // Layout inflater
    //----------------------------
    private LayoutInflater inflater = null;

    //----------------------------
    // Resource view holders
    //----------------------------
    private View rootView = null;
    private View eligibilityMessageView = null;
    private View maskView = null;
    private View staticMaskView = null;
    private View luckSectionView = null;
    private View walletSectionView = null;

    /**
     * Rebuilt on each populateExpandedSections call; holds one inflated banner per shown section.
     */
    private LinearLayout expandContainer = null;
    private boolean visibleToUser = false;
    private static int NO_STATE = -1;
    private static int STATE_ACTIVE = 1;
    /**
     * Starts at NO_STATE (-1) so it differs from both evaluated values, STATE_ACTIVE (1) when luck
     * is enabled and 0 otherwise.
     */
    private int sectionState = NO_STATE;

    /*
    Dynamic sections
     */
    private ArrayList<LifestyleSection> sections = null;

    //----------------------------
    // Click listeners
    //----------------------------
    private EligibilityToastListener luckClickListener = new EligibilityToastListener(this);

    /**
     * Acts only when the tab becomes visible. It re-reads the luck flag, refreshes the mask and
     * starts a section load if luck is enabled and sections are not loaded yet (a sync drops them),
     * then rebuilds the banners from the loaded ones. It can run before onCreateView, and the mask
     * update then does nothing.
     */
    public final void setVisibleToUser(boolean isVisibleToUser) {
        this.visibleToUser = isVisibleToUser;

        if (!visibleToUser) return;

        final boolean isLuckEnabled = ImageLoader.isLuckEnabled();
        final int newState = isLuckEnabled ? STATE_ACTIVE : 0;
        if (newState != sectionState) {
            sectionState = newState;
        }

        this.updateEligibilityMask();

        if ((sectionState == STATE_ACTIVE) && !repository.dispatcher.isSectionsLoaded()) {
            repository.dispatcher.loadSections();
            // reloadSections runs right after loadSections returns, so it takes whatever the
            // dispatcher's list holds at that point.
            reloadSections();
        }
    }

    public LifestyleFragment() {
        // A fragment is not attached while its constructor runs, so getActivity() returns null
        // here and the service locator is asked with a null context, as in HiddenQrOfferActivity.
        repository = (AccountManager)ServiceLocator.getInstance(this.getActivity()).getService(5);
        // The list is used as returned, so sorting it later reorders that same object.
        sections = repository.dispatcher.getSections();
    }

    public final void reloadSections() {
        // The currently held list is emptied before the reference is replaced, which needs
        // sections to be non-null.
        sections.clear();
        sections = repository.dispatcher.getSections();

        final Activity parent = this.getActivity();
        // The refresh is posted to the UI thread because views can only be touched there; with no
        // attached activity nothing is posted and the banners stay as they were.
        if (parent != null) parent.runOnUiThread(new RefreshSectionsRunnable(this));
    }

    /**
     * Returns a new instance of this fragment for
     * the given section number, or null while the main activity is not ready.
     */
    public static LifestyleFragment newInstance(int sectionNumber) {
        // Callers must handle the null returned while MainActivity.isReady is false.
        if (!MainActivity.isReady) return null;

        LifestyleFragment fragment = new LifestyleFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = this.inflater.inflate(R.layout.lifestyle_fragment, container, false);
        this.eligibilityMessageView = this.rootView.findViewById(R.id.lyEligibilityMessage);
        this.maskView = this.rootView.findViewById(R.id.tvMask);
        this.staticMaskView = this.rootView.findViewById(R.id.staticComponentMask);

        //----------------------------
        // Evaluate current state
        //----------------------------
        final boolean isLuckEnabled = ImageLoader.isLuckEnabled();
        final int newState = isLuckEnabled ? STATE_ACTIVE : 0;
        if (newState != this.sectionState) {
            this.sectionState = newState;
        }

        //----------------------------
        // Luck section
        //----------------------------
        luckSectionView = this.rootView.findViewById(R.id.lifestyleSectionLuck);
        // While luck is not active, taps on the luck section go to the eligibility listener
        // instead of opening it. Once luck is active, updateEligibilityMask sets the opening one.
        if (this.sectionState != STATE_ACTIVE) {
            luckSectionView.setOnClickListener(luckClickListener);
        }
        else {
            luckSectionView.setOnClickListener(new LuckSectionClick(this));
        }

        //----------------------------
        // Wallet section
        //----------------------------
        walletSectionView = this.rootView.findViewById(R.id.lifestyleSectionWallet);
        // The wallet section gets its listener in every state, unlike the luck section.
        walletSectionView.setOnClickListener(new WalletClickListener(this));

        final View coinsBalView = walletSectionView.findViewById(R.id.tvCoinsBalance);
        final View voucherDiscountView = walletSectionView.findViewById(R.id.tvVoucherCode);
        coinsBalView.setVisibility(View.GONE);
        voucherDiscountView.setVisibility(View.GONE);

        // Runs after the luck listener is set, so in the active state it installs another
        // LuckSectionClick and in the inactive state it leaves the eligibility listener in place.
        this.updateEligibilityMask();
        this.populateExpandedSections();
        this.setHasOptionsMenu(true);

        return this.rootView;
    }

    private void updateEligibilityMask() {
        // The views exist only after onCreateView, so calls from setVisibleToUser before that
        // return here and the mask is applied later by onCreateView.
        if (this.eligibilityMessageView == null) return;

        // Luck active: taps open luck, and the mask is hidden and stops consuming taps.
        if (this.sectionState == STATE_ACTIVE) {
            this.luckSectionView.setOnClickListener(new LuckSectionClick(this));
            this.eligibilityMessageView.setVisibility(View.GONE);
            this.maskView.setVisibility(View.GONE);
            this.maskView.setClickable(false);
        }
        else {
            // Luck inactive: the message and a clickable mask show, so taps on the masked area are
            // consumed by the mask.
            this.eligibilityMessageView.setVisibility(View.VISIBLE);
            this.staticMaskView.setVisibility(View.GONE);
            this.maskView.setVisibility(View.VISIBLE);
            this.maskView.setClickable(true);

            //-------------------------
            // set to a fade value
            //-------------------------
            final AlphaAnimation animation = new AlphaAnimation(0.6f, 0.6f);
            animation.setFillAfter(true);
            this.maskView.startAnimation(animation);
        }
    }

    /*
    Rebuild the expandable area with the eligible, unlocked sections sorted by order
     */
    final void populateExpandedSections() {
        this.expandContainer = (LinearLayout)this.rootView.findViewById(R.id.lifestyleSectionExpand);
        final LinearLayout unregisteredExpandContainer = (LinearLayout)this.rootView.findViewById(R.id.lifestyleSectionExpandUnregistered);
        unregisteredExpandContainer.setVisibility(View.GONE);

        // Old banners are removed first so a repeat call does not append duplicates.
        if (this.expandContainer.getChildCount() > 0) {
            this.expandContainer.removeAllViews();
        }

        if ((sections != null) && !sections.isEmpty()) {
            // Sorts in place by ascending getOrder(); sections with orders 3, 1, 2 come out as 1,
            // 2, 3.
            Collections.sort(sections, new SectionOrderComparator());
            for (int i = 0; i < sections.size(); ++i) {
                final LifestyleSection section = sections.get(i);
                //go add the section banner to the expand component
                if (section.isEligible() && !section.isLocked()) {
                    addSectionItem(section);
                }
            }
        }
    }

    private void addSectionItem(final LifestyleSection section) {
        // Uses the inflater saved in onCreateView, so this must run after it; the view is inflated
        // without a parent and added to expandContainer below.
        View sectionView = this.inflater.inflate(R.layout.lifestyle_item_frag_section, null);
        ImageView posterView = (ImageView)sectionView.findViewById(R.id.ivPoster);
        repository.dispatcher.loadImage(this.getActivity(), posterView, section.getPosterUrl(), ImageView.ScaleType.FIT_CENTER);
        // Each banner's listener keeps its own section, so a tap opens that section.
        posterView.setOnClickListener(new SectionItemClickListener(this, section));
        this.expandContainer.addView(sectionView);
    }

    static void openSection(final LifestyleFragment fragment, final LifestyleSection section) {
        final Activity activity = fragment.getActivity();
        // The page activity gets the section's title, url and options as extras.
        final Intent intent = new Intent(activity, WebPageActivity.class);
        intent.putExtra("title", section.getTitle());
        intent.putExtra("url", section.getUrl());
        intent.putExtra("options", section.getOptions());
        fragment.startActivity(intent);
        // The transition is set right after startActivity so it applies to this launch.
        activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
    }

    static void openLuck(final LifestyleFragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), LuckActivity.class));
        fragment.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 6 is handled here and not passed to super; on RESULT_OK the main activity
        // shows the navigator's target page, and other codes go to the superclass.
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                MainActivity.showPage(MainActivity.navigator.targetPage());
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    final class SectionOrderComparator implements Comparator {

        @Override
        public final int compare(final Object s1, final Object s2) {
            final LifestyleSection first = (LifestyleSection)s1;
            final LifestyleSection second = (LifestyleSection)s2;
            // Negative when the first section's order is lower, so lower orders sort first; orders
            // 1 and 3 give -2.
            return first.getOrder() - second.getOrder();
        }
    }
}
