/*
 * Shows a welcome image over a paused GIF, then after 3 s fades the image out and starts the GIF.
 * Once one pass of the GIF should have finished, it reveals the exit button. Both steps are posted
 * on one Handler at creation. Tapping the GIF shows the tab widget, which hides again 2 s after
 * the last tap. onPause removes the pending callbacks and shows the tab widget, while onResume
 * hides it again but posts no step.
 */
package com.velberix;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AboutThisAppFragment extends Fragment {

  View mRootView;
  Button mExitButton;
  private Handler mHandler;
  private Runnable mTabWidgetHider;
  private Runnable welcomeRunnable;
  private Runnable exitButtonRunnable;
  private int mInterval = 2000; // 2 seconds

	public AboutThisAppFragment() {
	}

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
     Bundle savedInstanceState) {

    mRootView = inflater.inflate(R.layout.fragment_about_this_app, container, false);
    mExitButton = (Button) mRootView.findViewById(R.id.fragment_about_this_app_exit_button);

    mExitButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });

    mHandler = new Handler();
    mTabWidgetHider = new Runnable() {
        @Override
        public void run() {
          ((MainActivity)getActivity().getParent()).hideTabWidget(true);
        }
    };
    GifImageView gifImageView = (GifImageView) mRootView.findViewById(R.id.fragment_about_this_app_gif_imageview);
    gifImageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        ((MainActivity)getActivity().getParent()).hideTabWidget(false);
        // Removing the hider before posting it keeps one pending, so each tap restarts the 2 s
        // wait.
        mHandler.removeCallbacks(mTabWidgetHider);
        mHandler.postDelayed(mTabWidgetHider, mInterval);
      }
    });

    final GifDrawable gifDrawable = (GifDrawable) gifImageView.getDrawable();
    // Stopped here so the animation begins only when welcomeRunnable fires.
    gifDrawable.stop();

    welcomeRunnable = new Runnable() {
      @Override
      public void run() {
        gifDrawable.start();
        ImageView welcomeImage = (ImageView) mRootView.findViewById(R.id.fragment_about_this_app_welcome_imageview);
        fadeOutAndHideImage(welcomeImage);
      }
    };
    mHandler.postDelayed(welcomeRunnable, 3000);

    exitButtonRunnable = new Runnable() {
      @Override
      public void run() {
        ((MainActivity)getActivity().getParent()).hideTabWidget(false);
        mHandler.removeCallbacks(mTabWidgetHider);
        mTabWidgetHider = null;
        mExitButton.setVisibility(View.VISIBLE);
      }
    };
    // Timed from creation to match the GIF's start at 3000 ms. For a 12000 ms GIF, the button
    // appears at 15000 ms, just as its first pass ends.
    mHandler.postDelayed(exitButtonRunnable, gifDrawable.getDuration() + 3000);

    return mRootView;
  }

  private void fadeOutAndHideImage(final ImageView img)
  {
    // Fades from fully opaque over 1 s. The animation leaves the view's alpha unchanged, so
    // setting GONE at the end is what removes the image.
    Animation fadeOut = new AlphaAnimation(1, 0);
    fadeOut.setInterpolator(new AccelerateInterpolator());
    fadeOut.setDuration(1000);

    fadeOut.setAnimationListener(new AnimationListener()
    {
        public void onAnimationEnd(Animation animation)
        {
            img.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}
    });

    img.startAnimation(fadeOut);
  }

  @Override
  public void onPause() {
    super.onPause();
    // These are the only callbacks this fragment posts. onResume does not post them again, so a
    // pause before they fire skips the welcome fade or the exit button.
    mHandler.removeCallbacks(mTabWidgetHider);
    mHandler.removeCallbacks(welcomeRunnable);
    mHandler.removeCallbacks(exitButtonRunnable);
    ((MainActivity)getActivity().getParent()).hideTabWidget(false);
  }


  @Override
  public void onResume() {
    super.onResume();
    ((MainActivity)getActivity().getParent()).hideTabWidget(true);
  }
}
