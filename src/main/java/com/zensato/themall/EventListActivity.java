/*
 * Lists every row of the latest_event table from the current mall database, each with its
 * headline, a date subtitle and an image, and opens EventActivity for the tapped row. The query
 * aliases dbid to _id, which CursorAdapter needs as its row id column. That id is what onItemClick
 * receives and passes on as the "eventDbid" extra. startManagingCursor ties the cursor's lifetime
 * to this activity.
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

import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.DecodingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.FailReason;
import com.nostra13.universalimageloader.core.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventListActivity extends TitledActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_list);
        setTitlebar(getString(R.string.events));

		String query = "select dbid as _id, headline, image, " +
			"start_time, end_time from latest_event";
		Cursor rows = TheMallApplication.getInstance().currentMallDb.rawQuery(query, null);
		startManagingCursor(rows);

		ListView lv = (ListView) findViewById(R.id.customList);
		lv.setAdapter(new EventListAdapter(this, rows));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(EventListActivity.this, EventActivity.class);
				i.putExtra("eventDbid", id);
				startActivity(i);
			}
		});
	}


	/**
	 * Binds rows from the cursor built in onCreate. newView only inflates an empty item layout and
	 * bindView fills it, so a recycled view is fully rewritten on every bind, including the image
	 * and spinner state.
	 */
	private class EventListAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public EventListAdapter(Context context, Cursor c) {
			// The true flag asks the adapter to requery when the cursor's content changes.
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

		public void bindView(View view, Context context, Cursor cursor) {
			// set the event title line in the list
			TextView tv = (TextView) view.findViewById(R.id.listItemTitle);
			tv.setText(cursor.getString(
						   cursor.getColumnIndex("headline")));
			tv.setMaxLines(2);
			tv.setEllipsize(TextUtils.TruncateAt.END);

			String subtitle = "";
			String start_time = cursor.getString(cursor.getColumnIndex("start_time"));
			String end_time = cursor.getString(cursor.getColumnIndex("end_time"));
			SimpleDateFormat display_df = new SimpleDateFormat("dd MMM yyyy");
			// Stored times are text in "yyyy-MM-dd HH:mm:ss" form. They are parsed in the default
			// time zone and shown as day, short month and year. A one-day event gets a single
			// date; otherwise the subtitle reads "start - end".
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// If either time fails to parse, the subtitle stays empty and the row still binds.
			try {
				Date sDate = df.parse(start_time);
				Date eDate = df.parse(end_time);
				if (Utils.isSameDay(sDate, eDate)) {
					subtitle = display_df.format(sDate);
				} else {
					subtitle = display_df.format(sDate);
					subtitle += " - " + display_df.format(eDate);
				}
			} catch (ParseException e) {
				// do nothing!
			}

			tv = (TextView) view.findViewById(R.id.listItemSubtitle);
			tv.setText(subtitle);
			tv.setMaxLines(2);
			tv.setEllipsize(TextUtils.TruncateAt.END);

			final ImageView image = (ImageView) view.findViewById(R.id.listItemImage);
			final ProgressBar progress = (ProgressBar) view.findViewById(R.id.listItemLoading);

			String imageName = cursor.getString(cursor.getColumnIndex("image"));
			String imageUrl = TheMallApplication.mediaUrl + imageName;
			// Because views are recycled, both branches set the image and the spinner, so no
			// earlier row's picture or spinner carries over. An empty name shows the stub without
			// loading.
			if (imageName.length() == 0) {
				image.setImageResource(R.drawable.stub_image);
				progress.setVisibility(View.GONE);
			} else {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.stub_image) //
					.cacheInMemory() //
					.cacheOnDisc() //
					.decodingType(DecodingType.MEMORY_SAVING) //
					.build();
				imageLoader.displayImage(imageUrl, image, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted() {
						progress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(FailReason failReason) {
						progress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete() {
						progress.setVisibility(View.GONE);
					}
				});
			}
		}

		/**
		 * Inflated without attaching to the parent (false), since the ListView adds the row
		 * itself.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.custom_list_item,
												parent, false);
		}
	}
}
