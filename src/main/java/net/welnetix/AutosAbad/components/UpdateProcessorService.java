package net.welnetix.AutosAbad.components;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;

import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.Utils;

/**
 * Servicio que procesa las actualizaciones del aplicativo:
 * 		- Eliminacion del contenido almacenado en las carpetas de imagenes
 * 		- Consulta de la BD de notificaciones
 * 
 *
 */
public class UpdateProcessorService extends IntentService{

	private Context mContext;

	public UpdateProcessorService()
	{
		super("UpdateProcessorService");
		Debug.Log("Iniciando UpdateProcessorService...");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Steps run in order: clear the images, query the database, then schedule a sync one
		// minute out.
		mContext = getApplicationContext();

		//Se borran las imagenes cacheadas
		deleteImageFolder();
		
		//Verificando si se requiere actualizar la BD.
		verifyDatabaseUpdate();
		
		//Se programa de nuevo una actualizacion.
		ContentSyncService.scheduledContentSync(mContext, 1);
	}


	/**
	 * Eliminar el contenido de los archivos e imagenes alojadas en la SD
	 */
	private void deleteImageFolder()
	{
		if(Utils.isExternalStorageAvailable(true))
		{
			// obtener la carpeta con las imagenes
			File imagesDirectory= new File(Environment.getExternalStorageDirectory(), ".Puublix");
			
			//Verificar si el directorio aun existe
			if(imagesDirectory.exists())
			{	
				String deleteCmd = "rm -r " + imagesDirectory.getPath();
				Runtime runtime = Runtime.getRuntime();
				try {
					// Waits for rm, whose exit value confirms the removal; destroy closes its streams.
					Process process = runtime.exec(deleteCmd);
					if(process.waitFor() == 0)
						Debug.Log("Directorio de imagenes eliminado");
					process.destroy();
				} catch (Exception e) {
					Debug.LogError(e);
				}
			}
		}
	}

	/**
	 * Consultar la BD de notificaciones
	 */
	private void verifyDatabaseUpdate()
	{
		// The rows are never read, and the cursor is closed right away.
		Cursor cursor= mContext.getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, 
				new String[]{"_id"},
				null, null, null);
		
		
		if(cursor !=null)
			cursor.close();
	}
}
