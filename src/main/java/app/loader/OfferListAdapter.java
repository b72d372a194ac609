package app.loader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Offer/group list data adapter
 */
@SuppressLint("InflateParams")
public final class OfferListAdapter extends BaseExpandableListAdapter {
	/**
	 * Caches the header titles
	 */
	private ArrayList<String> groupTitles = null;

	/**
	 * Caches the header subtitles
	 */
	private ArrayList<String> groupSubtitles = null;
		
	/**
	 * Current filter
	 */
	private String filterText = "";
	
	/**
	 * Current offer catalog
	 */
	private HashMap<String, Offer> offersById = null;
	
	/**
	 * Current purchases
	 */
	private HashMap<String, Purchase> purchasesById = null;
	
	/**
	 * Available offers
	 */
	private HashMap<String, Offer> availableOffers = null;
	
	/**
	 * Main offers list
	 */
	private ArrayList<Offer> offers = null;
	
	/**
	 * Offer groups shown in the list
	 */
	public ArrayList<ArrayList<Object>> groups = null;
	
	/**
	 * Active purchases
	 */
	ArrayList<Purchase> activePurchases = null;
	
	/**
	 * Expired purchases
	 */
	ArrayList<Purchase> expiredPurchases = null;
	
	/**
	 * Pending purchases
	 */
	private ArrayList<Purchase> pendingPurchases = null;
	
	/**
	 * Offer categories
	 */
	private HashMap<String, OfferGroup> categories = null;
	
	/**
	 * Expanded offers
	 */
	HashMap<String, Boolean> expandedOffers = null;
	
	/**
	 * List update flag
	 */
	private boolean updating = false;
	
	/**
	 * Current parent activity
	 */
	final Activity activity;
	
	/**
	 * Account manager instance
	 */
	private final AccountManager accountManager;
	
	/**
	 * VPN manager instance
	 */
	private final VpnManager vpnManager;
	
	/**
	 * List update lock
	 */
	private Object lock = new Object();
	
	/**
	 * Last list refresh timestamp
	 */
	private long lastRefresh = 0L;
	
	/**
	 * Refresh interval (in milliseconds)
	 */
	private long refreshIntervalMs = 10 * 60 * 1000L;
	
	/**
	 * Flag to indicate if the hot deals group should be displayed
	 */
	private boolean hasHotOffers = false;
	
	/**
	 * Pending refresh flag
	 */
	private boolean pendingRefresh = false;
	
	/**
	 * Pending offers flag
	 */
	private boolean hasPendingOffers = false;
	
	/**
	 * Ids of offers that are no longer highlighted
	 */
	HashSet openedIds = null;

	/**
	 * Click listener for the empty item text
	 */
	private EmptyClickListener emptyClickListener = new EmptyClickListener(this);
	
	
	/**
	 * Placeholder item
	 */
	public final class Placeholder {
		/**
		 * Parent instance
		 */
		private OfferListAdapter owner = OfferListAdapter.this;
		
		/**
		 * Holds offer names
		 */
		@SuppressWarnings("unused")
		private ArrayList<String> names = new ArrayList<String>();

		protected Placeholder() {}
	}
	
	/**
	 * Class that represents a group offer
	 */
	public static final class OfferGroup {
		/**
		 * Name of this group
		 */
		public String name = null;
		
		/**
		 * Offers in this group
		 */
		public ArrayList<Offer> offers = new ArrayList<Offer>();
		
		/**
		 * Flag indicating if this group is expanded
		 */
		public boolean expanded = false;
		
		/**
		 * Caches offer priority
		 */
		private int cachedPriority = -1;
		
		/**
		 * Caches purchase time
		 */
		private long cachedPurchaseTime = -1;
		
		/**
		 * Caches end time
		 */
		private long cachedEndTime = -1;

		/**
		 * Gets the lowest of all child priorities
		 * @return The priority
		 */
		public int getMinPriority() {
			// -1 marks the cache as unset. The result is computed once and not refreshed if offers
			// change later. An empty group returns -1. A child priority of -1 also reads as unset,
			// so the next child replaces it.
			if (cachedPriority == -1) {
				for(Offer offer : offers) {
					if (cachedPriority == -1) {
						cachedPriority = offer.getPriority();
					} else if (cachedPriority > offer.getPriority()) {
						cachedPriority = offer.getPriority();
					}
				}
			}
			
			return cachedPriority;
		}
		
		/**
		 * Gets the smallest purchase time of all child offers
		 * @return Unix timestamp
		 */
		public long getMinPurchaseTime() {
			// Same caching as getMinPriority, over the children's added times.
			if (cachedPurchaseTime == -1) {
				for(Offer offer : offers) {
					if (cachedPurchaseTime == -1) {
						cachedPurchaseTime = offer.getAddedTime();
					} else if (cachedPurchaseTime > offer.getAddedTime()) {
						cachedPurchaseTime = offer.getAddedTime();
					}
				}
			}
			
			return cachedPurchaseTime;
		}
		
		/**
		 * Gets the smallest expiration time of all child offers
		 * @return Unix timestamp
		 */
		public long getMinEndTime() {
			// Same caching as getMinPriority, over the children's end times.
			if (cachedEndTime == -1) {
				for(Offer offer : offers) {
					if (cachedEndTime == -1) {
						cachedEndTime = offer.getEndTime();
					} else if (cachedEndTime > offer.getEndTime()) {
						cachedEndTime = offer.getEndTime();
					}
				}
			}
			
			return cachedEndTime;
		}
	}
	
	/**
	 * Offer group duration comparison class
	 */
	public final static class OfferDataComparator implements Comparator<Object> {
		/**
		 * Compares two offers based on duration
		 */
		@Override
		public final int compare(Object o1, Object o2) {
			if (null == o1 || null == o2) {
				return 0;
			}
			
			// Ascending duration. A null on either side compares equal.
			return ((Offer)o1).getDuration() - ((Offer)o2).getDuration();
		}
	}
	
