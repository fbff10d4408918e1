/*
 * Shows the 30 program days as a list: today's row red, later rows gray, earlier rows black, and
 * only today and earlier rows open a detail view. onCreateView first lets
 * RxDaysManager.setCurrentDay advance the stored day if its unlock time has passed. It then reads
 * the day back and hands it to RxCalenderAdapter, which uses it both for colouring and for
 * isEnabled. Tapping a row replaces the screen with RxDetailFragment for that day through
 * RxActivity.changeFragment.
 */
package com.velberix;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class RxCalenderFragment extends Fragment {

    private static final String LOG_TAG = "RxCalenderFragment";

    public RxCalenderFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the day is read below, so the list is built from the day as advanced; in
        // the other order a due unlock would only show the next time the view is created.
        RxDaysManager.setCurrentDay(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_rx_calender, container, false);
        int currentDay = Utility.getCurrentDay(getActivity());


        ListView rxCalenderListView = (ListView) rootView.findViewById(R.id.fragment_rx_calender_listview);
        rxCalenderListView.setAdapter(new RxCalenderAdapter(getActivity(), currentDay));
        rxCalenderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // Rows are zero-based and days one-based, so the first row opens day 1.
                args.putInt(RxDetailFragment.POSITION_KEY, position + 1);

                RxDetailFragment fragment = new RxDetailFragment();
                fragment.setArguments(args);
                ((RxActivity)getActivity()).changeFragment(fragment);
            }
        });

        // Scrolls today's row to the top of the list; day 5 selects position 4. Days of 30 and
        // above skip this.
        if (currentDay < 30) {
            rxCalenderListView.setSelection(currentDay - 1);
        }


        return rootView;
    }

    /**
     * Binds a fixed 30 rows to the row layout, using the day passed in to decide colour and which
     * rows accept taps.
     */
    private class RxCalenderAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        int currentDay;
        Context context;

        public RxCalenderAdapter(Context context, int currentDay) {
            this.context = context;
            this.currentDay = currentDay;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 30;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only positions below currentDay are enabled, so the list ignores taps on future
            // days: with currentDay 5, positions 0 to 4 (days 1 to 5) open details.
            if (position < currentDay) {
                return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_rx_calender, null);
                holder = new ViewHolder(view);
                view.setTag(holder);

            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            holder.rxDayNumberTextView.setText("" + (position + 1));
            holder.rxDayNumberTextView.setTypeface(holder.rxDayNumberTextView.getTypeface(), Typeface.BOLD);
            // The image is found by resource name, so day 7 needs a drawable named day_7.
            int id = getActivity().getResources().getIdentifier("day_"+(position+1), "drawable", getActivity().getPackageName());
            holder.rxDayImageView.setImageResource(id);


            // Each branch sets both colours because a recycled row still carries the colour of the
            // day it showed before.
            if (position + 1 == currentDay) {
                int color = getActivity().getResources().getColor(R.color.rx_details_heading_red);
                holder.rxDayTitleTextView.setTextColor(color);
                holder.rxDayNumberTextView.setTextColor(color);
            } else if (position + 1 > currentDay) {
                int color = getActivity().getResources().getColor(android.R.color.darker_gray);
                holder.rxDayTitleTextView.setTextColor(color);
                holder.rxDayNumberTextView.setTextColor(color);
            } else {
                int color = getActivity().getResources().getColor(android.R.color.black);
                holder.rxDayTitleTextView.setTextColor(color);
                holder.rxDayNumberTextView.setTextColor(color);

            }

            return view;
        }
    }

    /**
     * Holds the three views of one row so getView can rebind a recycled row without looking them
     * up again.
     */
    public static class ViewHolder {
        public final ImageView rxDayImageView;
        public final TextView rxDayNumberTextView;
        public final TextView rxDayTitleTextView;

        public ViewHolder(View view) {
            rxDayImageView = (ImageView) view.findViewById(R.id.list_time_rx_calender_image);
            rxDayNumberTextView = (TextView) view.findViewById(R.id.list_time_rx_calender_day_number);
            rxDayTitleTextView = (TextView) view.findViewById(R.id.list_time_rx_calender_day_title);
        }
    }
}
