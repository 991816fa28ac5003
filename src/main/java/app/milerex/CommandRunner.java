package app.milerex;

/**
 * Runnable that calls runNetState of its owner.
 *
 */
final class CommandRunner implements Runnable {
	/**
	 * Encapsulated owner class.
	 */
	private MilerexPanel owner;
	
	/**
	 * @param owner
	 */
	CommandRunner(MilerexPanel owner) {
		this.owner = owner;
	}
	/**
	 * runnable's run method, calls runNetState of the owner.
	 * @see java.lang.Runnable#run()
	 */
	public final void run(){
		owner.runNetState();
	}
}
