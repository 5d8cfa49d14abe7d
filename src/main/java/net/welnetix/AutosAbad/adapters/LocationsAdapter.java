/*
 * Binds a list of NotificationLocation items to list rows, each showing the address on one line
 * and a "city, country" region on another. getView inflates a row only when no recycled row is
 * passed in, stores its two TextViews in a LocationItemHolder set as the row's tag, and then fills
 * them from the item at that position.
 */
package net.welnetix.AutosAbad.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.model.NotificationLocation;
import net.welnetix.AutosAbad.util.FontUtils;

public class LocationsAdapter extends ArrayAdapter<NotificationLocation>{

	private Context mContext;
	private int mLayoutResourceId;
	private List<NotificationLocation> mLocations;

	public LocationsAdapter(Context context, int layoutResourceId, List<NotificationLocation> locations) {
		super(context, layoutResourceId, locations);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mLocations = locations;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent){
		 LocationItemHolder holder;
		 if (row != null) {
			 holder = (LocationItemHolder) row.getTag();
		 }
		 else{
			 // The context is cast to Activity to get its inflater, so the adapter must be built
			 // with an Activity, or this line throws ClassCastException.
			 LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			 row = inflater.inflate(mLayoutResourceId, parent, false);
			 ViewGroup layoutRootNode = (ViewGroup) row.findViewById(R.id.rootNode);
         
			 holder = new LocationItemHolder();
			 holder.txtAddress = (TextView) row.findViewById(R.id.txtAddress);
			 holder.txtRegion = (TextView) row.findViewById(R.id.txtRegion);
         
			 row.setTag(holder);
			 
			 FontUtils.setRobotoTypeFace(mContext, layoutRootNode);
		 }
		 
		 NotificationLocation location = mLocations.get(position);
		 holder.txtAddress.setText(location.getAddress());
		 // For city Madrid and country Spain, the region text reads "Madrid, Spain".
		 StringBuilder region = new StringBuilder();
		 region.append(location.getCity());
		 region.append(", ");
		 region.append(location.getCountry());
		 holder.txtRegion.setText(region);
		 return row;
	}
	
	class LocationItemHolder{
		TextView txtAddress;
		TextView txtRegion;
	}

	
}
