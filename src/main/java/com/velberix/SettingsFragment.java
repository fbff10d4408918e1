package com.velberix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Settings menu screen. It signs the user out and routes each row to a settings sub-screen through
 * the hosting SettingsActivity.
 */
public class SettingsFragment extends Fragment
{
	//Saved instances of shared preferences
	   SharedPreferences mSharedPreferences;
	   /**
	    * A single editor is kept for the fragment's lifetime and shared by every removal done on
	    * sign out.
	    */
	   SharedPreferences.Editor mSharedPrefEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		//Initialize shared preferences
	    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Created here rather than in the constructor because getActivity() is only attached once
	    // the view is being built.
	    mSharedPrefEditor = mSharedPreferences.edit();
	    
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		
		//Sign out button
		Button signOutButton = (Button)rootView.findViewById(R.id.settings_sign_out_button);
		// Sign out only happens after the dialog's positive button is pressed, so tapping the
		// button alone changes nothing.
		signOutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				////Confirm that the user wants to sign out by an alert and also erase the user's information in Shared preferences
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setMessage(R.string.sign_out_confirmation_message);
				alertDialogBuilder.setNegativeButton("Cancel", null);

				// Each remove is committed on its own, so every key is gone before the launch
				// screen starts. These six keys match the ones written by SignInFragment.login,
				// and a new stored user key must be added here too or it outlives sign out.
				alertDialogBuilder.setPositiveButton("Sign Out", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{	
						//Remove the user's values in shared preferences
						mSharedPrefEditor.remove(Utility.SHARED_PREF_USER_EMAIL_KEY).commit();
						mSharedPrefEditor.remove(Utility.SHARED_PREF_ACCESS_TOKEN_KEY).commit();
						mSharedPrefEditor.remove(Utility.SHARED_PREF_USER_CURRENT_DAY_KEY).commit();
						mSharedPrefEditor.remove(Utility.SHARED_PREF_USER_UNLOCK_TIME_KEY).commit();
						mSharedPrefEditor.remove(Utility.SHARED_PREF_USER_ID_KEY).commit();
						mSharedPrefEditor.remove(Utility.SHARED_PREF_USER_WHAT_ELSE_ALERTS_ENABLED_KEY).commit();
						
						//Send the user to the beginning of the launch screen activity
						Intent intent = new Intent(getActivity(), LaunchScreenActivity.class);
						// Start the launch screen first and then finish this activity, so the user
						// cannot go back into settings after signing out.
						startActivity(intent);

						//End this activity
						getActivity().finish(); 
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				// Tapping outside the dialog acts like Cancel and leaves the stored user data
				// alone.
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		});
		
		//Button to change password
		RelativeLayout changePassword = (RelativeLayout)rootView.findViewById(R.id.fragment_settings_password);
		// Each row casts the host to SettingsActivity, so this fragment can only be hosted by that
		// activity or the click will throw.
		changePassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				//Switch fragment to display password settings
				((SettingsActivity) getActivity()).changeFragment(new PasswordFragment());				
			}
		});
		
		//Button to route to rx day setting
		RelativeLayout rxDay = (RelativeLayout)rootView.findViewById(R.id.fragment_settings_rxday);
		rxDay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
		
				//Switch fragment to display rx day settings
				((SettingsActivity) getActivity()).changeFragment(new RxDayFragment());	
			
			}
		});
		
		////Button to route to alers setting
		RelativeLayout alerts = (RelativeLayout)rootView.findViewById(R.id.fragment_settings_alerts);
		alerts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
		
				//Switch fragment to display alerts setting
				((SettingsActivity) getActivity()).changeFragment(new AlertsFragment());	
			}
		});
		
		//Button to route to about this app
		RelativeLayout aboutThisApp = (RelativeLayout)rootView.findViewById(R.id.fragment_settings_about_this_app);
		aboutThisApp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
		
				//Switch fragment to display about this app
				((SettingsActivity) getActivity()).changeFragment(new AboutThisAppAnimatedFragment());	
			}
		});
		
		TextView titleTextview = (TextView)rootView.findViewById(R.id.fragment_settings_title);
		// Keeps the layout's current typeface family and only makes it bold.
		titleTextview.setTypeface(titleTextview.getTypeface(), Typeface.BOLD);
		
		return rootView;
	}

}