	/**
	 * Offer group time comparison class
	 */
	public final static class OfferPriorityComparator implements Comparator<Object> {
		/**
		 * Compares two offer groups based on priority and added time
		 */
		@Override
		public final int compare(Object o1, Object o2) {
			if (null == o1 || null == o2) {
				return 0;
			}
			
			int o1priority = 0, o2priority = 0;
			long o1time = 0L, o2time = 0L;
			
			// Either side may be an Offer or an OfferGroup. A group is ranked by its lowest child
			// priority and earliest added time.
			if (o1 instanceof OfferGroup) {
				o1priority = ((OfferGroup)o1).getMinPriority();
				o1time = ((OfferGroup)o1).getMinPurchaseTime();
			} else {
				o1priority = ((Offer)o1).getPriority();
				o1time = ((Offer)o1).getAddedTime();
			}
			
			if (o2 instanceof OfferGroup) {
				o2priority = ((OfferGroup)o2).getMinPriority();
				o2time = ((OfferGroup)o2).getMinPurchaseTime();
			} else {
				o2priority = ((Offer)o2).getPriority();
				o2time = ((Offer)o2).getAddedTime();
			}
			
			// A lower priority value comes first, with ties broken by the earlier time. The time
			// result is returned as a sign, not as a long difference cast to int.
			if (0 != (o1priority - o2priority)) return o1priority - o2priority;
			if (o1time - o2time > 0) return 1;
			if (o1time - o2time < 0) return -1;
			
			return 0;
		}
	}
	
	/**
	 * Offer group time comparison class
	 */
	public final static class OfferExpiryComparator implements Comparator<Object> {
		/**
		 * Compares two offer groups based on priority and end time
		 */
		@Override
		public final int compare(Object o1, Object o2) {
			if (null == o1 || null == o2) {
				return 0;
			}
			
			int o1priority = 0, o2priority = 0;
			long o1time = 0L, o2time = 0L;
			
			// Same as OfferPriorityComparator, but ties are broken by the earliest end time.
			if (o1 instanceof OfferGroup) {
				o1priority = ((OfferGroup)o1).getMinPriority();
				o1time = ((OfferGroup)o1).getMinEndTime();
			} else {
				o1priority = ((Offer)o1).getPriority();
				o1time = ((Offer)o1).getEndTime();
			}
			
			if (o2 instanceof OfferGroup) {
				o2priority = ((OfferGroup)o2).getMinPriority();
				o2time = ((OfferGroup)o2).getMinEndTime();
			} else {
				o2priority = ((Offer)o2).getPriority();
				o2time = ((Offer)o2).getEndTime();
			}
			
			if (0 != (o1priority - o2priority)) return o1priority - o2priority;
			if (o1time - o2time > 0) return 1;
			if (o1time - o2time < 0) return -1;
			
			return 0;
		}
	}
	
	/**
	 * Comparison class
	 */
	public final static class PurchaseTimeComparator implements Comparator {
	    @Override
	    public final int compare(Object o1, Object o2) {
	        Purchase t1 = (Purchase)o1;
	        Purchase t2 = (Purchase)o2;
	        
	        // Ascending purchase time. Returning a sign keeps large long differences from being
	        // truncated to int. Both arguments must be non-null Purchases.
	        if (t1.getPurchaseTime() - t2.getPurchaseTime() > 0) return 1;
	        if (t1.getPurchaseTime() - t2.getPurchaseTime() < 0) return -1;
	        return 0;	        
	    }    
	 
	}
	
	/**
	 * Comparison class - descending order
	 */
	public final static class PurchaseTimeDescComparator implements Comparator {
	    @Override
	    public final int compare(Object o1, Object o2) {
	        Purchase t1 = (Purchase)o1;
	        Purchase t2 = (Purchase)o2;
	        
	        // Descending, so the newest purchase comes first. Both arguments must be non-null
	        // Purchases.
	        if (t2.getPurchaseTime() - t1.getPurchaseTime() > 0) return 1;
	        if (t2.getPurchaseTime() - t1.getPurchaseTime() < 0) return -1;
	        return 0;	        
	    }    
	 
	}
	
	/**
	 * Constructor
	 * @param parent Parent Activity for resource loading
	 */
	public OfferListAdapter(Activity parent) {
		activity = parent;
		accountManager = (AccountManager)ServiceLocator.getInstance(null).getService(5);
		vpnManager = (VpnManager)ServiceLocator.getInstance(null).getService(3);
		
		groupTitles = new ArrayList<String>(6);
		groupSubtitles = new ArrayList<String>(6);
		offersById = null;
		purchasesById = null;
		availableOffers = null;
		offers = new ArrayList<Offer>();
		activePurchases = new ArrayList<Purchase>();
		expiredPurchases = new ArrayList<Purchase>();
		pendingPurchases = new ArrayList<Purchase>();
		groups = new ArrayList<ArrayList<Object>>();
		// This set must exist and accountManager must be assigned before loadOpenedIds runs,
		// since that method reads the store and fills this set.
		openedIds = new HashSet();
		
		// load the offer ids that the user has already
		// taken note of
		loadOpenedIds();
		
		// no offers or purchases yet
		for(int x = 0; x < 6; x++) {
			// The six slots are created once and only cleared afterwards. Every getter indexes
			// them 0 to 5 directly.
			groups.add(new ArrayList<Object>());
		}
		
		Resources rsrc = activity.getResources();
		
		groupTitles.clear();
		// Title and subtitle order must match the slot order of groups, since getGroupView indexes
		// both lists by the mapped group index.
		groupTitles.add(rsrc.getString(R.string.offer_group_purchased));
		groupTitles.add(rsrc.getString(R.string.offer_group_hot));
		groupTitles.add(rsrc.getString(R.string.offer_group_wifi));
		groupTitles.add(rsrc.getString(R.string.offer_group_current));
		groupTitles.add(rsrc.getString(R.string.offer_group_coming));
		groupTitles.add(rsrc.getString(R.string.offer_group_expired));

		groupSubtitles.clear();
		groupSubtitles.add(rsrc.getString(R.string.offer_group_purchased_sub));
		groupSubtitles.add(rsrc.getString(R.string.offer_group_hot_sub));
		groupSubtitles.add(rsrc.getString(R.string.offer_group_wifi_sub));
		groupSubtitles.add(rsrc.getString(R.string.offer_group_current_sub));
		groupSubtitles.add(rsrc.getString(R.string.offer_group_coming_sub));
		groupSubtitles.add(rsrc.getString(R.string.offer_group_expired_sub));
				
		// get a local copy of offers
		reload(true);
	}
	
	/**
	 * Sets the contextual filter
	 * @param text Filtering word
	 */
	public final void setFilter(String text) {
		if (null == activity || null == groups) return;
		
		// A null filter means no filter. The text is lowercased because offer names are lowercased
		// before the contains check.
		if (null == text) {
			text = "";
		} else {
			text = text.toLowerCase();
		}
		
		boolean filterChanged = !filterText.equals(text);
		filterText = text;
		
		// the list needs a refresh
		if (filterChanged) {
			// The store is reread only if the last reload is older than refreshIntervalMs (600000
			// ms, ten minutes). Otherwise the cached maps are regrouped under the new filter.
			boolean stale = System.currentTimeMillis() - lastRefresh > refreshIntervalMs;
			
			if (stale) {
				reload(false);
			} else {
				rebuildGroups();
			}
		}
		
		// Calls the base notification directly, because the override in this class reloads from
		// the store and sends analytics events.
		if (!updating) super.notifyDataSetChanged();
	}
	
