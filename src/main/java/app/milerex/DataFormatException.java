/*
 * Checked exception whose getMessage returns the text passed to the constructor; the display
 * parser throws it for malformed commands and catches it itself.
 */
package app.milerex;

public final class DataFormatException extends Exception {

	private String message = new String("Unkonwn data format exception");
	
	public DataFormatException(String message){
		this.message = message;
	}
	
	public final String getMessage(){
		return message;
	}
	
}
