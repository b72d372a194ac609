/*
 * Shows offers whose ids arrive in the "ol" string-list extra and lets the user reveal matching
 * ones by scanning a QR code. onCreate resolves the ids to Offer objects through the repository's
 * dispatcher. The accept control leads, through a camera permission step, to DefaultActivity
 * started for result with code 5344. onActivityResult keeps the offers whose hidden-code map has
 * the scanned text as a key, hands that list to the adapter and switches between the list area and
 * the empty area. The offers list is filled only in onCreate and only read afterwards.
 */
package app.loader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirevio.globe.de.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HiddenQrOfferActivity extends Activity {
    /**
     * Holds all offers resolved from the intent ids; each scan filters this full list again, so an
     * earlier scan never narrows a later one.
     */
    private ArrayList<Offer> offers = new ArrayList<>();
    private OfferScanHelper scanHelper = null;
    private AccountManager repository = null;
    private OfferListAdapter2 offerAdapter = null;
    private ListView offerListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hidden_qr);
        ActionBarHelper.setup(getActionBar(), R.string.offer_title_hidden_qr, new CancelClickListener2(this));

        //Get the offer ids
        ArrayList<String> offerIds = getIntent().getStringArrayListExtra("ol");
        repository = (AccountManager)ServiceLocator.getInstance(null).getService(5);

        //Retrieve the offers from the repository
        for (String offerId : offerIds) {
            // Ids the dispatcher can't resolve give null and are skipped, so this list can be
            // shorter than the id list.
            Offer offer = repository.dispatcher.getOffer(offerId);
            if (offer != null) this.offers.add(offer);
        }

        ((TextView)findViewById(R.id.txtAccept)).setOnClickListener(new CameraPermissionClickListener(this));
        this.offerListView = (ListView)findViewById(R.id.hiddenOfferList);
        this.offerAdapter = new OfferListAdapter2(this);
        offerListView.setAdapter(offerAdapter);
    }

    static void startScanner(final HiddenQrOfferActivity activity) {
        // Request code 5344 is the one onActivityResult checks before reading the scanned text.
        activity.startActivityForResult(new Intent(activity, DefaultActivity.class), 5344);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Filter the result
        if (requestCode == 5344) {
            if (resultCode == Activity.RESULT_OK) {
                String qrCodeResult = data.getStringExtra("res");

                //Filter the offer list
                ArrayList<Offer> filteredOfferList = new ArrayList<>();

                for (Offer offer : this.offers) {
                    HashMap<String, String> hiddenCodes = offer.getHiddenCodes();

                    // For example, a scan of "A1" keeps an offer whose hidden codes hold the key
                    // "A1" and drops offers with no map or only other keys.
                    if (hiddenCodes != null && hiddenCodes.containsKey(qrCodeResult)) {
                        filteredOfferList.add(offer);
                    }
                }

                View listHost = findViewById(R.id.hiddenOfferListArea);
                View emptyHost = findViewById(R.id.hiddenOffersEmptyArea);

                //Active the list view
                if (!filteredOfferList.isEmpty()) {
                    listHost.setVisibility(View.VISIBLE);
                    emptyHost.setVisibility(View.GONE);
                    // The adapter's list is swapped for the filtered one, and notifyDataSetChanged
                    // is needed for the list view to redraw with it.
                    offerAdapter.offers = filteredOfferList;
                    offerAdapter.notifyDataSetChanged();
                }

                //To empty view
                else {
                    // The adapter keeps its previous list here; only the visibility of the two
                    // areas changes.
                    listHost.setVisibility(View.GONE);
                    emptyHost.setVisibility(View.VISIBLE);
                }
            }
        }

        // Every result, matched or not, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission means the scanner does not open. An empty result array is a
        // cancelled request and counts as denied. An exception leaves the screen unchanged.
        if (requestCode == 1) {
            try {
                boolean anyDenied = grantResults.length == 0;

                for (int i=0; i<permissions.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        anyDenied = true;
                        break;
                    }
                }

                if (!anyDenied) {
                    // Same launch as startScanner, so this result also arrives with code 5344.
                    this.startActivityForResult(new Intent(this, DefaultActivity.class), 5344);
                }
            }
            catch (Exception error) {}
        }
    }
}
