/*
 * Maps each numeric response code to a named constant and the resource ID of its display text, so
 * a raw number can be turned into a constant with getErrorCode and then classified. The sign of
 * the number carries the outcome: positive is success, zero is unknown and negative is an error,
 * the same rule SdsResponse.wasSuccessful applies through getNumber. Errors are grouped into
 * blocks of numbers, and the category predicates test those blocks as ranges that include their
 * upper bound and exclude the lower one.
 */
package eu.symevia.cb2g.rest;

/**
 * Response codes with the resource IDs of their texts.
 */
public enum SdsResponseCode {

	/**
	 * Zero belongs to UNKNOWN alone, and every constant below has its own number, so a lookup by
	 * number can match at most one constant.
	 */
	UNKNOWN(0, R.string.R0),
	SUCCESS(1, R.string.S1),
	/**
	 * Both token codes are positive, so isSuccess holds for them, and they reuse the generic
	 * success text S1 of SUCCESS.
	 */
	AUTH_TOKEN_CREATED(200, R.string.S1),
	AUTH_TOKEN_STILL_VALID(201, R.string.S1),
	ERROR(-1, R.string.E1),
	NETWORK_UNKNOWN_ERROR(-100, R.string.E100),
	NETWORK_NO_ACCESS(-101, R.string.E101),
	NETWORK_HOST_NOT_FOUND(-102, R.string.E102),
	NETWORK_COMMUNICATION_ERROR(-103, R.string.E103),
	DATABASE_UNKNOWN_ERROR(-120, R.string.E120),
	PROVIDER_UNKNOWN_ERROR(-130, R.string.E130),
	PROVIDER_NODE_NOT_FOUND(-131, R.string.E131),
	PROVIDER_ROOM_NOT_FOUND(-132, R.string.E132),
	PROVIDER_FOLDER_NOT_FOUND(-133, R.string.E133),
	PROVIDER_FILE_NOT_FOUND(-134, R.string.E134),
	FS_UNKNOWN_ERROR(-150, R.string.E150),
	FS_FOLDER_NOT_FOUND(-151, R.string.E151),
	FS_FILE_NOT_FOUND(-152, R.string.E152),
	FS_FILE_READ_FAILED(-153, R.string.E153),
	FS_FILE_WRITE_FAILED(-154, R.string.E154),
	FS_FILE_CORRUPT(-155, R.string.E155),
	FS_NOT_ENOUGH_FREE_SPACE(-156, R.string.E156),
	PERMISSION_NO_READ_EXTERNAL(-170, R.string.E170),
	PERMISSION_NO_WRITE_EXTERNAL(-171, R.string.E171),
	/**
	 * The crypto block, -190 to -199, lies inside none of the category ranges below, so of the
	 * sign checks only isError is true for these constants.
	 */
	CRYPTO_UNKNOWN_ERROR(-190, R.string.E190),
	CRYPTO_KEY_PAIR_NOT_SET(-191, R.string.E191),
	CRYPTO_KEY_PAIR_GENERATION_FAILED(-192, R.string.E192),
	CRYPTO_PASSWORD_NOT_SET(-193, R.string.E193),
	CRYPTO_PASSWORD_INVALID(-194, R.string.E194),
	CRYPTO_ENCRYPTION_FAILED(-195, R.string.E195),
	CRYPTO_DECRYPTION_FAILED(-196, R.string.E196),
	CRYPTO_BAD_MAC(-197, R.string.E197),
	CRYPTO_COPY_MOVE_NOT_ALLOWED(-198, R.string.E198),
	CRYPTO_SHARE_LINK_NOT_SUPPORTED(-199, R.string.E199),
	AUTH_UNKNOWN_ERROR(-200, R.string.E200),
	AUTH_UNAUTHORIZED(-201, R.string.E201),
	AUTH_INVALID_METHOD(-202, R.string.E202),
	AUTH_INVALID_LANGUAGE(-203, R.string.E203),
	AUTH_AD_DOMAIN_MISSING(-204, R.string.E204),
	AUTH_USER_TEMPORARY_LOCKED(-205, R.string.E205),
	AUTH_USER_LOCKED(-206, R.string.E206),
	AUTH_USER_EXPIRED(-207, R.string.E207),
	PRECONDITION_UNKNOWN_ERROR(-220, R.string.E220),
	PRECONDITION_MUST_ACCEPT_EULA(-221, R.string.E221),
	PRECONDITION_MUST_CHANGE_USER_NAME(-222, R.string.E222),
	PRECONDITION_MUST_CHANGE_PASSWORD(-223, R.string.E223),
	VALIDATION_UNKNOWN_ERROR(-230, R.string.E230),
	VALIDATION_NOT_A_ROOM(-231, R.string.E231),
	VALIDATION_NOT_A_FOLDER(-232, R.string.E232),
	VALIDATION_NOT_A_FILE(-233, R.string.E233),
	VALIDATION_INVALID_TARGET_NODE(-234, R.string.E234),
	VALIDATION_BAD_FILE_NAME(-235, R.string.E235),
	VALIDATION_INVALID_FILE_CLASSIFICATION(-236, R.string.E236),
	VALIDATION_EXPIRATION_DATE_IN_PAST(-237, R.string.E237),
	VALIDATION_EXPIRATION_DATE_TOO_LATE(-238, R.string.E238),
	VALIDATION_FILE_KEY_MISSING(-239, R.string.E239),
	VALIDATION_FOLDER_FILE_ALREADY_EXISTS(-240, R.string.E240),
	VALIDATION_ROOM_ALREADY_EXISTS(-241, R.string.E241),
	VALIDATION_FOLDER_ALREADY_EXISTS(-242, R.string.E242),
	VALIDATION_FILE_ALREADY_EXISTS(-243, R.string.E243),
	VALIDATION_CAN_NOT_OVERWRITE_CONTAINER_NODE(-244, R.string.E244),
	VALIDATION_NODES_NOT_IN_SAME_PARENT(-245, R.string.E245),
	VALIDATION_PATH_TOO_LONG(-246, R.string.E246),
	VALIDATION_INVALID_USER_KEY_PAIR(-247, R.string.E247),
	VALIDATION_ROOM_NOT_ENCRYPTED(-248, R.string.E248),
	VALIDATION_SOURCE_ROOM_NOT_ENCRYPTED(-249, R.string.E249),
	VALIDATION_TARGET_ROOM_NOT_ENCRYPTED(-250, R.string.E250),
	PERMISSION_ERROR(-260, R.string.E260),
	PERMISSION_SHARE_ERROR(-261, R.string.E261),
	PERMISSION_READ_ERROR(-262, R.string.E262),
	PERMISSION_CREATE_ERROR(-263, R.string.E263),
	PERMISSION_UPDATE_ERROR(-264, R.string.E264),
	SERVER_UNKNOWN_ERROR(-300, R.string.E300),
	SERVER_NODE_NOT_FOUND(-301, R.string.E301),
	SERVER_FOLDER_FILE_NOT_FOUND(-302, R.string.E302),
	SERVER_ROOM_NOT_FOUND(-303, R.string.E303),
	SERVER_FOLDER_NOT_FOUND(-304, R.string.E304),
	SERVER_FILE_NOT_FOUND(-305, R.string.E305),
	SERVER_TARGET_NODE_NOT_FOUND(-306, R.string.E306),
	SERVER_TARGET_ROOM_NOT_FOUND(-307, R.string.E307),
	SERVER_TARGET_FOLDER_NOT_FOUND(-308, R.string.E308),
	SERVER_FILE_SEGMENT_NOT_FOUND(-309, R.string.E309),
	SERVER_FILE_SEGMENT_INVALID(-310, R.string.E310),
	SERVER_FILE_KEY_NOT_FOUND(-311, R.string.E311),
	SERVER_INSUFFICIENT_STORAGE(-312, R.string.E312),
	SERVER_USER_NOT_FOUND(-313, R.string.E313),
	SERVER_USER_ALREADY_APPROVED_EULA(-314, R.string.E314),
	SERVER_USER_CAN_NOT_CHANGE_NAME(-315, R.string.E315),
	SERVER_USER_ALREADY_EXISTS(-316, R.string.E316),
	SERVER_USER_ALREADY_EXISTS_2(-317, R.string.E317),
	SERVER_USER_CAN_NOT_CHANGE_PASSWORD(-318, R.string.E318),
	SERVER_USER_CAN_NOT_RESET_PASSWORD(-319, R.string.E319),
	SERVER_USER_RESET_PASSWORD_EVERY_5_MINUTES(-320, R.string.E320),
	SERVER_USER_KEY_PAIR_ALREADY_SET(-321, R.string.E321),
	SERVER_USER_KEY_PAIR_NOT_FOUND(-322, R.string.E322),
	SERVER_UPDATED(-323, R.string.E323),
	SERVER_ACTIVATION_CODE_INVALID(-350, R.string.E350),
	SERVER_ACTIVATION_CODE_ALREADY_USED(-351, R.string.E351),
	SERVER_ACTIVATION_CODE_NOT_ASSIGNED(-352, R.string.E352),
	SERVER_ACTIVATION_CODE_EXPIRED(-353, R.string.E353),
	SERVER_USER_ALREADY_ASSIGNED(-354, R.string.E354),
	MEDIA_PLAYBACK_ERROR(-400, R.string.E400),
	MEDIA_UNSUPPORTED_DRM(-403, R.string.E403),
	MEDIA_DECODER_QUERY_FAILED(-404, R.string.E404),
	MEDIA_NO_SECURE_DECODER(-405, R.string.E405),
	MEDIA_NO_DECODER(-406, R.string.E406),
	MEDIA_DECODER_INSTANTIATING_FAILURE(-407, R.string.E407),
	MEDIA_FILE_DELETED(-408, R.string.E408),
	MEDIA_NOT_SUPPORTED(-409, R.string.E409);

