/*
 * Lets a signed-out user ask the backend for a password reset email. The send button first
 * validates the typed email, hides the keyboard and then runs ForgotPasswordTask, which posts the
 * email as a form field to Utility.forgotPasswordURL on a background thread and hands back the
 * HTTP status, or -1 if the request threw. A 200 gets the non-cancellable sent dialog, whose OK
 * pops back to the previous fragment; every other result shows the server error alert. Pausing the
 * fragment cancels a running task, and onCancelled then gives the form back in place of
 * onPostExecute.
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

/**
 * Screen for a forgotten password; checks the email as sign-in does, then asks the server to send
 * a reset email.
 */
public class ForgotPasswordFragment extends Fragment {

    private static final String LOG_TAG = "ForgotPasswordFragment";

    View mRootView;
    EditText mEmailEditText;
    ImageView mBackImageView;
    Button mSendButton;

    /**
     * The last task started; onPause cancels it through this field. Each valid send replaces it
     * with a new task.
     */
    ForgotPasswordTask mForgotPasswordTask;

    public ForgotPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        mEmailEditText = (EditText) mRootView.findViewById(R.id.fragment_forgot_password_email_edittext);

        mBackImageView = (ImageView) mRootView.findViewById(R.id.fragment_forgot_password_back_image);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment off the host's back stack, showing the fragment it replaced.
                getFragmentManager().popBackStack();
            }
        });

        mSendButton = (Button) mRootView.findViewById(R.id.fragment_forgot_password_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {

                    // getCurrentFocus() is null when no view in the window has focus; the catch
                    // lets the send go ahead without hiding the keyboard in that case.
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (NullPointerException e) { }

                    // A fresh task on every send, because an AsyncTask instance can be executed
                    // only once.
                    mForgotPasswordTask = new ForgotPasswordTask();
                    mForgotPasswordTask.execute();
                }
            }
        });

        TextView title = (TextView) mRootView.findViewById(R.id.fragment_forgot_password_title);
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

        // cancel(true) also interrupts the background thread. A reply that finishes later is
        // delivered to onCancelled, not onPostExecute, so no alert or back-stack pop happens after
        // the pause.
        if (mForgotPasswordTask != null) {
            mForgotPasswordTask.cancel(true);
        }
    }

    // The email is checked as SignInFragment checks it, with the same alerts.
    public Boolean validateInput() {
        // Whitespace-only input counts as empty and gets the empty-values alert first. Any other
        // text is passed untrimmed to Utility.isValidEmail, and a failure there gets the email
        // alert.
        String enteredEmail = mEmailEditText.getText().toString();

        if (enteredEmail.trim().isEmpty()) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_empty_values_title, R.string.error_empty_values_message).show();
            return false;
        }

        if (!Utility.isValidEmail(enteredEmail)) {
            Utility.getVelbeRixAlert(getActivity(), R.string.error_empty_email_title, R.string.error_empty_email_message).show();
            return false;
        }

        return true;
    }


    /**
     * Runs the reset request off the UI thread. Its result is the HTTP status, or -1 when the
     * request threw.
     */
    public class ForgotPasswordTask extends AsyncTask<Void, Void, Integer> {

        // The email that was validated, read on the UI thread.
        String email;

        @Override
        protected void onPreExecute() {
            email = mEmailEditText.getText().toString();
            mRootView.findViewById(R.id.fragment_forgot_password_progress_bar).setVisibility(View.VISIBLE);
            // The button stays disabled until onPostExecute or onCancelled re-enables it, so this
            // form runs one request at a time.
            mSendButton.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("email", email));

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Utility.forgotPasswordURL);

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.v(LOG_TAG, "Status Code from forgotPassword: " + statusCode);
                // Every status is returned as is, errors included; onPostExecute alone tells 200
                // from the rest.
                return statusCode;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on the return path and on both exception paths, releasing the client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }

            // Reached only after an exception. -1 is never a real status, so onPostExecute sends
            // it to the server error branch.
            return -1;
        }

        // Cancelled in onPause: onPostExecute is skipped, so the form is given back here.
        @Override
        protected void onCancelled() {
            mRootView.findViewById(R.id.fragment_forgot_password_progress_bar).setVisibility(View.GONE);
            mSendButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            mRootView.findViewById(R.id.fragment_forgot_password_progress_bar).setVisibility(View.GONE);
            mSendButton.setEnabled(true);

            // Success needs an explicit OK, which goes back to sign in.
            if (statusCode.intValue() == 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.forgot_password_sent_title);
                builder.setMessage(R.string.forgot_password_sent_message);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getFragmentManager().popBackStack();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
            else {
                // Covers every status other than 200 and the -1 from a failed request alike.
                Utility.getVelbeRixAlert(getActivity(), R.string.error_server_error_title, R.string.error_server_error_message).show();
            }
        }
    }
}
