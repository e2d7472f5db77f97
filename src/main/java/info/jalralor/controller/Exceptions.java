package info.jalralor.controller;

public class Exceptions {

	/**
	 * A search or a write that could not be done; the message is shown to the user.
	 */
	public static class OperationFailed extends Exception {
		public OperationFailed(String message) {
			super(message);
		}
	}
}
