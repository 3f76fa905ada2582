/*
 * Lets the user edit one note and hand it back to the caller through the activity result. The
 * incoming text fills the editor. Save returns the edited text with RESULT_OK. Cancel only
 * finishes, so the caller gets the default canceled result with no data and keeps its old note.
 */
package com.zensato.themall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.cyveto.ae.KhalidiyahMall.R;

/**
 * Edits the parking note given in the "note" extra; Save returns it as "note value".
 */
public class AddNoteActivity extends TitledActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addnote);
		setTitlebar(getString(R.string.add_note));

		// Declared final so the Save listener can read it; the text is read when Save is tapped,
		// not when the listener is built.
		final EditText editor = (EditText) findViewById(R.id.addtext);
		editor.setText(getIntent().getStringExtra("note"));

		Button btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("note value", editor.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
