/*
 * Binds store rows from a cursor with _id, name, image and categories columns into list items.
 * Each item has a title, a subtitle, an offers tag and an image that loads asynchronously. An
 * AlphabetIndexer on the name column supplies the fast-scroll sections, so the cursor is expected
 * to be sorted by name, as the store queries in StoreListActivity are.
 */
package com.zensato.themall;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zensato.themall.helpers.Store;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

public class StoreListAdaptor extends CursorAdapter implements SectionIndexer {
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Inflater used when constructing views.
	 */
	private final LayoutInflater mInflater;

	AlphabetIndexer alphaIndexer;

	public StoreListAdaptor(Context context, Cursor cursor) {
		// The true flag turns on auto-requery, so the list refreshes when the cursor's data
		// changes.
		super(context, cursor, true);
		mInflater = LayoutInflater.from(context); // Cache the LayoutInflate to avoid asking for a new one each time.
		// The sections are a space followed by A to Z. getColumnIndex must find a name column,
		// which every store query passed in here provides.
		alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}  

    @Override  
    public void bindView(View view, Context context, Cursor cursor) {
		TextView tv = (TextView)view.findViewById(R.id.listItemTitle);
		tv.setText(cursor.getString(cursor.getColumnIndex("name")));
		tv.setMaxLines(2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
	
		tv = (TextView) view.findViewById(R.id.listItemSubtitle);
		tv.setText(cursor.getString(cursor.getColumnIndex("categories")));
		tv.setMaxLines(2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		
		ImageView imgView = (ImageView)view.findViewById(R.id.listItemImage);
		final ProgressBar prog = (ProgressBar)view.findViewById(R.id.listItemLoading);
		ImageView tagView = (ImageView)view.findViewById(R.id.listItemTag1);
		ImageView contesttagView = (ImageView)view.findViewById(R.id.listItemTag2);
		
		// Rows are recycled, so each tag is either set or cleared on every bind. The offers check
		// looks up the store by its _id in the current mall database.
		boolean hasOffers = Store.hasOffers((int)cursor.getLong(cursor.getColumnIndex("_id")), TheMallApplication.getInstance().currentMallDb);
		if( hasOffers )
			tagView.setImageResource(R.drawable.tag_offers);
		else
			tagView.setImageDrawable(null);
		
		// The second tag is cleared on every bind, so no stale image remains from a reused row.
		contesttagView.setImageDrawable(null);
		
		String mediaName = cursor.getString(cursor.getColumnIndex("image"));
		String mediaPath = TheMallApplication.mediaUrl+mediaName;
		
		// An empty image name shows the stub and hides the spinner without loading anything.
		// Otherwise the file name is appended to the media URL and fetched with memory and disk
		// caching. The spinner is shown while the image loads and hidden on success or failure.
		if( mediaName.length() == 0 ) {
			imgView.setImageResource(R.drawable.stub_image);
			prog.setVisibility(View.GONE);
		} else {
	        DisplayImageOptions options = new DisplayImageOptions.Builder()
		 		.showStubImage(R.drawable.stub_image) 		
	 		    .cacheInMemory()
	 		    .cacheOnDisc()
	 		    .decodingType(DecodingType.MEMORY_SAVING)
	 		    .build();
	        imageLoader.displayImage(mediaPath, imgView, options,
			new ImageLoadingListener() {

				public void onLoadingStarted() {
					prog.setVisibility(View.VISIBLE);					
				}
				
				public void onLoadingFailed(FailReason reason) {
					prog.setVisibility(View.GONE);
				}
				
				public void onLoadingComplete() {
					prog.setVisibility(View.GONE);				
				}

			});
		}
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// The row is inflated without being attached, because the ListView adds it itself;
    	// bindView then fills it in.
    	return mInflater.inflate(R.layout.custom_list_item, parent, false);
    }

	// The list's fast scroller asks a replaced adaptor once more, after StoreListActivity has
	// closed its cursor; section 0 at position 0 is then the answer.
	public int getPositionForSection(int section) {
		return getCursor().isClosed() ? 0 : alphaIndexer.getPositionForSection(section);
	}
	
	public int getSectionForPosition(int position) {
		return getCursor().isClosed() ? 0 : alphaIndexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return alphaIndexer.getSections(); // letters are used for sections
	}

}
