package info.jalralor.controller;

/**
 * Called on the thread that runs flashDevice, once per piece.
 */
public interface FlashingProgressCallback {

	/**
	 * Called after each piece; progress is the part of the section written so far, from 0 to 1.
	 */
	void updateProgress(double progress);
}
