package com.galvoro.smartpos.deviceservice.aidl;

/**
 * The class defines parameters of font and layout of printing.
 *
 */
public class FontFamily {
	/**
	 * Sizes and alignments are plain ints sharing the values 0 to 2, so swapping them is not
	 * detected.
	 */
	public static final int SMALL		 = 0;
	public static final int MIDDLE	 	 = 1;
	public static final int BIG 		 = 2;

	public static final boolean NEED_BOLD 	 	 = true;
	public static final boolean NOT_NEED_BOLD 	 = false;
	
	public static final int LEFT 		 = 0;
	public static final int CENTER	 	 = 1;
	public static final int RIGHT		 = 2;
}
