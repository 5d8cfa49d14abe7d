package net.welnetix.AutosAbad.components;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.model.Notification;
import net.welnetix.AutosAbad.model.NotificationBase;
import net.welnetix.AutosAbad.ui.DetailNotificationActivity;
import net.welnetix.AutosAbad.ui.MainMenuActivity;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.SharedPreferencesCompat;
import net.welnetix.AutosAbad.util.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches notifications newer than the stored last_version_code, saves them and stops itself. It
 * starts itself again when destroyed without a controlled shutdown.
 */
public class ContentSyncService extends Service
{
	private Context mContext;
	private SharedPreferences mPreferences;
	private List<Notification> mNotificationsDownloaded;
	private int mNumberOfNewNotifications;
    private final String ACTION_NETWORK_STATE_CHANGE= "android.net.conn.CONNECTIVITY_CHANGE";	
    boolean mControlledShutdown=false; // Determina si la destruccion debe ser controlada
    boolean isExternalRequest; //identifica si la actualizacion comienza por una peticion externa
    
	public static final String EXTRA_ACTIVITY_REQUEST = "intent.extra.activity_request";
	/**
	 * 1440 minutes is 24 hours. It is used when scheduledContentSync receives 0.
	 */
	public static final int TIME_BETWEEN_SYNC_REQUEST= 1440; //x valor en minutos
	private Handler mTimerHandler= new Handler();
	
	private boolean isRegisteredNetworkListener = false;
	
