/*
 * Adapts a list of shops to rows that show the sign name, the sign image and a bookmark toggle.
 * Each row's bookmark button carries its position as a tag, and the adapter itself handles the
 * click. Adding a bookmark changes the icon at once and runs a background task. Removing one first
 * asks for confirmation and can also drop the row from the list. Task results only produce toasts
 * through the callbacks at the end.
 */
package com.valvilor.android.edeally;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvilor.android.edeally.image.ImageManager;
import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.model.ShopBookmarksManager;
import com.valvilor.android.edeally.servercom.AddShopToBookmarksTask;
import com.valvilor.android.edeally.servercom.DeleteShopFromBookmarksTask;
import com.valvilor.android.edeally.servercom.HandleAddShopToBookmarks;
import com.valvilor.android.edeally.servercom.HandleDeleteShopFromBookmarks;

import java.util.List;

public class ShopListAdapter extends BaseAdapter implements View.OnClickListener, HandleAddShopToBookmarks, HandleDeleteShopFromBookmarks {

	/**
	 * Caches a row's child views in the row tag so recycled rows skip the lookups.
	 */
	class ViewHolder {
		ImageView shopImage;
		TextView shopTitle;
		ImageView bookmarkButton = null;
	}

	private Context context;
	private List<Shop> shops;

	/**
	 * The filter values only trigger a redraw when they change; getView does not read them.
	 */
	private int categoryId = 0;
	private String generalFilter = "best";

	private AddShopToBookmarksTask addToBookmarksTask = null;

	/**
	 * Set when the list shows only bookmarked shops, so a shop that loses its bookmark also leaves
	 * the list.
	 */
	private boolean removeOnDeleteFromBookmark = false;

	public ShopListAdapter (Context ctx, List<Shop> shops) {
		context = ctx;
		this.shops = shops;
	}

	/**
	 * Does not notify; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setShops(List<Shop> shops) {
		this.shops = shops;
	}

	public int getCount() {
		return shops.size();
	}

	public Shop getItem(int position) {
		return shops.get(position);
	}

	public long getItemId(int position) {
		return shops.get(position).getId();
	}

	public void setRemoveOnDeleteFromBookmark(boolean value) {
		removeOnDeleteFromBookmark = value;
	}

	public void setCategoryFilter(int categoryId) {
		if (this.categoryId != categoryId) {
			Log.d("ShopListAdapter", "new category filter: " + categoryId);
			this.categoryId = categoryId;
			notifyDataSetChanged();
		}
	}

	public void setGeneralFilter(String filter) {
		if (!generalFilter.equals(filter)) {
			Log.d("ShopListAdapter", "new category filter: " + filter);
			
			this.generalFilter = filter;

			notifyDataSetChanged();
		}
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Only new rows are inflated and given a holder; a recycled convertView already carries
		// one in its tag.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.shop_list_item, null);

			ViewHolder holder = new ViewHolder();

			holder.shopTitle = (TextView)v.findViewById(R.id.shop_title);
			holder.shopImage = (ImageView)v.findViewById(R.id.shop_image);
			holder.bookmarkButton = (ImageView)v.findViewById(R.id.shop_bookmark_button);
			v.setTag(holder);
		}
		Shop shop = getItem(position);
		if (shop != null) {
			ViewHolder holder = (ViewHolder)v.getTag();

			holder.shopTitle.setText(shop.getSign().getName());
			ImageManager.getInstance().loadSignImage(holder.shopImage, shop.getImageUrl());
			
			// The icon is set in both branches because a recycled row still shows the previous
			// shop's state.
			if (ShopBookmarksManager.getInstance(context).isShopBookmarked(shop.getId())) {
				holder.bookmarkButton.setImageResource(R.drawable.shop_bookmark_button_active);
			} else {
				holder.bookmarkButton.setImageResource(R.drawable.shop_bookmark_button);
			}
			holder.bookmarkButton.setClickable(true);
			// The position tag is how onClick finds the shop, and it is rewritten on every bind
			// because rows are recycled.
			holder.bookmarkButton.setTag(position);
			holder.bookmarkButton.setOnClickListener(this);
		}
		return v;		
	}

	public void onClick(View view) {
		final ImageView bookmarkButton = (ImageView)view;
		final Integer position = ((Integer)view.getTag());
		if (position != null) {
			Shop shop = getItem(position);
			long shopId = 0;
			if (shop != null) {
				shopId = shop.getId();
			}
			if (ShopBookmarksManager.getInstance(context).isShopBookmarked(shopId)) {
				final long shopIdFinal = shopId;
				new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.delete_shop_from_bookmarks_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						bookmarkButton.setImageResource(R.drawable.shop_bookmark_button);

						DeleteShopFromBookmarksTask deleteFromBookmarksTask = new DeleteShopFromBookmarksTask(context, ShopListAdapter.this, shopIdFinal);
						deleteFromBookmarksTask.execute();

						// position.intValue() selects List.remove(int), which removes by index;
						// passing the Integer would call remove(Object) and look for an equal
						// element instead. The row is removed without waiting for the server.
						if (removeOnDeleteFromBookmark) {
							// delete if showing only bookmarked shops
							shops.remove(position.intValue());
							notifyDataSetChanged();
						}
					}

				})
				.setNegativeButton(R.string.no, null).show();
			} else {
				// The active icon is shown before the server answers; the failure callback only
				// shows a toast.
				bookmarkButton.setImageResource(R.drawable.shop_bookmark_button_active);

				// Only the latest add task is kept, so a new add cancels the previous one; delete
				// tasks are not kept.
				if (addToBookmarksTask != null) {
					addToBookmarksTask.cancel(true);
				}
				// add shop to bookmarks in background
				addToBookmarksTask = new AddShopToBookmarksTask(context,this, shopId);
				addToBookmarksTask.execute();
			}
		}
	}

	/**
	 * Always returns true, so every callback below shows its toast.
	 */
	public boolean isAdded() {
		return true;
	}

	public void onDeleteShopFromBookmarksSucceed() {
		if (isAdded()) {
			Toast.makeText(context, "Tu ne seras plus averti des nouveaux bons plans de ce commerce", Toast.LENGTH_SHORT).show();
		}
	}

	public void onDeleteShopFromBookmarksFailed(String error) {
		if (isAdded()) {
			Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
		}
	}

	public void onAddShopToBookmarksSucceed() {
		if (isAdded()) {
			Toast.makeText(context, "Tu seras averti des nouveaux bons plans de ce commerce", Toast.LENGTH_SHORT).show();
		}
	}

	public void onAddShopToBookmarksFailed(String error) {
		if (isAdded()) {
			Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
		}	
		}


}
