/*
 * Renders past rides as cards and opens a details dialog when a card is tapped. getView reads one
 * RideHistoryDto and fills the card. It turns the flag codes "RE", "TE" and "CD" into REJECTED,
 * COMPLETED and Cancelled labels, and shows DROP for a trip type of "D" and PICK for anything
 * else. The text "null" marks a missing value and is blanked in the card or shown as "NA" in the
 * dialog. The click listener captures the row's values as locals, so the dialog shows the values
 * from when the row was built.
 */
package com.tcs.vehicletrackingsystem.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.models.RideHistoryDto;

import java.util.ArrayList;

public class RideHistorAdapter  extends BaseAdapter {

    /**
     * getCount and getItem dereference this list directly, so it must not be null.
     */
    ArrayList<RideHistoryDto> list=null;
    LayoutInflater inflater;
    String TAG="TripListAdapter";

    Context context;
    /**
     * One Holder is shared by every row; each getView call repoints its fields at the views it
     * just inflated, so the holder only describes the most recent row.
     */
    Holder holder=new Holder();

    public RideHistorAdapter(Context c, ArrayList<RideHistoryDto> tripDto)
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

    /**
     * Groups the views of one ride card; its private fields are still reachable from the enclosing
     * adapter, as Java allows for inner classes.
     */
    public class  Holder{
        private TextView date,time,triptype,distance,tripid,startarea,endarea,h_tripStatus,vendorName;
        private CardView cardView;
        private TextView h_distance;
        private ImageView h_pickdrop;
    }



    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(final int n, View view, ViewGroup viewGroup) {
        View ridehistory=view;
        RideHistoryDto tripDto=(RideHistoryDto) getItem(n);


        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater=LayoutInflater.from(context);
        ridehistory=inflater.inflate(R.layout.ride_history_parent,viewGroup,false);

        // This local and holder.cardView both point to the same u_cardview; the local is the one
        // that receives the click listener.
        CardView cardView=ridehistory.findViewById(R.id.u_cardview);
        holder.triptype=ridehistory.findViewById(R.id.h_triptype);
        holder.date=ridehistory.findViewById(R.id.h_date);
        holder.time=ridehistory.findViewById(R.id.h_time);
        holder.distance=ridehistory.findViewById(R.id.h_billable);
        holder.tripid=ridehistory.findViewById(R.id.h_tripId);
        holder.startarea=ridehistory.findViewById(R.id.h_startarea);
        holder.endarea=ridehistory.findViewById(R.id.h_endarea);
        holder.h_tripStatus=ridehistory.findViewById(R.id.h_tripStatus);
        holder.cardView= ridehistory.findViewById(R.id.u_cardview);
        holder.vendorName= ridehistory.findViewById(R.id.vendor);
        holder.h_distance = ridehistory.findViewById(R.id.h_billableText);
        holder.h_pickdrop = ridehistory.findViewById(R.id.h_pickdrop);


        // Values are copied into locals so the click listener can capture them; each is assigned
        // once, as Java requires for captured locals.
        String triptype=list.get(n).getTripType();
        String date=list.get(n).getDate();
        String time=list.get(n).getTime();
        String tripid=list.get(n).getTripId();
        final float distance=list.get(n).getDistance();
        final String startarea=list.get(n).getStartPoint();
        final String endarea=list.get(n).getEndPoint();
        final String vendorName=list.get(n).getVendorName();
        final String tripstatus=list.get(n).getFlag();
        Log.d(TAG, "flag: "+tripstatus);
        holder.tripid.setText(tripid);

        if (!list.get(n).getVendorName().equalsIgnoreCase("null")) {
            holder.vendorName.setText(list.get(n).getVendorName());
        }
        // A cancelled ("CD") trip hides the area, distance and pick/drop views entirely instead of
        // filling them; every other flag takes the else branch.
        if ("CD".equalsIgnoreCase(tripstatus)){
            holder.startarea.setVisibility(View.GONE);
            holder.endarea.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
            holder.h_distance.setVisibility(View.GONE);
            holder.h_pickdrop.setVisibility(View.GONE);

        }else {
            // The string "null", in any case, stands for a missing area and clears the text.
            if (!startarea.equalsIgnoreCase("null")) {
                holder.startarea.setText(startarea);
            } else {
                holder.startarea.setText("");
            }

            if (!endarea.equalsIgnoreCase("null")) {
                holder.endarea.setText(endarea);
            } else {
                holder.endarea.setText("");
            }
            if (Float.toString(distance)!=null) {
                // The distance is shown as, for example, ":12.5KM" for a distance of 12.5f.
                holder.distance.setText(":" + Float.toString(distance) + "KM");
            } else {
                holder.distance.setText("");
            }
        }


        cardView.setOnClickListener(new View.OnClickListener() {
            // The builder is created once per card listener, so repeated taps on the same card
            // reuse it; setView replaces its content on each tap.
            final AlertDialog.Builder dialog=new AlertDialog.Builder(context);
            @Override
            public void onClick(View view) {

                // A fresh dialog layout is inflated on each tap with no parent, since the dialog
                // supplies its own.
                View dialogView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_ridehistory_details, null);


                Log.d(TAG, "onClick: ");

                final Button button = dialogView.findViewById(R.id.ok_card_info);
                final TextView tripid1 = dialogView.findViewById(R.id.h_tripId);
                final TextView startarea1 = dialogView.findViewById(R.id.h_startarea);
                final TextView triptype1 =dialogView.findViewById(R.id.h_triptype);
                final TextView endarea1 = dialogView.findViewById(R.id.h_endarea);
                final TextView date1 = dialogView.findViewById(R.id.h_date);
                final TextView time1 = dialogView.findViewById(R.id.h_time);
                final TextView distance1 = dialogView.findViewById(R.id.h_billable);
                final TextView vendorName1=dialogView.findViewById(R.id.vendor);
                final TextView h_t_status_v=dialogView.findViewById(R.id.h_t_status_v);
                final TextView h_from=dialogView.findViewById(R.id.h_from);
                final TextView h_to=dialogView.findViewById(R.id.h_to);
                final TextView h_distance = dialogView.findViewById(R.id.h_billableText);

                tripid1.setText (tripid);
                Log.d(TAG, tripid);
                // Both the text "null" and a real null show "NA" here.
                if (!"null".equalsIgnoreCase(startarea) && startarea!=null) {
                    startarea1.setText(startarea);
                }else
                {
                    startarea1.setText("NA");
                }
                if (!"null".equalsIgnoreCase(endarea) && endarea!=null) {
                    endarea1.setText(endarea);
                }else
                {
                    endarea1.setText("NA");
                }
                // Appears as, for example, "12.5 Km." unless the CD branch below replaces it with
                // "NA".
                distance1.setText(distance+" Km.");
                date1.setText(date);
                // Like the row, the "null" marker leaves the vendor blank.
                if (!"null".equalsIgnoreCase(vendorName)) {
                    vendorName1.setText(vendorName);
                }
                Log.d(TAG,triptype);
                // Same rule as the row: only "D", in either case, gives DROP.
                if (!triptype.equalsIgnoreCase("D")) {
                    triptype1.setText("PICK");
                }
                else
                {
                    triptype1.setText("DROP");
                }
                // The dialog maps the same codes as the card; for "CD" it also overwrites the area
                // and distance fields set above with "NA", so those earlier assignments must stay
                // before this block.
                if (tripstatus!=null){
                    if (tripstatus.equalsIgnoreCase("RE")){
                        h_t_status_v.setText("REJECTED");
                    }else if(tripstatus.equalsIgnoreCase("TE")){
                        h_t_status_v.setText("COMPLETED");
                    }
                    else if (tripstatus.equalsIgnoreCase("CD")){
                        h_t_status_v.setText("Cancelled");
                        startarea1.setText("NA");
                        endarea1.setText("NA");
                        distance1.setText("NA");
                    }
                    else
                    {
                        Log.d(TAG," flag: "+tripstatus);
                        h_t_status_v.setText("NA");

                    }

                }else
                {
                    h_t_status_v.setText("NA");
                }
                time1.setText(time);
                dialog.setView(dialogView);
                // The back key and outside taps do not close it; the OK button's listener below
                // dismisses it.
                dialog.setCancelable(false);

                AlertDialog mStartAddressAlertdialog = dialog.create();
                mStartAddressAlertdialog.show();

                // Attached after create so the listener can capture the created dialog, which
                // stays effectively final.
                button.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {

                        mStartAddressAlertdialog.dismiss();
                        mStartAddressAlertdialog.setView(null);

                    }
                });
            }
        });
        holder.date.setText(date);
        holder.time.setText(time);

        if(triptype.equalsIgnoreCase("D")){
            holder.triptype.setText("DROP");
        }else{
            holder.triptype.setText("PICK");
        }

        // The card's status label is set only for a non-null, non-empty flag other than the text
        // "null"; an unknown code leaves the layout's default text and is only logged.
        if (tripstatus!=null && !tripstatus.equalsIgnoreCase("null") && !tripstatus.isEmpty()) {
            // REJECTED is drawn in redColor and also hides the distance views; Cancelled uses
            // amberColor, and COMPLETED keeps the default color.
            if (tripstatus.equalsIgnoreCase("RE")) {
                holder.h_tripStatus.setText("REJECTED");
                holder.h_tripStatus.setTextColor(ContextCompat.getColor(context, R.color.redColor));
                holder.distance.setVisibility(View.GONE);
                holder.h_distance.setVisibility(View.GONE);
            } else if (tripstatus.equalsIgnoreCase("TE")) {
                holder.h_tripStatus.setText("COMPLETED");
            } else if (tripstatus.equalsIgnoreCase("CD")) {
                holder.h_tripStatus.setText("Cancelled");
                holder.h_tripStatus.setTextColor(ContextCompat.getColor(context, R.color.amberColor));
            }
            else
            {
                Log.d(TAG," flag: "+tripstatus);
            }
        }

        return ridehistory;
    }

}