	/**
	 * Overrides the data set change notification listener
	 */
	@Override
	public final void notifyDataSetChanged() {
		// Any outside notification rereads the store and sends the list-shown and VPN analytics
		// events before the list redraws.
		reload(true);
		super.notifyDataSetChanged();
	}

	/**
	 * Reload offer data from filtered storage offers and purchases data
	 */
	private void reload(boolean trackEvent) {
		// reload the offer catalog and latest purchases
		synchronized(lock) {
			// lastRefresh is set only here, so regrouping in setFilter does not restart the
			// ten-minute interval.
			lastRefresh = System.currentTimeMillis();
			updating = true;
			offersById = accountManager.store.getOffers();
			purchasesById = accountManager.store.getPurchases();
			availableOffers = accountManager.store.getAvailableOffers();
			
			rebuildGroups();
		}
		
		// Analytics are sent outside the lock. The list-shown event needs at least one available
		// offer, while the VPN state event is sent on every tracked reload.
		if (trackEvent) {
			if (null != availableOffers && !availableOffers.isEmpty()) {
				Analytics.track(Analytics.CATEGORY, Analytics.ACTION_LIST_SHOWN, Analytics.LABEL_OFFERS);
			}
			
			// send notice about vpn state
			Analytics.track(
				Analytics.CATEGORY, 
				Analytics.ACTION_VPN, 
				vpnManager.state.isEnabled() ? Analytics.LABEL_VPN_ON : Analytics.LABEL_VPN_OFF);
		}
	}
	
