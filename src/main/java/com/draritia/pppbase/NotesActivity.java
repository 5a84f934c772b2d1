package com.draritia.pppbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.draritia.PPPWashtenawLivingstonMCA.R;

/**
 * Edits the note of one protocol. Started for result with "UID" and "text"; Save returns
 * RESULT_OK with "note" and "UID" (an empty note deletes it, as ChapterFragment saves it).
 */
public class NotesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		// -1 when no UID was passed. It is returned unchanged with the note.
		final int uid = getIntent().getIntExtra("UID", -1);
		final EditText editText = findViewById(R.id.notesEditText);
		editText.setText(getIntent().getStringExtra("text"));

		findViewById(R.id.notesSaveButton).setOnClickListener(v -> {
			Intent result = new Intent();
			// The text goes back untrimmed. Leaving without Save finishes with RESULT_CANCELED and
			// no data, so the caller saves nothing.
			result.putExtra("note", editText.getText().toString());
			result.putExtra("UID", uid);
			setResult(RESULT_OK, result);
			finish();
		});
	}
}
