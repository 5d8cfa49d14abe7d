/*
 * Fills a notification list with rows showing a cover thumbnail, title, start date, image and
 * video counts, and either a status icon or a delete checkbox. Covers load through an
 * ImageFetcher, which looks up each position's thumbnail URI via imageWorkerUrlsAdapter. Counts
 * come from two content-provider queries run on a background thread and kept in a soft-reference
 * cache. The public isScrolling flag, set from outside, makes getView skip uncached covers and
 * count lookups. activateEditMode and deactivateEditMode switch the rows between icon and
 * checkbox.
 */
package net.welnetix.AutosAbad.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.imageutilities.ImageCache;
import net.welnetix.AutosAbad.imageutilities.ImageFetcher;
import net.welnetix.AutosAbad.imageutilities.ImageResizer;
import net.welnetix.AutosAbad.imageutilities.ImageWorker;
import net.welnetix.AutosAbad.model.Notification;
import net.welnetix.AutosAbad.util.FontUtils;
import net.welnetix.AutosAbad.util.Utils;

public class NotificationsAdapter extends ArrayAdapter<Notification>{
	 private final Activity mContext;
     private final List<Notification> mNotifications;
     /**
      * Set by the owner while the list scrolls. getView then shows only covers already in the
      * cache and leaves the count texts untouched.
      */
     public boolean isScrolling;
     
     /**
      * Decoded once on first use by the getters below, then the same bitmap is handed to every row
      * that needs it.
      */
     private Bitmap mIconNewBitmap;
     private Bitmap mIconFramesBitmap;
     private Bitmap mDefaultCoverBitmap;
     
     /**
      * Created on the thread that builds the adapter, so results from the count thread are posted
      * back to that thread's looper.
      */
     private Handler mHandler = new Handler();
     private ImageResizer mImageWorker;
     /**
      * Maps a notification id, as text, to its "images:videos" string. It is synchronized because
      * background threads write to it, and soft references let memory pressure clear entries,
      * which loadThumbnailsText then reloads.
      */
     private Map<String, SoftReference<String>> thumbTextCache = Collections.synchronizedMap(new HashMap<String, SoftReference<String>>());
     
     boolean editModeActivated;
     
     /**
      * Gives the image worker a position-indexed view of the list: position n maps to the
      * thumbnail URI of the cover of the nth notification.
      */
     private final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {

 		@Override
 		public Object getItem(int position) {
 			return Utils.getUriForImageThumb(mNotifications.get(position).getCoverImage());			
 		}

 		@Override
 		public int getSize() {
 			return mNotifications.size();
 		}
 		
 	};