	/**
	 * Regroups the maps last loaded by reload under the current filter. It holds lock so it cannot
	 * interleave with reload, and clears updating only at the very end.
	 */
	private void rebuildGroups() {
		synchronized(lock) {
			updating = true;
			hasHotOffers = false;
			hasPendingOffers = false;
			Placeholder placeholder = new Placeholder();
			
			// clear the lists for current purchases and current offers
			for(int x = 0; x < 6; x++) {
				// All six slots are cleared and refilled in place. The list objects themselves are
				// never replaced.
				groups.get(x).clear();
			}
			
			// no more purchases or offers
			activePurchases.clear();
			expiredPurchases.clear();
			pendingPurchases.clear();
			
			// clear categories
			if (null != categories) categories.clear();
			
			// Expanded upsell rows are forgotten on every rebuild, so a filter change or reload
			// collapses them.
			if (null == expandedOffers) expandedOffers = new HashMap<String, Boolean>();
			expandedOffers.clear();
			
			// Seconds, to match purchase and offer times.
			long unixTime = System.currentTimeMillis() / 1000L;
			
			// Purchases are listed only when both the purchases and the catalog are non-empty. A
			// purchase whose offer is missing from the catalog is skipped.
			if (null != purchasesById) if (!purchasesById.isEmpty() && null != offersById && !offersById.isEmpty()) {
				for(String purchaseId : purchasesById.keySet()) {
					Purchase purchase = purchasesById.get(purchaseId);
					boolean hasOffer = null != purchase.offerId;
					
					if (hasOffer) {
						Offer offer = offersById.get(purchase.getOfferId());
						
						if (null != offer) {
							// list of purchases
							boolean eligible = null == filterText || filterText.isEmpty() || offer.getName().toLowerCase().contains(filterText);
							
							if (eligible) {
								int status = purchase.getStatus();
								
								// A purchase with status 3 or one that has expired goes to the
								// expired branch. Otherwise only status 1 (pending) and 2 (active)
								// are kept, and any other status is dropped.
								if (status != 3 && !purchase.isExpired()) {
									if (status == 1) {
										// pending purchases
										purchase.priority = offer.getPriority();
										pendingPurchases.add(purchase);
									} else {
										// active purchases
										if (status == 2) {
											purchase.priority = offer.getPriority();
											activePurchases.add(purchase);
										}
									}
								} else if (!offer.isHidden() && unixTime - purchase.getPurchaseTime() < 259200) { // expired purchases show for 3 days
									// 259200 seconds is 3 days, compared in seconds against
									// unixTime. Hidden offers never show as expired.
									expiredPurchases.add(purchase);
								}
							}
						}
					}
				}
			}
			
			if (null != availableOffers) if (!availableOffers.isEmpty()) {
				// Both stay -1 when no usable last selection is stored.
				int provider = -1;
				int category = -1;
				
				try {
					String sel = accountManager.store.getLastSelection();
					
					// The last selection is either "provider:category" or just "provider". For
					// example, "12:4" gives 12 and 4, and "12" gives 12 and -1. An unparsable part
					// keeps -1, but a provider parsed before a failing category is kept.
					if (null != sel) if (!sel.isEmpty()) {
						if (sel.contains(":")) {
							String[] parts = sel.split(":");
							provider = Integer.parseInt(parts[0]);
							category = Integer.parseInt(parts[1]);
						} else {
							provider = Integer.parseInt(sel);
						}
					}
				} catch(Exception exc) { }
				
				// available or coming soon offers
				for(String offerId : availableOffers.keySet()) {
					Offer offer = availableOffers.get(offerId);
					
					// the eligibility check includes checking for availability
					// of an offer
					boolean eligible = 
						null != offer.code && 
						(null == filterText || filterText.isEmpty() || offer.getName().toLowerCase().contains(filterText)) &&
						!offer.isHidden() &&
						offer.getAvailability() != -1;
					
					if (eligible) {
						// non-purchasable offers
						if (offer.getAvailability() == 3) continue;
						// Offers with availability 3, kind 3, or the disabled flag are never
						// listed.
						if (offer.getKind() == 3) continue;
						if (offer.isDisabled()) continue;
						
						// include only offers that do not include telco
						// information
						ArrayList<OfferInfo> info = offer.getInfos();
						
						if (info.size() > 0) {
							boolean hasTelco = false;
							
							for(OfferInfo inf : info) {
								// Any info entry with bit 0x20 set excludes the whole offer.
								if ((inf.type & 0x20) != 0) {
									hasTelco = true;
								}
							}
							
							if (hasTelco) {
								continue;
							}
						}
						
						// reject offers that are not eligible for
						// purchase
						if (!PurchaseChecker.canBuy(offer, provider, category)) {
							continue;
						}
						
						// offers that are not highlightable go to the coming group
						if (!offer.isHighlightable()) {
							long CHOOSE_SUPPORTED_OFFER_PERIOD;

							// The period is in seconds and can be overridden by the "v.csperiod"
							// setting. A non-numeric setting makes Long.valueOf throw
							// NumberFormatException out of the rebuild.
							if (VpnManager.getSetting("v.csperiod")==null)
								CHOOSE_SUPPORTED_OFFER_PERIOD = 129600;
							else
								CHOOSE_SUPPORTED_OFFER_PERIOD = Long.valueOf(VpnManager.getSetting("v.csperiod"));

							// Offers already added give a negative difference and always pass.
							// Only offers starting more than the period ahead are left out. With
							// the default 129600 seconds (36 hours), an offer added 172800 seconds
							// from now is not shown.
							if (offer.getAddedTime() - unixTime < CHOOSE_SUPPORTED_OFFER_PERIOD) {
								groups.get(4).add(offer);
							}
						}
						else {
							// non global group offers
							String category1 = offer.getCategory();
							// Offers with a real category are gathered into one OfferGroup per
							// category name and placed later by their lowest priority. Offers in
							// "Default Category" or with an empty category are listed on their
							// own.
							if (null != category1 && !category1.isEmpty() && !category1.equals("Default Category")) {
								if (null == categories) categories = new HashMap<String, OfferGroup>();
								
								OfferGroup group = categories.get(category1);
								
								if (null == group) {
									group = new OfferGroup();
									group.name = category1;
									categories.put(group.name, group);
								}
								
								group.offers.add(offer);
								continue;
							}
					
							if (!hasHotOffers) {
								hasHotOffers = offer.getPriority() <= 99;
							}
							
							// add this offer to the high priority group (group 1)
							// if the priority is 99 and below
							if (offer.getPriority() <= 99) {
								// Priority 99 or lower goes to the hot group; anything higher goes
								// to the current group.
								groups.get(1).add(offer);
							} else {
								// offers with lower priority
								groups.get(3).add(offer);
							}
						}
					}
				}
			}
			
			// add the category groups to the hot or regular group
			if (null != categories) if (categories.size() > 0) {
				for(OfferGroup offerGroup : categories.values()) {
					if (!hasHotOffers) {
						hasHotOffers = offerGroup.getMinPriority() <= 99;
					}
					
					// add the offer group to the high priority group (group 1)
					if (offerGroup.getMinPriority() <= 99) {
						// A category lands in the hot group if any of its offers has priority 99
						// or lower. For example, children at 50 and 120 make it hot.
						groups.get(1).add(offerGroup);
					} else {
						groups.get(3).add(offerGroup);
					}
				}
			}
			
			// sort groups 3 and 4
			Collections.sort(groups.get(3), new OfferExpiryComparator());
			// Current offers are ordered by priority, then soonest end time. Coming offers are
			// ordered by priority, then earliest added time.
			Collections.sort(groups.get(4), new OfferPriorityComparator());
			
			// Group 1 only receives entries that also set hasHotOffers, so it is empty whenever
			// the flag is false.
			if(hasHotOffers){
				Collections.sort(groups.get(1), new OfferPriorityComparator());
			}
			
			// load active purchase offers
			if (!activePurchases.isEmpty()) {
				// Oldest purchase first.
				Collections.sort(activePurchases, new PurchaseTimeComparator());
			    
				for(Purchase purchase : activePurchases) {
					// The catalog lookup cannot miss here, since only purchases whose offer was
					// found in offersById were added above.
					groups.get(0).add(offersById.get(purchase.getOfferId()));
				}
			}
			
			// pending purchases should be higher up in priority
			if (null != pendingPurchases) if (pendingPurchases.size() > 0) {
				for(Purchase purchase : pendingPurchases) {
					// Each pending purchase goes to index 0 of both group 0 and activePurchases,
					// so the two lists stay aligned index by index. getChildView relies on this
					// when it reads activePurchases.get(childPosition) for group 0 rows. Pending
					// rows hold the Purchase itself and active rows hold its Offer. Pending rows
					// end up in reverse iteration order.
					groups.get(0).add(0, purchase);
					activePurchases.add(0, purchase);
				}
			}
			
			if (!expiredPurchases.isEmpty()) {
				Collections.sort(expiredPurchases, new PurchaseTimeDescComparator());
				
				for(Purchase purchase : expiredPurchases) {
					// Group 5 is filled in the same order as expiredPurchases, newest first,
					// because getChildView looks up a row's purchase by its child position in that
					// list.
					groups.get(5).add(offersById.get(purchase.getOfferId()));
				}
			}
			
			updating = false;
		}
	}
	
	/**
	 * Get the total number of groups
	 * @see android.widget.BaseExpandableListAdapter#getGroupCount()
	 */
	@Override
	public final @SuppressLint("DefaultLocale") int getGroupCount() {
		// Six slots, minus the hidden wifi slot, minus the hot slot when no offer qualifies for
		// it. That gives 5 groups with hot offers and 4 without.
		int size = groups.size() - (hasHotOffers ? 0 : 1);
		return size - 1; // the wifi group is never shown
	}

	/**
	 * Gets the number of children per group
	 * @see android.widget.BaseExpandableListAdapter#getChildrenCount(int)
	 */
	@Override
	public final int getChildrenCount(int groupPosition) {
		// Maps a visible position to an index into groups, whose slots are 0 purchased, 1 hot, 2
		// wifi, 3 current, 4 coming, 5 expired. Without hot offers, every position above 0 moves
		// up one. After that, any index from 2 on moves up again to skip the wifi slot. Without
		// hot offers, visible 1, 2, 3 become 3, 4, 5; with them, 1, 2, 3, 4 become 1, 3, 4, 5.
		if (groupPosition > 0) if (!hasHotOffers) groupPosition++;
		if (groupPosition >= 2) groupPosition++;
		
		// An empty group still reports one row, so its header can expand onto the empty-state text
		// built in getChildView.
		int count = groups.get(groupPosition).size();
		
		if (count > 0) {
			return count;
		}
		
		// one placeholder row for empty groups
		return 1;
	}

	/**
	 * Gets the object of the specified group
	 * @see android.widget.BaseExpandableListAdapter#getGroup(int)
	 */
	@Override
	public final Object getGroup(int groupPosition) {
		// Same position mapping as getChildrenCount. All group getters must stay in step with
		// getGroupCount.
		if (groupPosition > 0) 
			if (!hasHotOffers) 
				groupPosition++;
		if (groupPosition >= 2) 
			groupPosition++;
		return groups.get(groupPosition);
	}

