/*
 * Runs the SQL query passed in the "query" extra against the current mall database, titles the
 * screen with the "title" extra and binds the rows through OfferListAdaptor. A tapped item's row
 * id goes to OfferActivity as "offerDbid", so the caller's query must yield offer dbids as row
 * ids. Both extras are required because getExtras() is dereferenced directly.
 */
package com.zensato.themall;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyveto.ae.KhalidiyahMall.R;

public class FilteredOfferListActivity extends TitledActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_list);

		String title = getIntent().getExtras().getString("title");
        setTitlebar(title);

		String query = getIntent().getExtras().getString("query");
		Cursor rows = TheMallApplication.getInstance().getCurrentMallDatabase().rawQuery(query, null);
		startManagingCursor(rows);

		ListView lv = (ListView) findViewById(R.id.customList);
		lv.setAdapter(new OfferListAdaptor(this, rows));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent i = new Intent(FilteredOfferListActivity.this, OfferActivity.class);
					i.putExtra("offerDbid", id);
					startActivity(i);
				}
			});
    }
}
