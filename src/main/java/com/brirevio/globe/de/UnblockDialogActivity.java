/*
 * Shows a dialog for a blocked app, identified by the uid, name and pkg extras, and offers ways to
 * unblock it. onCreate looks up the app's BasicService and picks one of two layouts: a panel for
 * fundamental apps, or the normal panel. In the normal panel, an active purchase, the
 * highest-ranked past purchase or an available offer decides the message text and the upsell link.
 * Listeners built with this activity call back through the public static helpers, which reach the
 * private fields and the confirmation flow. The first back press shows a confirmation screen and
 * the second closes the dialog. Pausing without finishing closes the uid's connections and
 * finishes.
 */
package com.brirevio.globe.de;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirevio.dataeyesdk.VpnManager;

import java.util.ArrayList;

import app.loader.AccountManager;
import app.loader.AnalyticsLogger;
import app.loader.Analytics;
import app.loader.BasicService;
import app.loader.CancelButtonListener;
import app.loader.NetworkUtils;
import app.loader.NoShowClickListener;
import app.loader.Offer;
import app.loader.OfferDetailActivity;
import app.loader.OkListener;
import app.loader.Purchase;
import app.loader.PurchaseActivity;
import app.loader.PurchaseChecker;
import app.loader.ServiceHolder;
import app.loader.ServiceLocator;
import app.loader.TempUnblockListener;
import app.loader.UnblockClickListener;
import app.loader.UpsellClickListener;

public class UnblockDialogActivity extends Activity {
  /**
   * Preference key read by showConfirmation; when its stored boolean is true, the confirmation
   * screen is skipped and the dialog just closes.
   */
  private final String noShowKey = "noshow";
  /**
   * Set once the confirmation has been requested; onBackPressed uses it so only the first back
   * press shows the confirmation and the next one finishes.
   */
  private boolean warningShown = false;

  private AccountManager purchases = null;
  private AnalyticsLogger analytics = null;
  private ServiceHolder appRegistry = null;
  private VpnManager vpnManager = null;

  /**
   * These static accessors expose the private fields to code that holds only the activity
   * reference, such as listeners built with this.
   */
  public static AnalyticsLogger getAnalytics(UnblockDialogActivity activity) {
    return activity.analytics;
  }

  public static ServiceHolder getAppRegistry(UnblockDialogActivity activity) {
    return activity.appRegistry;
  }

  public static VpnManager getVpnManager(UnblockDialogActivity activity) {
    return activity.vpnManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    analytics = ServiceLocator.getAnalyticsLogger(this);
    // Not-touch-modal lets touches outside the dialog window reach whatever is behind it, and
    // watch-outside-touch delivers an ACTION_OUTSIDE event for them, which onTouchEvent consumes.
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.unblock_dialog_activity);

    // Locks the requested orientation to the current display rotation so the dialog keeps its
    // layout while shown, and onPause resets it to unspecified. For example, ROTATION_270 maps to
    // reverse landscape, and any value not listed falls back to portrait.
    int currentRotation =
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    switch (currentRotation) {
      case Surface.ROTATION_90:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case Surface.ROTATION_180:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        break;
      case Surface.ROTATION_270:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        break;
      case Surface.ROTATION_0:
      default:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
    }

    Intent intent = getIntent();
    // A missing uid extra reads as 0, and onPause uses the same default when closing connections.
    int uid = intent.getIntExtra("uid", 0);
    final String name = intent.getStringExtra("name");
    final String pkg = intent.getStringExtra("pkg");

    View lyUnblock = findViewById(R.id.lyUnblock);
    View svUnblock = findViewById(R.id.svUnblockFundatemntalApp);

    // The integer passed to getService selects which registered service comes back, so each cast
    // must match its index.
    appRegistry = (ServiceHolder) ServiceLocator.getInstance(this).getService(1);
    purchases = (AccountManager) ServiceLocator.getInstance(this).getService(5);
    vpnManager = (VpnManager) ServiceLocator.getInstance(this).getService(3);
    final BasicService service = appRegistry.store.getService(uid);

