/*
 * Shows upcoming trips as cards and opens a read-only details dialog when a card is tapped.
 * getView copies each UpcomingDto's date, trip id, areas, time, ept and vehicle number into the
 * card. It labels the trip type DROP for "D" and PICK otherwise, and hides the ept views when ept
 * is the string "null". The click listener captures the same values as final locals and fills the
 * dialog layout from them, using the same ept and trip type rules.
 */
package com.tcs.vehicletrackingsystem.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.models.UpcomingDto;

import java.util.ArrayList;

public class Upcomingadapter extends BaseAdapter {
    /**
     * Must be non-null: getCount and getItem use it without a check.
     */
    ArrayList<UpcomingDto> list=null;
    LayoutInflater inflater;
    String TAG="Upcomingadapter";
    Context context;
    /**
     * One Holder is shared across rows and repointed at the newly inflated views on every getView
     * call.
     */
    Holder holder=new Holder();

    public Upcomingadapter(Context c, ArrayList<UpcomingDto> tripDto)
    {
        context=c;
        list=tripDto;
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public class  Holder{
        TextView date,time,triptype,vehicleNo,tripid,startarea,endarea,eptHist,eptText;
    }
    @Override
    public View getView(int n, View view, ViewGroup viewGroup) {
        View upcomingtrip=view;
        final UpcomingDto tripDto=(UpcomingDto) getItem(n);


        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater=LayoutInflater.from(context);
        // A new row is inflated from upcoming_trip_parent for each position, using the parent for
        // layout parameters without attaching to it.
        upcomingtrip=inflater.inflate(R.layout.upcoming_trip_parent,viewGroup,false);


        holder.date=upcomingtrip.findViewById(R.id.u_date);
        holder.triptype=upcomingtrip.findViewById(R.id.u_triptype);
        holder.tripid=upcomingtrip.findViewById(R.id.u_tripid);
        holder.startarea=upcomingtrip.findViewById(R.id.u_startarea);
        holder.endarea=upcomingtrip.findViewById(R.id.u_endarea);
        holder.time=upcomingtrip.findViewById(R.id.u_time);
        holder.vehicleNo=upcomingtrip.findViewById(R.id.vehicleNo);
        holder.eptHist=upcomingtrip.findViewById(R.id.ept_hist);
        holder.eptText=upcomingtrip.findViewById(R.id.EptText);

        // These texts are set straight from the model, without the "null" check that ept receives
        // further down.
        holder.date.setText(list.get(n).getDate());
        holder.tripid.setText(list.get(n).getTripId());
        holder.startarea.setText(list.get(n).getStartPoint());
        holder.endarea.setText(list.get(n).getEndPoint());
        holder.time.setText(list.get(n).getTime());
        holder.eptHist.setText(list.get(n).getEpt());
        holder.vehicleNo.setText(list.get(n).getVehicleNo());

        // Each value is copied into a final local so the anonymous click listener can read it
        // after getView returns.
        final String startarea=list.get(n).getStartPoint();
        final String endarea=list.get(n).getEndPoint();
        final String v_no=list.get(n).getVehicleNo();
        final String eptHist=list.get(n).getEpt();
        final String date=list.get(n).getDate();
        final String t_type=list.get(n).getTripType();
        final String time=list.get(n).getTime();
        final String tripid=list.get(n).getTripId();
        CardView cardView=upcomingtrip.findViewById(R.id.u_cardview);

        cardView.setOnClickListener(new View.OnClickListener(){
            // One builder per card listener; each tap inflates a new dialog layout, sets it on
            // this builder and creates a new dialog.
            final AlertDialog.Builder dialog=new AlertDialog.Builder(context);
            @Override
            public void onClick(View view) {
                View dialogView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_upcomingtrips_details, null);


                Log.d(TAG, "onClick: ");

                final Button button = dialogView.findViewById(R.id.ok_card_info);
                final TextView tripid1 = dialogView.findViewById(R.id.u_tripid);
                final TextView startarea1 = dialogView.findViewById(R.id.u_startarea);
                final TextView triptype1 =dialogView.findViewById(R.id.u_triptype);
                final TextView endarea1 = dialogView.findViewById(R.id.u_endarea);
                final TextView vno1 = dialogView.findViewById(R.id.vehicleNo);
                final TextView eptHist1 = dialogView.findViewById(R.id.ept_hist);
                final TextView date1 = dialogView.findViewById(R.id.u_date);
                final TextView time1 = dialogView.findViewById(R.id.u_time);
                final TextView EptText = dialogView.findViewById(R.id.EptText);

                // Unlike the ride history dialog, the areas and vehicle number are shown as they
                // are, with no "NA" substitution.
                startarea1.setText(startarea);
                tripid1.setText (tripid);
                endarea1.setText(endarea);
                vno1.setText(v_no);
                eptHist1.setText(eptHist);
                date1.setText(date);
                Log.d(TAG,t_type);
                // Same rule as the row: only "D", in either case, gives DROP.
                if (!t_type.equalsIgnoreCase("D")) {
                    triptype1.setText("PICK");
                }
                else
                {
                    triptype1.setText("DROP");
                }
                // The "null" ept text hides both the value and its EptText label in the dialog, as
                // on the card.
                if ("null".equalsIgnoreCase(eptHist)){
                    eptHist1.setVisibility(View.GONE);
                    EptText.setVisibility(View.GONE);
                }
                time1.setText(time);
                dialog.setView(dialogView);
                // Back and outside taps cannot dismiss it; the OK button's listener below closes
                // it.
                dialog.setCancelable(false);

                AlertDialog mStartAddressAlertdialog = dialog.create();
                mStartAddressAlertdialog.show();

                button.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {

                        mStartAddressAlertdialog.dismiss();
                        mStartAddressAlertdialog.setView(null);

                    }
                });
            }
        }
        );
        // The card shows ept and its label only when ept is not "null" in any case, so "null" or
        // "NULL" hides both views. A real null ept is not hidden and shows empty text.
        if (!"null".equalsIgnoreCase(list.get(n).getEpt()))
        {
            holder.eptHist.setText(list.get(n).getEpt());
        }
        else {
            holder.eptText.setVisibility(View.GONE);
            holder.eptHist.setVisibility(View.GONE);

        }
        // A trip type of "d" or "D" shows DROP; any other value shows PICK.
        if(list.get(n).getTripType().equalsIgnoreCase("D")){
            holder.triptype.setText("DROP");
        }else{
            holder.triptype.setText("PICK");
        }
        return upcomingtrip;
    }
}
