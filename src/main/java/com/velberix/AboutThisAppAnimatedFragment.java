/*
 * Plays a timed walkthrough over a four-group expandable list. After the welcome image and start
 * message fade, each step puts a hand on one group header and then expands that group. A swipe
 * hint slides in partway through, and at the end an overlay fades in with an exit button. Each
 * step is a Runnable built in onCreateView that posts the next step through postStep, so the chain
 * runs strictly in order and postStep records which step is waiting. onPause cancels everything on
 * the shared Handler, and onResume posts the recorded step again. The adapter keeps the view it
 * last built for each group so the steps can reach its hand and tap images.
 */
package com.velberix;

import android.content.Context;
import android.graphics.Typeface;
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
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxExpandableListView;

public class AboutThisAppAnimatedFragment extends Fragment {
	private static final String LOG_TAG = AboutThisAppAnimatedFragment.class.getSimpleName();

  Context mContext;

  View mRootView;

  AboutThisAppAdapter mAdapter;

  Button mExitButton;

  /**
   * Every delayed step runs through this Handler, which lets onPause cancel the whole chain in one
   * call; onResume posts the pending step again.
   */
  private Handler mHandler;
  /**
   * The step most recently handed to postStep, kept so onResume can post it again;
   * exitButtonRunnable clears it, so nothing is replayed once the chain has finished.
   */
  private Runnable mPendingStep;
  /**
   * Delay that went with mPendingStep; onResume waits this full delay again, not the time that was
   * left when the fragment paused.
   */
  private long mPendingStepDelay;
  /**
   * Hides the tab widget again; overlay taps post it so the widget disappears 2 s after the last
   * tap.
   */
  private Runnable mTabWidgetHider;
  private Runnable welcomeRunnable;
  private Runnable exitButtonRunnable;
  private Runnable hideStartMessage;
  private Runnable showWhatsHappeningHand;
  private Runnable openWhatsHappening;
  private Runnable showWhatToWriteHand;
  private Runnable openWhatToWrite;
  private Runnable showWhatToDoHand;
  private Runnable openWhatToDo;
  private Runnable showWhatElseHand;
  private Runnable openWhatElse;
  private Runnable slideUpMessage;

  /**
   * Delay before mTabWidgetHider runs after an overlay tap.
   */
  private int mInterval = 2000; // 2 seconds
  /**
   * Fade length for the welcome image, the start message and the overlay.
   */
  private int mFadeDuration = 1000; // 1 second

  /**
   * Header order fixes group positions 0 to 3, which the steps address by index; messages must
   * keep the same order, one entry per header.
   */
  private static final String[] headers = { "What's Happening:", "What To Write:",
      "What To Do:", "What Else:" };
  private static final String[] messages = {
    "Read What's Happening for new insight about where you are in the process and what to focus on that day.",
    "Tap on the text to bring up a keyboard for your writing. This will be stored on the Day in the Rx Scroll, found via the nav bar. You can add to it anytime.",
    "Gives you specific action to take to help speed up the process of feeling better.",
    "A new message pops up at 5pm for a little boost when you need it the most.",
  };
  private static final String startMessagePart1 = "Please read these simple instructions to get the most out of your 30 days.";
  private static final String startMessagePart2 = "Each day has 4 elements:";
  private static final String startMessagePart3 = "tap on each one to drop down the work.";
  private static final String swipeUpMessage = "Swipe up to reveal more content.";

	public AboutThisAppAnimatedFragment() {
	}

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {

    mContext = getActivity();
    mRootView = inflater.inflate(R.layout.fragment_about_this_app_animated, container,
        false);

    // Resolves the banner drawable by name at run time; getIdentifier returns 0 when no drawable
    // has that name.
    int dayImageBannerId = getActivity().getResources().getIdentifier("day_banner_1",
			"drawable", getActivity().getPackageName());

    final ParallaxExpandableListView expandableListView =
      (ParallaxExpandableListView) mRootView.findViewById(R.id.fragment_about_this_app_expandable_listview);

    ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.list_header_rx_detail, expandableListView, false);
    ((ImageView) vg.findViewById(R.id.list_header_rx_detail_imageview)).setImageResource(dayImageBannerId);
    final TextView dayText = (TextView) vg.findViewById(R.id.list_header_rx_detail_textview);
    dayText.setText("Day 1");
    dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
    expandableListView.addParallaxedHeaderView(vg);