	/**
	 * Escuchador de eventos de cambio de conectividad en el dispositivo
	 */
	private BroadcastReceiver networkStateListener= new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
			// connected and starts a sync.
			boolean notConnected= intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if(notConnected)
				Debug.Log("(networkListener) Se ha perdido la conexion de red");
			else 
			{				
				Debug.Log("(networkListener) Se ha establecido la conexion de red");
				// Each connected broadcast starts another SyncTask, because the receiver stays
				// registered until onDestroy.
				ContentSyncService.this.requestSyncContent();
			}
		}
	};
		
	/**
	 * Detener el servicio despues de haber esperando un tiempo determinado
	 */
	private Runnable destroyAfterWait = new Runnable() {
		
		@Override
		public void run() 
		{
			// detener el servicio sin mostrar errores
			mControlledShutdown= true;
			// The flag is set first so that onDestroy does not start the service again.
			ContentSyncService.this.stopSelf();
		}
	};

	/**
	 * 
	 * Enumerado con los posibles valores de actualizacion.
	 * NEW_NOTIFICATIONS: Actualizacion exitosa y hay nuevas notificaciones
	 * NO_UPDATES: Actualizacion exitosa pero no hay nuevas notificaciones
	 * INFO_NOT_AVAILABLE: Posiblemente existen problemas de red o el servidor no esta disponible
	 *
	 */
	public static  enum SyncResult
	{
		NEW_NOTIFICATIONS,
		NO_UPDATES,
		INFO_NOT_AVAILABLE
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// No vamos a reconectarnos a este servicio		
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Debug.Log("Iniciando servicio de sincronizacion ContentSyncService...");
		mContext= getApplicationContext();
		mPreferences= PreferenceManager.getDefaultSharedPreferences(mContext); 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		// el sistema puede reiniciar el servicio con un intent nulo
		isExternalRequest = intent != null && intent.getBooleanExtra(EXTRA_ACTIVITY_REQUEST, false);
		
		//Se programa de nuevo una actualizacion.
		scheduledContentSync(mContext, 0);
		
		// External requests sync even without a network; a failed request reaches the caller as
		// INFO_NOT_AVAILABLE.
		if(isExternalRequest)
		{
			requestSyncContent();
			
		}else if (!Utils.networkAvailable(mContext))
		{
			// Si no hay conectividad, registramos un evento para escuchar cambios en la conectividad
			IntentFilter filter= new IntentFilter(ACTION_NETWORK_STATE_CHANGE);			
			registerReceiver(networkStateListener, filter);
			// The flag tells onDestroy to unregister. The 600000 ms below is 10 minutes, after
			// which destroyAfterWait stops the service quietly.
			isRegisteredNetworkListener= true;
			
			// Esperemos 10 min por una conexion de red, si no es asi, destruimos el servicio
			mTimerHandler.postDelayed(destroyAfterWait, 600000);
		}
		else
		{
			requestSyncContent();
		}
		// START_STICKY lets the system recreate the service with a null intent, which is then
		// handled as a non-external run.
		return START_STICKY;
	}
	
	private void requestSyncContent() 
	{
		// onPostExecute always calls stopSelf, so the first task to finish stops the service even
		// if another task is still running.
		new SyncTask().execute();		
	}


	/**
	 * Programar siguiente ejecucion del sincronizador
	 * @param context 
	 * @param minutes: tiempo en minutos
	 */
	public static void scheduledContentSync(Context context, int minutes)
	{		
		Debug.Log("Programando proxima sincronizacion...");
		Calendar timeToExec= Calendar.getInstance();
		// Zero means the default interval: 0 schedules 1440 minutes ahead, and 1 schedules one
		// minute ahead.
		timeToExec.add(Calendar.MINUTE, (minutes==0) ? TIME_BETWEEN_SYNC_REQUEST : minutes); 
		
		// Generar un intent para ejecutar el servicio		
		Intent intent=new Intent(context, ContentSyncService.class);
		
		// Request code 0 with the same intent gives the same PendingIntent, so each call replaces
		// the alarm set before instead of adding one.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);
	
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at that wall-clock time.
		alarm.set(AlarmManager.RTC_WAKEUP, timeToExec.getTimeInMillis(), pIntent);
		Debug.Log("Fecha de proxima sincronizacion: "+Debug.TimeUtil.formatTimeString(timeToExec.getTimeInMillis(), 4) );
	}
	
	@Override
	public void onDestroy() 
	{
		// dehabilitar el escuchador del estado de conectividad cuando haya sido caregado
		if(isRegisteredNetworkListener)
		{
			unregisterReceiver(networkStateListener);
			networkStateListener= null;
		}
		
		// Drops a pending 10-minute timeout once the service is going away.
		mTimerHandler.removeCallbacks(destroyAfterWait);

		
		/*
		 * Auto reiniciar el servicio si no se detuvo de forma controlada
		 */
		if(!mControlledShutdown)
		{
			// Any stop without mControlledShutdown, including one by the system, starts the
			// service again, which also resets the alarm.
			Intent intent= new Intent(this, ContentSyncService.class);
			startService(intent);
		}
		
		Debug.Log("Finalizada ejecucion de ContextSyncService");
		
		super.onDestroy();
	}
	
	/**
	 * Sincronizar las notificaciones en un segundo plano con el servicio REST
	 * Los pasos son los siguientes:
	 * 			1er Pre-Ejecucion del Task (onPreExecute): Se obtiene el url del servicio
	 * 			2do Ejecucion en segundo plano (doInBackground): Se obtiene la informacion de las
	 *                           notificaciones en formato Json
	 *          3er Despues de la ejecucion en segundo plano (onPostExecute): Se detiene el servicio
	 *              
	 *
	 */
	private class SyncTask extends AsyncTask< Void, Void, SyncResult>
	{	
		StringBuilder uriSyncService;
		// Taken when the run is requested, as a later start command overwrites the service's flag.
		boolean isExternalRequest = ContentSyncService.this.isExternalRequest;
		DefaultHttpClient client;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			uriSyncService= new StringBuilder();
			// The URL ends with the last stored version code, which is "0" before the first
			// successful sync.
			uriSyncService.append(mPreferences.getString("sync_service_url", "https://www.notify-api.example/api/Notification/"));
			uriSyncService.append("YOUR_APP_ID").append('/');
			uriSyncService.append(mPreferences.getString("last_version_code", "0"));
			
			Debug.Log("URL de servicio : " + uriSyncService.toString());
		}
			
		@Override
		protected SyncResult doInBackground(Void... params) 
		{
			// Stays INFO_NOT_AVAILABLE for a null response, any status code not listed below, or
			// an exception while reading the body.
			SyncResult syncResult= SyncResult.INFO_NOT_AVAILABLE;
			
			HttpResponse serverResponse= requestUpdateToServer();
			if(serverResponse != null)
			{	
				int httpCode = serverResponse.getStatusLine().getStatusCode();
				
				switch (httpCode) 
				{
					case HttpStatus.SC_GONE: // se procesa igual que SC_OK
					
					case HttpStatus.SC_OK:
						Debug.Log("Hay nuevas notificaciones disponibles");
						//Obtener respuesta del servidor 
						HttpEntity responseEntity = serverResponse.getEntity();
						if(responseEntity != null)
						{
							try {
								String jsonResponse = convertStreamToString(responseEntity.getContent());
								
								if(jsonResponse != null)
								{								
									// Null here means that no notification survived the expiry
									// filter or that the JSON was invalid. Both cases end as
									// NO_UPDATES.
									mNotificationsDownloaded= getNotificationsFromJson(jsonResponse);
									if(mNotificationsDownloaded != null)
									{
										// Never zero, because an empty result comes back as null.
										mNumberOfNewNotifications= mNotificationsDownloaded.size();
										Debug.Log("Descargadas " +
												(mNumberOfNewNotifications) + " notificaciones");
										
										//Se recorren las notificaciones descargadas.
										int lastVersionCode= -1;
										Intent intent= null;
										// The list is non-empty, so the loop always sets intent
										// before the broadcast below. Only the first item decides
										// between the update and add actions.
										for (Notification item: mNotificationsDownloaded)
										{
											//Se identifica la ultima version obtenida.
											if(item.getVersionCode() > lastVersionCode)
												lastVersionCode= item.getVersionCode();
											
											item.setContext(mContext);
											
											//Se guardan o actualizan las notificaciones.
											if(item.alreadyExist())
											{	
												item.update();
												
												//Se intancia el intent para que aparezca el cambio en la lista.
												if(intent ==  null)
												{
													intent= new Intent("com.welnetix.puublix.action.remote_update_notification");
													// Only the first updated item travels in the
													// broadcast; later ones are saved without being
													// sent.
													intent.putExtra("com.welnetix.puublix.extra.notification", item);
													Debug.Log("Instanciado Intent de actualizacion");
												}
											}else
											{
												item.save();
												
												//Se instancia el intent para que aparezca la nueva notificacion agregada.
												if(intent == null)
												{
													intent= new Intent("com.welnetix.puublix.action.remote_add_notification");
												}
												Debug.Log("Instanciado Intent de agregacion");
											}											
										}
										
										// enviar mensaje de broadcast
										sendBroadcast(intent);
										
										/* 
										 * Se actualiza el nuevo code version para que 
										 * en la siguiente actualizacion se despache este 
										 * valor, si no se tiene una version reciente
										 */
										updateLastVersionCode(lastVersionCode);
										syncResult= SyncResult.NEW_NOTIFICATIONS;
									}else
									{
										// Se encontro registros desactualizados (fechas de final de notificacion vencidas)
										syncResult= SyncResult.NO_UPDATES;
									}
								}
							} catch (Exception ex){Debug.LogError(ex);} finally{
								try {									
									//cerrar el stream
									responseEntity.consumeContent();
								
								} catch (IOException e) {Debug.LogError(e);}
							}
						}						
						break;
					case HttpStatus.SC_NO_CONTENT:
					// 204 and 404 both mean nothing new.
					case HttpStatus.SC_NOT_FOUND:
						Debug.Log("No hay nuevas notificaciones disponibles");
						syncResult= SyncResult.NO_UPDATES;
						break;
					
					case HttpStatus.SC_LOCKED:
						syncResult= SyncResult.INFO_NOT_AVAILABLE;
						break;
					}				
				}
			// cerrar las conexiones del cliente
			client.getConnectionManager().shutdown();
			// borrar notificaciones vencidas
			deleteExpiredNotifications();
				
			// Expired rows are deleted after every attempt, whatever the result.
			return syncResult;
		}	
		
		/**
		 * Borrar las notificaciones cuya fecha de finalizacion es antes de la actual
		 */
		private void deleteExpiredNotifications() 
		{
			String[] projection={"_id", "end_date"};
			Cursor cursor= null;
			Uri uri;
			try {
				// end_date is compared in milliseconds, which matches the ×1000 conversion in
				// getNotificationsFromJson.
				cursor= getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, 
						projection, "end_date < ?", new String[]{String.valueOf(System.currentTimeMillis())}, null);
				if(cursor != null)
				{
					if(cursor.getCount()>0)
						Debug.Log("Eliminar notificaciones caducadas...");
					while(cursor.moveToNext())
					{
						//obtener el uri de la notificacion
						long id= cursor.getLong(cursor.getColumnIndex("_id"));
						uri= ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, id);							
						// Rows are deleted one id at a time so each removal can be logged.
						if(getContentResolver().delete(uri, null, null)>0)
							Debug.Log("Eliminada la notificacion con id " + id);
					}
				}
			} catch (Exception e) {
				Debug.Log("Se ha producido una excepcion intentando eliminar las notificaciones caducadas");
				Debug.LogError(e);
			}finally {
				if(cursor !=null)
					cursor.close();
			}
		}

		/**
		 * Una vez que todos los datos han sido sincronizados con el remoto, se avisa
		 */
		@Override
		protected void onPostExecute(SyncResult result) 
		{				
			// External callers get the result as a broadcast and no status bar notification. Other
			// runs post one only on NEW_NOTIFICATIONS.
			if(isExternalRequest)
			{
				//Instanciando un Intent.
				Intent intent= new Intent("com.welnetix.puublix.action.ACTION_SYNC_RESULT");
				
				Bundle messenger= new Bundle();
				messenger.putSerializable("com.welnetix.puublix.extra.sync_service_result", result);
				
				if(result == SyncResult.NEW_NOTIFICATIONS)
				{
					messenger.putInt("com.welnetix.puublix.extra.num_notifications", mNumberOfNewNotifications);
				}
				
				//Agregando el resultado al intent
				intent.putExtras(messenger);
				
				//Enviar mensaje broadcast
				sendBroadcast(intent);
				
			}else
			{
				//Si se encontraron nuevas notificaciones.
				if(result == SyncResult.NEW_NOTIFICATIONS)
				{
					//Se instancia el intent donde se redireccionara el usuario
					//al presionar sobre la notificacion.
					Intent intent;
									
					// More than one notification opens the main menu; exactly one opens its detail
					// screen.
					if(mNotificationsDownloaded.size() > 1)
					{
						intent= new Intent(mContext, MainMenuActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
					}else
					{
						Notification notification= mNotificationsDownloaded.get(0);
						intent= new Intent(mContext, DetailNotificationActivity.class);
						intent.putExtra("com.welnetix.puublix.extra.notification", notification);
						intent.putExtra("com.welnetix.puublix.extra.from_status_bar", true);
					}
					
				//Se verifica que este habilitada la opcion de recibir notificaciones
				if(mPreferences.getBoolean("issue_notification", true))
					createStatusBarNotification(intent, mNotificationsDownloaded.size());
				}
			}
			
			// se realizo adecuadamente la actualizacion, no es necesaria otra por el momento
			mControlledShutdown=true;
			// Set before stopSelf so that onDestroy does not restart the service. This runs for
			// every result, including INFO_NOT_AVAILABLE.
			ContentSyncService.this.stopSelf();
		}	
		
		/**
		 * Crea la notificacion para la barra de estado
		 * @param intent: intent a ejecutar cuando se abre la notificacion
		 * @param num_notifications: numero de nuevas notificaciones
		 */
		private void createStatusBarNotification(Intent intent, int num_notifications)
		{
			int icon = R.drawable.ic_launcher; // icono para la barra de notificaciones
			// The count both picks the plural form and fills in the text.
			CharSequence contentText = getResources().getQuantityString(R.plurals.ticker_new_update, num_notifications, num_notifications);
			long when= System.currentTimeMillis();
			
			// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier pending
			// intent, so an older alert opens the latest target.
			PendingIntent contentIntent= PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
	
			// notify uses the fixed id 100 below, so each new alert replaces the previous one.
			android.app.Notification notification= new android.app.Notification(icon,
					new StringBuilder()
						.append(getResources().getString(R.string.app_name))
						.append(": ")
						.append(contentText)
						.toString(), 
						when);
			
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL; // se borra al pulsarla
			// Plain assignment resets defaults before sound and vibration are added.
			notification.defaults= android.app.Notification.DEFAULT_LIGHTS; // La luz predeterminada
			
			// Se agregan los sonidos si se encuentra habilitada la opcion
			if(mPreferences.getBoolean("issue_sound", true))
				notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			// Se agrega la vibracion si se encuentra habilitada la opcion
			if(mPreferences.getBoolean("issue_vibration", true))
				notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
			
			// colocar los datos que apareceran en cuanto se extiende la barra de states
			notification.setLatestEventInfo(mContext, getResources().getString(R.string.app_name), contentText, contentIntent);
			
			// ponerr el numero de notificaciones reales que se recibieron
			notification.number= num_notifications;
			
			// mostrar la notificacion
			NotificationManager manager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			//Se indica cual es el identificador de esta notificacion.
			manager.notify(100, notification);		
		}
		
		/**
		 * Actualizar el valor del ultimo versionCode
		 * @param lastVersion: ultimo versionCode de notificaciones
		 */
		private void updateLastVersionCode(int lastVersion)
		{			
			SharedPreferences.Editor editor = mPreferences.edit();
			// Stored as a string because onPreExecute reads it with getString. A value lower than
			// the stored one still overwrites it.
			editor.putString("last_version_code", String.valueOf(lastVersion));
			SharedPreferencesCompat.apply(editor);
			
			Debug.Log("Nuevo last_version_code registrado: " + lastVersion);
		}
	
		/**
		 * Realizar peticiion al servidor para determinar si existen actualizaciones
		 * @return HttpResponse: respuesta del servidor( null, en caso de ocurrir algun error)
		 */
		private HttpResponse requestUpdateToServer() 
		{	
			Utils.disableConnectionReuseIfNecessary();
			HttpGet getRequest= new HttpGet(uriSyncService.toString());
			HttpResponse response= null;
			
			// se establecen el tiempo de espera
            HttpParams httpParameters = new BasicHttpParams();
            // 10000 ms is 10 seconds, applied both to connecting and to waiting for data.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            
            // se realiza la peticion 
            client= new DefaultHttpClient(httpParameters);
		
            // ejecutar
            try {
				response= client.execute(getRequest);
			} catch (Exception e)
			{
				// Any failure returns null, which doInBackground maps to INFO_NOT_AVAILABLE.
				getRequest.abort();
				Debug.LogError(e);
			}	
			
			return response;
		}
	
		/**
		 * Convierte un input stream en una cadena de texto
		 * @param in_stream
		 * @return String: cadena de texto con los datos del stream 
		 */
		private String convertStreamToString(InputStream in_stream)
		{		
			BufferedReader reader= new BufferedReader(new InputStreamReader(in_stream));		
			StringBuilder buffer = new StringBuilder();
		
			try {				
				String line= null;
				// readLine drops line breaks, so lines are joined with no separator. JSON parsing
				// ignores breaks between tokens.
				while((line= reader.readLine())!= null)
					buffer.append(line);
				
			} catch (IOException ex) { 
				Debug.LogError(ex);
				// Null signals a read failure, and any partial text is discarded.
				buffer= null;
			} finally{
				try {
					in_stream.close();
				} catch (IOException e) {
					Debug.LogError(e);
				}
			}
			
			return buffer!= null ? buffer.toString() : null;	
		}
		
		/**
		 * Obtener las notificaciones desde un texto json
		 * @param textJson: cadena con el texto JSON
		 * @return List<Notification>: Lista con los objetos Notifications desde el formato Json
		 */
		public List<Notification> getNotificationsFromJson(String textJson)
		{				
			List<Notification> notifications = new ArrayList<Notification>();
			// Renames every "id" key to "_id", nested ones included, before Gson maps the text.
			textJson= textJson.replace("\"id\":", "\"_id\":");
			
			try {				
				JSONObject jsonObject= new JSONObject(textJson);
				JSONArray arrayNotifications = jsonObject.getJSONArray("notifications");	
				
				Gson jsonParser= new Gson();								
				
				for(int i=0; i< arrayNotifications.length(); i++)
				{					
					Notification notification= jsonParser.fromJson(arrayNotifications.getString(i), Notification.class);	
					
					// convertir las fechas en el formato adecuado
					long date= notification.getStartDate();
					// Server dates are in seconds; for example, 90 becomes 90000 ms.
					date= date*1000L;
					notification.setStartDate(date);
					
					date= (Long)notification.getEndDate(NotificationBase.DATE_FORMAT.MILISECONDS)*1000L;
					// Only notifications whose converted end date is later than now are kept.
					notification.setEndDate(date);
					
					// guardar SOLO las notificaciones con fechas de caducidades mayores al dia de hoy (actualizacion de notificaciones atrasadas!)
					if(date > System.currentTimeMillis())
						notifications.add(notification);
				}
			
				
				// An empty result is returned as null, so callers never receive an empty list.
				return notifications.size()==0? null: notifications;
			} catch (JSONException e) {Debug.LogError(e);}
		
			return null;
		}
	}
}
