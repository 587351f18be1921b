package eu.zentetix.numix;

import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

/**
 * Classe model per i messaggi inviati dal server
 */
@MKCollectionAnnotation(collectionName = "messaggi")
public class NMXMessage extends MKObject{

	/**
	 * Maps to the server field userId.
	 */
	@MKFieldAnnotation(fieldName = "userId")
	private String playerId;

	/**
	 * Server field letto, stored as an int rather than a boolean.
	 */
	@MKFieldAnnotation(fieldName = "letto")
	private int read;

	@MKFieldAnnotation(fieldName = "title")
	private String title;

	@MKFieldAnnotation(fieldName = "body")
	private String body;

	@MKFieldAnnotation(fieldName = "value")
	private int value;

	@MKFieldAnnotation(fieldName = "item")
	private String item;

	/**
	 * Maps to the server field buttonTitle although the Java name is buttonTile.
	 */
	@MKFieldAnnotation(fieldName = "buttonTitle")
	private String buttonTile;

	@MKFieldAnnotation(fieldName = "buttonAction")
	private String buttonAction;

	public String getPlayerId() {
		return playerId;
	}

	public int getRead() {
		return read;
	}
	/**
	 * Getter per il titolo del messaggio
	 * @return Stringa contenente il titolo del messaggio
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Getter per il corpo del messaggio
	 * @return Stringa contenente il corpo del messaggio
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Getter per ottenere il valore associato al messaggio
	 * @return valore intero
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Getter per ottenere l'elemento associato al messaggio
	 * @return Stringa
	 */
	public String getItem() {
		return item;
	}

	/**
	 * Getter per ottenere il titolo del pulsante da mostrare all'utente nel momento in cui visualizza il messaggio
	 * @return Stringa
	 */
	public String getButtonTile() {
		return buttonTile;
	}

	/**
	 * Getter per ottenere il tipo di azione da eseguire al momento dell'apertura del messaggio
	 * @return Stringa
	 */
	public String getButtonAction() {
		return buttonAction;
	}
}
