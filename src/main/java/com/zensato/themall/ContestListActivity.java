/*
 * Lists contests from the current mall database, either all of them or only those for the store
 * given by the "storeDbid" extra. Each row shows the headline, the store name, the image and a tag
 * when the user has already participated. Tapping a row opens ContestActivity with that row's id.
 */
package com.zensato.themall;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensato.themall.helpers.Participation;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

public class ContestListActivity extends TitledActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_list);
		setTitlebar(getString(R.string.contests));
		// Stays 0, meaning all contests, when there are no extras. Bundle.getInt also returns 0
		// when the key is missing or holds a non-int value.
		int storeDbid = 0;
		if (getIntent().getExtras() != null) {
			storeDbid = getIntent().getExtras().getInt("storeDbid");
		}

		Cursor rows;
		if (storeDbid == 0) {
			// dbid is aliased as _id because CursorAdapter requires that column, and the list
			// reports it as the id in item clicks.
			rows = TheMallApplication
					.getInstance()
					.currentMallDb
					.rawQuery(
							"select dbid as _id, headline, image, store_name from contest_contest",
							null);
		} else {
			rows = TheMallApplication
					.getInstance()
					.currentMallDb
					.rawQuery(
							"select dbid as _id, headline, image, store_name from contest_contest where store_dbid="
									+ storeDbid, null);
		}
		// The activity deactivates, requeries and finally closes this cursor along with its own
		// lifecycle.
		startManagingCursor(rows);
		ListView lv = (ListView) findViewById(R.id.customList);
		lv.setAdapter(new ContestListAdapter(this, rows));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ContestListActivity.this, ContestActivity.class);
				// id is the row's _id, which is the contest dbid, passed as a long to match
				// ContestActivity's getLong.
				intent.putExtra("contestDbid", id);
				startActivity(intent);
			}
		});
	}

	private class ContestListAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		public ContestListAdapter(Context context, Cursor c) {
			// With autoRequery on, the list refreshes when the underlying data reports a change.
			super(context, c, true); // force auto requery
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView title = (TextView) view.findViewById(R.id.listItemTitle);
			title.setText(cursor.getString(cursor.getColumnIndex("headline")));
			// Headline and store name are each capped at two lines and end with an ellipsis when
			// cut.
			title.setMaxLines(2);
			title.setEllipsize(TextUtils.TruncateAt.END);

			TextView subtitle = (TextView) view
					.findViewById(R.id.listItemSubtitle);
			subtitle.setText(cursor.getString(cursor
					.getColumnIndex("store_name")));
			subtitle.setMaxLines(2);
			subtitle.setEllipsize(TextUtils.TruncateAt.END);
			
			ImageView image = (ImageView) view.findViewById(R.id.listItemImage);
			final ProgressBar progress = (ProgressBar) view.findViewById(R.id.listItemLoading);

			ImageView tag = (ImageView) view.findViewById(R.id.listItemTag1);
			// Participation is looked up in the database each time a row is bound, so scrolling
			// runs one lookup per visible row.
			boolean alreadyParticipated = Participation.isParticipated((int)cursor.getLong(cursor.getColumnIndex("_id")),
					TheMallApplication.getInstance().currentMallDb);
			if (alreadyParticipated) {
				tag.setImageResource(R.drawable.tag_contests);
			} else {
				tag.setImageDrawable(null);
			}

			String imageName = cursor.getString(cursor.getColumnIndex("image"));
			String imageUrl = TheMallApplication.mediaUrl + imageName;
			// Same image rule as the detail screen: an empty name shows the stub and hides the
			// spinner; otherwise the image loads asynchronously with a stub and caching.
			if (0 == imageName.length()) {
				image.setImageResource(R.drawable.stub_image);
				progress.setVisibility(View.GONE);
			} else {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.stub_image)
						.cacheInMemory()
						.cacheOnDisc()
						.decodingType(DecodingType.MEMORY_SAVING)
						.build();

				imageLoader.displayImage(imageUrl, image, options, new ImageLoadingListener() {

					public void onLoadingStarted() {
						progress.setVisibility(View.VISIBLE);
					}

					public void onLoadingFailed(FailReason failReason) {
						progress.setVisibility(View.GONE);
					}

					public void onLoadingComplete() {
						progress.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the ListView adds the row itself.
			return mInflater.inflate(R.layout.custom_list_item, parent,
					false);
		}
	}
}
