/*
 * Adapts a list of facility names to a list view, one branch_item row per string. A null list is
 * accepted and reported as zero rows, so no row is requested from it.
 */
package com.tcs.vehicletrackingsystem.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tcs.vehicletrackingsystem.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacilityAdapter extends BaseAdapter {
    List<String> list=null;
    TextView facilityname;
    LayoutInflater inflater;
    String TAG="FacilityAdapter";
    Context context;


    public FacilityAdapter(Context c, List<String> facility_list)
    {
        list=facility_list;
        context=c;
        if (null!=list)
        Log.d(TAG, "Facility Adapter size: "+list.size());
        else
            Log.d(TAG, "Facility Adpter null");

    }

    @Override
    public int getCount() {
        // Null counts as empty, matching the constructor's null log branch.
        if (null==list)
        {
            return 0;
        }
        return  list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View item=view;
        String text = (String) getItem(i);
        String strI = Integer.toString(i + 1);
        inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater=LayoutInflater.from(context);
        // Each row is inflated from branch_item, with the parent used for layout parameters but
        // not attached.
        item=inflater.inflate(R.layout.branch_item,viewGroup,false);
        Map<String,String> data = new HashMap<>();

        facilityname = item.findViewById(R.id.facilityname);
        // Padding is in pixels: 20 on the left and 60 on the right, none above or below.
        facilityname.setPadding(20,0,60,0);
        facilityname.setText(text);
        return item;
    }
}
