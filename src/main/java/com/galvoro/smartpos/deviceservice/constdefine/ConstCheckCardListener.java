package com.galvoro.smartpos.deviceservice.constdefine;

public class ConstCheckCardListener {

	/**
	 * Track data of a swiped card is passed to the application as key-value pairs.
	 * You may get the values through entering key.
	 */
	public class onCardSwiped {

		public class track {
			/**
			 * These values must match the keys the device service puts in the swipe data, or
			 * lookups return nothing.
			 */
			public final static String KEY_PAN_String = "PAN";
			public final static String KEY_TRACK1_String = "TRACK1";
			public final static String KEY_TRACK2_String = "TRACK2";
			public final static String KEY_TRACK3_String = "TRACK3";
			public final static String KEY_SERVICE_CODE_String = "SERVICE_CODE";
			public final static String KEY_EXPIRED_DATE_String = "EXPIRED_DATE";
		}
	}

}
