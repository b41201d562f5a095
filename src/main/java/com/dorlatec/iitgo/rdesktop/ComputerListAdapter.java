/*
 * Adapts an array of ComputerState records to a BlockingListView and keeps at most one row
 * selected. While a row is selected, the list is blocked and the glass pane is placed over that
 * row's bounds. The scroll listener refreshes each linked row's bounds and scrolls the selection
 * back into view. Bounds changes on the selected item come back through onBoundsChanged, which
 * moves the glass pane. The recycler listener unlinks recycled row views from their items.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

class ComputerListAdapter extends BaseAdapter implements ComputerState.BoundsChangedListener {
	BlockingListView listView;
	UIScreens ctx;
	private ComputerState[] items;
	GlassPaneLinearLayout glassPane;
	/**
	 * -1 means no selection; every use also checks it against getCount, because setItems may swap
	 * in a shorter array.
	 */
	int selectedItemPosition = -1;
	OnListItemClickListener onListItemClickListener;
	/**
	 * Set by each selectItem call and run and cleared only by unselectAll.
	 */
	private SessionManager.Cancellable cancelCmd;

	public interface OnListItemClickListener {

		void onItemClick(int position, ComputerState item, View v);
	}

	public ComputerListAdapter(UIScreens ctx, BlockingListView listView,
	                           GlassPaneLinearLayout glassPane, ComputerState[] items) {
		super();
		this.listView = listView;
		this.ctx = ctx;
		this.items = items;
		this.glassPane = glassPane;
		// When a row view goes to the scrap heap, its bounds callback and tag are dropped and the
		// item forgets the view, so item.getBounds falls back to its cached rectangle instead of
		// reading a view that may be reused.
		this.listView.setRecyclerListener(new AbsListView.RecyclerListener() {
			public void onMovedToScrapHeap(View view) {
				if (view instanceof BoundsChangeRelativeLayout) {
					BoundsChangeRelativeLayout viewLayout = (BoundsChangeRelativeLayout) view;
					viewLayout.setOnBoundsChangedListener(null);
					Object tag = viewLayout.getTag();
					if (tag != null && tag instanceof ComputerState) {
						ComputerState item = (ComputerState) tag;
						viewLayout.setTag(null);
						item.unlinkView();
					}
				}
			}
		});
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Does nothing unless a row is selected; e.g. with firstVisibleItem 3 and
			// visibleItemCount 4, rows 3 to 6 get notifyBoundsChanged and other linked rows get
			// notifyOffscreen.
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
				if (selectedItemPosition >= 0
						&& selectedItemPosition < getCount()) {
					ComputerState[] adapterItems = ComputerListAdapter.this.items;
					for (int i = 0; i < adapterItems.length; i++) {
						// The returned rectangle is not used here; the call refreshes the item's
						// cached bounds from its view.
						adapterItems[i].getBounds();
						View itemView = adapterItems[i].getItemView();
						if (itemView != null
								&& itemView instanceof BoundsChangeRelativeLayout) {
							BoundsChangeRelativeLayout layout = (BoundsChangeRelativeLayout) itemView;
							if (i >= firstVisibleItem
									&& i < firstVisibleItem + visibleItemCount) {
								layout.notifyBoundsChanged();
							} else {
								layout.notifyOffscreen();
							}
						}
					}
					// A selected row that has left the visible window is scrolled back, e.g.
					// selection 8 while rows 3 to 6 are shown.
					if (selectedItemPosition < firstVisibleItem
							|| selectedItemPosition >= firstVisibleItem
							+ visibleItemCount) {
						listView.smoothScrollToPosition(selectedItemPosition);
					}
				}
			}
		});
		// Registering on every item lets the selected item's bounds changes reach onBoundsChanged.
		setListener(this.items, this);
	}

	private void setListener(ComputerState[] items,
	                         ComputerState.BoundsChangedListener listener) {
		if (items != null) {
			for (ComputerState item : items) {
				item.setBoundsChangedListener(listener);
			}
		}
	}

	public void setItems(ComputerState[] items) {
		// Old items are detached first so they no longer call back into this adapter after the
		// swap.
		setListener(this.items, null);
		this.items = items;
		setListener(this.items, this);
		notifyDataSetChanged();
	}

	public void setOnListItemClickListener(
			OnListItemClickListener onListItemClickListener) {
		this.onListItemClickListener = onListItemClickListener;
	}

	public void selectItem(int position) {
		selectItem(position, null);
	}

	/**
	 * Blocks the list, deselects the previous row, places the glass pane over the new row's bounds
	 * and marks it selected. A position at or past the end returns early, after cancelCmd has been
	 * stored.
	 */
	public void selectItem(int position, SessionManager.Cancellable cancelCmd) {
		this.cancelCmd = cancelCmd;
		ComputerState item = (ComputerState) getItem(position);
		if (item == null) {
			return;
		}
		listView.setSelectedPosition(position);
		listView.setBlocked(true);
		// Selecting the position that is already selected leaves that item selected instead of
		// toggling it.
		if (selectedItemPosition != -1 && selectedItemPosition < getCount()
				&& selectedItemPosition != position) {
			ComputerState previousItem = (ComputerState) getItem(selectedItemPosition);
			previousItem.setSelected(false);
		}
		Rect bounds = item.getBounds();
		glassPane.setOn(bounds.left, bounds.top, bounds.width(), bounds
				.height());
		selectedItemPosition = position;
		// setSelected gives the item a new id when its state flips, so with stable ids the list
		// treats the row as changed.
		item.setSelected(true);
		notifyDataSetChanged();
	}

	public void unselectAll() {
		listView.setBlocked(false);
		glassPane.setOff();
		if (selectedItemPosition != -1 && selectedItemPosition < getCount()) {
			ComputerState item = (ComputerState) getItem(selectedItemPosition);
			item.setSelected(false);
		}
		selectedItemPosition = -1;
		listView.setSelectedPosition(-1);
		// The pending command is cancelled once and then forgotten, so a second unselectAll does
		// not cancel it again.
		if (cancelCmd != null) {
			cancelCmd.cancel();
			cancelCmd = null;
		}
		notifyDataSetChanged();
	}

	/**
	 * Moves the glass pane to the selected item's current bounds. It is reached only through
	 * onBoundsChanged, which ComputerState fires only while the item is selected.
	 */
	private void reselectItem() {
		glassPane.setOff();
		ComputerState item = (ComputerState) getItem(selectedItemPosition);
		Rect bounds = item.getBounds();
		glassPane.setOn(bounds.left, bounds.top, bounds.width(), bounds
				.height());
	}

	public int getCount() {
		return items == null ? 0 : items.length;
	}

	public Object getItem(int position) {
		// Positions at or past the end give null.
		return (position < getCount()) ? items[position] : null;
	}

	public long getItemId(int position) {
		// Ids come from a counter that starts at 1, so 0 does not match a real item here.
		return (position < getCount()) ? items[position].getId() : 0;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * The item builds its own row and records that view as its item view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ComputerState item = (ComputerState) getItem(position);
		return item.getView(position, ctx, convertView, parent, onListItemClickListener);
	}

	/**
	 * Returns the items
	 */

	public ComputerState[] getItems() {
		return items;
	}

	public void onBoundsChanged(Rect bounds) {
		reselectItem();
	}

	/**
	 * Android's ignore type tells the list not to hand these row views back for conversion in
	 * getView.
	 */
	@Override
	public int getItemViewType(int position) {
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}
}
