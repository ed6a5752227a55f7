/*
 * Backs a sticky-header RecyclerView list of nearby machines laid out as a scanning row, then the
 * started-by-me, merchant, available and unavailable sections, then content cards. rebuildList
 * lays the whole list out from a sorted device list, while updateItems later merges new device
 * lists in place through updateExistingDevices, removeMissingDevices and updateAllSections,
 * keeping items, deviceSections and deviceItems in step. No section position is stored: each is
 * recomputed by counting items per section, so a header and its rows must stay contiguous and in
 * section order. A Timer ticks every second and posts refreshTask to the Handler, which rebinds
 * rows whose timers just expired or whose merchant connection message is due.
 */
package com.calvanor.calvanor.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.LaundryViewItem.ItemSection;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.RewardStarsLayout;
import com.calvanor.calvanor.views.RoundedCornersTransform;
import com.calvanor.calvanor.views.ScanningView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRLocalContent;
import com.calvanor.payrangesdk.models.PRMachineLastUse;
import com.calvanor.payrangesdk.models.PRReward;
import com.calvanor.payrangesdk.models.PRUser;
import com.squareup.picasso.Picasso;

import io.doist.recyclerviewext.sticky_headers.StickyHeaders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements StickyHeaders so header rows are pinned while their section scrolls. All list changes
 * go through this adapter, and the timer work reaches it through a Handler created in the
 * constructor, so that work runs on the constructing thread's Looper.
 */
public class LaundryViewAdapter extends RecyclerView.Adapter<LaundryViewAdapter.ViewHolder> implements StickyHeaders {

	/**
	 * Step for merchant connection polling: a row whose check count is k is revisited only after
	 * more than k × 2000 ms since its last check, e.g. 6000 ms when k is 3, so retries space out.
	 */
	private static final int CHECK_INTERVAL_MS = 2000;
	/**
	 * Prefix of the shared-preference key that holds, per device id, an end time in milliseconds
	 * saved by updateDeviceInfo and read back by updateTimerView for rows that are not the user's
	 * own.
	 */
	public static final String END_TIME_MY_MACHINE_ = "END_TIME_MY_MACHINE_";
	/**
	 * Passed to Utils.getMyMachinesList each time the started-by-me map is reloaded.
	 */
	public static final double MAX_HOURS_IN_STARTED_BY_ME_SECTION = 4d;
	/**
	 * Created on the constructing thread, so refreshTask, posted here from the timer thread, runs
	 * on that thread's Looper where it may read items and notify the RecyclerView.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs once per timer tick and only requests rebinds; the visible changes themselves are made
	 * in onBindViewHolder.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// The merchant branch below runs only when there is no started-by-me section, because
			// it sits in the else.
			if (hasStartedByMeSection) {
				// n counts the header too, so n > 1 means at least one row; the header sits at the
				// scanning offset, hence the rows run from offset + 1 to offset + n - 1.
				int n = countItemsInSection(LaundryViewItem.ItemSection.STARTED_BY_ME);
				if (n > 1) {
					int offset = getScanningOffset();
					for (int ix = offset + 1; ix < offset + n; ix++) {
						if (items.get(ix).getItemType() == LaundryViewAdapter.VIEW_TYPE_LIST_ITEM) {
							LaundryViewBaseItem item = items.get(ix);
							if (item != null && item.getItemType() == LaundryViewAdapter.VIEW_TYPE_LIST_ITEM) {
								LaundryViewItem item1 = (LaundryViewItem) item;
								if (item1.getPrDevice() != null && item1.getPrDevice().getDeviceInfo() != null) {
									// Rows whose remove/cancel action layout is open are skipped,
									// as are devices with no stored started-by-me entry.
									if (myMachineEndTimes.get(item1.getPrDevice().getDeviceId()) != null && !item1.isActionLayoutShown()) {
										// The stored started-by-me value is only the fallback end
										// time, used when the device reports no end time of its
										// own; see isTimerDue.
										if (isTimerDue(item1.getPrDevice().getDeviceInfo(), myMachineEndTimes.get(item1.getPrDevice().getDeviceId()))) {
											LaundryViewAdapter.this.notifyItemChanged(ix);
										}
									}
								}
							}
						}
					}
				}
			} else if (hasMerchantsSection) {
				int n = countItemsInSection(LaundryViewItem.ItemSection.MERCHANTS);
				if (n > 1) {
					// The merchant section starts at its header's index.
					int offset = getSectionBoundaries(LaundryViewItem.ItemSection.MERCHANTS).start;
					for (int ix = offset + 1; ix < offset + n; ix++) {
						LaundryViewBaseItem item = items.get(ix);
						if (item != null && item.getItemType() == LaundryViewAdapter.VIEW_TYPE_LIST_ITEM) {
							LaundryViewItem item1 = (LaundryViewItem) item;
							// Only rows still waiting for device info (rendered false) are polled;
							// once onBindViewHolder sees device info it marks the row rendered and
							// polling stops for it.
							if (item1.getPrDevice() != null && !item1.isRendered()) {
								// Same back-off test as in onBindViewHolder: with a check count of
								// 2 the row is rebound once more than 4000 ms have passed since
								// its message last changed.
								if (System.currentTimeMillis() - item1.getLastCheckedTime() > item1.getConnectionStatusCheckCount() * CHECK_INTERVAL_MS) {
									LaundryViewAdapter.this.notifyItemChanged(ix);
								}
							}
						}
					}
				}
			}
			// hasActiveTimers is raised by onBindViewHolder when a row outside started-by-me shows
			// a running timer. It is cleared here and raised again only if this pass finds a due
			// row, so these rows are not polled again until another bind raises it.
			if (hasActiveTimers) {
				hasActiveTimers = false;

				// Starts at 1 so position 0, the scanning slot after a rebuild, is skipped.
				for (int ix = 1; ix < items.size(); ix++) {
					LaundryViewBaseItem item = items.get(ix);
					if (item != null && item.getItemType() == LaundryViewAdapter.VIEW_TYPE_LIST_ITEM) {
						LaundryViewItem item1 = (LaundryViewItem) item;
						if (item1.getPrDevice() != null) {
							PRDeviceInfo deviceInfo = null;
							final PRDevice prDevice = item1.getPrDevice();
							if (prDevice != null) {
								deviceInfo = prDevice.getDeviceInfo();
							}
							if (deviceInfo != null && deviceInfo.isShowTimer() && deviceInfo.getMachineLastUse() != null) {
								// Here the machine's start time is the fallback given to
								// isTimerDue, which adds the 30-minute grace when the device
								// reports no end time.
								if (isTimerDue(deviceInfo, deviceInfo.getMachineLastUse().getStartTime())) {
									LaundryViewAdapter.this.notifyItemChanged(ix);
									hasActiveTimers = true;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Wraps compareDevices so Collections.sort can order the devices in rebuildList.
	 */
	private final Comparator<PRDevice> deviceComparator = new Comparator<PRDevice>() {
		@Override
		public int compare(PRDevice lhs, PRDevice rhs) {
			return LaundryViewAdapter.this.compareDevices(lhs, rhs);
		}
	};

	/**
	 * View types returned by each item's getItemType; they pick the holder class in
	 * onCreateViewHolder and the branch in onBindViewHolder.
	 */
	public static final int VIEW_TYPE_HEADER_ITEM = 0;
	public static final int VIEW_TYPE_LIST_ITEM = 1;
	public static final int VIEW_TYPE_CARD_ITEM = 2;
	public static final int VIEW_TYPE_SCANNING_ITEM = 3;

	private final Activity activity;
	private final ActionListener listener;
	/**
	 * Flat adapter list: an optional scanning item at 0, then for each non-empty section its
	 * header followed by its rows. A header carries the same ItemSection as its rows, which
	 * countItemsInSection and getSectionBoundaries rely on.
	 */
	private final List<LaundryViewBaseItem> items;
	/**
	 * Device id to the started-by-me value read from preferences; a device found here is placed in
	 * STARTED_BY_ME by getSectionFor. syncUI and rebuildList replace the whole map rather than
	 * merging it.
	 */
	private LongSparseArray<Long> myMachineEndTimes;
	/**
	 * Device ids that currently have a row in items, mapped to that row's section; a device hidden
	 * by a section filter has no entry here.
	 */
	private final LongSparseArray<ItemSection> deviceSections;
	/**
	 * Every known device item, including those hidden by a section filter, so applySectionFilter
	 * and updateSectionHeader can bring them back.
	 */
	private final LongSparseArray<LaundryViewItem> deviceItems;
	/**
	 * Messages shown in turn on a merchant row while its device info is missing; the last one
	 * repeats once the array runs out.
	 */
	private final String[] connectionMessages;
	private PopupMenu popupMenu;
	/**
	 * Section to chosen sub-category; a missing or empty value lets every sub-category through,
	 * see isSectionFilterMatch.
	 */
	private final Map<ItemSection, String> sectionFilters;
	/**
	 * Set while a started-by-me or merchant header exists; these two flags gate the polling
	 * branches of refreshTask.
	 */
	private boolean hasStartedByMeSection;
	private boolean hasActiveTimers;
	private Timer refreshTimer;
	private boolean hasMerchantsSection;
	/**
	 * Device id of the highlighted row; 0 means nothing is selected, and a merchant tap always
	 * stores 0.
	 */
	private long selectedDeviceId;
	/**
	 * Set by unSelectDevice, cleared by resetList and read through isCardDismissed.
	 */
	private boolean cardDismissed;

