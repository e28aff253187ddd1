/*
 * A checked exception that carries only a text message.
 */
package cse.config.multidimen;

public class IllegalMetadataException extends Exception {
	private static final long serialVersionUID = 5647867114926170480L;

	public IllegalMetadataException(String string) {
		super(string);
	}

}