     public NotificationsAdapter(Activity context, List<Notification> notifications) {
             super(context, R.layout.notification_list_item, R.id.title, notifications);
             mContext = context;
             mNotifications = notifications;
             
             // The fetcher is sized from the screen's longest side and uses the cache found or
             // created under this name, with fade-in enabled for loaded covers.
             mImageWorker = new ImageFetcher(mContext,Utils.getLongestScreenDimension(mContext));
 			mImageWorker.setAdapter(imageWorkerUrlsAdapter);
 			mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext, "puublixCache"));
 			mImageWorker.setImageFadeIn(true);
     }
     
     @Override
     public Filter getFilter() {
    	 return super.getFilter();
     }
     
     @Override
     public int getItemViewType(int position) {
    	 return super.getItemViewType(position);
     }

     @Override
     public View getView(int position, View view, ViewGroup parent) {
    	 Notification notification = getItem(position);
         // A recycled row only needs its checkbox tag rebound, so the checkbox listener updates
         // the notification now shown rather than the one the row was created for.
         if (view != null && view.getTag() instanceof NotificationHolder) {
        	 //reuse the existing row, bound to the current notification
        	 ((NotificationHolder) view.getTag()).checkbox.setTag(notification);
         }
         else {
        	 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             view = inflater.inflate(R.layout.notification_list_item, parent, false);
           
             //set the ViewHolder
             final NotificationHolder viewHolder = new NotificationHolder();
             ViewGroup layoutRootNode = (ViewGroup) view.findViewById(R.id.rootNode);
             
             viewHolder.title = (TextView) view.findViewById(R.id.title);
             viewHolder.coverImage = (ImageView) view.findViewById(R.id.imgCoverNotification);
             viewHolder.imageAux = (ImageView) view.findViewById(R.id.imgAux);
             viewHolder.creationDate = (TextView) view.findViewById(R.id.creation_date);
             viewHolder.thumbImage = (TextView) view.findViewById(R.id.thumb_image);
             viewHolder.thumbVideo = (TextView) view.findViewById(R.id.thumb_video);
             
             viewHolder.layoutContainer = (LinearLayout) view.findViewById(R.id.layoutContainer);
             viewHolder.checkbox =(CheckBox) view.findViewById(R.id.chkDeleteItem);
             viewHolder.checkbox.setTag(notification);
             viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                 @Override
                 public void onCheckedChanged(CompoundButton buttonView,
                         boolean isChecked) {
                     // Reads the tag when the state changes instead of capturing notification,
                     // because the row can be reused for another item.
                     Notification element = (Notification) viewHolder.checkbox
                             .getTag();
                     if(element != null)
                     	element.setSelected(isChecked);

                 }
             });
             view.setTag(viewHolder);
             
             FontUtils.setRobotoTypeFace(mContext, layoutRootNode);
         }
         
         //then we can fill our object
         NotificationHolder holder = (NotificationHolder) view.getTag();
         
         // While scrolling, a cover not already in the cache is hidden (INVISIBLE keeps its space)
         // rather than fetched. Notifications without a cover get the bundled default bitmap.
         if (notification.getCoverImage() != null) {
        	 if (!isScrolling) {
					holder.coverImage.setVisibility(View.VISIBLE);
					mImageWorker.loadImage(position, holder.coverImage);
				} else {
					if (mImageWorker.imageInCache(position)) {
						holder.coverImage.setVisibility(View.VISIBLE);
						mImageWorker.loadImage(position, holder.coverImage);
					} else {
						holder.coverImage.setVisibility(View.INVISIBLE);
					}
				}
			}
			else {
				holder.coverImage.setVisibility(View.VISIBLE);
				holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
			}
		
         holder.title.setText(notification.getTitle());
         holder.creationDate.setText(Utils.formatTimeString(notification.getStartDate()));
         
         // Each count lookup may start a thread, so lookups are skipped while scrolling.
         if(!isScrolling){
         	// The id is stored as text and must parse as an int, or NumberFormatException is
         	// thrown here.
         	loadThumbnailsText(Integer.parseInt(notification.get_id()),holder.thumbImage,holder.thumbVideo);
         }
         
         // In edit mode the checkbox replaces the status icon and mirrors the notification's
         // selected flag. Otherwise the icon shows the new badge for items flagged new and
         // overlapping frames for the rest.
         if(editModeActivated){
         	holder.imageAux.setVisibility(View.GONE);
         	holder.checkbox.setVisibility(View.VISIBLE);
         	holder.checkbox.setChecked(notification.isSelected());
         }else{
             holder.imageAux.setVisibility(View.VISIBLE);
             holder.checkbox.setVisibility(View.GONE);
         	if(notification.isNew()){
         		holder.imageAux.setImageBitmap(getIconNewBitmap());
         	}else{
         		holder.imageAux.setImageBitmap(getIconOverlappingFramesBitmap());
         	}
         }
         
         return view;
     }
     
 	private Bitmap getIconNewBitmap() {
 		if(mIconNewBitmap == null){
 			mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_new);
 		}
 		return mIconNewBitmap;
 	}
 	
 	private Bitmap getIconOverlappingFramesBitmap() {
 		if(mIconFramesBitmap== null){
 			mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.overlapping_frames);
 		}
 		return mIconFramesBitmap;
 	}
 	
 	private Bitmap getDefaultCoverBitmap() {
 		if(mDefaultCoverBitmap== null){
 			mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_cover);
 		}
 		return mDefaultCoverBitmap;
 	}
     
     // Shows "images:videos" counts, from the cache or loaded in a background thread
     private void loadThumbnailsText(final int idNotification,final TextView images,final TextView videos)  {
    	
       	// On a hit with a live string, the text is split at the colon: "3:1" sets images to "3"
       	// and videos to "1", and no thread is started.
       	final SoftReference<String> thumbTextReference = thumbTextCache.get(String.valueOf(idNotification));
     	
     	if( thumbTextReference != null ){
     		final String thumbText = thumbTextReference.get();
     		if ( thumbText != null )
     		{
     			images.setText(thumbText.substring(0,thumbText.indexOf(':')));
     	        videos.setText(thumbText.substring(thumbText.indexOf(':')+1));
     	        return;
     		}else
     		{
     			// The garbage collector cleared the referent, so the stale entry is dropped and
     			// the counts are queried again.
     			thumbTextCache.remove(String.valueOf(idNotification));
     		}
     	}
     	Thread thread = new Thread(new Runnable() {
 			
 			@Override
 			public void run() {
 				// Starts at "0" so that a null cursor from the image query still leaves a count
 				// before the colon.
 				String counts = "0";
 				Cursor c = mContext.getContentResolver().query(NotificationsContract.Images.CONTENT_URI,new String[] { "_id"}, "id_notification = ?",new String[]{String.valueOf(idNotification)},null);
 		    	if(c != null){
 		    		counts = String.valueOf(c.getCount());	    			
 		    		c.close();
 		    	}
 		    	c = mContext.getContentResolver().query(NotificationsContract.Videos.CONTENT_URI,new String[] { "_id"}, "id_notification = ?",new String[]{String.valueOf(idNotification)},null);
 		    	if(c != null){
 		    		// Adding the char to a String gives text, so 3 images and 1 video give "3:1".
 		    		// A null video cursor appends ":0" instead.
 		    		counts += ':' + String.valueOf(c.getCount());
 		    		c.close();
 		    	}else{
 		    		counts += ":0";
 		    	}
 		    	
 		    	// Stored before posting, so later getView calls for this id hit the cache.
 		    	thumbTextCache.put(String.valueOf(idNotification), new SoftReference<String>(counts));
 		    	
 		    	final String countsText = counts;
 		        mHandler.post( new Runnable() {   
 		         
 		          public void run() {  
 		            images.setText(countsText.substring(0,countsText.indexOf(':')));
 			    	videos.setText(countsText.substring(countsText.indexOf(':')+1));	
 			    	// Redrawing the list reruns getView, which now finds the cached counts and
 			    	// returns without starting another thread.
 			    	notifyDataSetChanged();
 			      }     
 		        });   
 				
 			}
 		}, "LoadTextsForThumbsThread");
 		
 		thread.start();
 		
     }
     
     /**
      * Clears every notification's selection so edit mode starts with nothing checked. The list is
      * not redrawn here.
      */
     public void activateEditMode(){
    	editModeActivated = true;
     	for (Notification notification : mNotifications) {
 			notification.setSelected(false);
 		}
     }
     
     public void deactivateEditMode(){
     	editModeActivated = false;
     }

     /**
      * Views of one row, found once at inflation and kept as the row's tag for reuse.
      */
     class NotificationHolder{
        TextView title;
        ImageView coverImage;
        CheckBox checkbox;
        TextView creationDate;
        TextView thumbImage;
        TextView thumbVideo;
        ImageView imageAux;
        LinearLayout layoutContainer;
    }

}
