/*
 * Backs a list of past rides, turning each BookingInfo in the list supplied at construction into
 * one row inflated from ride_history_list_row. getView reuses a recycled row when the list offers
 * one and pulls the ViewHolder stored in its tag. Otherwise it inflates a new row and attaches a
 * fresh holder. Either way, setData(BookingInfo) then fills the row's text fields from that
 * booking.
 */
package com.renrovo.passenger.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrovo.R;
import com.renrovo.passenger.pojo.BookingInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RiderHistoryListAdapter extends BaseAdapter {

    Context context;
    /**
     * Kept by reference, as the constructor assigns it directly, so getCount and getView read
     * whatever the caller's list holds at that moment.
     */
    List<BookingInfo> bookingInfo;


    public RiderHistoryListAdapter(Context context, List<BookingInfo> rowItems) {
        this.context = context;
        this.bookingInfo = rowItems;
    }

    /*private view holder class*/
    class ViewHolder {
        public TextView date,price, startingPoint,destination,  driverName, bikeName, distance,bikeNumber;

        /**
         * Looks up five views by id in the inflated row; a holder is built once per row and reused
         * each time that row is recycled.
         */
        ViewHolder(View view) {
            date = (TextView) view.findViewById(R.id.tv_ride_date);
            price = (TextView) view.findViewById(R.id.tv_ride_fare);
            startingPoint = (TextView)view.findViewById(R.id.tv_start_point);
            destination = (TextView)view.findViewById(R.id.tv_destination);
            driverName = (TextView)view.findViewById(R.id.tv_driver_name);
        }

        public void setData(String date,String price, String distance,String startingPoint,String destination, String driverName, String bikeName,String bikeNumber ) {
            this.date.setText(date);
            this.price.setText(price);
            this.distance.setText(distance);
            this.startingPoint.setText(startingPoint);
            this.destination.setText(destination);
            this.driverName.setText(driverName);
            this.bikeName.setText(bikeName);
            this.bikeNumber.setText(bikeNumber);
        }

        /**
         * A booking with a non-empty driver is shown as a finished ride with distance, duration
         * and driver name; without a driver the row reads Cancelled.
         */
        public void setData(BookingInfo bookingInfo) {

            final Date refDate = bookingInfo.getPickupTime();
            if (refDate != null) {
                // Day and abbreviated month, such as 05-Mar; the month text follows the default
                // locale because no locale is passed.
                final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
                final String dateString = sdf.format(refDate);
                this.date.setText(dateString);
            } else {
                // Cleared explicitly because a recycled row may still show the previous booking's
                // date.
                this.date.setText("");
            }

            final String rs = this.price.getContext().getResources().getString(R.string.Rs);

            // The cost is truncated toward zero, not rounded: 149.75 shows as the Rs string
            // followed by 149.
            this.price.setText(rs+String.valueOf((int) Double.valueOf(bookingInfo.getCost()).doubleValue()));

            this.startingPoint.setText(bookingInfo.getPickupAddress());

            if(bookingInfo.getDriver() != null && bookingInfo.getDriver().length() > 0 ) {

                // With distance 4.2 and duration 15 this reads "4.2 km, 15 Min".
                this.destination.setText(String.valueOf(bookingInfo.getDistance()+" km, "+bookingInfo.getDuration())+ " Min");
                this.driverName.setText(bookingInfo.getDriver());
            } else {
                this.destination.setText("Cancelled");
                // Blanked so a recycled row doesn't keep an earlier driver's name.
                this.driverName.setText("");
            }

        }
    }

    @Override
    public int getCount() {
        return bookingInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return bookingInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot in the list, not the booking
        // in it.
        return position;
    }

    /**
     * Inflating with attachToRoot false applies the parent's layout params but leaves adding the
     * row to the list itself.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.ride_history_list_row, parent,
                    false);
            holder = new ViewHolder(convertView);
            // Storing the holder in the tag is what lets the else branch find it when this row
            // comes back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BookingInfo row_pos = bookingInfo.get(position);
        holder.setData(row_pos);

        return convertView;
    }

}