    // This branch returns early, so the Analytics.track call at the end of onCreate runs only for
    // the normal branch.
    if (service.isFundamental()) {
      lyUnblock.setVisibility(View.GONE);
      svUnblock.setVisibility(View.VISIBLE);

      TextView tvUnblockFAMessage = (TextView) findViewById(R.id.tvUnblockFAMessage);
      TextView tvFADescription = (TextView) findViewById(R.id.tvFADescription);
      TextView tvCancelButton = (TextView) findViewById(R.id.tvCancelButton);
      TextView tvUnblockOne = (TextView) findViewById(R.id.tvUnblockOne);
      TextView tvUnblockAll = (TextView) findViewById(R.id.tvUnblockAll);

      tvUnblockFAMessage.setText(
          Html.fromHtml(String.format(getString(R.string.unblock_notice), name)));
      tvFADescription.setText(
          String.format(getString(R.string.control_basic_service_desc_unblock), name));
      tvCancelButton.setOnClickListener(new CancelButtonListener(this, pkg, name));
      tvUnblockOne.setText(
          String.format(
              getString(R.string.control_basic_service_action_unblock_one), name.toUpperCase()));
      tvUnblockOne.setOnClickListener(new UnblockOneListener(this, service, uid));
      tvUnblockAll.setOnClickListener(new UnblockAllListener(this));
      return;
    } else {
      svUnblock.setVisibility(View.GONE);
      TextView unblockButton = (TextView) findViewById(R.id.unblockButton);
      TextView unblockTemp = (TextView) findViewById(R.id.unblockTempButton);
      TextView cancelButton = (TextView) findViewById(R.id.cancelButton);
      TextView unblockMessage = (TextView) findViewById(R.id.unblockMessage);

      int purchaseId = service.getPurchaseId();
      Purchase activePurchase = this.purchases.store.getPurchase(purchaseId);

      ArrayList<Purchase> purchaseHistory = this.purchases.store.getPurchasesFor(pkg);
      Purchase latestPurchase = null;
      boolean validPurchase = false;

      Offer bestOffer = null;
      boolean hasActivePurchase = false;
      boolean hasUsedPurchase = false;
      boolean hasOffer = false;

      // Priority for the message is an active purchase first, then the purchase history, then the
      // service's offer list.
      if (activePurchase != null) {
        hasActivePurchase = true;
      } else {
        boolean skipPurchases = false;

        // Iterate through all prior purchases and get the most relevant one
        if (!purchaseHistory.isEmpty()) {
          // Keeps the highest-ranked purchase, and the strict comparison keeps the earlier of two
          // equal ranks, so ranks 2, 5, 5 select the second entry. hasUsedPurchase becomes true on
          // the first iteration, so any non-empty history sets it.
          for (Purchase aPurchase : purchaseHistory) {
            if (latestPurchase == null || aPurchase.getRank() > latestPurchase.getRank()) {
              latestPurchase = aPurchase;
              hasUsedPurchase = true;
            }
          }

          // If a relevant purchase-history exists, attempt to retrieve the offer and check if it is
          // still valid
          bestOffer = this.purchases.store.getOffer(latestPurchase.getOfferId());
          // When the history purchase has no stored offer, skipPurchases stays false, so the offer
          // scan is skipped and both validPurchase and hasOffer stay false.
          if (bestOffer != null) {
            validPurchase = PurchaseChecker.check(this, latestPurchase, bestOffer);
            skipPurchases = !validPurchase;
          }
        } else {
          skipPurchases = true;
        }

        // If no valid (relevant) history exists, iterate through offers - and if an active and
        // available one exists, make it the best offer
        if (skipPurchases) {
          // The offer of a purchase that failed its check is no candidate.
          bestOffer = null;
          ArrayList<Offer> offers = service.getOffers();
          if (!offers.isEmpty()) {
            // Example: available offers A, B and a preferred C, in that order, give A, which stays
            // through B and is then replaced by C. An offer that passes the filters but is not
            // available is ignored and does not set hasOffer.
            for (Offer offer : offers) {
              if (offer.getType() == 2
                  || offer.getAvailability() == 3
                  || offer.getAvailability() == -1
                  || offer.isExpired()
                  || offer.isUsed()) {
                continue;
              }

              // The first available offer is taken, and a later preferred one replaces it and
              // ends the scan.
              if (offer.isAvailable()) {
                hasOffer = true;
                if (bestOffer == null) {
                  bestOffer = offer;
                } else if (offer.isPreferred()) {
                  bestOffer = offer;
                  break;
                }
              }
            }
          }
        }
      }

      String offerText;
      if (hasActivePurchase) {
        // A missing offer makes getBearerId throw; the catch then falls back to the plain notice.
        try {
          Offer offer = purchases.store.getOffer(activePurchase.getOfferId());
          int bearerLimit = offer.getBearerId();

          // A bearer id of 0 is treated like a match with the store's bearer id. Otherwise the
          // notice names the required bearer, so a limit of 4 is shown as "4G".
          if (bearerLimit == 0 || bearerLimit == this.purchases.store.getBearerId()) {
            offerText = String.format(getString(R.string.unblock_notice), name);
          } else {
            offerText =
                String.format(
                    getString(R.string.unblock_notice_bearer_invalid),
                    name,
                    bearerLimit + "G");
          }
        } catch (Exception ex) {
          offerText = String.format(getString(R.string.unblock_notice), name);
        }
      } else if (hasUsedPurchase) {

        // Data used at or above the limit picks the data-expired text, for example 500 of 500
        // used; any lower usage is reported as time expired, even when the purchase passed its
        // check.
        if (latestPurchase.getDataUsed() >= latestPurchase.getDataLimit()) {
          offerText =
              String.format(
                  getResources().getString(R.string.unblock_data_expired_free_app), name);
        } else {
          offerText =
              String.format(
                  getResources().getString(R.string.unblock_time_expired_free_app), name);
        }
      } else {
        offerText = String.format(getString(R.string.unblock_notice), name);
      }

      unblockMessage.setText(Html.fromHtml(offerText));

      analytics.tracker.track(pkg, 15);

      // An upsell link for an available offer wins over one for a valid past purchase. The
      // listeners get only the activity, so the chosen offer or purchase is stored in the view
      // tag. When hasOffer is true, bestOffer is never null, because the first available offer is
      // always assigned.
      if (hasOffer) {
        findViewById(R.id.lyUpsell).setVisibility(View.VISIBLE);
        TextView upsell = (TextView) findViewById(R.id.txtViewOffer);
        upsell.setTag(bestOffer);
        upsell.setOnClickListener(new OfferClickListener(this));
      } else if (validPurchase) {
        findViewById(R.id.lyUpsell).setVisibility(View.VISIBLE);
        TextView upsell = (TextView) findViewById(R.id.txtViewOffer);
        upsell.setTag(latestPurchase);
        upsell.setOnClickListener(new UpsellClickListener(this));
      }

      // This handles the case where no offers are available or they are expired etc.
      if (!hasOffer
          && !validPurchase
          && BasicService.needsGoogleServiceNotice(this, service)) {
        // Shown only when neither upsell link was made visible above.
        findViewById(R.id.lyGoogleServiceNotice).setVisibility(View.VISIBLE);
      }

      // Set click actions
      unblockButton.setOnClickListener(new UnblockClickListener(this, pkg, uid));
      unblockTemp.setOnClickListener(new TempUnblockListener(this, pkg, uid));
      cancelButton.setOnClickListener(new CancelClickListener(this, uid, pkg, name));
    }

