/*
 * Shows a list of selectable currencies and, on a tap, records the choice through AccountManager,
 * logs the switch to Flurry and closes with the currency code. initLayout builds the RecyclerView
 * and an adapter that starts empty; show() then fills it with the two rows each time the dialog
 * appears. A tap flows from the ViewHolder through OnItemClickListener into the dialog, which
 * decides from updateDefaultCurrency whether the user's stored default is also changed and pushed
 * with updateUser.
 */
package com.calvanor.calvanor.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.models.PRUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurrencySelectionDialog extends CalvaNorDialog {

	private CurrencySelectionAdapter currencyAdapter;
	/**
	 * Set once in the constructor and read on every tap.
	 */
	private boolean updateDefaultCurrency;

	public CurrencySelectionDialog(Context context, boolean shouldUpdateDefaultCurrency, CalvaNorDialogListener listener) {
		super(context, listener);
		updateDefaultCurrency = shouldUpdateDefaultCurrency;
	}

	@Override
	protected View initLayout() {
		View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_currency_selection, null);
		RecyclerView currencyList = dlgView.findViewById(R.id.currency_list);
		currencyList.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManagerWithSmoothScroller(getContext());
		currencyList.setLayoutManager(layoutManager);
		DividerItemDecoration dividerDeco = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
		currencyList.addItemDecoration(dividerDeco);
		// The adapter holds the only list of rows; it is created here and filled later by show().
		currencyAdapter = new CurrencySelectionAdapter(new OnItemClickListener() {
			@Override
			public void onItemClick(CurrencyModel item, int pos) {
				// The selection is always stored. The user's default is changed and sent with
				// updateUser only when this dialog was asked to do so and a user exists. The switch
				// is logged first, while the user still holds the old default.
				AccountManager.getInstance().setUserSelectedCurrency(item.currency);
				logCurrencyChange(item.currency);
				if (updateDefaultCurrency && AccountManager.getInstance().getUser() != null) {
					AccountManager.getInstance().getUser().setDefaultCurrency(item.currency);
					AccountManager.getInstance().updateUser(AccountManager.getInstance().getUser(), null);
				}
				// The dialog returns the currency's code string with Result.OK whether or not the
				// default was updated.
				notifyDismiss(Result.OK, item.currency.code());
			}
		});
		currencyList.setAdapter(currencyAdapter);

		return dlgView;
	}

	@Override
	public void show() {
		super.show();
		// The list is rebuilt on every show, so labels are re-read from the string resources and
		// no duplicates build up because updateData clears first.
		List<CurrencyModel> items = new ArrayList<>();
		items.add(new CurrencyModel(R.drawable.icon_us_flag, PRCurrency.USD, getContext().getString(R.string.us_dollar)));
		items.add(new CurrencyModel(R.drawable.icon_ca_flag, PRCurrency.CAD, getContext().getString(R.string.canadian_dollar)));
		currencyAdapter.updateData(items);
	}

	/**
	 * Logs only when a user exists and the new currency differs from the old default. A null
	 * default, or one whose index is 0 or less, is compared as index 0; in the event, a null old
	 * default is reported as the USD code.
	 */
	private void logCurrencyChange(PRCurrency newCurrency) {
		if (AccountManager.getInstance().getUser() != null) {
			PRUser user = AccountManager.getInstance().getUser();
			int currentCurrencyIndex = user.getDefaultCurrency() != null &&
					user.getDefaultCurrency().index() > 0
					? user.getDefaultCurrency().index() : 0;
			if (currentCurrencyIndex != newCurrency.index()) {
				Map<String, String> params = FlurryManager.getDataMap("oldValue", user.getDefaultCurrency() != null
						? user.getDefaultCurrency().code() : PRCurrency.USD.code());
				params.put("newValue", newCurrency.code());
				FlurryManager.logEvent("EVENT_CURRENCY_SWITCH", params);
			}
		}
	}

	/**
	 * Passes the tapped row's model and its adapter position back from the ViewHolder to the
	 * dialog.
	 */
	interface OnItemClickListener {
		void onItemClick(CurrencyModel item, int pos);
	}

	/**
	 * One row of the list: icon resource, the currency it selects, and its display label.
	 */
	class CurrencyModel {
		private @DrawableRes int iconRes;
		private PRCurrency currency;
		private String label;

		CurrencyModel(@DrawableRes int iconRes, PRCurrency currency, String label) {
			this.iconRes = iconRes;
			this.currency = currency;
			this.label = label;
		}
	}

	/**
	 * Backs the currency list; rows are bound from items and taps are forwarded to
	 * itemClickListener.
	 */
	class CurrencySelectionAdapter extends RecyclerView.Adapter<CurrencySelectionAdapter.ViewHolder> {
		private List<CurrencyModel> items;
		private final OnItemClickListener itemClickListener;

		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			private final TextView labelView;
			private final ImageView iconView;

			ViewHolder(LinearLayout view) {
				super(view);
				labelView = view.findViewById(R.id.label);
				iconView = view.findViewById(R.id.icon);
				view.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				int position = getAdapterPosition();
				// A view that is being removed or not yet laid out has no adapter position, so the
				// tap is ignored instead of indexing the list with -1.
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				CurrencyModel itemData = items.get(position);
				// A null listener or a null row makes the tap a no-op.
				if (itemClickListener != null && itemData != null) {
					itemClickListener.onItemClick(itemData, position);
				}
			}
		}

		@SuppressLint("SimpleDateFormat")
		CurrencySelectionAdapter(OnItemClickListener listener) {
			itemClickListener = listener;
			items = new ArrayList<>();
		}

		/**
		 * Replaces the contents in place rather than swapping the list; newData must not be null,
		 * since addAll throws on null.
		 */
		public void updateData(List<CurrencyModel> newData) {
			if (items == null) {
				items = new ArrayList<>();
			} else {
				items.clear();
			}

			items.addAll(newData);
			// Rebinds every row, since no finer-grained change is reported.
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			CurrencyModel itemData = items.get(position);
			// A null row is left unbound and keeps whatever the recycled view last showed.
			if (itemData != null) {
				holder.labelView.setText(itemData.label);
				holder.iconView.setImageResource(itemData.iconRes);
			}
		}

		@Override
		public CurrencySelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The item layout's root must be a LinearLayout, because the ViewHolder constructor
			// takes one; any other root throws ClassCastException here.
			LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.layout_item_image_and_label, parent, false);

			return new ViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