    mAdapter = new AboutThisAppAdapter();
    expandableListView.setAdapter(mAdapter);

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

    // Returning true consumes the tap, so the user cannot expand or collapse groups; only the
    // timed steps call expandGroup.
    expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // disables default behavior where group view is expanded on click
        return true;
      }
    });

    final ImageView overlay = (ImageView) mRootView.findViewById(R.id.fragment_about_this_app_overlay);
    // Tapping the overlay brings the tab widget back and restarts its hide timer. Removing the
    // hider before posting it keeps only one pending, so repeated taps push the hide later instead
    // of stacking.
    overlay.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainActivity)getActivity().getParent()).hideTabWidget(false);
        mHandler.removeCallbacks(mTabWidgetHider);
        mHandler.postDelayed(mTabWidgetHider, mInterval);
      }
    });

    TextView startMessage1 = (TextView) mRootView.findViewById(R.id.fragment_about_this_app_start_message_1);
    startMessage1.setText(startMessagePart1);

    TextView startMessage2 = (TextView) mRootView.findViewById(R.id.fragment_about_this_app_start_message_2);
    startMessage2.setText(startMessagePart2);
    startMessage2.setTypeface(startMessage2.getTypeface(), Typeface.BOLD);

    TextView startMessage3 = (TextView) mRootView.findViewById(R.id.fragment_about_this_app_start_message_3);
    startMessage3.setText(startMessagePart3);

    // If never paused, the chain runs as follows: welcome fade at 3 s, start message hidden at 10
    // s, and hand on group 0 at 12 s. Group 0 opens at 13 s, group 1 gets its hand at 18 s and
    // opens at 19 s, and the swipe hint appears at 24 s. Group 2 follows at 29 and 30 s, group 3
    // at 35 and 36 s, and the exit overlay at 41 s.
    welcomeRunnable = new Runnable() {
      @Override
      public void run() {
        View welcomeImage = mRootView.findViewById(R.id.fragment_about_this_app_welcome_imageview);
        fadeOutAndHideView(welcomeImage, mFadeDuration);
        postStep(hideStartMessage, 7000);
      }
    };

    hideStartMessage = new Runnable() {
      @Override
      public void run() {
        View startMessage = mRootView.findViewById(R.id.fragment_about_this_app_start_message_container);
        fadeOutAndHideView(startMessage, mFadeDuration);
        postStep(showWhatsHappeningHand, 2000);
      }
    };

    // The hand shows one second before its group opens; the following open step hides it again.
    showWhatsHappeningHand = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.VISIBLE, 0);
        postStep(openWhatsHappening, 1000);
      }
    };

    openWhatsHappening = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.GONE, 0);
        expandableListView.expandGroup(0);
        postStep(showWhatToWriteHand, 5000);
      }
    };

    showWhatToWriteHand = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.VISIBLE, 1);
        postStep(openWhatToWrite, 1000);
      }
    };

    openWhatToWrite = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.GONE, 1);
        expandableListView.expandGroup(1);
        postStep(slideUpMessage, 5000);
      }
    };

    final FrameLayout swipeUpContainer = (FrameLayout) mRootView.findViewById(R.id.fragment_about_this_app_swipe_up_message_container);
    final FrameLayout swipeUpLayout = (FrameLayout) mRootView.findViewById(R.id.fragment_about_this_app_swipe_up_message_strip);
    TextView swipeUpMessageView = (TextView) mRootView.findViewById(R.id.fragment_about_this_app_slide_up_message);
    swipeUpMessageView.setText(swipeUpMessage);

    // Slides the strip up from 300 px below its place over 2 s, then fades the whole container out
    // in 200 ms. Meanwhile the list scrolls 1000 px over 10 s to bring the lower groups into view.
    slideUpMessage = new Runnable() {
      @Override
      public void run() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 300, 0);
        animation.setDuration(2000);
        animation.setAnimationListener(new AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {}
          @Override public void onAnimationRepeat(Animation animation) {}
          @Override public void onAnimationEnd(Animation animation) {
            fadeOutAndHideView(swipeUpContainer, 200);
          }
        });

        swipeUpLayout.startAnimation(animation);
        swipeUpContainer.setVisibility(View.VISIBLE);
        expandableListView.smoothScrollBy(1000, 10000);
        postStep(showWhatToDoHand, 5000);
      }
    };

    showWhatToDoHand = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.VISIBLE, 2);
        postStep(openWhatToDo, 1000);
      }
    };

    openWhatToDo = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.GONE, 2);
        expandableListView.expandGroup(2);
        // setSelection takes a flat list position, which counts group and child rows alike, so 3
        // is not a group index.
        expandableListView.setSelection(3);
        postStep(showWhatElseHand, 5000);
      }
    };

    showWhatElseHand = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.VISIBLE, 3);
        postStep(openWhatElse, 1000);
      }
    };

    openWhatElse = new Runnable() {
      @Override
      public void run() {
        setHandImageVisibilityForGroup(expandableListView, View.GONE, 3);
        expandableListView.expandGroup(3);
        expandableListView.setSelection(3);
        postStep(exitButtonRunnable, 5000);
      }
    };

    exitButtonRunnable = new Runnable() {
      @Override
      public void run() {
        // Cleared first so that a pause during the overlay fade does not replay this last step on
        // resume.
        mPendingStep = null;
        // The alpha property is set to 1 because AlphaAnimation only scales drawing; the animation
        // then takes the overlay from fully transparent to fully opaque.
        mRootView.findViewById(R.id.fragment_about_this_app_overlay).setAlpha(1.0f);
        Animation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(mFadeDuration);
        animation.setAnimationListener(new AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {}
          @Override public void onAnimationRepeat(Animation animation) {}
          @Override public void onAnimationEnd(Animation animation) {
            mRootView.findViewById(R.id.fragment_about_this_app_overlay).setAlpha(1.0f);
            // Only once the overlay is fully shown does the exit button appear, and the tab widget
            // is then left visible.
            mExitButton.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity().getParent()).hideTabWidget(false);
            mHandler.removeCallbacks(mTabWidgetHider);
            mTabWidgetHider = null;
          }
        });
            overlay.startAnimation(animation);
      }
    };

    // Starts the chain; nothing else runs until this first step fires 3 s after the view is
    // created.
    postStep(welcomeRunnable, 3000);

    return mRootView;
  }

  /**
   * Records the step before posting it so onPause and onResume can cancel and replay it. Every
   * step but the last posts its successor through here.
   */
  private void postStep(Runnable step, long delay) {
    mPendingStep = step;
    mPendingStepDelay = delay;
    mHandler.postDelayed(step, delay);
  }

  /**
   * Uses the view getGroupView last bound to groupPosition; before the list lays it out there is
   * none, and no hand is shown.
   */
  private void setHandImageVisibilityForGroup(ExpandableListView lv, final int visibility, final int groupPosition) {
    // getGroup returns the view stored in groupViews rather than the header text, and the hand
    // ImageView was saved as that view's tag in getGroupView.
    final View groupView = (View) mAdapter.getGroup(groupPosition);
    if (groupView == null) {
      return;
    }
    ImageView hand = (ImageView) groupView.getTag();
    hand.setVisibility(visibility);
    // When showing, the tap image follows the hand by 500 ms; when hiding, both go at once.
    // Posting through mHandler lets onPause cancel a pending tap change as well.
    int delay = visibility == View.VISIBLE ? 500 : 0;
    mHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            View tapImage = groupView.findViewById(R.id.list_group_rx_tap);
            tapImage.setVisibility(visibility);
          }
        },
      delay);
  }

  private void fadeOutAndHideView(final View view, long duration) {
    // Starts from the view's current alpha, so a partly faded view does not jump. The animation
    // leaves the alpha property unchanged, so GONE at the end is what actually hides the view.
    Animation animation = new AlphaAnimation(view.getAlpha(), 0);
    animation.setInterpolator(new AccelerateInterpolator());
    animation.setDuration(duration);
    animation.setAnimationListener(new AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {}
      @Override public void onAnimationRepeat(Animation animation) {}
      @Override public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
      }
    });
    view.startAnimation(animation);
  }

  @Override
  public void onPause() {
    super.onPause();
    // A null token removes every callback and message on this Handler: the pending step, the tab
    // widget hider and any pending tap-image change.
    mHandler.removeCallbacksAndMessages(null);
    ((MainActivity)getActivity().getParent()).hideTabWidget(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    ((MainActivity)getActivity().getParent()).hideTabWidget(true);
    // mPendingStep is null only after the exit step has run, so a finished walkthrough is not
    // restarted. removeCallbacks first prevents the step from being queued twice.
    if (mPendingStep != null) {
      mHandler.removeCallbacks(mPendingStep);
      mHandler.postDelayed(mPendingStep, mPendingStepDelay);
    }
  }

  /**
   * Serves one group per header, each with a single child. Group rows come from one layout with a
   * top divider shown only on group 0, and child rows hide the detail layout's edit text, quote
   * and author.
   */
  private class AboutThisAppAdapter extends BaseExpandableListAdapter {

  	/**
  	 * Holds the last view built per group; a recycled convertView is cleared from the entry of
  	 * the position it showed before.
  	 */
  	Object[] groupViews = new Object[4];

    @Override
    public int getGroupCount() {
      // Group count comes from headers, while groupViews is fixed at 4, so these two lengths must
      // match.
      return headers.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
    	// Returns null for a group whose view has not been built yet.
    	return groupViews[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      // Each group has exactly one child, its own message.
      return messages[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // Always 0, since each group has exactly one child.
      return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent) {

      String headerTitle = headers[groupPosition];

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.list_group_rx_about_this_app, null);
      }

      TextView tv = (TextView) convertView.findViewById(R.id.list_group_rx_header);
      tv.setText(headerTitle);
      tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

      ImageView top_divider = (ImageView) convertView.findViewById(R.id.list_group_rx_top_divider);

      // Recycled views may arrive with either divider state, so the visibility is set both ways.
      switch (groupPosition) {
        case 0:
          top_divider.setVisibility(View.VISIBLE);
          break;
        case 1: case 2: case 3:
          top_divider.setVisibility(View.GONE);
          break;
        default:
          break;
      }

      ImageView hand = (ImageView) convertView.findViewById(R.id.list_group_rx_hand);
      // The tag carries the hand image so setHandImageVisibilityForGroup can reach it without a
      // lookup.
      convertView.setTag(hand);

      // A recycled convertView may still be registered under the group it showed before, and
      // clearing that entry keeps each view in one slot. For example, a view built for group 0 and
      // reused for group 2 leaves slot 0 null and slot 2 pointing at it, so a hand step for group
      // 0 then does nothing.
      for (int i = 0; i < groupViews.length; i++) {
        if (groupViews[i] == convertView) {
          groupViews[i] = null;
        }
      }
      groupViews[groupPosition] = convertView;

      return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent) {

      final String childText = messages[groupPosition];

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.list_item_rx_detail, null);
      }

      TextView txtListChild = (TextView) convertView
          .findViewById(R.id.list_item_rx_detail_textview);

      txtListChild.setText(childText);

      TextView quoteView = (TextView) convertView.findViewById(R.id.list_item_rx_detail_quote_textview);
      TextView authorView = (TextView) convertView.findViewById(R.id.list_item_rx_detail_author_textview);
      EditText what_to_write = (EditText) convertView.findViewById(R.id.list_item_rx_detail_edittext);

      // These fields are hidden on every bind, recycled rows included, so only the message text
      // shows.
      what_to_write.setVisibility(View.GONE);
      quoteView.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);

      return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Child rows cannot be selected, so tapping a message does nothing.
      return false;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

  }
}