	/**
	 * The refresh timer starts here, before any data is loaded; its first ticks do nothing because
	 * every section and timer flag starts false.
	 */
	public LaundryViewAdapter(final Activity activity, final ActionListener listener) {
		this.activity = activity;
		this.listener = listener;
		items = new ArrayList<>();
		myMachineEndTimes = new LongSparseArray<>();
		deviceSections = new LongSparseArray<>();
		deviceItems = new LongSparseArray<>();
		sectionFilters = new HashMap<>();
		connectionMessages = activity.getResources().getStringArray(R.array.virtual_device_connection_messages);
		startRefreshTimer();
	}

	/**
	 * Reconciles one section's rows with its current filter by walking every remembered device
	 * item. Each device whose section, recomputed by getSectionFor, is this one is inserted if it
	 * now matches and has no row, or removed if it no longer matches but still has a row.
	 * removeDeviceItem gets true so the item stays in deviceItems and can return later.
	 */
	private void applySectionFilter(ItemSection section) {
		for (int i = 0; i < deviceItems.size(); ++i) {
			final LaundryViewItem item = deviceItems.valueAt(i);
			if (section.equals(getSectionFor(item.getPrDevice()))) {
				final long deviceId = item.getPrDevice().getDeviceId();
				if (isSectionFilterMatch(section, item.getSubCategory())) {
					if (deviceSections.get(deviceId) == null) {
						final int index = addDeviceToSection(item.getPrDevice(), section);
						notifyItemInserted(index);
					}
				} else if (deviceSections.get(deviceId) != null) {
					removeDeviceItem(deviceId, true);
				}
			}
		}
	}

	/**
	 * Returns the adapter index of the new row. An empty section (start equals end, since the
	 * count includes the header) gets a header first; otherwise the row goes at its sorted place
	 * and the header count rises. Callers signal the new row to the RecyclerView themselves.
	 */
	private int addDeviceToSection(final PRDevice device, final ItemSection section) {
		final SectionBoundries boundries = getSectionBoundaries(section);
		final int itemIndex;
		if (boundries.start == boundries.end) {
			itemIndex = insertAfterHeader(section, device);
		} else {
			itemIndex = findSortedPosition(section, device);
			insertItemAt(itemIndex, section, device);
		}
		return itemIndex;
	}

	/**
	 * Returns the index of the first row in the section that the device sorts before, or the
	 * section's end so the row follows the last one. The header is passed over by the type check.
	 * Example: header at 4 and rows at 5, 6, 7 with machine positions 2, 9 and 14; a device at
	 * position 10 sorts before 14 only, so it goes to index 7.
	 */
	private int findSortedPosition(final ItemSection section, final PRDevice device) {
		final SectionBoundries boundries = getSectionBoundaries(section);
		int itemIndex = boundries.end;
		for (int ix = boundries.start; ix < boundries.end; ix++) {
			final LaundryViewBaseItem item = items.get(ix);
			if (item.getItemType() == VIEW_TYPE_LIST_ITEM && section.equals(item.getItemSection())) {
				if (compareDevices(device, ((LaundryViewItem) item).getPrDevice()) < 0) {
					itemIndex = ix;
					break;
				}
			}
		}
		return itemIndex;
	}

