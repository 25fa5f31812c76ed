/*
 * Turns a failed Retrofit response into one SdsResponseCode by reading its JSON error body and
 * matching the HTTP status and the body's numeric error code. Each public parser serves one kind
 * of request. It calls getErrorResponse and returns SERVER_UNKNOWN_ERROR when no body could be
 * parsed. Otherwise it treats a missing error code as 0, tries its own status and code cases, and
 * hands every other status to the private two-argument parseStandardError. Endpoint cases
 * therefore override the shared mapping for the statuses they list. The class keeps no per-call
 * state; its only shared field is a Gson builder from which each read creates a parser.
 */
package eu.symevia.cb2g.rest.parser;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import eu.symevia.cb2g.rest.HttpStatus;
import eu.symevia.cb2g.rest.SdsResponseCode;
import eu.symevia.cb2g.rest.model.ErrorResponse;

import java.io.IOException;

import retrofit2.Response;

/**
 * All methods are static. The same error code gives different results in different parsers. For
 * example, -40000 gives SERVER_NODE_NOT_FOUND under NOT_FOUND in parseNodesQueryError but
 * SERVER_TARGET_NODE_NOT_FOUND under BAD_REQUEST in parseFolderCreationError. A caller must
 * therefore pick the parser that matches the request it made; the generic parseStandardError loses
 * every endpoint-specific distinction.
 */
public class ErrorResponseParser {

    /**
     * Tag for the Log.e call in getErrorResponse; getName() gives the fully qualified class name
     * rather than the simple name.
     */
    private static final String LOG_TAG = ErrorResponseParser.class.getName();
    /**
     * Builder with default settings, shared by every call and never configured further;
     * getErrorResponse creates a new Gson from it on each parse instead of keeping one instance.
     */
    private static final GsonBuilder gsonBuilder = new GsonBuilder();


