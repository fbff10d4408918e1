package com.velberix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. It validates the email and password, then runs login() off the UI thread and
 * opens MainActivity on success.
 */
public class SignInFragment extends Fragment  
{
	private static final String LOG_TAG = SignInFragment.class.getSimpleName();
	
	EditText mEmailEditText;
	EditText mPasswordEditText;
	TextView mForgotPasswordTextView;
	
	//Imageview of back image at top left
	ImageView mBackImageView;
	
	//SignInbutton
	Button mSignInButton;
	
	View mRootView;
	
	//Sign in task, kept so it can be cancelled
    private SignInTask mSignInTask;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);      
        
        mRootView = rootView;
        
        //Initialize the EditText and Forgot password, store in instance for later use
        mEmailEditText = (EditText)rootView.findViewById(R.id.fragment_sign_in_email_edittext);
        mPasswordEditText = (EditText)rootView.findViewById(R.id.fragment_sign_in_password_edittext);
        mForgotPasswordTextView = (TextView)rootView.findViewById(R.id.fragment_sign_in_forgot_password_textview);
        
        //Start the forgot password fragment
        mForgotPasswordTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                ((LaunchScreenActivity) getActivity()).changeFragment(new  ForgotPasswordFragment());
            }});
        
        //Back image
        mBackImageView = (ImageView)rootView.findViewById(R.id.fragment_sign_in_back_image);
        mBackImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	//Remove the fragment from the back stack and replace it with the previous one
            	getFragmentManager().popBackStack();
            }});
        
        //SignIn button
        mSignInButton = (Button)rootView.findViewById(R.id.fragment_sign_in_button_sign_in);
        // Input is validated before a task is created, so no request is sent for empty or
        // malformed input.
        mSignInButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
    	    public void onClick(View v) 
        	{
        		//Hide keyboard
        		 try
 				{
        			 // getCurrentFocus() is null when no view has focus, and the catch below
        			 // swallows that case, so hiding the keyboard is best effort only.
        			 InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
 					 inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
 				}
        		 catch(NullPointerException e)
        		 {}
        		 
        		//If the values are entered
    			 if(validateInput())
    			 {
    				//Execute the async task to authenticate user login
    		 		 mSignInTask = new SignInTask();
    		 		 // A new task is made on every click because an AsyncTask can only run once.
    		 		 // The button stays disabled while the task runs, which blocks a second
    		 		 // request.
    		 		 mSignInTask.execute();
    			 }
        	}
        	
        });
        
    
      
        //Set the title to bold style
        TextView titleTextView = (TextView)rootView.findViewById(R.id.fragment_sign_in_title);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        
        return rootView;
    }
    
    //Make sure user enters correct input before proceeding on
    public Boolean validateInput()
    {
    	//Get the values in the edit texts
    	String enteredEmail = mEmailEditText.getText().toString();
        String enteredPassword = mPasswordEditText.getText().toString();
        
        //Check to see if any of them are empty
        if(enteredEmail.trim().isEmpty() || enteredPassword.trim().isEmpty())
        {
        	// Both fields are checked after trim(), so input made only of spaces counts as empty.
        	// The password that gets sent is still the untrimmed text.
        	AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(), R.string.error_empty_values_title, R.string.error_empty_values_message);
			alertDialog.show();
			return false;
        }
		//Check to see if email is valid
		else if(!Utility.isValidEmail(enteredEmail))
		{
			AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(), R.string.error_empty_email_title, R.string.error_empty_email_message);
			alertDialog.show();
			return false;
		}
    	return true;    	
    }
    
  
    
    @Override
	public void onPause()
	{
		// Cancelling here means onPostExecute does not run after the fragment leaves the screen,
		// but a request already sent is not undone; onCancelled gives the form back.
		super.onPause();
		
		//Hide keyboard
		 try
		 {
			 InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 }
		 catch(NullPointerException e)
		 {}
		 
		 //Cancel the sign in task
		 if(mSignInTask != null)
		 {mSignInTask.cancel(true);}

	}

    /*Log in user to website using httpClient and returns one of these codes:
	 * 200 - success
	 * Other HTTP status codes from the server as received (400 - wrong email or password)
	 * 500 - Empty response
	 * -1 - Request or parsing failed
	 */
	public static Integer login(String email, String password, Context context)
	{
		//Create new array list and add in the email and password as name value pairs
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
		// These form fields match an OAuth2 password-grant token request. The list is sized for
		// exactly three pairs.
		nameValuePairs.add(new BasicNameValuePair("username", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Utility.signInURL);

		try 
		{
			//Post user info to website
		   httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		   HttpResponse response = httpClient.execute(httpPost);
		   int responseCode = response.getStatusLine().getStatusCode();

		   //If success, then check parse json object
		   if(responseCode == 200)
		   {
			    //Read the stream
				InputStream inputStream = response.getEntity().getContent();
				// A 200 with no body or an empty body is reported as 500, so the caller shows the
				// server error alert.
				if(inputStream == null) // Did not receive anything
				{return 500;}
				
				//Read the data
			    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			    String line = "";
			    StringBuffer buf = new StringBuffer();
			    while ((line = reader.readLine()) != null) 
			    {
			      // readLine drops line endings, so one newline is added per line. The JSON parser
			      // ignores the extra whitespace.
			      buf.append(line + "\n");
			    }
			    
			    //Check if we received buffer
			    if(buf.length() == 0)
			    {return 500;}
			    
			    String attemptResult = buf.toString();
			    reader.close();
			    
			    JSONObject jsonObject = new JSONObject(attemptResult);

			    //Save the necessary info in Shared Preferences
                SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			    // Each value is committed at once, so fields stored before a later JSONException
			    // stay saved even though the method then returns -1.
			    sharedPreferencesEditor.putString(Utility.SHARED_PREF_USER_EMAIL_KEY, email).commit();
			    
			    if(!jsonObject.isNull("access_token"))
			    {sharedPreferencesEditor.putString(Utility.SHARED_PREF_ACCESS_TOKEN_KEY, jsonObject.getString("access_token")).commit();}
				
				//If they currently have a currentday value, then read it in. If not, then default as 1 and put it in sharedpreferences
			    if(!jsonObject.isNull("currentDay"))
			    {sharedPreferencesEditor.putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, jsonObject.getString("currentDay")).commit();}
				else
				{sharedPreferencesEditor.putString(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY, "1").commit();}
					
				//If they currently have a unlock time value, then read it in. If not, then let RxDaysManager fill it in
				if(!jsonObject.isNull("WhatElseUnlockTime") && !jsonObject.getString("WhatElseUnlockTime").isEmpty())
				{sharedPreferencesEditor.putString(Utility.SHARED_PREF_USER_UNLOCK_TIME_KEY, jsonObject.getString("WhatElseUnlockTime")).commit();}
				else
				{
					//The unlock time is empty on the server
					RxDaysManager.emptyServerUnlockTimeFix(context);
				}
				
				//Store the user id
				sharedPreferencesEditor.putString(Utility.SHARED_PREF_USER_ID_KEY, jsonObject.getString("userId")).commit();
				
				//Assign the local notification for today
				RxDaysManager.setLocalNotificationForToday(context);
				
				return responseCode;
		   }
		   else
		   {
			   Log.v(LOG_TAG, "Status Code from SignIn: " + responseCode);
			   // Any non-200 code goes back unchanged. The caller only gives 400 its own alert,
			   // and every other code shows the generic server error.
			   return responseCode;
		   }
		   
		} 
		catch (ClientProtocolException e) 
		{
		    // writing exception to log
			e.printStackTrace();
		}
		catch (IOException e) 
		{
		    // writing exception to log
		   e.printStackTrace();
		} 
		catch (JSONException e) 
		{
			  Log.e(LOG_TAG, e.getMessage(), e);
		      e.printStackTrace();
		}
		finally
		{
			//Release the connection on every path, the early returns included
			httpClient.getConnectionManager().shutdown();
		}
		
		//Request or parsing failed
	    return -1;
	}
	
	
	/*Call later to verify that we have the correct user name and password*/
	public class SignInTask extends AsyncTask<Void, Void, Integer>
	{
		//The values that were validated, read on the UI thread
		String email;
		String password;
		
		@Override
		protected void onPreExecute()
		{
			email = mEmailEditText.getText().toString();
			password = mPasswordEditText.getText().toString();
			
			//Make Progress bar visible
			mRootView.findViewById(R.id.fragment_sign_in_progress_bar).setVisibility(View.VISIBLE);
			
			//Set the button unclickable until download finishes
			mSignInButton.setEnabled(false);
		}
		
		//Log in user with the entered values, returns the codes of login()
		@Override
		protected Integer doInBackground(Void... params) 
		{
			  // Runs on a background thread. If the fragment has detached, getActivity() can be
			  // null.
			  return SignInFragment.login(email, password, getActivity());		
			  
		}
		
		//Cancelled in onPause: onPostExecute is skipped, so the form is given back here
		@Override
		protected void onCancelled()
		{
			mRootView.findViewById(R.id.fragment_sign_in_progress_bar).setVisibility(View.GONE);
			mSignInButton.setEnabled(true);
		}
		
		@Override
		protected void onPostExecute(Integer responseCode)
		{
			Log.e(LOG_TAG, "Sign In Task Response " + responseCode);
			
			//Make progress bar invisble
			mRootView.findViewById(R.id.fragment_sign_in_progress_bar).setVisibility(View.GONE);
			
			//Set the sign in button enabled again
	    	mSignInButton.setEnabled(true);
	    	
	    	// Only 200 opens MainActivity. Finishing the launch activity stops Back from returning
	    	// to sign in.
	    	if(responseCode==200)
	    	{
	    		Intent intent = new Intent(getActivity(), MainActivity.class);
			    getActivity().startActivity(intent);
			    
			    //End current activity
				getActivity().finish();
	    	}
	    	//Unathorized login
	    	else if(responseCode == 400)
		    {
		    	AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(), R.string.error_wrong_email_password_title, R.string.error_wrong_email_password_message);
		    	alertDialog.show();
		    }
		    //Internal Server Error
		    else
		    {
		    	AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(), R.string.error_server_error_title, R.string.error_server_error_message);
		    	alertDialog.show();
		    }
			
		}
		
	}
}
