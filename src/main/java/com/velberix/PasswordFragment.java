/*
 * Collects the current password and a new one entered twice, checks them locally, then a
 * background task posts the current and new passwords, with Utility.getVelbeRixUserEmail as
 * username, as a form to Utility.resetPasswordURL and turns the HTTP status into a dialog. While
 * the task runs, the progress bar shows and the reset button is disabled; onPostExecute or
 * onCancelled undo both. onPause hides the keyboard and cancels the running task. Status 200 shows
 * a dialog whose Ok pops back, 400 reports a wrong current password, and any other code, including
 * -1 for a failed request, reports a server error.
 */
package com.velberix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PasswordFragment extends Fragment {

    private static final String LOG_TAG = "PasswordFragment";

    View mRootView;
    EditText mCurrentEdittext;
    EditText mNewEditText;
    EditText mConfirmEditText;
    ImageView mBackImageView;
    Button mResetButton;

    /**
     * Latest task started by the reset button, kept so onPause can cancel it; null until the first
     * valid submit.
     */
    ResetPasswordTask mResetPasswordTask;

    public PasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_password, container, false);

        mCurrentEdittext = (EditText) mRootView.findViewById(R.id.fragment_password_current_edittext);
        mNewEditText = (EditText) mRootView.findViewById(R.id.fragment_password_new_edittext);
        mConfirmEditText = (EditText) mRootView.findViewById(R.id.fragment_password_confirm_edittext);

        mBackImageView = (ImageView) mRootView.findViewById(R.id.fragment_password_back_image);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow pops this fragment off the host's back stack.
                getFragmentManager().popBackStack();
            }
        });

        mResetButton = (Button) mRootView.findViewById(R.id.fragment_password_reset_button);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {

                    try {
                        // getCurrentFocus() is null when no view has focus, and getActivity() is
                        // null once detached; the catch lets the reset go on without hiding the
                        // keyboard in those cases.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (NullPointerException e) { }

                    // A fresh task each time, since an AsyncTask runs only once; disabling the
                    // button in onPreExecute keeps a second one from starting while this one runs.
                    mResetPasswordTask= new ResetPasswordTask();
                    mResetPasswordTask.execute();
                }
            }
        });


        TextView title = (TextView) mRootView.findViewById(R.id.fragment_password_title);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {}

        // cancel(true) may also interrupt the thread running doInBackground.
        if (mResetPasswordTask !=null) {
            mResetPasswordTask.cancel(true);
        }
    }

    /**
     * The checks run in this order and stop at the first failure, each with its own alert: any
     * field blank after trimming, then new and confirm not exactly equal (spaces count), then the
     * trimmed new password shorter than six characters. For example, new " abcde " with the same
     * confirm passes the first two checks but trims to five characters and is rejected.
     */
    public Boolean validateInput() {

        String currentPassword = mCurrentEdittext.getText().toString();
        String newPassword = mNewEditText.getText().toString();
        String confirmPassword = mConfirmEditText.getText().toString();

        if (currentPassword.trim().isEmpty() || newPassword.trim().isEmpty() || confirmPassword.trim().isEmpty()) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_reset_password_fields_title, R.string.error_reset_password_fields_message).show();
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_match_password_title, R.string.error_match_password_message).show();
            return false;
        }

        if (newPassword.trim().length() < 6) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_short_password_title, R.string.error_short_password_message).show();
            return false;
        }

        return true;
    }


    public class ResetPasswordTask extends AsyncTask<Void, Void, Integer> {

        String errorMessage;

        // The passwords that were validated, read on the UI thread.
        String oldPassword;
        String newPassword;

        @Override
        protected void onPreExecute() {
            oldPassword = mCurrentEdittext.getText().toString();
            newPassword = mNewEditText.getText().toString();
            mRootView.findViewById(R.id.fragment_passowrd_progress_bar).setVisibility(View.VISIBLE);
            mResetButton.setEnabled(false);

        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // Capacity 3 matches the three pairs; oldpassword, newpassword and username are the
            // form's keys.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("oldpassword", oldPassword));
            nameValuePairs.add(new BasicNameValuePair("newpassword", newPassword));
            nameValuePairs.add(new BasicNameValuePair("username", Utility.getVelbeRixUserEmail(getActivity())));

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Utility.resetPasswordURL);

            try {
                // UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded
                // body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();

                // Every status, success or not, is handed to onPostExecute; only non-200 codes are
                // logged here.
                if (statusCode == 200) {
                    return statusCode;
                } else {
                    Log.v(LOG_TAG, "Status Code from resetPassoword: " + statusCode);
                    return statusCode;
                }


            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on both the return and exception paths and releases the client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }

            // Reached only after a ClientProtocolException or IOException; -1 is neither 200 nor
            // 400, so it brings the server-error alert.
            return -1;
        }

        // Cancelled in onPause: onPostExecute is skipped, so the form is given back here.
        @Override
        protected void onCancelled() {
            mRootView.findViewById(R.id.fragment_passowrd_progress_bar).setVisibility(View.GONE);
            mResetButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            mRootView.findViewById(R.id.fragment_passowrd_progress_bar).setVisibility(View.GONE);
            mResetButton.setEnabled(true);

            Log.e(LOG_TAG, "Reset Password Task Response " + statusCode);

            // statusCode is not null here, since each path of doInBackground returns an int.
            if (statusCode.intValue() == 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.reset_password_title);
                builder.setMessage(R.string.reset_password_message);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getFragmentManager().popBackStack();
                    }
                });

                AlertDialog dialog = builder.create();
                // With no cancel, Ok is the only way out, and it also leaves this screen.
                dialog.setCancelable(false);
                dialog.show();
            }
            else {
                if (statusCode.intValue() == 400) {
                    Utility.getVelbeRixAlert(getActivity(), R.string.error_reset_password_currrent_title, R.string.error_reset_password_current_message).show();
                } else {
                    Utility.getVelbeRixAlert(getActivity(), R.string.error_server_error_title, R.string.error_server_error_message).show();
                }
            }

        }
    }
}
