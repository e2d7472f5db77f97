package info.jalralor.controller;

/**
 * The kind of board a search asks for; only boards of that kind answer.
 */
public enum DeviceType {
	/**
	 * The ordinal is the type byte of a search, so keep this order.
	 */
	QUEUE_BOARD
}
