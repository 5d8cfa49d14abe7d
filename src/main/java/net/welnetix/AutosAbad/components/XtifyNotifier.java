package net.welnetix.AutosAbad.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xtify.sdk.api.XtifyBroadcastReceiver;
import com.xtify.sdk.api.XtifySDK;

import net.welnetix.AutosAbad.util.Debug;

/**
 * Captura las notificaciones Push Provenientes del Servidor.
 *
 */
public class XtifyNotifier extends XtifyBroadcastReceiver {	
	
	private static final String NOTIFICATION_TITLE = "com.xtify.sdk.NOTIFICATION_TITLE";
	private static final String NOTIFICATION_CONTENT = "com.xtify.sdk.NOTIFICATION_CONTENT";
	
	/**
	 * Payload keys whose values are notification ids in string form.
	 */
	private static final String PAYLOAD_NEW_ID_NOTIFICATION = "data.newNotification";
	private static final String PAYLOAD_DELETE_ID_NOTIFICATION = "data.deleteNotification";
	
	/**
	 * No EXTRA_ACTIVITY_REQUEST is sent when ContentSyncService is started here. It then runs as a
	 * scheduled sync and may post a status bar notification.
	 */
	@Override
	public void onMessage(Context context, Bundle msgExtras) 
	{
		Debug.Log("-- Notificacion recibida");
		Debug.Log("Titulo_Notificacion: " + msgExtras.getString(NOTIFICATION_TITLE));
		Debug.Log("Contenido_Notificacion: " + msgExtras.getString(NOTIFICATION_CONTENT));
		
		//Obteniendo los datos despachados.
		Intent intentService =  getIntentService(context, msgExtras);
		   
	    //Iniciando el Intent.
	    if (intentService.getComponent() != null)
	    	context.startService(intentService);
	}

	/**
	 * Obtiene el Intent con los datos pasados para ser ejecutado en un servicio.
	 * @param context
	 * @param extras : Datos llegados desde la notificacion.
	 * @return Intent.
	 */
	private Intent getIntentService(Context context, Bundle extras)
	{
		// With neither payload key present, the intent has no target class and no service starts.
		Intent intentService = new Intent();
		
		//Obteniendo el identificador de la notificacion para ser eliminada.
	    String deleteIdNotification = extras.getString(PAYLOAD_DELETE_ID_NOTIFICATION);
	    
	    //Obteniendo el identificador de la notificacion para ser descargada.
	    String newIdNotification = extras.getString(PAYLOAD_NEW_ID_NOTIFICATION);
	    
	    // A non-numeric id makes Long.parseLong throw here.
	    if (deleteIdNotification != null)
	    {
	    	Debug.Log("Eliminar notificacion con id "+ deleteIdNotification);	    	 
	    	intentService.setClass(context, DeleteNotificationService.class);
	    	intentService.putExtra("com.welnetix.puublix.extra.notification_id", Long.parseLong(deleteIdNotification));
	    }
	    
	    if (newIdNotification != null)
	    {
	    	Debug.Log("Descargar nueva notificacion con id "+ newIdNotification);
	    	// When both keys are present this setClass wins, so the sync service starts and no
	    	// delete runs. The id extra stays attached.
	    	intentService.setClass(context, ContentSyncService.class);
	    }
	    
	    return intentService;
	}
	
	@Override
	public void onRegistered(Context context) 
	{
		Debug.Log("-- SDK registerd");
		
		//Obteniendo los identificadores de Xtify y GCM.
		Debug.Log("XID is: " + XtifySDK.getXidKey(context));
		Debug.Log("GCM registrationId is: " + XtifySDK.getRegistrationId(context));
	}
	
	@Override
	public void onC2dmError(Context context, String errorId)
	{
		Debug.Log("ErrorId: " + errorId);
	}
}