    /**
     * Generic parser for requests that have no endpoint-specific codes: it reads the body, then
     * maps status and code only through the private parseStandardError. For example, LOCKED with
     * error code -10005 yields AUTH_USER_TEMPORARY_LOCKED, and UNAUTHORIZED yields
     * AUTH_UNAUTHORIZED whatever the code. A body that is missing, unreadable, not JSON or of
     * another media subtype yields SERVER_UNKNOWN_ERROR, whatever the status.
     */
    public static SdsResponseCode parseStandardError(Response response) {
        SdsResponseCode sdsResponseCode;
        // Reads and consumes the error body. When this is null the status code is never consulted,
        // so even a GONE or UNAUTHORIZED response ends as SERVER_UNKNOWN_ERROR.
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            // An absent errorCode becomes 0. Every case label in this class is negative, so 0
            // never matches one and always lands in the default branch of whichever inner switch
            // applies.
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            // Resolves to the private int overload, which sees the raw status number and the
            // normalised error code.
            sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
            if (sdsResponseCode == null) {
                sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from user registration that carries an activation code. BAD_REQUEST gives
     * VALIDATION_UNKNOWN_ERROR whatever the code. UNAUTHORIZED, FORBIDDEN and CONFLICT are
     * resolved here by error code, and other statuses such as LOCKED or GONE use the shared
     * mapping. Example: FORBIDDEN with -100004 yields SERVER_ACTIVATION_CODE_EXPIRED, while
     * FORBIDDEN with no code becomes 0 and yields SERVER_UNKNOWN_ERROR.
     */
    public static SdsResponseCode parseRegisterUserError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            // The cases below replace the shared handling of the same statuses. UNAUTHORIZED here
            // never yields AUTH_UNAUTHORIZED, and FORBIDDEN never yields PERMISSION_ERROR; only
            // the default reaches parseStandardError.
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    break;
                case UNAUTHORIZED:
                    // Only -100000 is recognised; any other code, including 0 for a missing one,
                    // yields AUTH_UNKNOWN_ERROR.
                    switch (errorCode) {
                        case -100000:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_INVALID;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.AUTH_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    // -100002 and -100003 share one branch through the empty case label, so both
                    // yield SERVER_ACTIVATION_CODE_NOT_ASSIGNED. An unlisted code gives
                    // SERVER_UNKNOWN_ERROR rather than a permission result.
                    switch (errorCode) {
                        case -100001:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_ALREADY_USED;
                            break;
                        case -100002:
                        case -100003:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_NOT_ASSIGNED;
                            break;
                        case -100004:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_EXPIRED;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        // -70560 maps to SERVER_USER_ALREADY_EXISTS_2 here, whereas
                        // parseUserAccountError maps the same CONFLICT code to
                        // SERVER_USER_ALREADY_EXISTS. The two tables are separate, so changing one
                        // leaves the other as it is.
                        case -70560:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_ALREADY_EXISTS_2;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps login failures. Only BAD_REQUEST is specialised, and its unknown codes give
     * AUTH_UNKNOWN_ERROR rather than a validation result. LOCKED, UNAUTHORIZED,
     * PRECONDITION_FAILED and the rest go to the shared mapping, so LOCKED with -10004 yields
     * AUTH_USER_EXPIRED and PRECONDITION_FAILED with -10104 yields
     * PRECONDITION_MUST_CHANGE_PASSWORD.
     */
    public static SdsResponseCode parseLoginError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    // Three recognised codes; for example, BAD_REQUEST with -90057 yields
                    // AUTH_AD_DOMAIN_MISSING, and BAD_REQUEST with a missing code (0) yields
                    // AUTH_UNKNOWN_ERROR.
                    switch (errorCode) {
                        case -10010:
                            sdsResponseCode = SdsResponseCode.AUTH_INVALID_LANGUAGE;
                            break;
                        case -10100:
                            sdsResponseCode = SdsResponseCode.AUTH_INVALID_METHOD;
                            break;
                        case -90057:
                            sdsResponseCode = SdsResponseCode.AUTH_AD_DOMAIN_MISSING;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.AUTH_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from user-account requests. BAD_REQUEST, CONFLICT and PRECONDITION_FAILED each
     * read the error code and fall back to SERVER_UNKNOWN_ERROR for unlisted codes. Every other
     * status uses the shared mapping. Example: BAD_REQUEST with -70105 yields
     * SERVER_USER_CAN_NOT_CHANGE_NAME, and BAD_REQUEST with -70104 yields
     * SERVER_USER_ALREADY_APPROVED_EULA.
     */
    public static SdsResponseCode parseUserAccountError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    // Unlisted BAD_REQUEST codes yield SERVER_UNKNOWN_ERROR here, not
                    // VALIDATION_UNKNOWN_ERROR as in most other parsers.
                    switch (errorCode) {
                        case -70104:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_ALREADY_APPROVED_EULA;
                            break;
                        case -70105:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_CAN_NOT_CHANGE_NAME;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        case -70560:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_ALREADY_EXISTS;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                // PRECONDITION_FAILED is handled locally and lists only -10103 and -10106. So
                // -10104, which the shared mapping turns into PRECONDITION_MUST_CHANGE_PASSWORD,
                // yields SERVER_UNKNOWN_ERROR in this method. Other codes also yield
                // SERVER_UNKNOWN_ERROR rather than PRECONDITION_UNKNOWN_ERROR.
                case PRECONDITION_FAILED:
                    switch (errorCode) {
                        case -10103:
                            sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_ACCEPT_EULA;
                            break;
                        case -10106:
                            sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_CHANGE_USER_NAME;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from creating a user key pair. BAD_REQUEST with -70022 or -70023 yields
     * VALIDATION_INVALID_USER_KEY_PAIR, and other BAD_REQUEST codes yield
     * VALIDATION_UNKNOWN_ERROR. CONFLICT with -70021 yields SERVER_USER_KEY_PAIR_ALREADY_SET, and
     * other CONFLICT codes yield SERVER_UNKNOWN_ERROR. All other statuses use the shared mapping.
     */
    public static SdsResponseCode parseCreateUserKeyPairError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    // -70022 and -70023 share a branch through the empty case label.
                    switch (errorCode) {
                        case -70022:
                        case -70023:
                            sdsResponseCode = SdsResponseCode.VALIDATION_INVALID_USER_KEY_PAIR;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        case -70021:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_KEY_PAIR_ALREADY_SET;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from querying a user key pair. NOT_FOUND yields SERVER_USER_KEY_PAIR_NOT_FOUND
     * without consulting the error code, and every other status uses the shared mapping. The body
     * must still parse: a null ErrorResponse returns SERVER_UNKNOWN_ERROR before the NOT_FOUND
     * case is ever checked.
     */
    public static SdsResponseCode parseUserKeyPairQueryError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_USER_KEY_PAIR_NOT_FOUND;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from resetting a password. BAD_REQUEST -70501 and any NOT_FOUND both yield
     * SERVER_USER_NOT_FOUND, so a missing user is reported the same way whichever status carries
     * it. BAD_REQUEST -10107 yields SERVER_USER_RESET_PASSWORD_EVERY_5_MINUTES, and other
     * BAD_REQUEST codes yield VALIDATION_UNKNOWN_ERROR.
     */
    public static SdsResponseCode parseResetPasswordError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -10105:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_CAN_NOT_RESET_PASSWORD;
                            break;
                        case -10107:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_RESET_PASSWORD_EVERY_5_MINUTES;
                            break;
                        case -70501:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from registering a card. The UNAUTHORIZED and FORBIDDEN activation-code tables
     * match parseRegisterUserError but are kept as a separate copy, so a change to one does not
     * reach the other. This method leaves BAD_REQUEST to the shared mapping, where it becomes
     * SERVER_UNKNOWN_ERROR. It maps CONFLICT -200002 to SERVER_USER_ALREADY_ASSIGNED.
     */
    public static SdsResponseCode parseRegisterCardError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case UNAUTHORIZED:
                    switch (errorCode) {
                        case -100000:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_INVALID;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.AUTH_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    switch (errorCode) {
                        case -100001:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_ALREADY_USED;
                            break;
                        case -100002:
                        case -100003:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_NOT_ASSIGNED;
                            break;
                        case -100004:
                            sdsResponseCode = SdsResponseCode.SERVER_ACTIVATION_CODE_EXPIRED;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    // Only -200002 is recognised; any other CONFLICT code, including a missing one
                    // (0), yields SERVER_UNKNOWN_ERROR.
                    switch (errorCode) {
                        case -200002:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_ALREADY_ASSIGNED;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from querying nodes. FORBIDDEN yields PERMISSION_READ_ERROR for any code,
     * instead of the shared PERMISSION_ERROR. NOT_FOUND needs -40000 to yield
     * SERVER_NODE_NOT_FOUND and otherwise yields SERVER_UNKNOWN_ERROR. BAD_REQUEST is not listed,
     * so it reaches the shared mapping and also yields SERVER_UNKNOWN_ERROR.
     */
    public static SdsResponseCode parseNodesQueryError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_READ_ERROR;
                    break;
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40000:
                            sdsResponseCode = SdsResponseCode.SERVER_NODE_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from querying a file key. Under NOT_FOUND, -40751 yields SERVER_FILE_NOT_FOUND
     * and -40761 yields SERVER_FILE_KEY_NOT_FOUND. NOT_FOUND with no errorCode becomes 0 and
     * yields SERVER_UNKNOWN_ERROR. Other statuses use the shared mapping, so FORBIDDEN gives the
     * general PERMISSION_ERROR.
     */
    public static SdsResponseCode parseFileKeyQueryError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40751:
                            sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                            break;
                        case -40761:
                            sdsResponseCode = SdsResponseCode.SERVER_FILE_KEY_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from querying missing file keys. BAD_REQUEST -40001 yields
     * VALIDATION_ROOM_NOT_ENCRYPTED, and other BAD_REQUEST codes give VALIDATION_UNKNOWN_ERROR.
     * NOT_FOUND separates three codes. Example: NOT_FOUND with -70501 yields
     * SERVER_USER_NOT_FOUND.
     */
    public static SdsResponseCode parseMissingFileKeysQueryError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40001:
                            sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_NOT_ENCRYPTED;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                // -40000 under NOT_FOUND yields SERVER_ROOM_NOT_FOUND here, while
                // parseNodesQueryError maps the same status and code to SERVER_NODE_NOT_FOUND.
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40000:
                            sdsResponseCode = SdsResponseCode.SERVER_ROOM_NOT_FOUND;
                            break;
                        case -40751:
                            sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                            break;
                        case -70501:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from setting file keys. FORBIDDEN is read by error code here: -40761 yields
     * SERVER_FILE_KEY_NOT_FOUND and -70020 yields SERVER_USER_KEY_PAIR_NOT_FOUND, so these
     * not-found results arrive under FORBIDDEN rather than NOT_FOUND. An unlisted FORBIDDEN code
     * yields SERVER_UNKNOWN_ERROR, not a permission result.
     */
    public static SdsResponseCode parseSetFileKeysError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40001:
                            sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_NOT_ENCRYPTED;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    switch (errorCode) {
                        case -40761:
                            sdsResponseCode = SdsResponseCode.SERVER_FILE_KEY_NOT_FOUND;
                            break;
                        case -70020:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_KEY_PAIR_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    // NOT_FOUND separates a missing file (-40751) from a missing user (-70501);
                    // any other code gives SERVER_UNKNOWN_ERROR.
                    switch (errorCode) {
                        case -40751:
                            sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                            break;
                        case -70501:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from downloading a file. All three specialised statuses ignore the error code.
     * REQUESTED_RANGE_NOT_SATISFIABLE, a refused byte range, is reported as
     * SERVER_FILE_SEGMENT_NOT_FOUND. FORBIDDEN yields PERMISSION_READ_ERROR and NOT_FOUND yields
     * SERVER_FILE_NOT_FOUND. Even these fixed results require a parsable JSON body; without one
     * the method returns SERVER_UNKNOWN_ERROR.
     */
    public static SdsResponseCode parseFileDownloadError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case REQUESTED_RANGE_NOT_SATISFIABLE:
                    sdsResponseCode = SdsResponseCode.SERVER_FILE_SEGMENT_NOT_FOUND;
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_READ_ERROR;
                    break;
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from creating a file upload. BAD_REQUEST separates five codes and gives
     * VALIDATION_UNKNOWN_ERROR for the rest. FORBIDDEN, NOT_FOUND and INSUFFICIENT_STORAGE each
     * map to one result whatever the code. NOT_FOUND becomes SERVER_TARGET_NODE_NOT_FOUND rather
     * than a file result. Example: BAD_REQUEST with -80008 yields
     * VALIDATION_EXPIRATION_DATE_TOO_LATE.
     */
    public static SdsResponseCode parseCreateFileUploadError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    // The case labels are not in numeric order; order does not matter in a switch,
                    // but each value may appear only once.
                    switch (errorCode) {
                        case -80001:
                            sdsResponseCode = SdsResponseCode.VALIDATION_INVALID_TARGET_NODE;
                            break;
                        case -40755:
                            sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                            break;
                        case -40756:
                            sdsResponseCode =
                                    SdsResponseCode.VALIDATION_INVALID_FILE_CLASSIFICATION;
                            break;
                        case -80006:
                            sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_IN_PAST;
                            break;
                        case -80008:
                            sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_TOO_LATE;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                    break;
                case INSUFFICIENT_STORAGE:
                    sdsResponseCode = SdsResponseCode.SERVER_INSUFFICIENT_STORAGE;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from uploading file content. BAD_REQUEST -80021 yields
     * SERVER_FILE_SEGMENT_INVALID, and other BAD_REQUEST codes yield VALIDATION_UNKNOWN_ERROR.
     * INSUFFICIENT_STORAGE yields SERVER_INSUFFICIENT_STORAGE whatever the code. FORBIDDEN and
     * NOT_FOUND are not listed, so they get PERMISSION_ERROR and SERVER_UNKNOWN_ERROR from the
     * shared mapping.
     */
    public static SdsResponseCode parseFileUploadError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -80021:
                            sdsResponseCode = SdsResponseCode.SERVER_FILE_SEGMENT_INVALID;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case INSUFFICIENT_STORAGE:
                    sdsResponseCode = SdsResponseCode.SERVER_INSUFFICIENT_STORAGE;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from completing a file upload. BAD_REQUEST -40763 yields
     * VALIDATION_FILE_KEY_MISSING. CONFLICT yields VALIDATION_FILE_ALREADY_EXISTS for every code
     * except -40010, which yields VALIDATION_CAN_NOT_OVERWRITE_CONTAINER_NODE. A CONFLICT with no
     * code (0) therefore also reports an existing file.
     */
    public static SdsResponseCode parseCompleteFileUploadError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40763:
                            sdsResponseCode = SdsResponseCode.VALIDATION_FILE_KEY_MISSING;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        case -40010:
                            sdsResponseCode =
                                    SdsResponseCode.VALIDATION_CAN_NOT_OVERWRITE_CONTAINER_NODE;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_FILE_ALREADY_EXISTS;
                            break;
                    }
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from creating a room. BAD_REQUEST separates a bad name (-40755) from an
     * over-long path (-41200). NOT_FOUND separates a missing room (-40000) from a missing user
     * (-70501). FORBIDDEN yields PERMISSION_CREATE_ERROR whatever the code. Other statuses use the
     * shared mapping.
     */
    public static SdsResponseCode parseRoomCreationError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40755:
                            sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                            break;
                        case -41200:
                            sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        // The -40011 label shares the default branch, so every CONFLICT code, 0
                        // included, yields VALIDATION_ROOM_ALREADY_EXISTS; the label adds no
                        // separate outcome.
                        case -40011:
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_ALREADY_EXISTS;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40000:
                            sdsResponseCode = SdsResponseCode.SERVER_ROOM_NOT_FOUND;
                            break;
                        case -70501:
                            sdsResponseCode = SdsResponseCode.SERVER_USER_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from creating a folder. BAD_REQUEST -40000 yields SERVER_TARGET_NODE_NOT_FOUND
     * rather than a validation result, and -41200 yields VALIDATION_PATH_TOO_LONG. CONFLICT always
     * yields VALIDATION_FOLDER_ALREADY_EXISTS. NOT_FOUND is not listed, so it reaches the shared
     * mapping and yields SERVER_UNKNOWN_ERROR.
     */
    public static SdsResponseCode parseFolderCreationError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40000:
                            sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                            break;
                        case -41200:
                            sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        // As in the room parsers, the -41009 label falls into the default, so any
                        // CONFLICT code yields VALIDATION_FOLDER_ALREADY_EXISTS.
                        case -41009:
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_ALREADY_EXISTS;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from updating a room. It has the same BAD_REQUEST and CONFLICT tables as
     * parseRoomCreationError. It differs in NOT_FOUND, which lists only -40000, so -70501 yields
     * SERVER_UNKNOWN_ERROR here. It also differs in FORBIDDEN, which yields
     * PERMISSION_UPDATE_ERROR instead of PERMISSION_CREATE_ERROR.
     */
    public static SdsResponseCode parseUpdateRoomError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40755:
                            sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                            break;
                        case -41200:
                            sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        case -40011:
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_ROOM_ALREADY_EXISTS;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40000:
                            sdsResponseCode = SdsResponseCode.SERVER_ROOM_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from updating a folder. BAD_REQUEST lists only -41200. NOT_FOUND -40000 yields
     * SERVER_FOLDER_NOT_FOUND, whereas parseFolderCreationError reads -40000 under BAD_REQUEST as
     * a missing target node. CONFLICT always yields VALIDATION_FOLDER_ALREADY_EXISTS, and
     * FORBIDDEN yields PERMISSION_UPDATE_ERROR.
     */
    public static SdsResponseCode parseUpdateFolderError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -41200:
                            sdsResponseCode = SdsResponseCode.VALIDATION_PATH_TOO_LONG;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        case -41009:
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_ALREADY_EXISTS;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40000:
                            sdsResponseCode = SdsResponseCode.SERVER_FOLDER_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from updating a file. The BAD_REQUEST table matches parseCreateFileUploadError
     * without -80001, so that code yields VALIDATION_UNKNOWN_ERROR here. CONFLICT always yields
     * VALIDATION_FILE_ALREADY_EXISTS, because the -40700 label shares the default. NOT_FOUND needs
     * -40751 to yield SERVER_FILE_NOT_FOUND. FORBIDDEN yields PERMISSION_UPDATE_ERROR.
     */
    public static SdsResponseCode parseUpdateFileError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40755:
                            sdsResponseCode = SdsResponseCode.VALIDATION_BAD_FILE_NAME;
                            break;
                        case -40756:
                            sdsResponseCode =
                                    SdsResponseCode.VALIDATION_INVALID_FILE_CLASSIFICATION;
                            break;
                        case -80006:
                            sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_IN_PAST;
                            break;
                        case -80008:
                            sdsResponseCode = SdsResponseCode.VALIDATION_EXPIRATION_DATE_TOO_LATE;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        case -40700:
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_FILE_ALREADY_EXISTS;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40751:
                            sdsResponseCode = SdsResponseCode.SERVER_FILE_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from copying nodes. BAD_REQUEST -40001 and -40002 separate an unencrypted source
     * room from an unencrypted target room; parseSetFileKeysError reads the same -40001 as
     * VALIDATION_ROOM_NOT_ENCRYPTED. NOT_FOUND -41050 yields SERVER_FOLDER_FILE_NOT_FOUND and
     * -41051 yields SERVER_TARGET_NODE_NOT_FOUND. FORBIDDEN yields PERMISSION_CREATE_ERROR.
     */
    public static SdsResponseCode parseNodeCopyError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40001:
                            sdsResponseCode = SdsResponseCode.VALIDATION_SOURCE_ROOM_NOT_ENCRYPTED;
                            break;
                        case -40002:
                            sdsResponseCode = SdsResponseCode.VALIDATION_TARGET_ROOM_NOT_ENCRYPTED;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    switch (errorCode) {
                        case -41050:
                            sdsResponseCode = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                            break;
                        case -41051:
                            sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    // Any CONFLICT code, with or without the -40017 label, yields
                    // VALIDATION_FOLDER_FILE_ALREADY_EXISTS.
                    switch (errorCode) {
                        case -40017:
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_FILE_ALREADY_EXISTS;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_CREATE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from moving nodes. The BAD_REQUEST, NOT_FOUND and CONFLICT tables match
     * parseNodeCopyError case for case. Only FORBIDDEN differs: it yields the general
     * PERMISSION_ERROR, the same result the shared mapping would give. The tables are separate
     * copies, so an edit to one does not reach the other.
     */
    public static SdsResponseCode parseNodeMoveError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -40001:
                            sdsResponseCode = SdsResponseCode.VALIDATION_SOURCE_ROOM_NOT_ENCRYPTED;
                            break;
                        case -40002:
                            sdsResponseCode = SdsResponseCode.VALIDATION_TARGET_ROOM_NOT_ENCRYPTED;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    switch (errorCode) {

                        case -41050:
                            sdsResponseCode = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                            break;
                        case -41051:
                            sdsResponseCode = SdsResponseCode.SERVER_TARGET_NODE_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case CONFLICT:
                    switch (errorCode) {
                        case -40017:
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_FOLDER_FILE_ALREADY_EXISTS;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from sharing a file. BAD_REQUEST yields VALIDATION_UNKNOWN_ERROR without reading
     * the code. NOT_FOUND with -40000 yields SERVER_FOLDER_FILE_NOT_FOUND and otherwise
     * SERVER_UNKNOWN_ERROR. FORBIDDEN yields PERMISSION_SHARE_ERROR whatever the code. Other
     * statuses use the shared mapping.
     */
    public static SdsResponseCode parseShareFileError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                    break;
                case NOT_FOUND:
                    switch (errorCode) {
                        case -40000:
                            sdsResponseCode = SdsResponseCode.SERVER_FOLDER_FILE_NOT_FOUND;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_SHARE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Maps errors from deleting nodes. BAD_REQUEST -41054 yields
     * VALIDATION_NODES_NOT_IN_SAME_PARENT, and other BAD_REQUEST codes yield
     * VALIDATION_UNKNOWN_ERROR. NOT_FOUND yields SERVER_NODE_NOT_FOUND for any code. FORBIDDEN
     * yields PERMISSION_UPDATE_ERROR rather than a deletion-specific result.
     */
    public static SdsResponseCode parseNodeDeletionError(Response response) {
        SdsResponseCode sdsResponseCode;
        ErrorResponse errorResponse = getErrorResponse(response);
        if (errorResponse == null) {
            sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
        } else {
            int httpStatusCode = response.code();
            int errorCode = 0;
            if (errorResponse.errorCode != null) {
                errorCode = errorResponse.errorCode;
            }
            switch (HttpStatus.valueOf(httpStatusCode)) {
                case BAD_REQUEST:
                    switch (errorCode) {
                        case -41054:
                            sdsResponseCode = SdsResponseCode.VALIDATION_NODES_NOT_IN_SAME_PARENT;
                            break;
                        default:
                            sdsResponseCode = SdsResponseCode.VALIDATION_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case NOT_FOUND:
                    sdsResponseCode = SdsResponseCode.SERVER_NODE_NOT_FOUND;
                    break;
                case FORBIDDEN:
                    sdsResponseCode = SdsResponseCode.PERMISSION_UPDATE_ERROR;
                    break;
                default:
                    sdsResponseCode = parseStandardError(httpStatusCode, errorCode);
                    break;
            }
        }
        return sdsResponseCode;
    }

    /**
     * Shared fallback for every status a public parser does not handle itself. It covers LOCKED,
     * UNAUTHORIZED, FORBIDDEN, PRECONDITION_FAILED and GONE, and every branch assigns a value. Any
     * other status, BAD_REQUEST, NOT_FOUND and CONFLICT included, yields SERVER_UNKNOWN_ERROR.
     * Example: PRECONDITION_FAILED with -10104 yields PRECONDITION_MUST_CHANGE_PASSWORD, and with
     * a missing code (0) it yields PRECONDITION_UNKNOWN_ERROR.
     */
    private static SdsResponseCode parseStandardError(int httpStatusCode, int errorCode) {
        SdsResponseCode sdsResponseCode;
        switch (HttpStatus.valueOf(httpStatusCode)) {
            case LOCKED:
                // -10003 and -10007 share AUTH_USER_LOCKED through the empty case label;
                // unrecognised LOCKED codes yield AUTH_UNKNOWN_ERROR, an auth result rather than a
                // server one.
                switch (errorCode) {
                    case -10004:
                        sdsResponseCode = SdsResponseCode.AUTH_USER_EXPIRED;
                        break;
                    case -10005:
                        sdsResponseCode = SdsResponseCode.AUTH_USER_TEMPORARY_LOCKED;
                        break;
                    case -10003:
                    case -10007:
                        sdsResponseCode = SdsResponseCode.AUTH_USER_LOCKED;
                        break;
                    default:
                        sdsResponseCode = SdsResponseCode.AUTH_UNKNOWN_ERROR;
                        break;
                }
                break;
            // UNAUTHORIZED and FORBIDDEN ignore the error code here; parsers that need
            // code-specific results for them handle those statuses before reaching this method.
            case UNAUTHORIZED:
                sdsResponseCode = SdsResponseCode.AUTH_UNAUTHORIZED;
                break;
            case FORBIDDEN:
                sdsResponseCode = SdsResponseCode.PERMISSION_ERROR;
                break;
            case PRECONDITION_FAILED:
                switch (errorCode) {
                    case -10103:
                        sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_ACCEPT_EULA;
                        break;
                    case -10104:
                        sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_CHANGE_PASSWORD;
                        break;
                    case -10106:
                        sdsResponseCode = SdsResponseCode.PRECONDITION_MUST_CHANGE_USER_NAME;
                        break;
                    default:
                        sdsResponseCode = SdsResponseCode.PRECONDITION_UNKNOWN_ERROR;
                        break;
                }
                break;
            // GONE yields SERVER_UPDATED whatever the error code.
            case GONE:
                sdsResponseCode = SdsResponseCode.SERVER_UPDATED;
                break;
            default:
                sdsResponseCode = SdsResponseCode.SERVER_UNKNOWN_ERROR;
                break;
        }
        return sdsResponseCode;
    }

    // Parses the error body as JSON depending on its media subtype; other subtypes yield null.
    private static ErrorResponse getErrorResponse(Response response) {
        // There are several routes to null: no error body, a subtype other than the two handled, a
        // failed read, or text that Gson rejects. Callers cannot tell these apart; each one ends
        // as SERVER_UNKNOWN_ERROR.
        ErrorResponse errorResponse;
        if (response.errorBody() == null) {
            errorResponse = null;
        } else {
            // A new Gson is built from the shared default-configured builder on every call.
            Gson gson = gsonBuilder.create();
            try {
                // A body without a Content-Type has no subtype and falls to the default.
                String subType = response.errorBody().contentType() != null
                        ? response.errorBody().contentType().subtype() : "";
                // Both handled subtypes are decoded as JSON into ErrorResponse. octet-stream is
                // streamed through charStream(), and json is read whole with string(). Either read
                // consumes the OkHttp body, so each Response can go through one parser only.
                switch (subType) {
                    case "octet-stream":
                        errorResponse = gson.fromJson(response.errorBody().charStream(),
                                ErrorResponse.class);
                        break;
                    case "json":
                        errorResponse = gson.fromJson(response.errorBody().string(),
                                ErrorResponse.class);
                        break;
                    default:
                        errorResponse = null;
                        break;
                }
                // Logs the parsed error through its toString() at error level under LOG_TAG; a
                // null result from any branch is not logged.
                if (errorResponse != null) {
                    Log.e(LOG_TAG, errorResponse.toString());
                }
            } catch (IOException | JsonParseException e) {
                // A failed read or a body that is not JSON counts the same as an absent body: the
                // result is null, and every public parser then returns SERVER_UNKNOWN_ERROR.
                errorResponse = null;
            }
        }
        return errorResponse;
    }
}
