/*
 * Deletes one stored notification through the notifications content provider, using the id carried
 * in the intent extra, and broadcasts that id so listeners can drop it. The work runs on the
 * IntentService worker thread.
 */
package net.welnetix.AutosAbad.components;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.util.Debug;

public class DeleteNotificationService extends IntentService{

	public DeleteNotificationService()
	{
		super("DeleteNotificationService");
		Debug.Log("Iniciando DeleteNotificationService...");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent intentBroadcast;
		try 
		{
			// A value of -1 means the extra is missing; such intents leave the provider untouched.
			long idNotification =  intent.getLongExtra("com.welnetix.puublix.extra.notification_id", -1L);
			
			if(idNotification != -1L)
			{
				Uri uri= ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, idNotification);
				
				int cont = getApplicationContext().getContentResolver().delete(uri, null, null);
				
				// The broadcast is sent only when at least one row was deleted, so an id that is
				// already gone sends no event.
				if(cont > 0)
				{
					//Enviado mensaje al broadcast.
					intentBroadcast = new Intent("com.welnetix.puublix.action.remote_delete_notification");
					intentBroadcast.putExtra("com.welnetix.puublix.extra.notification_id", idNotification);
					sendBroadcast(intentBroadcast);
					
					Debug.Log("Notificacion eliminada");
				}
				else
					Debug.Log("No se encontro la notificacion en la BD");
			}			
		} catch (Exception e) 
		{
			// Any exception is logged and the intent is dropped.
			Debug.LogError(e);
		}
	}
}