	/**
	 * Assigned once in the constructor and not changed afterwards.
	 */
	private int mNumber;
	private int mTextResId;

	SdsResponseCode(int number, int textResId) {
		mNumber = number;
		mTextResId = textResId;
	}

	public int getNumber() {
		return mNumber;
	}

	public int getTextResId() {
		return mTextResId;
	}

	public boolean isUnknown() {
		return mNumber == 0;
	}

	public boolean isSuccess() {
		return mNumber > 0;
	}

	public boolean isError() {
		return mNumber < 0;
	}

	/**
	 * The range runs from -100 down to -109, so NETWORK_COMMUNICATION_ERROR at -103 matches while
	 * -110 would not.
	 */
	public boolean isNetworkError() {
		return mNumber <= -100 && mNumber > -110;
	}

	/**
	 * The range -120 to -149 also takes in the provider constants -130 to -134, so isDatabaseError
	 * is true for them as well.
	 */
	public boolean isDatabaseError() {
		return mNumber <= -120 && mNumber > -150;
	}

	public boolean isFileSystemError() {
		return mNumber <= -150 && mNumber > -160;
	}

	public boolean isPermissionError() {
		return mNumber <= -170 && mNumber > -180;
	}

	public boolean isAuthError() {
		// The range -200 to -229 also takes in the precondition constants -220 to -223.
		return mNumber <= -200 && mNumber > -230;
	}

	public boolean isValidationError() {
		// The range -230 to -299 also takes in the permission constants -260 to -264.
		return mNumber <= -230 && mNumber > -300;
	}

	public boolean isServerError() {
		return mNumber <= -300 && mNumber > -400;
	}

	/**
	 * The range -400 to -419 covers every media constant, -400 to -409, with room left below them.
	 */
	public boolean isMediaError() {
		return mNumber <= -400 && mNumber > -420;
	}

	/**
	 * Finds the constant by a linear scan over values(), comparing the unboxed input with each
	 * constant's number and returning the first match.
	 */
	public static SdsResponseCode getErrorCode(Integer number) {
		// A null number yields UNKNOWN; a number with no exact match falls back by sign, so 202
		// gives SUCCESS and -999 gives ERROR, while 200 matches AUTH_TOKEN_CREATED directly. Zero
		// never reaches the fallback because UNKNOWN matches it in the scan.
		if (number != null) {
			for (SdsResponseCode code : values()) {
				if (code.mNumber == number) {
					return code;
				}
			}

			// No exact match: fall back to the generic code for the sign
			return number > 0 ? SUCCESS : ERROR;
		}

		return UNKNOWN;
	}
}
