/*
 * Lets the user move their program day back to an earlier day, on the server and on the device.
 * onResume fills the edit text with the stored day, shown as 30 once it reaches 30. The reset
 * button runs validateInput and, only if that passes, hides the keyboard and starts
 * SetCurrentDayOnServerTask; a refused value is replaced by the stored day again. The running task
 * is kept in mResetRxDayTask so onPause can cancel it, and the back image pops the fragment back
 * stack.
 */
package com.velberix;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RxDayFragment extends Fragment {

    private static final String LOG_TAG = "RxDayFragment";

    View mRootView;
    EditText mCurrentEdittext;
    ImageView mBackImageView;
    Button mResetButton;
    /**
     * Last task started from the reset button; stays null until the first valid press.
     */
    SetCurrentDayOnServerTask mResetRxDayTask;

    public RxDayFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_rx_day, container, false);
        mCurrentEdittext = (EditText) mRootView.findViewById(R.id.fragment_rx_day_edittext);

        mBackImageView = (ImageView) mRootView.findViewById(R.id.fragment_rxday_back_image);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        mResetButton = (Button) mRootView.findViewById(R.id.fragment_rxday_reset_button);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    try {
                        // getCurrentFocus returns null when no view has focus; the
                        // NullPointerException catch absorbs that so the reset still starts.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (NullPointerException e) {}

                    // A fresh task per press, as an AsyncTask runs only once; onPreExecute
                    // disables the button, so no second press can start another while one runs.
                    mResetRxDayTask = new SetCurrentDayOnServerTask(getContext());
                    mResetRxDayTask.execute();
                }
                else {
                    // Stored days of 30 or more show as 30, the last calendar row; a stored 31
                    // shows "30".
                    if (Utility.getCurrentDay(getActivity()) >= 30) {
                        mCurrentEdittext.setText("30");
                    }
                    else {
                        mCurrentEdittext.setText("" + Utility.getCurrentDay(getActivity()));
                    }
                }
            }
        });

        TextView titleTextView = (TextView) mRootView.findViewById(R.id.fragment_password_title);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the field on every resume, so text typed before leaving the screen is replaced
        // by the stored day.
        if (Utility.getCurrentDay(getActivity()) >= 30) {
            mCurrentEdittext.setText("30");
        }
        else {
            mCurrentEdittext.setText("" + Utility.getCurrentDay(getActivity()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard as the fragment leaves the screen; a missing focus is ignored as in
        // the reset click.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {}

        // Cancelling means onPostExecute is not called; onCancelled gives the form back and saves
        // the new day locally if the server already took it.
        if (mResetRxDayTask != null) {
            mResetRxDayTask.cancel(true);
        }
    }

    /**
     * Returns true only for a digit string whose value is at least 1, below 30 and below the
     * stored day; each refusal shows its own alert. With stored day 10: "7" passes, "10" is
     * already current, "12" and "30" cannot jump, "0" is refused, and "-3" or "7a" fail the digits
     * check.
     */
    public Boolean validateInput() {
        String inputDayString = mCurrentEdittext.getText().toString();
        int currentDay = Utility.getCurrentDay(getContext());

        // Trimmed first, so a field of only spaces counts as empty.
        if (inputDayString.trim().isEmpty()) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_reset_rx_day_title, R.string.error_reset_password_fields_message).show();
            return false;
        }

        // The digits-only check runs before parsing, so signs and spaces are refused here. A digit
        // string too long for an int is above any day, so it counts as too high.
        if (!inputDayString.matches("[0-9]+")) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_reset_rx_day_title, R.string.error_reset_rx_day_only_numbers).show();
            return false;
        }

        int inputDay;
        try {
            inputDay = Math.abs(Integer.parseInt(inputDayString));
        } catch (NumberFormatException e) {
            inputDay = Integer.MAX_VALUE;
        }

        if (inputDay == 0) {
            Utility.getVelbeRixAlert(getActivity(), "Error", "Zero is not a valid Rx day.").show();
            return false;
        }

        // Checked before equality, so with stored day 30 the input "30" gets the cannot-jump
        // alert, not the already-on message; with stored day 35, "29" is still allowed.
        if (inputDay > currentDay || inputDay >= 30) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_match_password_title, R.string.error_reset_rx_day_cannot_jump).show();
            return false;
        }

        // Only inputs below 30 and not above the stored day reach here, so equality is the last
        // case to refuse.
        if (inputDay == currentDay) {
            Utility.getVelbeRixAlert(getActivity(), "Message", "You are already on Rx day " + inputDay + ".").show();
            return false;
        }

        return true;
    }


    /**
     * Takes the validated day from the edit text as it starts, so the value sent and stored is the
     * one that was checked, and stores it only when the server accepted it.
     */
    private class SetCurrentDayOnServerTask extends AsyncTask<Void, Void, Void> {

        /**
         * Context from construction, used for the user ID, the token and, in onCancelled, the
         * local save.
         */
        Context context;
        /**
         * Read from the field in onPreExecute; the same string is posted and stored, so edits to
         * the field after the task starts do not change it.
         */
        String day;
        /**
         * Set only in doInBackground on a 200 reply, and read after it by onPostExecute or
         * onCancelled.
         */
        boolean accepted;

        public SetCurrentDayOnServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            day = mCurrentEdittext.getText().toString();
            // Progress bar on and button off while the post runs; both are restored in
            // onPostExecute and in onCancelled.
            mRootView.findViewById(R.id.fragment_rxday_progress_bar).setVisibility(View.VISIBLE);
            mResetButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<BasicNameValuePair> keyValuePairs = new ArrayList<BasicNameValuePair>(3);
            keyValuePairs.add(new BasicNameValuePair("userID", Utility.getVelbeRixUserID(context)));
            keyValuePairs.add(new BasicNameValuePair("currentDay", day));

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Utility.setCurrentDayURL);
            // The stored access token is sent as the Authorization header value exactly as stored.
            httpPost.setHeader("Authorization", Utility.getVelbeRixAccessToken(context));
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(keyValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Non-200 replies and network errors leave accepted false, and onPostExecute then
                // shows the server error.
                if (statusCode == 200) {
                    Log.e(LOG_TAG, "Done setting Current Day on Server");
                    accepted = true;
                }
                else {
                    Log.v(LOG_TAG, "Status Code from setCurrentDay: " + statusCode);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Shut down in finally, so connections are released after a reply, a protocol
                // error or an I/O error alike.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The form comes back first, so the button is usable again whether or not the server
            // accepted.
            mRootView.findViewById(R.id.fragment_rxday_progress_bar).setVisibility(View.INVISIBLE);
            mResetButton.setEnabled(true);
            // The day is saved locally only after the server accepted it.
            if (!accepted) {
                Utility.getVelbeRixAlert(getActivity(), R.string.error_server_error_title, R.string.error_server_error_message).show();
                return;
            }
            // Saves the posted string as the new day, then confirms to the user.
            Utility.setCurrentDay(getActivity(), day);
            Utility.getVelbeRixAlert(getActivity(), R.string.success_reset_rx_day_title, R.string.sucess_reset_rx_day).show();
        }

        @Override
        protected void onCancelled() {
            mRootView.findViewById(R.id.fragment_rxday_progress_bar).setVisibility(View.INVISIBLE);
            mResetButton.setEnabled(true);
            if (accepted) {
                // Saves with the constructor's context and shows no alert, as this path is reached
                // when onPause cancels the task.
                Utility.setCurrentDay(context, day);
            }
        }
    }
}
