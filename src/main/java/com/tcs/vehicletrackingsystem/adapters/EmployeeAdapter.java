/*
 * Supplies a list view with one row per employee, showing the name, a one-letter gender and, for
 * "P" trips, the ept value. The trip details are fetched once in the constructor through
 * sharedPreferences and reused by every row. A change to the trip type after the adapter is built
 * therefore does not reach the rows.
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
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class EmployeeAdapter extends BaseAdapter {

    String TAG="EmployeeAdapter";
    EmployeeDetails employeeDetails;
    List<EmployeeDetails> employeeDetailsList;
    TextView empName,empGender,ept;
    LayoutInflater inflater;
    sharedPreferences sp=new sharedPreferences();
    TripListDetails tripListDetails;

    Context context;



    public EmployeeAdapter(Context c, ArrayList<EmployeeDetails> empDetails)
    {
        employeeDetailsList=empDetails;
        context=c;
        // Read once here; getView consults its trip type for every row it builds.
        tripListDetails=sp.getTripList(context);
        Log.d(TAG, "Emp Adapter size: "+employeeDetailsList.size());
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list view asks for no items.
        if (null!=employeeDetailsList)
        {
            return employeeDetailsList.size();
        }
        return 0;

    }

    @Override
    public Object getItem(int position) {
        if (null!=employeeDetailsList)
        {
            return employeeDetailsList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View emp=view;
        employeeDetails=(EmployeeDetails)  getItem(i);

        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater=LayoutInflater.from(context);
        emp=inflater.inflate(R.layout.employee_list,viewGroup,false);

        empName=emp.findViewById(R.id.empName);
        empGender=emp.findViewById(R.id.empGender);
        ept=emp.findViewById(R.id.ept);

        // Only a "P" trip type, in either case, shows and fills the ept field; otherwise it keeps
        // whatever visibility the employee_list layout gives it.
        if ("P".equalsIgnoreCase(tripListDetails.getTripType()) ) {
            ept.setVisibility(View.VISIBLE);
            ept.setText(employeeDetails.getEpt());
        }
        empName.setText(employeeDetails.getEmpName());

        // Any gender other than "Female" (ignoring case), including null, is shown as "M".
        if ("Female".equalsIgnoreCase(employeeDetails.getEmpGender()))
        {
            empGender.setText("F");
        }
        else {
            empGender.setText("M");
        }
        return emp;
    }
}
