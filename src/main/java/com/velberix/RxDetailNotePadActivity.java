package com.velberix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity which opens up on clicking edittext in RxDetailFragment.
 * Closes on either clicking on DONE or onBackPress()
 * Saves edittext as EditText.getText().toString() and passes it to onActivityResult
 * in RxDetailFragment
 */
public class RxDetailNotePadActivity extends AppCompatActivity {

    private EditText mEditText;
    private Button mDoneButton;

    public static final String CURSOR_KEY = "cursor_key";
    public static final String TEXT_KEY = "text_key";
    public static final String RETURN_TEXT_KEY = "return_text_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rx_detail_note_pad);

        // Both extras are required. A missing CURSOR_KEY gives 0, and an offset beyond the text
        // length makes setSelection throw.
        mEditText = (EditText) findViewById(R.id.activity_rx_notepad_edittext);

        // Get text passed from fragment
        mEditText.setText(getIntent().getStringExtra(TEXT_KEY));

        // Retrieve intent extras
        Bundle extras = getIntent().getExtras();

        // Get offset position and set cursor at touch position
        int offset = extras.getInt(CURSOR_KEY);
        mEditText.setSelection(offset);

        mDoneButton = (Button) findViewById(R.id.activity_rx_notepad_button);

        // Save on done clicked
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndExit();
            }
        });
    }

    // Save edittext on backpress
    @Override
    public void onBackPressed() {
        // Back also saves, so leaving by Back or Done both return RESULT_OK with the text. Only a
        // cancel sent in another way sends no data.
        saveAndExit();
    }


    // Save note to intent result and finish activity
    private void saveAndExit() {

        Intent intent = new Intent();
        intent.putExtra(RETURN_TEXT_KEY, mEditText.getText().toString());

        setResult(RESULT_OK, intent);

        //kill activity
        finish();
    }

    // Set calligraphy context view
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the Calligraphy fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Hide keyboard
    @Override
    protected void onPause() {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus may be null, and the catch ignores the resulting
            // NullPointerException.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (NullPointerException ignored) {

        }

        super.onPause();
    }
}