	/**
	 * Gets the group children
	 * @see android.widget.BaseExpandableListAdapter#getChild(int, int)
	 */
	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		// Takes an index into groups that is already mapped, as getChildView passes it. Returns
		// null for the single row that getChildrenCount reports for an empty group.
		ArrayList<Object> offers = groups.get(groupPosition);
		if (offers.size() > 0) {
			return offers.get(childPosition);
		}
		
		// returning null here will cause the list to show a placeholder
		// for empty groups
		return null;
	}

	/**
	 * Gets the ID of the group at the specified group position
	 * @see android.widget.BaseExpandableListAdapter#getGroupId(int)
	 */
	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Gets the ID of the child at the specified position
	 * @see android.widget.BaseExpandableListAdapter#getChildId(int, int)
	 */
	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		// The group index goes in the upper 16 bits; for example, group 3, child 2 gives 196610.
		// Ids stay unique while a group holds fewer than 65536 children.
		return (groupPosition << 16) + childPosition;
	}

	/**
	 * Overrides the abstract stable ID method
	 * @see android.widget.BaseExpandableListAdapter#hasStableIds()
	 */
	@Override
	public final boolean hasStableIds() {
		// Ids depend only on position, so they change across rebuilds.
		return false;
	}

	/**
	 * Gets the view for the specified group
	 * @see android.widget.BaseExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (groupPosition > 0) if (!hasHotOffers) groupPosition++;
		if (groupPosition >= 2) groupPosition++;
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.offer_header, null);
		}
		
		TextView headerTitle, headerSubtitle;
		ImageView headerExpand;
		
		headerTitle = (TextView)convertView.findViewById(R.id.headerTitle);
		headerSubtitle = (TextView)convertView.findViewById(R.id.headerSubtitle);
		headerTitle.setText(groupTitles.get(groupPosition));
		headerSubtitle.setText(groupSubtitles.get(groupPosition));
		
		headerExpand = (ImageView)convertView.findViewById(R.id.headerExpand);
	    headerExpand.setBackgroundResource(isExpanded ? R.drawable.collapse : R.drawable.expand);
	    
	    TextView offerCount = (TextView)convertView.findViewById(R.id.offerCount);
	    // The badge shows the real number of entries and is hidden at 0, even though an empty
	    // group still shows one placeholder row.
	    int count = groups.get(groupPosition).size();
	    
	    if (count > 0) {
	    	offerCount.setVisibility(View.VISIBLE);
	    	offerCount.setText(String.valueOf(count));	
	    } else {
	    	offerCount.setVisibility(View.GONE);
	    }
	    
	    // the top border separating this header from the one above
	    // is always shown
	    convertView.findViewById(R.id.topBorder).setVisibility(View.VISIBLE);
	    
	    return convertView;
	}
	
	/**
     * Renders the merchant offers
     */
    final void renderGroupOffers(LayoutInflater inflater, LinearLayout container, OfferGroup offerGroup) {
		// Removing earlier rows first keeps a re-rendered expanded group from duplicating them.
		container.removeAllViews();
    	
		// sort the offers based on duration
		if (offerGroup.offers.size() > 1) {
			// Sorts the group's own list in place, shortest duration first. This also changes
			// which offer getChildView takes as offers.get(0) for the group row.
			Collections.sort(offerGroup.offers, new OfferDataComparator());
		}
		
		for(Offer offer : offerGroup.offers) {
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.groupoffer_item, null);
			TextView button = (TextView)layout.findViewById(R.id.groupOfferPrice);
			
			if (offer.isFree()) {
				button.setText(R.string.offer_free);
				button.setBackgroundResource(R.drawable.button_green_rounded);
				button.setTextAppearance(activity, R.style.GreenButtonRounded);
			} else {
				button.setText(PriceFormatter.formatAmount(activity, offer.getPrice()));
				button.setBackgroundResource(R.drawable.button_blue_rounded);
				button.setTextAppearance(activity, R.style.BlueButtonRounded);
			}
			
			OfferClickListener offerOpen = new OfferClickListener(this, offer);
			button.setOnClickListener(offerOpen);
			layout.setOnClickListener(offerOpen);

			TextView notice = (TextView)layout.findViewById(R.id.groupOfferDetail);
			
			// A limit from 1 to 9999 shows the purchase limit text. A limit of 0, or of 10000 and
			// above, shows nothing.
			if (offer.getMaxPurchases() > 0) {
				if (offer.getMaxPurchases() < 10000) {
					TextView desc = (TextView)layout.findViewById(R.id.groupOfferSubText);
					desc.setText(String.format(activity.getString(R.string.offer_deal_max_purchases), offer.getMaxPurchases()));
					desc.setVisibility(View.VISIBLE);
				}
			}
			
			long duration = offer.getDuration();
			
			if (offer.isTimeLimited()) {
				// Remaining seconds cap the duration; for example, an 86400-second offer that ends
				// in 3600 seconds shows 3600.
				duration = Math.min(duration, offer.getEndTime() - System.currentTimeMillis() / 1000);
				
				// round back to -1, this offer has already expired
				if (duration < 0) duration = -1;
			}
			
			String description = PriceFormatter.formatAmount(activity, offer.getDataSize()) + " / " +
				PriceFormatter.formatDuration(activity, duration);
			
			ArrayList<String> bonusOffers = offer.getBonusIds();
			
			if (null != bonusOffers) if (!bonusOffers.isEmpty()) {
				description += " / " + activity.getString(R.string.offer_bonus); // bonus notice
			}
			
			// add a text notice to call attention
			notice.setText(description);
			
			ImageView icon = (ImageView)layout.findViewById(R.id.groupOfferIcon);
			ImageLoader.load(activity, icon, offer.getImageUrl(), offer.getIconName(), offer.getType(), false);
			
			// new offers
			highlightIfNew(offer, layout);
			
			container.addView(layout);
		}
    }

	/**
	 * Gets the view for the specified child
	 * @see android.widget.BaseExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	@SuppressLint("InflateParams")
	public final View getChildView(
		int groupPosition,
		int childPosition, 
		boolean isLastChild, 
		View convertView,
		ViewGroup parent) {
		// map to our extended groups
		if (groupPosition > 0) if (!hasHotOffers) groupPosition++;
		// The position is converted once here. Every check below, including the call to getChild,
		// uses the index into groups.
		if (groupPosition >= 2) groupPosition++;
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.offer_item, null);
		}
		
		// Views are recycled, so the click listener, details panel and timer left by an earlier
		// row are reset first.
		convertView.setOnClickListener(null);
		Object rawOffer = getChild(groupPosition, childPosition);
		Offer offer = null;
		OfferGroup offerGroup = null;
		
		if (rawOffer instanceof Offer) {
			// the child item is a raw offer
			offer = (Offer)rawOffer;
		} else if (rawOffer instanceof OfferGroup) {
			// the child item is a category (merchant offer)
			if (((OfferGroup)rawOffer).offers.size() < 2) {
				// returns as an offer instead since there's only a single one item
				offer = ((OfferGroup)rawOffer).offers.get(0);
			} else {
				// the item is a child merchant offer
				offerGroup = (OfferGroup)rawOffer;
				// The first offer, in whatever order renderGroupOffers last sorted the list,
				// supplies the name and icon for the group row.
				offer = offerGroup.offers.get(0);
			}
		} else if (rawOffer instanceof Purchase) {
			// fetch the offer
			offer = accountManager.store.getOffer(((Purchase)rawOffer).getOfferId());
		}
		
		// the details panel
		LinearLayout panel = (LinearLayout)convertView.findViewById(R.id.lyDetailsPanel);
		LinearLayout details = (LinearLayout)convertView.findViewById(R.id.lyOfferDetails);
		
		// hide the details panel by default
		panel.setVisibility(View.GONE);
		details.removeAllViews();
		
		convertView.setBackgroundResource(R.drawable.item_click);
		View empty = convertView.findViewById(R.id.emptyItem);
		View actual = convertView.findViewById(R.id.actualItem);
		TextView name = (TextView)convertView.findViewById(R.id.itemName);
		TextView disclaimer = (TextView)convertView.findViewById(R.id.itemDetail);
		TextView notice = (TextView)convertView.findViewById(R.id.itemNotice);
		Button button = (Button)convertView.findViewById(R.id.itemPrice);
		ImageView icon = (ImageView)convertView.findViewById(R.id.itemIcon);
		
		// A pending purchase whose offer is no longer in the store gives a null offer and falls
		// through to the empty-state text.
		boolean hasItem = null != offer || rawOffer instanceof Placeholder;

		actual.setVisibility(hasItem ? View.VISIBLE : View.GONE);
		empty.setVisibility(hasItem ? View.GONE : View.VISIBLE);
		
		if (null == offer) {
			TextView detail = (TextView)convertView.findViewById(R.id.emptyText);
			detail.setOnClickListener(null);
			
			// For an empty purchased group, the text depends on whether the current group has
			// offers to buy.
			if (groupPosition == 0) {

				// quick check to see if the user has available offers
				ArrayList<Object> available = groups.get(3);
				
				if (null != available && available.size() > 0) {
					detail.setText(R.string.offer_group_purchased_none_available);
				} else {
					detail.setText(R.string.offer_item_none);
				}
			} else if (groupPosition == 3) {
				if (!NetworkUtils.isConnected()) {
					detail.setText(R.string.offer_group_current_none);
				} else if (vpnManager.state.isEnabled() && NetworkUtils.isMobileAllowed() && !ImageLoader.isLowDataMode()) {
					detail.setText(Html.fromHtml(activity.getString(R.string.offer_group_current_none_wifi_sms)));
					detail.setOnClickListener(emptyClickListener);
				} else if (null != filterText && !filterText.isEmpty()) {
					detail.setText(R.string.offer_item_none);
				} else {
					detail.setText(R.string.offer_group_current_none);
				}
			} else {
				detail.setText(R.string.offer_item_none);
			}
			
			return convertView;
		}
		
		// assign text to this offer
		name.setText(offer.getName());
		notice.setVisibility(View.GONE);
		
		Object timer = button.getTag();
		
		// A recycled button may still hold a running countdown from another offer. Cancelling it
		// stops that countdown from writing to this button.
		if (timer instanceof CountDownTimer) {
			((CountDownTimer)timer).cancel();
			button.setTag(null); // clear
		}
		
		// The row position indexes expiredPurchases directly, which relies on group 5 being filled
		// in the same order.
		if (groupPosition == 5) {
			// general purchase
			Purchase purchase = expiredPurchases.get(childPosition);
			
			// include upsell messages if the user falls under
			// a specific condition
			boolean hasNewBonus = false;
			
			if (null != purchasesById && !purchasesById.isEmpty()) {
				// get the bonus ids of the current expired offer
				HashMap<String, ArrayList<String>> bonusMap = accountManager.store.getBonusMap();
				
				if (null != bonusMap && !bonusMap.isEmpty()) {
					// The upsell is suppressed when any bonus id of this offer has a non-expired
					// entry in purchasesById.
					ArrayList<String> bonusIds = bonusMap.get(offer.getId());
					
					if (null != bonusIds && !bonusIds.isEmpty()) {
						for(String bonusId : bonusIds) {
							Purchase bonusPurchase = purchasesById.get(bonusId);
							
							if (null != bonusPurchase && !bonusPurchase.isExpired()) {
								hasNewBonus = true;
								break;
							}
						}
					}
				}
			}
			
			boolean showUpsell = 
				!hasNewBonus &&
				PurchaseChecker.shouldOfferUpsell((Activity)activity, purchase, offer);

			if (showUpsell) {
				disclaimer.setText(activity.getString(R.string.time_expired_with_offer));
			} else {
				disclaimer.setText(activity.getString(R.string.time_expired));
			}
			
			ImageLoader.load(activity, icon, offer.getImageUrl(), offer.getIconName(), offer.getType(), false);
			button.setText(R.string.action_expired);
			button.setTag(offer);
			button.setEnabled(true);
			button.setBackgroundResource(R.drawable.button_grey_rounded);
			button.setTextAppearance(activity, R.style.BlueButtonRounded);
			
			OfferActionListener offerListener = new OfferActionListener(this, offer, purchase, showUpsell);
			
			button.setOnClickListener(offerListener);
			
			if (showUpsell) {
				button.setText(R.string.action_expired_upsell);
				
				LinearLayout layoutDetails = (LinearLayout)convertView.findViewById(R.id.lyDetailsPanel);
				LinearLayout offerDetails = (LinearLayout)convertView.findViewById(R.id.lyOfferDetails);
				
				// attach a click for showing the upsell details
				ExpandToggleListener expandListener = new ExpandToggleListener(
						this,
						layoutDetails,
						offerDetails,
						offer,
						purchase);
					
				// hook the expand listener to the view
				convertView.setOnClickListener(expandListener);

				// A purchase id that is missing from expandedOffers, or mapped to false, stays
				// collapsed. The details are built only when the row is expanded.
				if (null == expandedOffers || null == expandedOffers.get(purchase.getId()) || !expandedOffers.get(purchase.getId())) {
					layoutDetails.setVisibility(View.GONE);
				} else {
					PurchaseChecker.populateDetails((Activity)activity, offerDetails, offer, false);
					layoutDetails.setVisibility(View.VISIBLE);
				}
			} else {
				convertView.setOnClickListener(new ExpiredOfferListener(this, offer, purchase));
			}
		} else if (groupPosition == 0 && activePurchases.get(childPosition).getStatus() != 1) {
			// purchased, purchase status should show in the center
			Purchase purchase = activePurchases.get(childPosition);
			
			// Purchases without validity pass 0 to the formatter.
			boolean purchasedOffer = purchase.hasValidity();
			String purchaseInfo = PriceFormatter.formatPurchase(
					activity, purchase.getPlanName(), System.currentTimeMillis() / 1000L, purchasedOffer ? purchase.getValidity() : 0L, purchase.isRenewable());
			
			disclaimer.setText(purchaseInfo);
			
			// default to appear enabled
			button.setBackgroundResource(R.drawable.button_green_rounded);
			button.setTextAppearance(activity, R.style.GreenButtonRounded);
			
			// Set on a bearer mismatch. The type-3 branches below then keep the bearer text and
			// listener and only change the icon.
			boolean overrideButton = false;
			
			// disable the button if this offer does not work 
			// on the bearer that we're subscribed to
			if (offer.getBearerId() != 0) {
				// A bearer id of 0 means the offer is not tied to a bearer.
				if (offer.getBearerId() != accountManager.store.getBearerId()) {
					button.setBackgroundResource(R.drawable.button_grey_rounded);
					button.setTextAppearance(activity, R.style.BlueButtonRounded);
					button.setText(formatBearerNotice(offer));
					button.setOnClickListener(new BearerNoticeListener(this, offer));
					overrideButton = true;
				}
			}
			
			// offers of type 3 carry app information
			int type = offer.getType();
			ArrayList<OfferInfo> info = offer.getInfos();
			
			if (type == 3 && !info.isEmpty()) {
				OfferInfo entry = info.get(0);
				
				// Info bit 2 marks an app link. Otherwise the entry's imageUrl is passed as the
				// package name when checking for an installed app.
				if ((entry.type & 2) != 0) {
					// app link
					ImageLoader.load(activity, icon, entry.imageUrl, entry.description, offer.getType(), false);
					
					if (!overrideButton) {
						button.setText(R.string.action_open);
						
						// button launches app link
						button.setOnClickListener(new OpenPurchaseAppListener(this, offer, entry, purchase));
					}
				} else if (!AppLauncher.isPackageInstalled(activity, entry.imageUrl)) {
					ImageLoader.load(activity, icon, entry.imageUrl, entry.description, offer.getType(), false);
					
					// app might be available to install
					// install button
					if (!overrideButton) {
						button.setText(R.string.action_install);
						button.setBackgroundResource(R.drawable.button_blue_rounded);
						button.setTextAppearance(activity, R.style.BlueButtonRounded);
						
						// button installs the app
						button.setOnClickListener(new InstallAppListener(this, offer, entry, purchase));
					}
				} else {
					ImageLoader.load(activity, icon, entry.imageUrl, entry.description, offer.getType(), true);
					
					// app is already installed, launch button
					if (!overrideButton) {
						button.setText(R.string.action_open);
						button.setOnClickListener(new OpenInstalledAppListener(this, offer, entry, purchase));
					}
				}
			} else {
				ImageLoader.load(activity, icon, null, offer.getIconName(), offer.getType(), false);
				
				if (!overrideButton) {
					button.setText(R.string.action_in_use);
					
					// in-use listener
					button.setOnClickListener(new InUseListener(this, purchase, offer));
				}
			}
			
			convertView.setOnClickListener(new ExpandableItemClickListener(this, groupPosition, childPosition));
		} else if (offerGroup != null) {
			LinearLayout layoutDetails = (LinearLayout)convertView.findViewById(R.id.lyDetailsPanel);
			LinearLayout offerDetails = (LinearLayout)convertView.findViewById(R.id.lyOfferDetails);
			
			if (offerGroup.offers.size() == 1) {
				disclaimer.setText(
					String.format(
						activity.getResources().getString(R.string.offer_groupoffer_offer),
						1));
			} else {
				disclaimer.setText(
					String.format(
						activity.getResources().getString(R.string.offer_groupoffer_offers),
						offerGroup.offers.size()));
			}
			
			button.setText(R.string.action_in_use);
			button.setBackgroundResource(R.drawable.button_blue_rounded);
			button.setTextAppearance(activity, R.style.BlueButtonRounded);
			
			ImageLoader.load(activity, icon, offer.getImageUrl(), offer.getIconName(), offer.getType(), false);
			PurchaseChecker.applyInUseBadge(activity, icon);
			
			LayoutInflater inflater2 = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			GroupToggleListener listener = new GroupToggleListener(
					this,
					layoutDetails,
					inflater2,
					offerDetails,
					offerGroup);
			
			button.setOnClickListener(listener);
			convertView.setOnClickListener(listener);

			if (offerGroup.expanded) {
				renderGroupOffers(inflater2, offerDetails, offerGroup);
				layoutDetails.setVisibility(View.VISIBLE);
			} else {
				layoutDetails.setVisibility(View.GONE);
			}
			
			for(Offer check : offerGroup.offers) {
				if (!openedIds.contains(check.getId())) {
					// Seconds since the offer was added, compared against one day (86400 seconds).
					// The group row is highlighted if any child not yet noted is that new.
					long minutesAgo = System.currentTimeMillis() / 1000 - check.getAddedTime();

					if (minutesAgo < 24 * 60 * 60) {
						convertView.setBackgroundResource(R.drawable.item_highlight_click);
						break;
					}
				}
			}
		} else {
			ImageLoader.load(activity, icon, offer.getImageUrl(), offer.getIconName(), offer.getType(), false);
			
			// set the status for the offer
			if (rawOffer instanceof Purchase) {
				// Group 0 rows with status 1 skip the purchased branch above, so a pending
				// purchase lands here and shows the choose button.
				button.setText(R.string.action_choose);
				button.setBackgroundResource(R.drawable.button_blue_rounded);
				button.setTextAppearance(activity, R.style.BlueButtonRounded);
			} else if (offer.getRolloverTime() > 0 && offer.getRolloverTime() > System.currentTimeMillis() / 1000L) {
				button.setBackgroundResource(R.drawable.button_grey_rounded);
				button.setTextAppearance(activity, R.style.BlueButtonRounded);
				
				// adds a timer for this offer
				CountDownTimer rollover = new OfferCountdownTimer(
					this,
					offer.getRolloverTime() * 1000 - System.currentTimeMillis(),
					button,
					offer);

				// Rollover time is in seconds, but the timer takes milliseconds; for example, a
				// rollover 60 seconds ahead runs for 60000 ms. The timer is kept in the tag so a
				// recycled view can cancel it.
				rollover.start();
				button.setTag(rollover);
			} else {
				if (offer.isFree()) {
					button.setText(R.string.offer_free);
					button.setBackgroundResource(R.drawable.button_green_rounded);
					button.setTextAppearance(activity, R.style.GreenButtonRounded);
				} else {
					button.setText(PriceFormatter.formatAmount(activity, offer.getPrice()));
					button.setBackgroundResource(R.drawable.button_blue_rounded);
					button.setTextAppearance(activity, R.style.BlueButtonRounded);
				}
			}
			
			if (offer.getBearerId() != 0) {
				if (offer.getBearerId() != accountManager.store.getBearerId()) {
					notice.setVisibility(View.VISIBLE);
					notice.setText(formatBearerNotice(offer));
				}
			}
			
			OfferOpenListener offerOpen = new OfferOpenListener(this, offer, rawOffer);
			button.setOnClickListener(offerOpen);
			convertView.setOnClickListener(offerOpen);
			
			// new offers
			highlightIfNew(offer, convertView);
			
			long duration = offer.getDuration();
			
			if (offer.isTimeLimited() || rawOffer instanceof Purchase) {
				long endTime = offer.getEndTime();
				
				// for purchases, use the purchase's own time instead
				if (rawOffer instanceof Purchase) {
					// For a pending purchase, the purchase time stands in as the end time.
					endTime = ((Purchase)rawOffer).getPurchaseTime();
				}
				
				duration = Math.min(duration, endTime - System.currentTimeMillis() / 1000);
				
				// round back to -1, this offer has already expired
				if (duration < 0) duration = -1;
			}
			
			if (offer.getRolloverTime() > 0 && offer.getRolloverTime() > System.currentTimeMillis() / 1000L) {
				disclaimer.setText(R.string.offer_wait_rollover);
			} else {
				// A limit from 1 to 9999 replaces the data and duration text.
				if (offer.getMaxPurchases() > 0 && offer.getMaxPurchases() < 10000) {
					disclaimer.setText(String.format(activity.getString(R.string.offer_deal_max_purchases), offer.getMaxPurchases()));
				} else {
					String disclaimerText = PriceFormatter.formatAmount(activity, offer.getDataSize());
					ArrayList<String> bonusOffers = offer.getBonusIds();
					
					if (null != bonusOffers) if (!bonusOffers.isEmpty()) {
						// loop through the child bonus offers to get each bonus data capacity
						long totalBonusData = 0L;
						
						// Bonus offers missing from the store are skipped. The bonus text is added
						// only if their data sizes sum to more than 0.
						for(String bonusOfferId : bonusOffers) {
							Offer bonus = accountManager.store.getOffer(bonusOfferId);
							
							if (null != bonus) {
								totalBonusData += bonus.getDataSize();
							}
						}
						
						if (totalBonusData > 0) {
							disclaimerText += String.format(activity.getString(R.string.offer_bonus_child_data), 
								PriceFormatter.formatAmount(activity, totalBonusData));
						}
					}
					
					disclaimerText += " / " + PriceFormatter.formatDuration(activity, duration);
					disclaimer.setText(disclaimerText);
				}
			}
		}
		
		return convertView;
	}

	/**
	 * Determines if the specified child is selectable
	 * @see android.widget.BaseExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Displays the purchase activity
	 * @param purchase The purchase to display
	 */
	public final void openPurchase(Purchase purchase, boolean isUpsell) {
		// Passes the purchase id as "purchase" and the upsell flag as "upsell".
		Intent intent = new Intent(activity, PurchaseActivity.class);
		intent.putExtra("purchase", purchase.getId());
		intent.putExtra("upsell", isUpsell);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
	}
	
	/**
	 * Formats a bearer notice for an offer
	 * @param offer The offer to format
	 * @return Format text
	 */
	private String formatBearerNotice(Offer offer) {
		// The bearer id gets a "G" suffix, so 4 becomes "4G".
		return String.format(
			activity.getString(R.string.offer_not_bearer),
			offer.getBearerId() + "G");
	}
	
	/**
	 * Highlights a specific view if the current offer is new
	 * @param offer
	 * @param view
	 */
	private void highlightIfNew(Offer offer, View view) {
		// Only highlightable offers that the user has not yet noted and that were added less than
		// 86400 seconds ago.
		if (offer.isHighlightable() && !openedIds.contains(offer.getId())) {
			long timeBegan = offer.getAddedTime(); // should come out in seconds
			
			if (System.currentTimeMillis() / 1000L - timeBegan < 86400L) {
				view.setBackgroundResource(R.drawable.item_highlight_click);
			}
		}
	}
	
	/**
	 * Loads a list of highlighted ids
	 */
	private void loadOpenedIds() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String selection = pref.getString("lf.de.oclick", null);
		
		if (null == selection) return;
		
		// The preference holds comma-separated offer ids.
		List<String> ids = Arrays.asList(selection.split(","));
		
		for(String id : ids) {
			Offer offer = accountManager.store.getOffer(id);
			
			// Ids missing from the store, or added a day or more ago, are dropped. The set
			// therefore keeps only ids whose offers could still be highlighted.
			if (null != offer) {
				long age = System.currentTimeMillis() / 1000L - offer.getAddedTime();
				
				if (age < 24 * 60 * 60) {
					openedIds.add(id);
				}
			}
		}
	}
	
	/**
	 * Stores the ids of the offers the user has opened, as loadOpenedIds reads them
	 */
	public final void saveOpenedIds() {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
			.putString("lf.de.oclick", android.text.TextUtils.join(",", openedIds)).apply();
	}
	
	/**
	 * Checks if an offer was added within the last day
	 * @param offer The offer to check
	 * @return True if the offer is new
	 */
	static boolean isNewOffer(Offer offer) {
		// Uses the same one-day window, in seconds, as highlightIfNew and loadOpenedIds.
		return System.currentTimeMillis() / 1000L - offer.getAddedTime() < 86400L;
	}
}