	/**
	 * Derives a section's range from counts, not stored indexes: start is where its header is or
	 * would be, end is exclusive and includes the header. Example: scanning item, started-by-me
	 * header plus 2 rows, merchants header plus 1 row gives MERCHANTS start 1 + 3 = 4 and end 4 +
	 * 2 = 6. The case order mirrors the section order rebuildList lays out and must stay in step
	 * with it.
	 */
	private SectionBoundries getSectionBoundaries(final ItemSection section) {
		final int start;
		final int end;
		switch (section) {
			// NO_SECTION is treated as holding position 0 only.
			case NO_SECTION: {
				start = 0;
				end = start + 1;
				break;
			}
			case STARTED_BY_ME: {
				start = getScanningOffset();
				end = start + countItemsInSection(ItemSection.STARTED_BY_ME);
				break;
			}
			case MERCHANTS: {
				start = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME);
				end = start + countItemsInSection(ItemSection.MERCHANTS);
				break;
			}
			case AVAILABLE: {
				start = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS);
				end = start + countItemsInSection(ItemSection.AVAILABLE);
				break;
			}
			case UNAVAILABLE: {
				start = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS) + countItemsInSection(ItemSection.AVAILABLE);
				end = start + countItemsInSection(ItemSection.UNAVAILABLE);
				break;
			}
			// WHATS_NEW runs to the end of the list, since its cards come last.
			case WHATS_NEW: {
				start = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS) + countItemsInSection(ItemSection.AVAILABLE) + countItemsInSection(ItemSection.UNAVAILABLE);
				end = items.size();
				break;
			}
			default: {
				start = 0;
				end = 0;
				break;
			}
		}
		return new SectionBoundries(start, end);
	}

	/**
	 * Applies the same rules, in the same priority, as rebuildList: a virtual device is always a
	 * merchant, even if the user started it, then comes the started-by-me map, then the three
	 * pre-connection states that mean unavailable; anything else, a null state included, is
	 * available.
	 */
	private ItemSection getSectionFor(final PRDevice prDevice) {
		if (prDevice.isVirtualDevice()) {
			return ItemSection.MERCHANTS;
		}
		if (myMachineEndTimes.get(prDevice.getDeviceId()) != null) {
			return ItemSection.STARTED_BY_ME;
		}
		if (PRPreConnectionState.DISABLED.equals(prDevice.getPreConnectionState()) || PRPreConnectionState.IN_USE.equals(prDevice.getPreConnectionState()) || PRPreConnectionState.DEVICE_NOT_CONFIGURED.equals(prDevice.getPreConnectionState())) {
			return ItemSection.UNAVAILABLE;
		}
		return ItemSection.AVAILABLE;
	}

	/**
	 * Returns the index of the first header tagged with the section, or -1 when the section has no
	 * header.
	 */
	private int findHeaderPosition(final ItemSection section) {
		for (int ix = 0; ix < items.size(); ix++) {
			if (items.get(ix).getItemType() == VIEW_TYPE_HEADER_ITEM && items.get(ix).getItemSection().equals(section)) {
				return ix;
			}
		}

		return -1;
	}

	/**
	 * Counts the header and rows together, so 1 means a header with no rows left and 0 means no
	 * header at all. Each entry is dereferenced, so items must hold no null.
	 */
	private int countItemsInSection(final ItemSection section) {
		int n = 0;
		for (final LaundryViewBaseItem item : items) {
			if (item.getItemSection().equals(section)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Used for a device with no row yet. A device that fails its section's filter is only
	 * remembered in deviceItems, without a row or a deviceSections entry, so a later filter change
	 * can insert it.
	 */
	private void addDeviceItem(final PRDevice prDevice) {
		final ItemSection section = getSectionFor(prDevice);
		final String subCategory = getDeviceSubCategory(prDevice.getDeviceInfo());

		if (isSectionFilterMatch(section, subCategory)) {
			final int index = addDeviceToSection(prDevice, section);
			notifyItemInserted(index);
		} else {
			final LaundryViewItem item = new LaundryViewItem(section, prDevice, subCategory);
			deviceItems.put(prDevice.getDeviceId(), item);
		}
	}

	/**
	 * Compares the section recorded when the row was placed with the one the device's current
	 * state calls for, and moves the row only when they differ.
	 */
	private void moveIfSectionChanged(final PRDevice prDevice) {
		final ItemSection oldSection = deviceSections.get(prDevice.getDeviceId());
		final ItemSection newSection = getSectionFor(prDevice);
		if (!newSection.equals(oldSection)) {
			moveDeviceToSection(prDevice.getDeviceId());
		}
	}

	/**
	 * Handles a virtual device that may already be listed under its temporary id. If the real id
	 * has a row nothing happens; if the temporary id has one, both maps are re-keyed to the real
	 * id and the existing row object is kept, so no notification is sent; otherwise the device is
	 * added as new.
	 */
	private void replaceTempDevice(PRDevice device) {
		if (deviceSections.get(device.getDeviceId()) != null) {
			return;
		}
		if (deviceSections.get(device.getTempDeviceId()) != null && deviceItems.get(device.getTempDeviceId()) != null) {
			deviceSections.put(device.getDeviceId(), ItemSection.MERCHANTS);
			deviceSections.delete(device.getTempDeviceId());
			LaundryViewItem toBeReplaced = deviceItems.get(device.getTempDeviceId());
			deviceItems.delete(device.getTempDeviceId());
			deviceItems.put(device.getDeviceId(), toBeReplaced);
			return;
		}
		addDeviceItem(device);
	}

	private void dismissMenu() {
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}

	/**
	 * Inserts a row into a section that already has a header and raises that header's count. The
	 * header index is recomputed after the insert from the counts of earlier sections only, which
	 * the new row leaves unchanged. Only started-by-me rows receive the stored value as fromTime;
	 * all others get 0.
	 */
	private void insertItemAt(final int ix, final ItemSection section, final PRDevice prDevice) {
		final long fromTime = section.equals(ItemSection.STARTED_BY_ME) && myMachineEndTimes.get(prDevice.getDeviceId()) != null ? myMachineEndTimes.get(prDevice.getDeviceId()) : 0;
		final LaundryViewItem item = new LaundryViewItem(section, prDevice, getDeviceSubCategory(prDevice.getDeviceInfo()), fromTime);
		items.add(ix, item);
		deviceItems.put(prDevice.getDeviceId(), item);
		deviceSections.put(prDevice.getDeviceId(), section);

		final int headerIndex;
		switch (section) {
			case STARTED_BY_ME: {
				headerIndex = getScanningOffset();
				break;
			}
			case MERCHANTS: {
				headerIndex = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME);
				break;
			}
			case AVAILABLE: {
				headerIndex = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS);
				break;
			}
			case UNAVAILABLE: {
				headerIndex = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS) + countItemsInSection(ItemSection.AVAILABLE);
				break;
			}
			case WHATS_NEW: {
				headerIndex = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS) + countItemsInSection(ItemSection.AVAILABLE) + countItemsInSection(ItemSection.UNAVAILABLE);
				break;
			}
			default: {
				headerIndex = getScanningOffset();
				break;
			}
		}

		final LaundryViewBaseItem headerItem = items.get(headerIndex);
		if (headerItem != null && headerItem.getItemType() == LaundryViewAdapter.VIEW_TYPE_HEADER_ITEM) {
			((LaundryViewHeaderItem) headerItem).setTotalCount(((LaundryViewHeaderItem) headerItem).getTotalCount() + 1);
			notifyItemChanged(headerIndex);
		}
	}

	/**
	 * Creates the section's header with a total of 1 and puts the row right after it;
	 * insertSectionHeader already notifies the header, and the row's insertion is left to the
	 * caller.
	 */
	private int insertAfterHeader(final ItemSection section, final PRDevice prDevice) {
		final int headerIndex = insertSectionHeader(section);
		final int itemIndex = headerIndex + 1;

		final long fromTime = (section.equals(ItemSection.STARTED_BY_ME)) && myMachineEndTimes.get(prDevice.getDeviceId()) != null ? myMachineEndTimes.get(prDevice.getDeviceId()) : 0;
		final LaundryViewItem item = new LaundryViewItem(section, prDevice, getDeviceSubCategory(prDevice.getDeviceInfo()), fromTime);
		items.add(itemIndex, item);
		deviceItems.put(prDevice.getDeviceId(), item);
		deviceSections.put(prDevice.getDeviceId(), section);
		return itemIndex;
	}

	/**
	 * The header goes where the section starts, found by summing the sizes of earlier sections.
	 * Creating a started-by-me or merchant header also raises the matching flag so refreshTask
	 * starts polling that section.
	 */
	private int insertSectionHeader(final ItemSection section) {
		final LaundryViewHeaderItem headerItem;
		final int headerIndex;
		switch (section) {
			case STARTED_BY_ME: {
				headerIndex = getScanningOffset();
				headerItem = new LaundryViewHeaderItem(ItemSection.STARTED_BY_ME, R.string.started_by_me, 1);
				hasStartedByMeSection = true;
				break;
			}
			case MERCHANTS: {
				headerIndex = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME);
				headerItem = new LaundryViewHeaderItem(ItemSection.MERCHANTS, R.string.merchants, 1);
				hasMerchantsSection = true;
				break;
			}
			case AVAILABLE: {
				headerIndex = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS);
				headerItem = new LaundryViewHeaderItem(ItemSection.AVAILABLE, R.string.available_machines, 1);
				break;
			}
			case UNAVAILABLE: {
				headerIndex = getScanningOffset() + countItemsInSection(ItemSection.STARTED_BY_ME) + countItemsInSection(ItemSection.MERCHANTS) + countItemsInSection(ItemSection.AVAILABLE);
				headerItem = new LaundryViewHeaderItem(ItemSection.UNAVAILABLE, R.string.unavailable_machines, 1);
				break;
			}
			default: {
				headerIndex = getScanningOffset();
				headerItem = null;
				break;
			}
		}
		items.add(headerIndex, headerItem);
		notifyItemInserted(headerIndex);
		return headerIndex;
	}

	/**
	 * With a filter set, a device whose sub-category is null never matches, and matching is exact
	 * and case-sensitive.
	 */
	private boolean isSectionFilterMatch(final ItemSection section, final String subCategory) {
		final String filterValue = sectionFilters.get(section);
		return TextUtils.isEmpty(filterValue) || filterValue.equals(subCategory);
	}


	@Override
	public int getItemViewType(final int position) {
		return items.get(position).getItemType();
	}

	/**
	 * Tells the sticky-header layout which positions to pin: every header row.
	 */
	@Override
	public boolean isStickyHeader(final int position) {
		return items.get(position).getItemType() == VIEW_TYPE_HEADER_ITEM;
	}

	/**
	 * The list-item layout also serves any unknown view type, through the default case.
	 */
	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final ViewHolder viewHolder;
		switch (viewType) {
			case VIEW_TYPE_HEADER_ITEM: {
				final LinearLayout viewGroup = (LinearLayout) LayoutInflater.from(parent.getContext())
						.inflate(R.layout.section_header_item, parent, false);
				viewHolder = new HeaderViewHolder(viewGroup);
				break;
			}

			case VIEW_TYPE_CARD_ITEM: {
				final LinearLayout viewGroup = (LinearLayout) LayoutInflater.from(parent.getContext())
						.inflate(R.layout.section_card_item, parent, false);
				viewHolder = new ExperienceCardHolder(viewGroup);
				break;
			}

			case VIEW_TYPE_SCANNING_ITEM: {
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				final RelativeLayout viewGroup = new RelativeLayout(parent.getContext());
				viewGroup.setLayoutParams(lp);
				// The scanning row wraps the view the listener supplies; if the listener supplies
				// none, the row stays an empty container.
				final ScanningView scanningView = listener.getScanningView();
				if (scanningView != null) {
					viewGroup.addView(scanningView);
				}
				viewHolder = new ScanningViewHolder(viewGroup, scanningView);
				break;
			}

			case VIEW_TYPE_LIST_ITEM:
			default: {
				final FrameLayout viewGroup = (FrameLayout) LayoutInflater.from(parent.getContext())
						.inflate(R.layout.section_list_item, parent, false);
				viewHolder = new ItemViewHolder(viewGroup);
				break;
			}
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int index) {
		// Any exception while binding is caught and logged with the row index, so one failing row
		// does not stop the others from binding.
		try {
			final LaundryViewBaseItem item = items.get(index);
			if (item != null) {
				if (item.getItemType() == VIEW_TYPE_HEADER_ITEM) {
					final LaundryViewHeaderItem headerItem = (LaundryViewHeaderItem) item;
					final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
					holder.titleView.setText(headerItem.getTitleResId());
					holder.countView.setText(activity.getString(R.string.machines_count, headerItem.getTotalCount()));

					if (ItemSection.AVAILABLE.equals(headerItem.getItemSection())) {
						String subCategory;
						if (TextUtils.isEmpty(sectionFilters.get(headerItem.getItemSection()))) {
							subCategory = activity.getString(R.string.all);
						} else {
							subCategory = sectionFilters.get(headerItem.getItemSection());
						}
					}

				} else if (item.getItemType() == VIEW_TYPE_CARD_ITEM) {
					LaundryViewCardItem cardItem = (LaundryViewCardItem) item;
					final ExperienceCardHolder holder = (ExperienceCardHolder) viewHolder;

					// Empty title or description views are hidden; the image uses the full image
					// URL when present and falls back to the thumbnail URL.
					PRLocalContent experience = cardItem.getExperience();
					if (experience != null) {
						if (!TextUtils.isEmpty(experience.getCardTitle())) {
							holder.cardTitle.setText(experience.getCardTitle());
							holder.cardTitle.setVisibility(View.VISIBLE);
						} else {
							holder.cardTitle.setVisibility(View.GONE);
						}

						if (!TextUtils.isEmpty(experience.getCardDesc())) {
							holder.cardDesc.setText(experience.getCardDesc());
							holder.cardDesc.setVisibility(View.VISIBLE);
						} else {
							holder.cardDesc.setVisibility(View.GONE);
						}

						String imageUrl = experience.getImageUrl() != null ? experience.getImageUrl() : experience.getThumbnailUrl();
						Uri uri = imageUrl != null ? Uri.parse(imageUrl) : null;
						Picasso.with(activity).load(uri)
								.transform(new RoundedCornersTransform())
								.into(holder.cardImage);
					}

				} else if (item.getItemType() == VIEW_TYPE_SCANNING_ITEM) {
					final LaundryViewScanningItem scanningItem = (LaundryViewScanningItem) item;
				} else {
					final LaundryViewItem laundryItem = (LaundryViewItem) item;
					final ItemViewHolder holder = (ItemViewHolder) viewHolder;

					final PRDevice prDevice = laundryItem.getPrDevice();
					if (prDevice != null) {
						final PRDeviceInfo deviceInfo = prDevice.getDeviceInfo();
						if (deviceInfo != null) {
							holder.machineImage.setBackgroundResource(R.drawable.blue_rectangle_small);
							final boolean isTipsDevice = Utils.isTipsDevice(prDevice);
							// Tips devices and machines with no positive position show an image,
							// with the logo as placeholder; numbered machines show their number
							// instead.
							if (isTipsDevice || deviceInfo.getMachinePosition() <= 0) {
								Picasso.with(activity).load(TextUtils.isEmpty(deviceInfo.getThumbnailUrl()) ? null : deviceInfo.getThumbnailUrl())
										.placeholder(R.drawable.calvanor_logo_only).into(holder.machineImage);
								holder.machineImage.setVisibility(View.VISIBLE);
								holder.machinePositionLayout.setVisibility(View.GONE);
							} else {
								// Numbers of 100 and up drop from 40 to 34, e.g. position 7 is
								// drawn at 40 and position 120 at 34.
								float fontSize = 40;
								if (deviceInfo.getMachinePosition() >= 100) {
									fontSize = 34;
								}
								holder.machinePosition.setText(Utils.getNormalizedTwoDigitString(deviceInfo.getMachinePosition()));
								holder.machinePosition.setTextSize(fontSize);
								holder.machineImage.setVisibility(View.GONE);
								holder.machinePositionLayout.setVisibility(View.VISIBLE);
							}

							holder.machineName.setText(deviceInfo.getMachineName());

							// Offers line: one offer uses the singular string, several use the
							// count, and none or a tips device hides it.
							if (isTipsDevice || deviceInfo.getOffers() == null || deviceInfo.getOffers().isEmpty()) {
								holder.otherInfo.setVisibility(View.GONE);
							} else {
								if (deviceInfo.getOffers().size() == 1) {
									holder.otherInfo.setText(activity.getString(R.string.one_special_offer));
								} else {
									holder.otherInfo.setText(activity.getString(R.string.n_special_offers, deviceInfo.getOffers().size()));
								}
								holder.otherInfo.setVisibility(View.VISIBLE);
							}

							// Rewards: rewards2 data, when present, takes precedence and hides the
							// stars; otherwise loyalty points show only when configured above 0,
							// and the stars show only when there is a reward.
							if (isTipsDevice || ItemSection.UNAVAILABLE.equals(laundryItem.getItemSection())) {
								holder.rewardStars.setVisibility(View.GONE);
								holder.loyaltyPoints.setVisibility(View.GONE);
							} else {
								if (deviceInfo.getRewards2Data() != null) {
									holder.loyaltyPoints.setText(activity.getString(R.string.n_of_m_stars_earned, deviceInfo.getRewards2Data().getStarsEarned(), deviceInfo.getRewards2Data().getQualifierCount()));
									holder.loyaltyPoints.setVisibility(View.VISIBLE);
									holder.rewardStars.setVisibility(View.GONE);
								} else {
									if (deviceInfo.getLoyaltyPointsConfig() != null && deviceInfo.getLoyaltyPointsConfig().getLoyaltyPoints() > 0) {
										// The per-dollar label formats the value 100 through
										// Utils.formatValueToDollarsNoDecimals in the device's
										// currency.
										holder.loyaltyPoints.setText(activity.getString(R.string.loyalty_points_per_dollar, deviceInfo.getLoyaltyPointsConfig().getLoyaltyPoints(), Utils.formatValueToDollarsNoDecimals(100, deviceInfo.getCurrency())));
										holder.loyaltyPoints.setVisibility(View.VISIBLE);
									} else {
										holder.loyaltyPoints.setVisibility(View.GONE);
									}
									final PRReward reward = deviceInfo.getReward();
									if (reward != null) {
										holder.rewardStars.update(reward.getStarsEarned(), reward.getQualifierCount());
										holder.rewardStars.setVisibility(View.VISIBLE);
									} else {
										holder.rewardStars.setVisibility(View.GONE);
									}
								}
							}
							// Marks the row as drawn with real info, which takes it out of
							// refreshTask's merchant polling.
							laundryItem.setRendered(true);

						} else {
							if (prDevice.isVirtualDevice()) {
								// The message advances only once more than count ×
								// CHECK_INTERVAL_MS has passed since the last change: count 0
								// needs any positive time, count 1 over 2 s, count 2 over 4 s. A
								// count past the end of the array keeps showing its last message.
								if (System.currentTimeMillis() - laundryItem.getLastCheckedTime() > laundryItem.getConnectionStatusCheckCount() * CHECK_INTERVAL_MS) {
									if (laundryItem.getConnectionStatusCheckCount() < connectionMessages.length) {
										holder.machineName.setText(connectionMessages[laundryItem.getConnectionStatusCheckCount()]);
									} else {
										holder.machineName.setText(connectionMessages[connectionMessages.length - 1]);
									}
									laundryItem.incrementConnectionStatusCheckCount();
									laundryItem.setLastCheckedTime(System.currentTimeMillis());
								}

								Picasso.with(activity).load(R.drawable.calvanor_logo_only)
										.into(holder.machineImage);
								holder.machineImage.setVisibility(View.VISIBLE);
								holder.machinePositionLayout.setVisibility(View.GONE);
								holder.otherInfo.setVisibility(View.GONE);
								holder.rewardStars.setVisibility(View.GONE);
								holder.loyaltyPoints.setVisibility(View.GONE);
								// Kept false so refreshTask keeps rebinding this row until its
								// info arrives.
								laundryItem.setRendered(false);
							}
						}

						// Section-specific status. STARTED_BY_ME always shows the timer and stores
						// the device id on the remove button, where its click handler reads it
						// back.
						switch (laundryItem.getItemSection()) {
							case STARTED_BY_ME: {
								holder.availabilityStatus.setVisibility(View.GONE);
								holder.timerLayout.setVisibility(View.VISIBLE);
								holder.removeAction.setTag(prDevice.getDeviceId());
								updateTimerView(deviceInfo, laundryItem, holder);
								break;
							}

							case AVAILABLE:
							case MERCHANTS: {
								holder.timerLayout.setVisibility(View.GONE);
								holder.timerActionLayout.setVisibility(View.GONE);
								holder.mainContentLayout.setVisibility(View.VISIBLE);
								holder.availabilityStatus.setText(R.string.available);
								holder.availabilityStatus.setBackgroundResource(R.color.time_section_green);
								holder.availabilityStatus.setTextColor(activity.getResources().getColor(R.color.time_section_text_green));
								// Amusement devices show no available badge.
								if (!Utils.isAmusementDevice(prDevice)) {
									holder.availabilityStatus.setVisibility(View.VISIBLE);
								} else {
									holder.availabilityStatus.setVisibility(View.GONE);
								}
								break;
							}

							case UNAVAILABLE: {
								holder.timerLayout.setVisibility(View.GONE);
								holder.timerActionLayout.setVisibility(View.GONE);
								holder.mainContentLayout.setVisibility(View.VISIBLE);
								holder.otherInfo.setVisibility(View.GONE);
								holder.availabilityStatus.setBackgroundResource(R.color.desc_gray);
								holder.availabilityStatus.setTextColor(activity.getResources().getColor(R.color.white));
								holder.availabilityStatus.setVisibility(View.VISIBLE);
								holder.container.setBackgroundResource(R.color.unavailable_machine_bg);
								// IN_USE reads busy; every other state reaching here reads
								// disabled.
								switch (prDevice.getPreConnectionState()) {
									case IN_USE: {
										holder.availabilityStatus.setText(R.string.busy);
										break;
									}
									default: {
										holder.availabilityStatus.setText(R.string.disabled);
										break;
									}
								}
								break;
							}
						}

						// Merchant rows are dimmed for logged-out users unless they are tips
						// devices, matching the tap rule in ItemViewHolder.onClick. Other rows get
						// full opacity and a background for unavailable, selected
						// (selectedDeviceId above 0 and equal to the device) or default.
						if (ItemSection.MERCHANTS.equals(laundryItem.getItemSection()) && !AccountManager.getInstance().isUserLoggedIn() && !Utils.isTipsDevice(laundryItem.getPrDevice())) {
							holder.container.setAlpha(0.5f);
						} else {
							if (ItemSection.UNAVAILABLE.equals(laundryItem.getItemSection())) {
								holder.container.setBackgroundResource(R.drawable.shadow_list_item_unavailable);
							} else {
								if (selectedDeviceId > 0 && selectedDeviceId == prDevice.getDeviceId()) {
									holder.container.setBackgroundResource(R.drawable.shadow_list_item_selected);
								} else {
									holder.container.setBackgroundResource(R.drawable.shadow_list_item_default);
								}
							}
							holder.container.setAlpha(1);
						}

						// A row outside started-by-me whose device asks for a timer shows it only
						// while the end time is still ahead; such a row raises hasActiveTimers so
						// refreshTask watches for its expiry.
						if (deviceInfo != null) {
							PRMachineLastUse machineLastUse = deviceInfo.getMachineLastUse();
							if (deviceInfo.isShowTimer()) {
								if (machineLastUse != null && !ItemSection.STARTED_BY_ME.equals(laundryItem.getItemSection())) {
									boolean isValueInThePast = updateTimerView(deviceInfo, laundryItem, holder);
									if (!isValueInThePast) {
										hasActiveTimers = true;
										holder.availabilityStatus.setVisibility(View.GONE);
										holder.timerLayout.setVisibility(View.VISIBLE);
										holder.timerActionLayout.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("LaundryViewAdapter", "Failed to bind row " + index, e);
		}
	}

	/**
	 * Draws the timer and returns true only when a known end time has passed. End times arrive in
	 * seconds and are scaled by 1000. A row counts as the user's own when the device shows a timer
	 * or the last use was started by the user, and only then is its end time used. With no
	 * last-use data the row counts as the user's own with no end time, which shows -- for minutes
	 * and seconds.
	 */
	private boolean updateTimerView(final PRDeviceInfo deviceInfo, final LaundryViewItem laundryItem, final ItemViewHolder holder) {
		final PRMachineLastUse machineLastUse;
		final boolean isMyMachine;
		final long endTime;
		if (deviceInfo != null && deviceInfo.getMachineLastUse() != null) {
			machineLastUse = deviceInfo.getMachineLastUse();
			isMyMachine = deviceInfo.isShowTimer() || machineLastUse.isStartedByMe();
			endTime = isMyMachine && machineLastUse.getEndTime() > 0 ? machineLastUse.getEndTime() * 1000 : 0;
		} else {
			machineLastUse = null;
			isMyMachine = true;
			endTime = 0;
		}

		// Example: an end time of 1,700 s becomes 1,700,000 ms, and once the clock reaches that
		// value the row turns to done.
		final boolean isValueInThePast = endTime > 0 && isInPast(endTime);
		if (!isValueInThePast && isMyMachine) {
			holder.timerText.setText(R.string.estimated);
			holder.timerLayout.setBackgroundResource(R.drawable.time_left_bg_green);
			holder.timerText.setTextColor(activity.getResources().getColor(R.color.time_section_text_green));
			final int hours;
			// The hour count from Utils.getHoursSince picks the format: any positive count gives
			// hours and minutes, otherwise minutes and seconds.
			if (endTime > 0) {
				hours = Utils.getHoursSince(endTime);
			} else {
				hours = 0;
			}
			if (hours > 0) {
				final String hourString = Utils.getNormalizedTwoDigitString(hours);
				final String minutesString = Utils.getNormalizedTwoDigitString(Utils.getMinutesSince(endTime));
				holder.runningTimer.setText(activity.getString(R.string.mhrs_nmins, hourString, minutesString));
			} else {
				final String minString = endTime > 0 ? Utils.getNormalizedTwoDigitString(Utils.getMinutesSince(endTime)) : "--";
				final String secString = endTime > 0 ? Utils.getNormalizedTwoDigitString(Utils.getSecondsSince(endTime)) : "--";
				holder.runningTimer.setText(activity.getString(R.string.mm_colon_ss, minString, secString));
			}
		} else {
			holder.timerText.setText(R.string.done);
			holder.timerLayout.setBackgroundResource(R.drawable.time_left_bg_red);
			holder.timerText.setTextColor(activity.getResources().getColor(R.color.time_section_text_red));

			// For a row that is not the user's own, the done time comes from the preference saved
			// by updateDeviceInfo; hours are shown unpadded and minutes padded to two digits.
			final long doneTime;
			if (!isMyMachine) {
				doneTime = Utils.getSharedPrefLong(activity.getApplicationContext(), END_TIME_MY_MACHINE_ + laundryItem.getPrDevice().getDeviceId());
			} else {
				doneTime = endTime;
			}
			holder.runningTimer.setText(activity.getString(R.string.mhrs_nmins, "" + Utils.getHoursSince(doneTime), Utils.getNormalizedTwoDigitString(Utils.getMinutesSince(doneTime))));
		}
		return isValueInThePast;
	}

	/**
	 * Builds a popup listing All and then each distinct non-empty sub-category, in no fixed order,
	 * among remembered items of the header's section, hidden ones included since deviceItems is
	 * the source. Picking All or an empty title stores an empty filter, which matches everything;
	 * any other title becomes the filter and is applied at once. A previous popup is dismissed
	 * first, since popupMenu keeps only one.
	 */
	private void showFilterMenu(final LaundryViewHeaderItem headerItem, final View anchor) {
		dismissMenu();

		final Set<String> subCategories = new HashSet<>();
		for (int i = 0; i < deviceItems.size(); i++) {
			final LaundryViewItem item = deviceItems.valueAt(i);
			if (item != null && item.getItemSection() != null && !TextUtils.isEmpty(item.getSubCategory()) && item.getItemSection().equals(headerItem.getItemSection())) {
				subCategories.add(item.getSubCategory());
			}
		}

		popupMenu = new PopupMenu(activity, anchor);
		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(final PopupMenu menu) {
			}
		});
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				final String title = (String) item.getTitle();
				final String value;
				if (TextUtils.isEmpty(title) || title.equalsIgnoreCase(activity.getString(R.string.all))) {
					value = "";
				} else {
					value = title;
				}
				sectionFilters.put(headerItem.getItemSection(), value);
				applySectionFilter(headerItem.getItemSection());

				return false;
			}
		});
		popupMenu.getMenu().add(R.string.all);
		for (final String subCategory : subCategories) {
			popupMenu.getMenu().add(subCategory);
		}
		popupMenu.show();
	}

	private synchronized boolean hasPendingStartedItems() {
		for (int ix = 0; ix < items.size(); ix++) {
			final LaundryViewBaseItem item = items.get(ix);
			if (item != null && item.getItemSection() == ItemSection.STARTED_BY_ME) {
				item.getItemType();
			}
		}

		return false;
	}

	/**
	 * Plain access by adapter position; an index outside the list throws as ArrayList does.
	 */
	public LaundryViewBaseItem getItemAtIndex(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(final int position) {
		return items.get(position).getItemId();
	}

	/**
	 * Clears the rows, both device maps, every filter, the flags and the selection, then redraws;
	 * myMachineEndTimes and the refresh timer are left as they are.
	 */
	public void resetList() {
		items.clear();
		deviceSections.clear();
		deviceItems.clear();
		sectionFilters.clear();
		hasStartedByMeSection = false;
		hasActiveTimers = false;
		hasMerchantsSection = false;
		selectedDeviceId = 0;
		cardDismissed = false;
		notifyDataSetChanged();
	}

	/**
	 * Selects a device by id as a tap would, but without the login and merchant rules of
	 * ItemViewHolder.onClick. The listener decides: only when onItemSelect returns true does the
	 * highlight move, rebinding both the old and the new row.
	 */
	public void selectDevice(long deviceId) {
		for (LaundryViewBaseItem item : items) {
			if (item.getItemType() == VIEW_TYPE_LIST_ITEM) {
				final LaundryViewItem laundryItem = (LaundryViewItem) item;
				if (laundryItem.getPrDevice() != null) {
					if (laundryItem.getPrDevice().getDeviceId() == deviceId) {
						if (listener != null) {
							if (listener.onItemSelect(laundryItem)) {
								final int oldSelectionIndex = findAdapterPositionForDevice(selectedDeviceId);
								selectedDeviceId = deviceId;
								if (-1 != oldSelectionIndex) {
									LaundryViewAdapter.this.notifyItemChanged(oldSelectionIndex);
								}
								final int selectedIndex = findAdapterPositionForDevice(selectedDeviceId);
								if (-1 != selectedIndex) {
									LaundryViewAdapter.this.notifyItemChanged(selectedIndex);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reloads the started-by-me map from preferences before merging, so devices that entered or
	 * left it change section in this same pass.
	 */
	public void syncUI(final List<PRDevice> devices) {
		myMachineEndTimes = Utils.getMyMachinesList(activity, MAX_HOURS_IN_STARTED_BY_ME_SECTION);
		updateItems(devices, false);
	}

	/**
	 * Merges the given devices into the existing list, or rebuilds the whole list when it is empty,
	 * no devices are given or mergeOnly is set.
	 *
	 * @param devices
	 */
	public synchronized void updateItems(final List<PRDevice> devices, final boolean mergeOnly) {
		// A merge needs an existing list: an empty list, a null device list or mergeOnly leads to
		// a full rebuild, which is passed false here and so always ends with onFreshDraw.
		if (items == null || items.isEmpty() || devices == null || mergeOnly) {
			rebuildList(devices, false);
		} else {
			// Order matters: updates and moves first, then removals, then updateAllSections fixes
			// header counts and drops headers that moves or removals left empty.
			updateExistingDevices(devices);
			removeMissingDevices(devices);
			updateAllSections();
		}
	}

	/**
	 * Clears the highlight, marks the card dismissed and then resyncs the list with the given
	 * devices.
	 */
	public void unSelectDevice(final List<PRDevice> prDevices) {
		final int oldSelectionIndex = findAdapterPositionForDevice(selectedDeviceId);
		selectedDeviceId = 0;
		cardDismissed = true;
		LaundryViewAdapter.this.notifyItemChanged(oldSelectionIndex);
		syncUI(prDevices);
	}

	/**
	 * Finds the first row whose device matches by real or temporary id. When the last use was
	 * started by the user with a positive end time, that time in milliseconds is saved under
	 * END_TIME_MY_MACHINE_ plus the given id, so a temporary-id match saves under the temporary
	 * id; the row is rebound either way.
	 */
	public void updateDeviceInfo(final long deviceId) {
		for (int index = 0; index < items.size(); index++) {
			final LaundryViewBaseItem item = items.get(index);
			if (item.getItemType() == VIEW_TYPE_LIST_ITEM) {
				final PRDevice prDevice = ((LaundryViewItem) item).getPrDevice();
				if (prDevice != null && (prDevice.getDeviceId() == deviceId || prDevice.getTempDeviceId() == deviceId)) {
					final PRDeviceInfo deviceInfo = prDevice.getDeviceInfo();
					if (deviceInfo != null && deviceInfo.getMachineLastUse() != null && deviceInfo.getMachineLastUse().isStartedByMe()) {
						if (deviceInfo.getMachineLastUse().getEndTime() > 0) {
							Utils.setSharedPrefLong(activity.getApplicationContext(), END_TIME_MY_MACHINE_ + deviceId, deviceInfo.getMachineLastUse().getEndTime() * 1000);
						}
					}
					notifyItemChanged(index);
					break;
				}
			}
		}
	}

	/**
	 * Finds the adapter position of the list item for the given device
	 *
	 * @param deviceId id of device to find
	 * @return position of the device within the adapter, or -1 if it is not listed
	 */
	public int findAdapterPositionForDevice(long deviceId) {
		for (int index = 0; index < items.size(); index++) {
			final LaundryViewBaseItem item = items.get(index);
			if (item != null && item.getItemType() == VIEW_TYPE_LIST_ITEM) {
				final LaundryViewItem laundryItem = (LaundryViewItem) item;
				if (laundryItem.getPrDevice() != null && laundryItem.getPrDevice().getDeviceId() == deviceId) {
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Virtual devices go through replaceTempDevice even without info; other devices are skipped
	 * until they have info. A listed device may move sections; an unlisted one is added, subject
	 * to its section's filter.
	 */
	private void updateExistingDevices(final List<PRDevice> devices) {
		for (final PRDevice device : devices) {
			if (device != null) {
				if (device.isVirtualDevice()) {
					replaceTempDevice(device);
				} else {
					final PRDeviceInfo deviceInfo = device.getDeviceInfo();
					if (deviceInfo != null) {
						if (deviceSections.get(device.getDeviceId()) != null) {
							if (!device.isVirtualDevice()) {
								moveIfSectionChanged(device);
							}
						} else {
							addDeviceItem(device);
						}
					}
				}
			}
		}
	}

	/**
	 * Orders by machine position, with positive positions ahead of position 0, and names break
	 * ties or order devices with no position. Devices missing info compare equal. Example:
	 * positions 3 and 12 give -1, 5 and 0 give -1, 0 and 0 fall to names; a negative position
	 * against a positive one reaches the numeric test, so -1 sorts before 5.
	 */
	private int compareDevices(final PRDevice lhs, final PRDevice rhs) {
		final PRDeviceInfo ldinfo = lhs == null ? null : lhs.getDeviceInfo();
		final PRDeviceInfo rdinfo = rhs == null ? null : rhs.getDeviceInfo();

		if (ldinfo == null || rdinfo == null) {
			return 0;
		}

		if (ldinfo.getMachinePosition() <= 0 && rdinfo.getMachinePosition() <= 0) {
			return compareByName(ldinfo, rdinfo);
		} else if (ldinfo.getMachinePosition() > 0 && rdinfo.getMachinePosition() == 0) {
			return -1;
		} else if (rdinfo.getMachinePosition() > 0 && ldinfo.getMachinePosition() == 0) {
			return 1;
		} else {
			if (ldinfo.getMachinePosition() < rdinfo.getMachinePosition()) {
				return -1;
			} else if (ldinfo.getMachinePosition() > rdinfo.getMachinePosition()) {
				return 1;
			} else {
				return compareByName(ldinfo, rdinfo);
			}
		}
	}

	/**
	 * Case-insensitive; a named device sorts before an unnamed one, and two unnamed devices give
	 * 1.
	 */
	private int compareByName(final PRDeviceInfo ldinfo, final PRDeviceInfo rdinfo) {
		if (ldinfo.getMachineName() != null && rdinfo.getMachineName() != null) {
			return ldinfo.getMachineName().compareToIgnoreCase(rdinfo.getMachineName());
		} else if (ldinfo.getMachineName() != null) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Runs updateSectionHeader for every ItemSection value, in enum order.
	 */
	private void updateAllSections() {
		final ItemSection[] sections = ItemSection.values();
		for (final ItemSection section : sections) {
			updateSectionHeader(section);
		}
	}

	/**
	 * Removes the device's row and lowers its header's count. With removeDevice true, the filter
	 * path, the item stays in deviceItems and the header is not rechecked; with false the item is
	 * forgotten and updateSectionHeader runs, which may drop a header left with no rows.
	 */
	private void removeDeviceItem(final long deviceId, final boolean removeDevice) {
		for (int index = 0; index < items.size(); index++) {
			final LaundryViewBaseItem item = items.get(index);
			if (item.getItemType() == VIEW_TYPE_LIST_ITEM) {
				final LaundryViewItem lvItem = (LaundryViewItem) item;
				if (lvItem.getPrDevice() != null && lvItem.getPrDevice().getDeviceId() == deviceId) {
					final int headerPosition = findHeaderPosition(lvItem.getItemSection());
					final LaundryViewBaseItem headerItem = items.get(headerPosition);
					if (headerItem != null && headerItem.getItemType() == VIEW_TYPE_HEADER_ITEM) {
						final LaundryViewHeaderItem hdrItem = (LaundryViewHeaderItem) headerItem;
						hdrItem.setTotalCount(hdrItem.getTotalCount() - 1);
						// The header change is notified before the row is removed; the header sits
						// before the row, so its index is unaffected by the removal.
						notifyItemChanged(headerPosition);
						items.remove(index);
						deviceSections.remove(deviceId);
						notifyItemRemoved(index);
						if (!removeDevice) {
							deviceItems.remove(deviceId);
							updateSectionHeader(item.getItemSection());
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Gathers every id that has a row, strikes out those still present in the new device list and
	 * fully removes the rest. Devices hidden by a filter have no row, so they are not considered
	 * here.
	 */
	private void removeMissingDevices(final List<PRDevice> devices) {
		final LongSparseArray<Boolean> oldIds = new LongSparseArray<>();
		for (int i = 0; i < deviceSections.size(); ++i) {
			oldIds.put(deviceSections.keyAt(i), true);
		}
		for (final PRDevice device : devices) {
			if (device != null && deviceSections.get(device.getDeviceId()) != null) {
				oldIds.remove(device.getDeviceId());
			}
		}
		if (oldIds.size() > 0) {
			for (int i = 0; i < oldIds.size(); ++i) {
				removeDeviceItem(oldIds.keyAt(i), false);
			}
		}
	}

	/**
	 * Fixes a header after rows changed, using the count that includes the header. With only the
	 * header left: if deviceItems still holds items for the section, hidden by its filter, the
	 * filter is reset and reapplied so they reappear; otherwise the header is removed and the
	 * polling flag cleared. With rows left the total becomes count minus one, e.g. 4 items gives
	 * 3, with no notification.
	 */
	private void updateSectionHeader(final ItemSection section) {
		final int itemCount = countItemsInSection(section);
		final int headerPosition = findHeaderPosition(section);
		if (itemCount == 1) {
			if (headerPosition != -1) {
				boolean hasUpdatedDevices = false;
				for (int ix = 0; ix < deviceItems.size(); ix++) {
					final LaundryViewItem oldItem = deviceItems.valueAt(ix);
					if (oldItem != null && section.equals(oldItem.getItemSection())) {
						hasUpdatedDevices = true;
						break;
					}
				}
				if (hasUpdatedDevices) {
					sectionFilters.put(section, "");
					applySectionFilter(section);
				} else {
					items.remove(headerPosition);
					notifyItemRemoved(headerPosition);
					if (ItemSection.STARTED_BY_ME.equals(section)) {
						hasStartedByMeSection = false;
					} else if (ItemSection.MERCHANTS.equals(section)) {
						hasMerchantsSection = false;
					}
				}
			}
		} else if (itemCount > 1) {
			if (headerPosition != -1) {
				final LaundryViewBaseItem headerItem = items.get(headerPosition);
				if (headerItem != null && headerItem.getItemType() == VIEW_TYPE_HEADER_ITEM) {
					((LaundryViewHeaderItem) headerItem).setTotalCount(itemCount - 1);
				}
			}
		}
	}

	/**
	 * Discards all rows and rebuilds them from the device list. Devices without info are dropped
	 * unless virtual, and the rest are sorted once, so every section comes out in compareDevices
	 * order. Section filters are not consulted here, so every kept device gets a row.
	 */
	private void rebuildList(final List<PRDevice> devices, final boolean mergeOnly) {
		myMachineEndTimes = Utils.getMyMachinesList(activity, MAX_HOURS_IN_STARTED_BY_ME_SECTION);
		items.clear();
		// The rows are rebuilt from the given devices only, so no device keeps a row it lost here.
		deviceSections.clear();
		deviceItems.clear();

		final List<LaundryViewItem> myMachines = new ArrayList<>();
		final List<LaundryViewItem> merchantMachines = new ArrayList<>();
		final List<LaundryViewItem> availMachines = new ArrayList<>();
		final List<LaundryViewItem> unavailMachines = new ArrayList<>();
		hasActiveTimers = false;

		final List<PRDevice> localDevices = new ArrayList<>();
		LaundryViewItem laundryViewItem;
		if (devices != null) {
			for (final PRDevice device : devices) {
				if (device.getDeviceInfo() != null || device.isVirtualDevice()) {
					localDevices.add(device);
				}
			}
		}
		Collections.sort(localDevices, deviceComparator);
		double maxRssi = -90;
		for (final PRDevice device : localDevices) {
			if (device.isVirtualDevice() || device.getDeviceInfo() != null) {
				if (device.getRssi() > maxRssi) {
					maxRssi = device.getRssi();
				}

				// Placement repeats getSectionFor's rules; virtual devices become merchant rows
				// with no sub-category.
				if (device.isVirtualDevice()) {
					laundryViewItem = new LaundryViewItem(ItemSection.MERCHANTS, device, null);
					merchantMachines.add(laundryViewItem);
				} else {
					final String subCategory = getDeviceSubCategory(device.getDeviceInfo());
					if (myMachineEndTimes.get(device.getDeviceId()) != null) {
						laundryViewItem = new LaundryViewItem(ItemSection.STARTED_BY_ME, device, subCategory, myMachineEndTimes.get(device.getDeviceId()));
						myMachines.add(laundryViewItem);
					} else if (PRPreConnectionState.DISABLED.equals(device.getPreConnectionState()) || PRPreConnectionState.IN_USE.equals(device.getPreConnectionState()) || PRPreConnectionState.DEVICE_NOT_CONFIGURED.equals(device.getPreConnectionState())) {
						laundryViewItem = new LaundryViewItem(ItemSection.UNAVAILABLE, device, subCategory);
						unavailMachines.add(laundryViewItem);
					} else {
						laundryViewItem = new LaundryViewItem(ItemSection.AVAILABLE, device, subCategory);
						availMachines.add(laundryViewItem);
					}
				}
				deviceSections.put(device.getDeviceId(), laundryViewItem.getItemSection());
				deviceItems.put(device.getDeviceId(), laundryViewItem);
			}
		}

		// The scanning item always takes position 0, which getScanningOffset relies on.
		items.add(new LaundryViewScanningItem());

		LaundryViewHeaderItem header;
		// Each non-empty section adds its header, whose total is its row count, then its rows, in
		// the fixed order getSectionBoundaries assumes.
		if (!myMachines.isEmpty()) {
			header = new LaundryViewHeaderItem(ItemSection.STARTED_BY_ME, R.string.started_by_me, myMachines.size());
			items.add(header);
			items.addAll(myMachines);
			hasStartedByMeSection = true;
		} else {
			hasStartedByMeSection = false;
		}
		if (!merchantMachines.isEmpty()) {
			header = new LaundryViewHeaderItem(ItemSection.MERCHANTS, R.string.merchants, merchantMachines.size());
			items.add(header);
			items.addAll(merchantMachines);
			hasMerchantsSection = true;
		} else {
			hasMerchantsSection = false;
		}
		if (!availMachines.isEmpty()) {
			final int headerResId;
			// The available header's title depends on whether the SDK singleton's device manager
			// reports amusement devices.
			if (CalvaNorSDK.INSTANCE.getDeviceManager().hasAmusementDevices()) {
				headerResId = R.string.machines_near_you;
			} else {
				headerResId = R.string.available_machines;
			}
			header = new LaundryViewHeaderItem(ItemSection.AVAILABLE, headerResId, availMachines.size());
			items.add(header);
			items.addAll(availMachines);
		}
		if (!unavailMachines.isEmpty()) {
			header = new LaundryViewHeaderItem(ItemSection.UNAVAILABLE, R.string.unavailable_machines, unavailMachines.size());
			items.add(header);
			items.addAll(unavailMachines);
		}

		// Cards: a signed-in non-guest user with play enabled gets their experiences under what's
		// new; a guest or missing user gets the guest tiles under welcome; a signed-in user
		// without play gets no cards.
		List<PRLocalContent> contents = null;
		PRUser user = AccountManager.getInstance().getUser();
		int headerText = R.string.welcome;
		if (!AccountManager.getInstance().isGuestSession() && user != null) {
			if (user.isPlayEnabled()) {
				headerText = R.string.whats_new;
				contents = user.getExperiences();
			}
		} else {
			contents = AccountManager.getInstance().getGuestTiles();
		}

		if (contents != null && contents.size() > 0) {
			header = new LaundryViewHeaderItem(ItemSection.WHATS_NEW, headerText, contents.size());
			items.add(header);
			for (int ix = 0; ix < contents.size(); ix++) {
				// Card ids are 9000 plus the card's index, e.g. 9000, 9001 and 9002 for three
				// cards, and each received tile is logged through FlurryManager.
				items.add(new LaundryViewCardItem(contents.get(ix), 9000 + ix));
				FlurryManager.logEventWithScreen("EVENT_TILE_RECEIVED", contents.get(ix).getId(), contents.get(ix).getCampaign());
			}
		}

		// A full data-set change is sent, since positions from the old list are not mapped to the
		// new one.
		notifyDataSetChanged();
		if (!mergeOnly) {
			notifyFreshDraw();
		}
	}

	private void notifyFreshDraw() {
		if (listener != null) {
			listener.onFreshDraw();
		}
	}

	/**
	 * Moves a listed device's row when its recomputed section differs from its row's. The old
	 * header's count drops, the row is taken out and reinserted through addDeviceToSection, which
	 * may create a header and records the new section in deviceSections, then the move and a
	 * rebind are notified. An old header left with no rows is removed later by updateAllSections.
	 */
	private void moveDeviceToSection(final long deviceId) {
		for (int index = 0; index < items.size(); index++) {
			final LaundryViewBaseItem item = items.get(index);
			if (item.getItemType() == VIEW_TYPE_LIST_ITEM) {
				final LaundryViewItem lvItem = (LaundryViewItem) item;
				Log.d("MOVE_ITEM", item.getItemId() + "<");
				if (lvItem.getPrDevice() != null && lvItem.getPrDevice().getDeviceId() == deviceId) {
					final ItemSection newSection = getSectionFor(lvItem.getPrDevice());
					final ItemSection oldSection = lvItem.getItemSection();
					Log.d("MOVE_ITEM-INSIDE", deviceId + "<");
					Log.d("MOVE_ITEM-ITEMS", items.toString());
					if (!newSection.equals(oldSection)) {
						final int headerPosition = findHeaderPosition(oldSection);
						LaundryViewBaseItem headerItem = items.get(headerPosition);
						if (headerItem != null && headerItem.getItemType() == VIEW_TYPE_HEADER_ITEM) {
							LaundryViewHeaderItem hdrItem = (LaundryViewHeaderItem) headerItem;
							hdrItem.setTotalCount(hdrItem.getTotalCount() - 1);
							notifyItemChanged(headerPosition);
							items.remove(index);
							final int newIndex = addDeviceToSection(lvItem.getPrDevice(), newSection);
							notifyItemMoved(index, newIndex);
							notifyItemChanged(newIndex);
							break;
						}
					}
					break;
				}
			}
		}
	}

	// True only during the first two seconds after the machine's end time has passed
	private boolean isTimerDue(final PRDeviceInfo deviceInfo, final long endTime) {
		// The device's own end time, in seconds scaled to milliseconds, comes first; otherwise the
		// target is the caller's time plus the 30-minute grace. Example: a fallback of 1,000,000
		// ms gives a target of 2,800,000 ms.
		final long millisToAdd;

		if (deviceInfo != null && deviceInfo.getMachineLastUse() != null && deviceInfo.getMachineLastUse().getEndTime() > 0) {
			millisToAdd = deviceInfo.getMachineLastUse().getEndTime() * 1000;
		} else {
			millisToAdd = endTime + getTimerGraceMillis();
		}

		// Only a target already reached qualifies, and then only while Utils.getSecondsSince
		// reports 0 or 1 for it.
		boolean timerDue = isInPast(millisToAdd);
		if (timerDue) {
			final int seconds = Utils.getSecondsSince(millisToAdd);
			if (seconds < 0 || seconds >= 2) {
				timerDue = false;
			}
		}
		return timerDue;
	}

	/**
	 * 1 when position 0 holds the scanning item, else 0; every section position is computed from
	 * this offset.
	 */
	private int getScanningOffset() {
		int offset = 0;
		if (items != null && items.size() > 0 && items.get(0).getItemType() == VIEW_TYPE_SCANNING_ITEM) {
			offset = 1;
		}
		return offset;
	}

	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes, as a long.
	 */
	private long getTimerGraceMillis() {
		return 30 * 60 * 1000l;
	}

	/**
	 * Null unless the device has info, a category and a non-empty sub-category; a null
	 * sub-category passes only an empty filter.
	 */
	private String getDeviceSubCategory(final PRDeviceInfo deviceInfo) {
		String deviceSubCategory = null;
		if (deviceInfo != null && deviceInfo.getDeviceCategory() != null && !TextUtils.isEmpty(deviceInfo.getDeviceCategory().getSubCategory())) {
			deviceSubCategory = deviceInfo.getDeviceCategory().getSubCategory();
		}
		return deviceSubCategory;
	}

	/**
	 * A time equal to now already counts as past.
	 */
	private boolean isInPast(final long timeInMillis) {
		return System.currentTimeMillis() - timeInMillis >= 0;
	}

	/**
	 * Fires every 1000 ms after a 1000 ms delay on the Timer's own thread, which only posts
	 * refreshTask to the handler, so the adapter is touched on the handler's thread.
	 */
	private void startRefreshTimer() {
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post(refreshTask);
			}
		}, 1000, 1000);
	}

	/**
	 * Ends the refresh timer's thread and drops a tick already posted; the screen calls it when it
	 * is destroyed.
	 */
	public void stopRefreshTimer() {
		refreshTimer.cancel();
		handler.removeCallbacks(refreshTask);
	}

	/**
	 * Counts the devices that currently have a row, so devices hidden by a filter are not
	 * included.
	 */
	public int getNumberOfShownItems() {
		return deviceSections != null ? deviceSections.size() : 0;
	}

	public boolean isCardDismissed() {
		return cardDismissed;
	}

	/**
	 * Callbacks to the owning screen. The return value of onItemSelect decides whether the
	 * selection highlight moves, getScanningView supplies the view placed in the scanning row, and
	 * the card callbacks fire only for cards that carry an experience.
	 */
	public interface ActionListener {
		public boolean onItemSelect(final LaundryViewItem item);

		public void onItemRemovedFromStartedByMeSection(long deviceId);

		public void onFreshDraw();

		ScanningView getScanningView();

		RecyclerView.ViewHolder getViewHolderForPosition(int position);

		void onCardSwipeLeft(LaundryViewCardItem cardItem);

		void onCardTapped(LaundryViewCardItem cardItem);
	}

	/**
	 * Range of a section in items: start is the header's index and end is exclusive, so equal
	 * values mean the section is empty.
	 */
	private class SectionBoundries {
		private final int start;
		private final int end;

		SectionBoundries(final int start, final int end) {
			this.start = start;
			this.end = end;
		}
	}

	private class HeaderViewHolder extends ViewHolder {
		private final View divider;
		private final TextView titleView;
		private final TextView countView;

		private HeaderViewHolder(final LinearLayout viewGroup) {
			super(viewGroup);
			divider = viewGroup.findViewById(R.id.section_divider);
			titleView = viewGroup.findViewById(R.id.section_title);
			countView = viewGroup.findViewById(R.id.section_items_count);
		}
	}

	/**
	 * Holds a device row's views and click handlers: the timer opens the remove/cancel actions,
	 * remove drops a started-by-me machine, cancel closes the actions, and the container selects
	 * the device.
	 */
	private class ItemViewHolder extends ViewHolder implements OnClickListener {

		private final LinearLayout container;
		private final ImageView machineImage;
		private final LinearLayout machinePositionLayout;
		private final TextView machinePosition;
		private final LinearLayout mainContentLayout;
		private final TextView machineName;
		private final TextView otherInfo;
		private final TextView loyaltyPoints;
		private final RewardStarsLayout rewardStars;
		private final TextView availabilityStatus;
		private final LinearLayout timerLayout;
		private final TextView runningTimer;
		private final TextView timerText;
		private final LinearLayout timerActionLayout;
		private final Button removeAction;
		private final Button cancelAction;

		private ItemViewHolder(final FrameLayout itemView) {
			super(itemView);
			container = itemView.findViewById(R.id.item_conatiner);

			machineImage = itemView.findViewById(R.id.machine_image);
			machinePositionLayout = itemView.findViewById(R.id.machine_position_layout);
			machinePosition = itemView.findViewById(R.id.machine_position);
			mainContentLayout = itemView.findViewById(R.id.main_content_layout);
			machineName = itemView.findViewById(R.id.machine_name);
			otherInfo = itemView.findViewById(R.id.other_info);
			loyaltyPoints = itemView.findViewById(R.id.loyalty_points);
			rewardStars = itemView.findViewById(R.id.reward_stars_layout);
			availabilityStatus = itemView.findViewById(R.id.availability_status);
			timerLayout = itemView.findViewById(R.id.timer_layout);
			runningTimer = itemView.findViewById(R.id.running_timer);
			timerText = itemView.findViewById(R.id.timer_text);
			// Runs at click time, after the constructor has assigned timerActionLayout. The
			// actions open only for rows without timer data or in started-by-me, and the item
			// records that they are open so refreshTask skips the row.
			timerLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final int adapterIndex = getAdapterPosition();
					// getAdapterPosition returns -1 for a holder no longer bound to a position, so
					// such clicks are ignored.
					if (adapterIndex > -1 && adapterIndex < items.size()) {
						final LaundryViewItem item = (LaundryViewItem) items.get(adapterIndex);
						final PRDevice prDevice = item.getPrDevice();
						final PRDeviceInfo deviceInfo = prDevice != null ? prDevice.getDeviceInfo() : null;
						final PRMachineLastUse lastUse = deviceInfo != null ? deviceInfo.getMachineLastUse() : null;
						if (deviceInfo == null || lastUse == null || !deviceInfo.isShowTimer() || item.getItemSection() == ItemSection.STARTED_BY_ME) {
							item.setActionLayoutShown(true);
							timerActionLayout.setVisibility(View.VISIBLE);
							timerActionLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left));
							mainContentLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
							mainContentLayout.setVisibility(View.GONE);
						}
					}
				}
			});
			timerActionLayout = itemView.findViewById(R.id.timer_action_layout);

			removeAction = itemView.findViewById(R.id.remove_action);
			// Removes the device from the stored started-by-me list, drops its row and item, saves
			// the list and tells the listener. The in-memory myMachineEndTimes is reloaded only by
			// syncUI and rebuildList.
			removeAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Object tag = v.getTag();
					if (tag != null) {
						final long deviceId = (Long) tag;
						final LongSparseArray<Long> startedMachinesList = Utils.getMyMachinesList(activity, MAX_HOURS_IN_STARTED_BY_ME_SECTION);
						startedMachinesList.delete(deviceId);
						removeDeviceItem(deviceId, false);
						Utils.setMyUpdatedMachinesList(activity, startedMachinesList);
						if (listener != null) {
							listener.onItemRemovedFromStartedByMeSection(deviceId);
						}
					}
				}
			});

			cancelAction = itemView.findViewById(R.id.cancel_action);
			// Reverses the opening animation, clears the item's open flag and rebinds the row, so
			// refreshTask may poll it again.
			cancelAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					timerActionLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_right));
					timerActionLayout.setVisibility(View.GONE);
					mainContentLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
					mainContentLayout.setVisibility(View.VISIBLE);
					final int adapterIndex = getAdapterPosition();
					if (adapterIndex > -1 && adapterIndex < items.size()) {
						final LaundryViewBaseItem item = items.get(getAdapterPosition());
						if (item != null && item.getItemType() == VIEW_TYPE_LIST_ITEM) {
							final LaundryViewItem listItem = (LaundryViewItem) item;
							listItem.setActionLayoutShown(false);
							notifyItemChanged(getAdapterPosition());
						}
					}
				}
			});
			container.setOnClickListener(this);

		}

		/**
		 * Position 0 is never selectable. Merchant rows need a logged-in user unless they are tips
		 * devices; when the listener accepts, merchant rows clear the highlight (selectedDeviceId
		 * 0) while others become highlighted, and the old and new rows are rebound. The selection
		 * event is logged even when the tap is refused.
		 */
		@Override
		public void onClick(final View v) {
			final int oldSelection = findAdapterPositionForDevice(selectedDeviceId);
			final int adapterIndex = getAdapterPosition();
			if (adapterIndex > 0 && adapterIndex < items.size()) {
				final LaundryViewBaseItem item = items.get(adapterIndex);
				if (item != null && item.getItemType() == VIEW_TYPE_LIST_ITEM) {
					final LaundryViewItem listItem = (LaundryViewItem) item;
					if (listener != null && listItem.getPrDevice() != null) {
						if (!ItemSection.MERCHANTS.equals(listItem.getItemSection()) || Utils.isTipsDevice(listItem.getPrDevice()) || AccountManager.getInstance().isUserLoggedIn()) {
							if (listener.onItemSelect(listItem)) {
								selectedDeviceId = ItemSection.MERCHANTS.equals(listItem.getItemSection()) ? 0 : listItem.getPrDevice().getDeviceId();
								if (-1 != oldSelection) {
									LaundryViewAdapter.this.notifyItemChanged(oldSelection);
								}
								LaundryViewAdapter.this.notifyItemChanged(getAdapterPosition());
							}
						}
						FlurryManager.logEventWithLayout("EVENT_DEVICE_SELECTED", "laundry");
					}
				}
			}
		}
	}

	private class ScanningViewHolder extends ViewHolder {

		private final ScanningView scanningView;

		private ScanningViewHolder(final RelativeLayout viewGroup, final ScanningView scanningView) {
			super(viewGroup);
			this.scanningView = scanningView;
		}
	}

	/**
	 * Binds card rows and turns a left swipe or a single tap into the listener's card callbacks,
	 * looking the card up by its current position when the gesture happens.
	 */
	private class ExperienceCardHolder extends ViewHolder {

		private final ImageView cardImage;
		private final TextView cardTitle;
		private final TextView cardDesc;

		private ExperienceCardHolder(final LinearLayout viewGroup) {
			super(viewGroup);

			cardImage = viewGroup.findViewById(R.id.exp_card_image);
			cardTitle = viewGroup.findViewById(R.id.exp_card_title);
			cardDesc = viewGroup.findViewById(R.id.exp_card_desc);

			itemView.setOnTouchListener(new OnSwipeTouchListener(activity) {
				@Override
				public void onSwipeLeft() {
					LaundryViewCardItem cardItem = getCardItem();

					if (listener != null && cardItem != null) {
						if (cardItem.getExperience() != null) {
							listener.onCardSwipeLeft(cardItem);
						}
					}
				}

				@Override
				public void onSingleTap() {
					LaundryViewCardItem cardItem = getCardItem();

					if (listener != null && cardItem != null) {
						if (cardItem.getExperience() != null) {
							listener.onCardTapped(cardItem);
						}
					}
				}
			});
		}

		/**
		 * Returns null for a holder without a valid position or for a row that is not a card, so a
		 * gesture on a recycled or moving holder does nothing.
		 */
		@Nullable
		private LaundryViewCardItem getCardItem() {
			final int index = getAdapterPosition();
			if (index < 0 || index >= items.size()) {
				return null;
			}
			final LaundryViewBaseItem item = items.get(index);
			if (item != null && item.getItemType() == VIEW_TYPE_CARD_ITEM) {
				return (LaundryViewCardItem) item;
			} else {
				return null;
			}
		}
	}

	/**
	 * Common base so the adapter can be typed with one holder class; each view type has its own
	 * subclass.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {

		private ViewHolder(ViewGroup viewGroup) {
			super(viewGroup);
		}

	}

	/**
	 * Feeds touches to a GestureDetector, mapping flings to the four swipe hooks and single taps
	 * to onSingleTap; subclasses override only the hooks they need.
	 */
	private class OnSwipeTouchListener implements OnTouchListener {

		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		public void onSwipeRight() {

		}

		public void onSwipeLeft() {

		}

		public void onSwipeTop() {

		}

		public void onSwipeBottom() {

		}

		public void onSingleTap() {

		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Thresholds in pixels and pixels per second; a fling must exceed both along its
			 * dominant axis.
			 */
			private static final int SWIPE_MIN_DISTANCE = 100;
			private static final int SWIPE_MIN_VELOCITY = 100;

			/**
			 * Returning true on down keeps the detector receiving the rest of the gesture; without
			 * it no fling or tap is reported.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Calls the tap hook after the base handling and returns the base result.
				boolean gesture = super.onSingleTapUp(e);
				onSingleTap();
				return gesture;
			}

			/**
			 * The axis with the larger movement decides the direction. Example: dx -150, dy 20 and
			 * velocityX -500 pass both horizontal thresholds and give a left swipe, while dx 80
			 * gives nothing. An exception in the calculation is printed and counts as no swipe.
			 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
							if (diffX > 0) {
								onSwipeRight();
							} else {
								onSwipeLeft();
							}
							result = true;
						}
					} else if (Math.abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
						if (diffY > 0) {
							onSwipeBottom();
						} else {
							onSwipeTop();
						}
						result = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		}
	}
}
