package net.welnetix.AutosAbad.customcontrols;

/**
 * Callers run init first; the other methods rely on the state it sets up.
 */
public interface ISocialContract 
{
	// Método encargado de hacer prerequisitos de control social. Ejemplo: instanciar la clases correspondientes
	public void init(Object... params);
	
	// Método que recibe información del post que será publicado y utiliza el wall social indicado.
	public void publishOnWall(IWallPost wallEntry);
	
	// Método que checa con el SDK social indicado, si el usuario ya realizó login.
	public boolean isSessionValid();
		
	// Método encargado de realizar el Log In y la Publicación en cualquier SDK social indicado
	public void LogInAndPublish(IWallPost wallEntry);		
}
