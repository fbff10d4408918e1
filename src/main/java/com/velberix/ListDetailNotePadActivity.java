/*
 * Full-screen editor for a list note. It opens with the text and cursor offset from the intent
 * extras. Both the Done button and the back key return the current text under RETURN_TEXT_KEY with
 * RESULT_OK and then finish, so every exit keeps the edits. Fonts come through the Calligraphy
 * context wrapper, and the soft keyboard is hidden on pause.
 */
package com.velberix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ListDetailNotePadActivity extends AppCompatActivity {
    public static final String CURSOR_POSITION_KEY = "cursor_position_key";
    public static final String RETURN_TEXT_KEY = "return_text_key";
    public static final String TEXT_KEY = "text_key";

    private EditText mEditText;
    private Button mDoneButton;

    private TextWatcher textChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_detail_note_pad);

        mEditText = (EditText) findViewById(R.id.activity_list_detail_notepad_edittext);

        String text = getIntent().getStringExtra(TEXT_KEY);
        mEditText.setText(text);

        Bundle bundle = getIntent().getExtras();
        // setSelection throws if the offset lies beyond the text; the sender computes the offset
        // from this same text.
        int cursorPosition = bundle.getInt(CURSOR_POSITION_KEY);
        mEditText.setSelection(cursorPosition);

        mDoneButton = (Button) findViewById(R.id.activity_list_detail_notepad_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    private void saveAndExit() {
        Intent intent = new Intent();

        intent.putExtra(RETURN_TEXT_KEY, mEditText.getText().toString());

        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        try {
            // Hides the keyboard for the focused view's window, or passes a null token when
            // nothing has focus. A NullPointerException here is swallowed, so pausing always
            // reaches super.onPause.
            inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException ignored) {

        }

        super.onPause();
    }


}
