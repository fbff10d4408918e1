/*
 * Shows a fixed six-row list of list images, with an ad view brought to the front. Each row is
 * locked or unlocked by the day number that Utility.getCurrentDay returns once, when the adapter
 * is built. A tap on an unlocked row creates a ListDetailFragment with the 1-based list number as
 * its argument and hands it to the host ListActivity. Locked rows are disabled, so the ListView
 * delivers no click for them.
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

import com.google.android.gms.ads.AdView;

public class ListFragment extends Fragment {
    private AdView mAdView;

    public ListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mAdView = (AdView) rootView.findViewById(R.id.adView);
        mAdView.bringToFront();

        ListView listView = (ListView)rootView.findViewById(R.id.fragment_list_listview);
        final ListAdapter listAdapter = new ListAdapter(getActivity());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Row position 0 maps to list 1, matching the list_N image names here and the
                // list_detail_banner_N names used by the detail screen.
                bundle.putInt(ListDetailFragment.LIST_NUMBER_KEY, position + 1);
                ListDetailFragment listDetailFragment = new ListDetailFragment();
                listDetailFragment.setArguments(bundle);

                ((ListActivity)getActivity()).changeFragment(listDetailFragment);
            }
        });

        //Typefaces
        TextView titleTextView = (TextView) rootView.findViewById(R.id.fragment_list_title);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);

        return rootView;
    }

    /**
     * Caches the four child views of a row so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public final ImageView listImageView;
        public final ImageView lockImage;
        public final TextView lockText;
        public final View lockBackground;

        public ViewHolder(View view) {
            listImageView = (ImageView) view.findViewById(R.id.list_item_list_image);
            lockImage = (ImageView) view.findViewById(R.id.list_item_lock);
            lockBackground = view.findViewById(R.id.list_item_lock_background);
            lockText = (TextView) view.findViewById(R.id.list_item_lock_text);
        }
    }

    private class ListAdapter extends BaseAdapter {
        Context context;
        /**
         * Read once in the constructor, so rows keep their locked state until a new adapter is
         * created.
         */
        int currentDay;

        private LayoutInflater inflater=null;
        public ListAdapter(Context context) {
            this.context=context;
            inflater = ( LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            currentDay = Utility.getCurrentDay(context);
        }

        @Override
        public int getCount() {
            // Always six rows, matching the six unlock days in getUnlockDay.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                // Inflated with a null parent, so the row layout's root layout params are not
                // resolved against the ListView.
                convertView = inflater.inflate(R.layout.list_item_list, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            String listImageName = "list_" + (position + 1);
            int resId = getActivity().getResources().getIdentifier(listImageName, "drawable", getActivity().getPackageName());

            viewHolder.listImageView.setImageResource(resId);

            // Visibility and alpha are set in both branches because a recycled row may still carry
            // the other state.
            if (isLocked(position)) {
                viewHolder.lockImage.setVisibility(View.VISIBLE);
                viewHolder.lockImage.setAlpha(0.5f);

                viewHolder.lockText.setVisibility(View.VISIBLE);
                viewHolder.lockText.setAlpha(0.5f);
                viewHolder.lockText.setText("Get on Day " + getUnlockDay(position));

                viewHolder.lockBackground.setVisibility(View.VISIBLE);

                viewHolder.listImageView.setAlpha(0.5f);
            } else {
                viewHolder.lockImage.setVisibility(View.GONE);
                viewHolder.lockText.setVisibility(View.GONE);
                viewHolder.lockBackground.setVisibility(View.GONE);

                viewHolder.listImageView.setAlpha(1.0f);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isLocked(position);
        }

        /**
         * Each threshold unlocks one more row: position 0 on day 2, 1 on day 3, 2 on day 5, 3 on
         * day 10, 4 on day 11 and 5 on day 14. Example: on day 4, rows 0 and 1 are open and row 2
         * is caught by the currentDay < 5 check.
         */
        private boolean isLocked(int position) {
            if (currentDay < 2) {
                return true;
            } else if (currentDay < 3 && position > 0) {
                return true;
            } else if (currentDay < 5 && position > 1) {
                return true;
            } else if (currentDay < 10 && position > 2) {
                return true;
            } else if (currentDay < 11 && position > 3) {
                return true;
            } else if (currentDay < 14 && position > 4) {
                return true;
            }

            return false;
        }

        /**
         * Mirrors the thresholds in isLocked and supplies the lock label, so a change to one must
         * be made to the other; positions beyond 5 return -1.
         */
        private int getUnlockDay(int position) {
            switch (position) {
                case 0:
                    return 2;
                case 1:
                    return 3;
                case 2:
                    return 5;
                case 3:
                    return 10;
                case 4:
                    return 11;
                case 5:
                    return 14;
            }
            return -1;
        }
    }

}
