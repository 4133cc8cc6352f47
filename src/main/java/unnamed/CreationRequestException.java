package unnamed;

/**
 * Erreur de création de la requete
 */
public class CreationRequestException extends Exception {

	/**
	 * Always the same fixed message; no cause or detail is carried.
	 */
	@Override
	public String getMessage() {
		return "Erreur de l'execution de la requete de création";
	}
}
