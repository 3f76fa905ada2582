/*
 * A CursorAdapter that turns rows from the offer queries into list items. newView inflates
 * custom_list_item, and bindView fills in the headline as the title, store_name as the subtitle,
 * and the image through the shared ImageLoader, with a per-row spinner. The cursor must supply
 * headline, store_name and image columns, plus _id for CursorAdapter's item ids.
 */
package com.zensato.themall;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

public class OfferListAdaptor extends CursorAdapter {
	private final LayoutInflater mInflater;
	/**
	 * ImageLoader.getInstance() returns a single shared loader, so its caches are shared across
	 * all rows.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	public OfferListAdaptor(Context context, Cursor c) {
		// Passing true enables auto-requery, so the adapter re-runs the cursor's query when its
		// content changes.
		super(context, c, true);
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// bind the current offer from cursor
		TextView title = (TextView) view.findViewById(R.id.listItemTitle);
		// Columns are looked up by name, so every query passed to this adapter must select them.
		// The three offer queries in OfferListActivity all do.
		title.setText(cursor.getString(cursor.getColumnIndex("headline")));
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		
		TextView subtitle = (TextView) view.findViewById(R.id.listItemSubtitle);
		subtitle.setText(cursor.getString(cursor.getColumnIndex("store_name")));
		subtitle.setMaxLines(2);
		subtitle.setEllipsize(TextUtils.TruncateAt.END);
		
		ImageView icon = (ImageView) view.findViewById(R.id.listItemImage);
		final ProgressBar pb = (ProgressBar) view.findViewById(R.id.listItemLoading);
		String image_name = cursor.getString(cursor.getColumnIndex("image"));
		String media_url = TheMallApplication.mediaUrl+image_name;
		// An empty image name sets the stub explicitly. Without this, a recycled row would keep
		// the previous row's picture.
		if (image_name.length()==0)
		{
			icon.setImageResource(R.drawable.stub_image);
			pb.setVisibility(View.GONE);
		}else
		{
			DisplayImageOptions ioptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.stub_image)
			.cacheInMemory()
			.cacheOnDisc()
			.decodingType(DecodingType.MEMORY_SAVING)
			.build();
			// Each bind creates its own listener, which captures this row's spinner and shows or
			// hides it as the load starts and ends.
			imageLoader.displayImage(media_url, icon, ioptions, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted() {
					pb.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(FailReason failReason) {
					pb.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete() {
					pb.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the ListView adds the returned view itself.
		return mInflater.inflate(R.layout.custom_list_item, parent,
				false);
	}

}
