package info.jalralor.controller;

/**
 * A flash section of the board; its size is the most that a file for it may hold.
 */
public enum FlashingTarget {
	/**
	 * The ordinal is the target byte on the wire, so keep this order.
	 */
	IMAGE(128 * 1024), CONFIG(4 * 1024), FONT(64 * 1024);

	private final int sectionSize;

	private FlashingTarget(int sectionSize) {
		this.sectionSize = sectionSize;
	}

	public int getSectionSize() {
		return sectionSize;
	}
}
