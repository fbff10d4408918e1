/*
 * Shows an on/off switch for the What Else alert as two images, with only one visible at a time,
 * starting from the saved setting. Tapping the visible image swaps which one shows and saves the
 * new setting through Utility. It then cancels or schedules today's local notification through
 * RxDaysManager. The back image pops the fragment back stack.
 */
package com.velberix;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AlertsFragment extends Fragment {

  ImageView mSwitchOnImage;
  ImageView mSwitchOffImage;
  View mRootView;

	public AlertsFragment() {
	}

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {

    mRootView = inflater.inflate(R.layout.fragment_alerts, container, false);
    ImageView back = (ImageView) mRootView.findViewById(R.id.fragment_alerts_back_image);
    back.setOnClickListener(new OnClickListener() {
    	public void onClick(View v) {
        getFragmentManager().popBackStack();
    	}
    });

    mSwitchOnImage = (ImageView) mRootView.findViewById(R.id.fragment_alerts_on_button);
    mSwitchOffImage = (ImageView) mRootView.findViewById(R.id.fragment_alerts_off_button);

    boolean whatElseAlertsEnabled = Utility.whatElseAlertsEnabled(getActivity());

    if(whatElseAlertsEnabled) {
      mSwitchOffImage.setVisibility(View.GONE);
      mSwitchOnImage.setVisibility(View.VISIBLE);
    } else {
      mSwitchOnImage.setVisibility(View.GONE);
      mSwitchOffImage.setVisibility(View.VISIBLE);
    }

    // Tapping the on image turns alerts off: the saved flag is written before the pending
    // notification is cancelled.
    mSwitchOnImage.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mSwitchOnImage.setVisibility(View.GONE);
        mSwitchOffImage.setVisibility(View.VISIBLE);
        Utility.setWhatElseAlert(getActivity(), false);
        RxDaysManager.cancelLocalNotification(getActivity());
      }
    });

    // Mirror of the on image: saves true, then schedules the notification for today.
    mSwitchOffImage.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mSwitchOffImage.setVisibility(View.GONE);
        mSwitchOnImage.setVisibility(View.VISIBLE);
        Utility.setWhatElseAlert(getActivity(), true);
        RxDaysManager.setLocalNotificationForToday(getActivity());
      }
    });

    TextView whatAreAlerts = (TextView) mRootView.findViewById(R.id.fragment_alerts_title);
    whatAreAlerts.setTypeface(whatAreAlerts.getTypeface(), Typeface.BOLD);

    return mRootView;
  }

}
