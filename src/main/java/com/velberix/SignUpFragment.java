package com.velberix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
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
 * Sign-up screen. It registers the account and, on success, signs in at once through
 * SignInFragment.login.
 */
public class SignUpFragment extends Fragment 
{
	/**
	 * Uses SignInFragment's name, so log lines from this class carry that tag.
	 */
	private static final String LOG_TAG = SignInFragment.class.getSimpleName();
	
	EditText mEmailEditText;
	EditText mPasswordEditText;
	EditText mConfirmPasswordEditText;
	
	TextView mDisclaimerTextView;
	
	//Back image view
	ImageView mBackImageView;
	
	//Sign up button
	Button mSignUpButton;

	//Private static final array listing the disclaimer options
	private static final CharSequence disclaimerOptions[] = new CharSequence[] {"Privacy Policy", "Legal Disclaimer"};
	
	View mRootView;
	
	//Sign up task, kept so it can be cancelled
     private SignUpTask mSignUpTask;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);       
        
        mRootView = rootView;
        
        //Email,password, and confirm passoword edit texts
        mEmailEditText = (EditText)rootView.findViewById(R.id.fragment_sign_up_email_edittext);
        mPasswordEditText = (EditText)rootView.findViewById(R.id.fragment_sign_up_password_edittext);
        mConfirmPasswordEditText = (EditText)rootView.findViewById(R.id.fragment_sign_up_confirm_password_edittext);
        
        //Disclaimer textview below sign up button
        mDisclaimerTextView = (TextView)rootView.findViewById(R.id.fragment_sign_up_disclaimer);
        
        //Change color for the text with string 47-61 and 66-82
        SpannableString disclaimerText = new SpannableString(mDisclaimerTextView.getText().toString());
        // These span offsets are hard-coded character positions in the disclaimer string. Changing
        // that string means updating both ranges, and an index past its length throws.
        disclaimerText.setSpan(new ForegroundColorSpan(Color.BLUE), 47, 61, 0);
        disclaimerText.setSpan(new UnderlineSpan(), 47, 61, 0);
        
        disclaimerText.setSpan(new ForegroundColorSpan(Color.BLUE), 66, 82, 0);
        disclaimerText.setSpan(new UnderlineSpan(), 66, 82, 0);
        mDisclaimerTextView.setText(disclaimerText);
        mDisclaimerTextView.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v) 
			{
				//Display the options for disclaimer at the bottom
				AlertDialog.Builder disclaimerOptionsBuilder = new AlertDialog.Builder(getActivity());
				disclaimerOptionsBuilder.setNegativeButton("Cancel", null);
				
				//Item Click Listeners to dismiss the alert and to show next alert
				disclaimerOptionsBuilder.setItems(disclaimerOptions, new DialogInterface.OnClickListener()
				{
		           public void onClick(DialogInterface dialog, int which)
		           {
		        	   //If user wants to view privacy policy, then send them over there
		        	   if(which == 0)
		        	   {
		        		   Intent privacyPolicyActivityIntent = new Intent(getActivity(), PrivacyPolicyActivity.class);
		        		   startActivity(privacyPolicyActivityIntent);
		        	   }
		        	   //Send user to legal disclaimer page
		        	   else
		        	   {
		        		  Intent disclaimerActivityIntent = new Intent(getActivity(), DisclaimerActivity.class);
		        		  startActivity(disclaimerActivityIntent);
		        	   }
		           }
		       });
				
			    AlertDialog disclaimerAlert = disclaimerOptionsBuilder.create();
				disclaimerAlert.setCanceledOnTouchOutside(true);
				disclaimerAlert.show(); 
			}});
        
        //Back image
        mBackImageView = (ImageView)rootView.findViewById(R.id.fragment_sign_up_back_image);
        mBackImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	//Remove the fragment from the back stack and replace it with the previous one
            	getFragmentManager().popBackStack();
            }});
        
        //if user presses the sign up button
        mSignUpButton = (Button)rootView.findViewById(R.id.fragment_sign_up_button_sign_up);
        mSignUpButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
    	    public void onClick(View v) 
        	{
        		//Hide keyboard
        		 try
 				{
        			 InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
 					 inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
 				}
        		 catch(NullPointerException e)
        		 {}
        		 
        		//If the values are entered
    			 if(validateInput())
    			 {
    				//Execute the async task to sign the user up and then log them in
    		 		 mSignUpTask = new SignUpTask();
    		 		 // A new task is made on every click because an AsyncTask can only run once.
    		 		 mSignUpTask.execute();
    			 }
        	}
        	
        });
  
        
        //Set the title typeface to bold
        TextView titleTextView = (TextView)rootView.findViewById(R.id.fragment_sign_up_title);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        
        return rootView;
    }
    
  //Make sure user enters correct input before proceeding on.
    public Boolean validateInput()
    {
    	//Get the values in the edit texts
    	String enteredEmail = mEmailEditText.getText().toString();
        String enteredPassword = mPasswordEditText.getText().toString();
        String confirmedPassword = mConfirmPasswordEditText.getText().toString();
        
        //Check to see if any of them are empty
        if(enteredEmail.trim().isEmpty() || enteredPassword.trim().isEmpty() || confirmedPassword.trim().isEmpty())
        {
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
		//Check to see if passwords match
		else if(!enteredPassword.equals(confirmedPassword))
		{
			AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(), R.string.error_match_password_title, R.string.error_match_password_message);
			alertDialog.show();
			return false;
		}
		//Check to see if they have password 6 or more characters
		else if(enteredPassword.trim().length() < 6)
		{
			AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(), R.string.error_short_password_title, R.string.error_short_password_message);
			alertDialog.show();
			return false;
		}
		
		return true;
    	
    }
    
    @Override
	public void onPause()
	{
		super.onPause();
		
		//Hide key board
		 try
		 {
			 InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 }
		 catch(NullPointerException e)
		 {}
			 
		 //Cancel the sign up task
		 if(mSignUpTask != null)
		 {mSignUpTask.cancel(true);}

	}
    
	/**
	 * Runs sign-up, then login. Its result is login's code, or -9 when the server refused with a
	 * message, or -1 when the request or parsing failed, or the raw non-200 status.
	 */
	public class SignUpTask extends AsyncTask<Void, Void, Integer>
	{
		//If sign up was successful
		Boolean signUpSuccessfull = false;
		
		//Hold onto error message from post task
		String errorMessage;
		
		//The values that were validated, read on the UI thread
		String email;
		String password;
		
		@Override
		protected void onPreExecute()
		{
			email = mEmailEditText.getText().toString();
			password = mPasswordEditText.getText().toString();
			
			//Make Progress bar visible
			mRootView.findViewById(R.id.fragment_sign_up_progress_bar).setVisibility(View.VISIBLE);
			
			//Set the button unclickable until download finishes
			mSignUpButton.setEnabled(false);
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			//Create new array list and add in the email and password as name value pairs
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			// The username is sent empty and the account is keyed by email.
			nameValuePairs.add(new BasicNameValuePair("username", ""));
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(Utility.signUpURL);

			try 
			{
			   //Post user info to website
			   httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			   HttpResponse response = httpClient.execute(httpPost);
			   int responseCode = response.getStatusLine().getStatusCode();

			   //If the response code says success, then do stuff
			   if(responseCode == 200)
			   {
				    //Read the stream
					InputStream inputStream = response.getEntity().getContent();
					// A 200 with no body or an empty body is reported as 500, so the user sees the
					// server error alert.
					if(inputStream == null) // Did not receive anything
					{return 500;}
					
					//Read in the data
				    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				    String line = "";
				    StringBuffer buf = new StringBuffer();
				    while ((line = reader.readLine()) != null) 
				    {
				      buf.append(line + "\n");
				    }
				    
				    //Check if we received buffer
				    if(buf.length() == 0)
				    {return 500;}
				    
				    String attemptResult = buf.toString();
				    reader.close();
				    
				    JSONObject jsonObject = new JSONObject(attemptResult);
				    
				    //They were successfully signed up and currently in the database
				    if(jsonObject.getInt("isSaved") == 1)
				    {
				    	Log.e(LOG_TAG, "Login user here");
				    	
				    	// Set before login runs, so any code login returns is read as a login
				    	// result.
				    	signUpSuccessfull = true;
				    	//Try logging in with returned values
				    	return SignInFragment.login(email, password, getActivity());
				    }
				    //Error message from the server
				    else
				    {
				    	errorMessage = jsonObject.getString("message");
				    	// -9 cannot be an HTTP status. It marks that errorMessage holds the
				    	// server's text.
				    	return -9;
				    }
			   }
			   else
			   {
				   Log.v(LOG_TAG, "Status Code from SignUp: " + responseCode);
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
		
		//Cancelled in onPause: onPostExecute is skipped, so the form is given back here
		@Override
		protected void onCancelled()
		{
			mRootView.findViewById(R.id.fragment_sign_up_progress_bar).setVisibility(View.GONE);
			mSignUpButton.setEnabled(true);
		}
		
		@Override
		protected void onPostExecute(Integer responseCode)
		{
			//Make progress bar invisble
			mRootView.findViewById(R.id.fragment_sign_up_progress_bar).setVisibility(View.GONE);
			
			//Set the sign up button enabled again
	    	mSignUpButton.setEnabled(true);
	    	
	    	//If they were successfully signed up, then do stuff
	    	if(signUpSuccessfull)
	    	{
	    		// On this branch the account already exists, so a failure here means the login
	    		// failed, not the sign-up.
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
			    	AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(),  R.string.error_server_error_title, R.string.error_server_error_message);
			    	alertDialog.show();
			    }
	    	}
	    	//Not successfully signed up
	    	else
	    	{
	    		Log.e(LOG_TAG, "Sign Up Task Response " + responseCode);
	    		
	    		//UNexpected values
				if(responseCode==200)
		    	{
					//This should not be possible because if the status code is 200, then we would have signed in the user
		    		Log.e(LOG_TAG, "Error, should have logged in. CHECK");
		    	}
				//We have an error message to display
				else if(responseCode == -9)
				{
					// Shows the server's own text, set in doInBackground before -9 was returned.
					AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(), "Message", errorMessage);
			    	alertDialog.show();
				}
				else
				{
					AlertDialog alertDialog = Utility.getVelbeRixAlert(getActivity(),  R.string.error_server_error_title, R.string.error_server_error_message);
			    	alertDialog.show();
				}
	    	}
			
		}
		
	}
}