    // Track analytics
    Analytics.track("Unblock", service.getAnalyticsId(), null);
  }

  /**
   * Opens the offer detail screen with only the offer id as an extra and tracks the click as
   * coming from this dialog; the slide-in animation replaces the default transition.
   */
  public static void startOfferActivity(UnblockDialogActivity activity, Offer offer) {
    Intent offerIntent = new Intent(activity, OfferDetailActivity.class);
    offerIntent.putExtra("offer", offer.getId());
    Analytics.track(Analytics.SOURCE_UNBLOCK, Analytics.ACTION_CLICK, offer);
    activity.startActivity(offerIntent);
    activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
  }
  /**
   * Opens PurchaseActivity for the given purchase with the upsell flag set, and tracks the click
   * against the offer stored for that purchase.
   */
  public static void startPurchaseUpsell(UnblockDialogActivity activity, Purchase purchase) {
    activity.analytics.tracker.track(null, 400);
    Intent purchaseActIntent = new Intent(activity, PurchaseActivity.class);
    purchaseActIntent.putExtra("purchase", purchase.getId());
    purchaseActIntent.putExtra("upsell", true);

    Offer offer = activity.purchases.store.getOffer(purchase.getOfferId());
    Analytics.track(Analytics.SOURCE_UNBLOCK, Analytics.ACTION_CLICK, offer);

    activity.startActivity(purchaseActIntent);
    activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
  }

  /**
   * Static entry point so code holding the activity can start the private confirmation flow.
   */
  public static void showConfirmationFor(UnblockDialogActivity activity, String pkg, String name) {
    activity.showConfirmation(pkg, name);
  }
  private void showConfirmation(final String pkg, String name) {
    // The flag is set before the preference check, so it is true even when the dialog closes at
    // once.
    warningShown = true;
    analytics.tracker.track(pkg, 14);

    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    if (pref.getBoolean(noShowKey, false)) {
      finish();
      return;
    }

    // Replacing the content view discards the unblock layout, so its buttons and listeners are
    // gone from this point on.
    setContentView(R.layout.unblock_dialog_confirm);

    TextView warningText = (TextView) findViewById(R.id.ignoreWarningText);
    warningText.setText(String.format(getString(R.string.unblock_ignore_warning), name));

    TextView dontShow = (TextView) findViewById(R.id.checkDontShow);
    dontShow.setOnClickListener(new NoShowClickListener(this, pref));

    TextView ok = (TextView) findViewById(R.id.okButton);
    ok.setOnClickListener(new OkListener(this));
  }

  @Override
  public void onBackPressed() {
    // super is never called here. The first press shows the confirmation, or finishes at once if
    // that screen was turned off, and later presses finish.
    if (warningShown) {
      finish();
    } else {
      Intent intent = getIntent();
      showConfirmation(intent.getStringExtra("pkg"), intent.getStringExtra("name"));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // When paused for any reason other than finishing, such as another screen coming to the front,
    // the dialog closes the uid's connections and removes itself rather than staying behind.
    if (!isFinishing()) {
      // If the dialog is interrupted, close the connections held for this uid and dismiss it
      ServiceLocator.getInstance(this).getService(3);
      Intent intent = getIntent();

      int uid = intent.getIntExtra("uid", 0);
      NetworkUtils.closeConnections(uid);
      this.finish();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consuming ACTION_OUTSIDE keeps outside taps away from the superclass handler, so its
    // close-on-outside-touch handling never sees them.
    if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
      return true;
    }
    return super.onTouchEvent(event);
  }
}
