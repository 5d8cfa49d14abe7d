package net.welnetix.AutosAbad.customcontrols;

// Contrato que todo la información referente para publicar.
// Ejemplo: Información de una publicación de Twitter, Facebook, etc...
public interface IWallPost 
{
	/* interface vacia, ya que las clases que la implementen, debe definir los getters y setters correspondientes al 
	 red social que deberá ser utilizado para postear.		 * 
	 * 
	 */		
}
