/*
 * Shows a fixed troubleshooting list of three entries and opens a fault dialog for the tapped one.
 * onCreateView fills mMenuList once and inflates the header, and onActivityCreated attaches the
 * inner adapter, which reads that same list for its count, items and rows. onListItemClick maps
 * the tapped entry's text resource to a fault, cause and remedy triple and hands it to DialogFault
 * as bundle arguments. The back button pops the fragment back stack.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractListFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentGuide extends AbstractListFragment implements View.OnClickListener {
    public static final String TAG = "FragmentGuide";

    /**
     * Shared by the fragment and its adapter: entry order is row order, and the position given to
     * onListItemClick indexes straight into it.
     */
    private List<FragmentSettingMenu.MenuItem> mMenuList = new ArrayList<>();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance can outlive its view, for example when it comes back from the back
        // stack; without this check the three entries would be appended again on each new view,
        // giving six, then nine rows.
        if(mMenuList.isEmpty()) {
            initMenuList();
        }

        View v = inflater.inflate(R.layout.fragment_guide, container, false);
        v.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)v.findViewById(R.id.title)).setText(R.string.troubleshoot_guide);

        return v;
    }

    private void initMenuList() {
        mMenuList.add(new FragmentSettingMenu.MenuItem(R.drawable.guide_select_ic, R.string.guide_detail_1));
        mMenuList.add(new FragmentSettingMenu.MenuItem(R.drawable.guide_select_ic, R.string.guide_detail_2));
        mMenuList.add(new FragmentSettingMenu.MenuItem(R.drawable.guide_select_ic, R.string.guide_detail_3));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(new ListAdapter(getActivity()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatch goes by text resource rather than position, so reordering initMenuList keeps
        // each row opening its own dialog; an entry with any other text opens nothing.
        int text = mMenuList.get(position).mTextResource;
        if (text == R.string.guide_detail_1) {
            showFaultDialog(R.string.guide_detail_1, R.string.guide_cause_1, R.string.guide_remedy_1);
        } else if (text == R.string.guide_detail_2) {
            showFaultDialog(R.string.guide_detail_2, R.string.guide_cause_2, R.string.guide_remedy_2);
        } else if (text == R.string.guide_detail_3) {
            showFaultDialog(R.string.guide_detail_3, R.string.guide_cause_3, R.string.guide_remedy_3);
        }
    }

    private void showFaultDialog(int fault, int cause, int remedy) {
        DialogFault dialog = new DialogFault();
        // The three resource ids travel as int arguments under these keys, so renaming a key here
        // needs the same change where the dialog reads them.
        Bundle bundle = new Bundle();
        bundle.putInt("key.fault", fault);
        bundle.putInt("key.cause", cause);
        bundle.putInt("key.remedy", remedy);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "DialogFault");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            getFragmentManager().popBackStack();
        }
    }

    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mMenuList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only inflate when no recycled row is passed in; icon and text are then set on every
            // call, so a reused row never keeps its previous content.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_guide, null);
            }

            ImageView iconIv = (ImageView)convertView.findViewById(R.id.micon);
            TextView textTv = (TextView)convertView.findViewById(R.id.mtext);

            iconIv.setImageResource(mMenuList.get(position).mIconResource);
            textTv.setText(mMenuList.get(position).mTextResource);

            return convertView;
        }
    }
}
