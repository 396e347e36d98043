/*
 * Shared string keys, meglink URIs, numeric limits and request-result enums for the networking
 * code. The class holds no state and no behaviour, so callers read each member directly. Broadcast
 * action names go with the BROADCAST_PARAM_* extra keys. SHARED_PREFERENCE_* strings address
 * entries in the application's shared preferences, and the MESSAGE_*, MEETING_* and attendee
 * strings name model fields and tables. NetworkingUtils reads the email and password length bounds
 * for validation and resets the login, sign-up and authentication flags on logout. Several
 * constants share one string value, so in any single bundle, map or row they address the same
 * entry.
 */
package com.meldavo.nativenetworking;

/**
 * The String and int fields are compile-time constants, so Java inlines their values into the
 * classes that use them; after a value changes, those classes must be recompiled too.
 */
public class NetworkingConstants {
	

	/* Debugging broadcast constants */
    public static final String DEBUG_BROADCAST_PARAM_LABEL = "DEBUG_BROADCAST_PARAM_LABEL";
    public static final String DEBUG_BROADCAST_PARAM_TIME = "DEBUG_BROADCAST_PARAM_TIME";
    /**
     * Extra keys under which a finished request's result travels with its broadcast; the second
     * key is a separate slot for a further value sent with the same broadcast.
     */
    public static final String BROADCAST_PARAM_RESULT = "BROADCAST_PARAM_RESULT";
    public static final String BROADCAST_SECOND_PARAM_RESULT = "BROADCAST_SECOND_PARAM_RESULT";
    public static final String BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE = "BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE";
    
    // Broadcast signaling that the session token is invalid
    public static final String BROADCAST_SESSION_TOKEN_INVALID = "BROADCAST_SESSION_TOKEN_INVALID";
    
	public static final String BROADCAST_TAGS_FETCHED_FROM_SERVER = "BROADCAST_TAGS_FETCHED_FROM_SERVER";
	public static final String BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE = "BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE";
	
	/**
	 * The action string carries a DEBUG_ prefix that the constant name lacks, and so does the
	 * UNCHANGED variant two lines below. Senders and receivers must both use the constant rather
	 * than a literal built from its name.
	 */
	public static final String BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER = "DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER";
	public static final String BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE = "BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE";
	public static final String BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED = "DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED";

	public static final String BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER = "BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER";
	public static final String BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE = "BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE";

	public static final String BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED = "BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED";
	
	// Broadcasts signaling the end of sign up, login and resend requests
	public static final String BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED = "BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED";
	public static final String BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED = "BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED";
	public static final String BROADCAST_PASSWORD_RESEND_FINISHED = "BROADCAST_PASSWORD_RESEND_FINISHED";
	public static final String BROADCAST_ACCESS_CODE_RESEND_FINISHED = "BROADCAST_ACCESS_CODE_RESEND_FINISHED";

    public static final String ACCESS_CODE_MEGLINK = "meglink://networking/access_code"; 
	public static final String ACCESS_CODE_RESEND_MEGLINK = "meglink://networking/access_code_resend";

	// meglink to the password resend screen
	public static final String PASSWORD_RESEND_MEGLINK = "meglink://networking/password_resend";

	public static final String AVAILABILITY_MEGLINK = "meglink://networking/availability?showAttendeesList=";  
	public static final String CONVERSATION_MEGLINK = "meglink://networking/conversation?attendee_uuid=";  
	
	// meglink to the detail of a meeting related to the logged attendee
	public static final String MEETING_DETAIL_MEGLINK = "meglink://networking/meetings?meeting_uuid=";  
	
	// meglink to the signup and login screens
	public static final String SIGN_UP_MEGLINK = "meglink://networking/signup"; 
	public static final String LOGIN_MEGLINK = "meglink://networking/login"; 
	public static final String EDIT_PROFILE_MEGLINK = "meglink://networking/edit_profile"; 
	
	// *** Persistent params Keys ***
	public static final String SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN = "SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN";
	public static final String SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET = "SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET";
	public static final String SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS";
	public static final String SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN = "SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN";
	public static final String SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN_SECRET = "SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN_SECRET";
	public static final String SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS";
	public static final String SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS = "SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS";
	
	/**
	 * This is the literal name of an HTTP request header, not a preference key, unlike the strings
	 * around it.
	 */
	public static final String HTTP_REQUEST_HEADER_SESSION_TOKEN = "X-Session-Token";
	public static final String SHARED_PREFERENCE_KEY_SESSION_TOKEN = "SHARED_PREFERENCE_KEY_SESSION_TOKEN";
	public static final String SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME = "SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME";
	public static final String NN_MESSAGE_THREAD_ID = "NN_MESSAGE_THREAD_ID";

	// Access Codes constants
	public static final int ACCESS_CODE_MAX_VALUE_LENGTH = 50;
	
	// Constant representing the performed request result
	public static enum SignUpWithEmailAndPasswordResult {	Undefined,
															RequestFailed,
															SignUpSucceeded,
															SignUpFailedEmailTaken,
															/**
															 * Here the session-token case is called
															 * SignUpFailedSessionTokenInvalid, while the other
															 * enums name it SessionTokenInvalid. Code that
															 * handles several of these enums must use each
															 * enum's own constant.
															 */
															SignUpFailedSessionTokenInvalid,};

	// Constant representing the performed request result
	public static enum SignUpWithLinkedinAccessTokenResult {	Undefined,
																RequestFailed,
																SignUpSucceeded,
																SessionTokenInvalid,};
		
	// Constant representing the performed request result
	public static enum SignUpWithXingAccessTokenResult { Undefined,
														 RequestFailed,
														 SignUpSucceeded,
														 SessionTokenInvalid,};
				
	// Constant representing the performed request result
	public static enum LoginWithEmailAndPasswordResult { 	Undefined,
															RequestFailed,
															LoginSucceeded,
															LoginFailedInvalidCredentials,}; 
												
	// Constant representing the performed request result
	public static enum LoginWithLinkedinAccessTokenResult { Undefined,
															RequestFailed,
															LoginSucceeded,
															LoginFailedInvalidCredentials,}; 

	// Constant representing the performed request result
	public static enum LoginWithXingAccessTokenResult { Undefined,
														RequestFailed,
														LoginSucceeded,
														LoginFailedInvalidCredentials,}; 
	
	// Constant representing the performed request result
	public static enum PasswordResendResult { 	Undefined,
												RequestFailed,
												PasswordResendSucceeded,
												EmailNotFound,}; 

	// Constant representing the performed request result
	public static enum AccessCodeResendResult { Undefined,
												RequestFailed,
												AccessCodeResendSucceeded,
												EmailNotFound,}; 

	// Constant representing the performed request result
	public static enum AttendeeDetailsUpdateResult { Undefined,
												RequestFailed,
												AttendeeDetailsUpdateSucceeded,
												SessionTokenInvalid,};
		
	// Constant representing the performed request result
	public static enum AttendeeAvailableMeetingTimesUpdateResult { Undefined,
													RequestFailed,
													AttendeeAvailableMeetingTimesUpdateSucceeded,
													SessionTokenInvalid,};
		
	// Constant representing the performed request result
	public static enum AccessCodeAuthenticationResult { Undefined,
														RequestFailed,
														AuthenticationSucceeded,
														AccountAlreadyActivated,
														AuthenticationFailed,};
		
	// Valid email value length parameters
	public static final int EMAIL_VALUE_MIN_LENGTH = 5;
	public static final int EMAIL_VALUE_MAX_LENGTH = 50;
	// Valid password value length parameters
	public static final int PASSWORD_VALUE_MIN_LENGTH = 6;
	public static final int PASSWORD_VALUE_MAX_LENGTH = 50;
			
	// Constants that describe the model entities.
	public static final String EVENT_UUID = "EVENT_UUID";
	public static final String ITEMS_FETCHED = "ITEMS_FETCHED";
	public static final String ITEMS_COUNT = "ITEMS_COUNT";
	/**
	 * MESSAGE_UUID, UUID and MEETING_UUID all hold "UUID", and EVENT_UUID equals
	 * MESSAGE_EVENT_UUID. Where two of them are used on the same bundle, map or row, they read and
	 * write the same entry.
	 */
	public static final String MESSAGE_UUID = "UUID";
	public static final String TITLE = "TITLE";
	public static final String FULL_NAME = "FULL_NAME";
	public static final String UUID = "UUID";
	/**
	 * URL has the same value as ATTENDEE_SECTION_URL and MESSAGE_URL, and TYPE the same as
	 * MESSAGE_TYPE, so these keys alias one another too.
	 */
	public static final String URL = "URL";
	public static final String TYPE = "TYPE";
	public static final String IMAGE_URL = "IMAGE_URL";
	public static final String TABLE_IMAGE_URL = "TABLE_IMAGE_URL";
	public static final String DETAIL_IMAGE_URL = "DETAIL_IMAGE_URL";

	public static final String ATTENDEES = "ATTENDEES";
	public static final String FIRST_NAME = "FIRST_NAME";
	public static final String LAST_NAME = "LAST_NAME";
	public static final String PHONE = "PHONE";
	public static final String EMAIL = "EMAIL";
	public static final String COMPANY = "COMPANY";
	public static final String POSITION = "POSITION";
	public static final String TWITTER = "TWITTER";
	 
	public static final String ATTENDEE_SECTIONS = "ATTENDEE_SECTIONS";
	/**
	 * ATTENDEE_SECTION_ETAG and ATTENDEE_ETAG both hold "ETAG". PERMISSIONS_ETAG has a different
	 * value, so it never aliases either of them.
	 */
	public static final String ATTENDEE_SECTION_ETAG = "ETAG";
	public static final String ATTENDEE_SECTION_URL = "URL";
	public static final String ATTENDEE_SECTION_UUID = "ATTENDEE_SECTION_UUID";
	/**
	 * The name says SECTIONS but the value says SECTION. Only the value takes effect at runtime.
	 */
	public static final String ATTENDEE_SECTIONS_ATTENDEES = "ATTENDEE_SECTION_ATTENDEES";
	
	public static final String DETAILS_FETCHED = "DETAILS_FETCHED";

	public static final String LABEL = "LABEL";
	public static final String MESSAGE_RELATED_ENTITY_UUID = "RELATED_ENTITY_UUID";

	/**
	 * MESSAGE_TITLE equals TITLE, and MESSAGE_READ equals MEETING_READ. These keys stay apart only
	 * where they are used in different records, such as rows of separate tables.
	 */
	public static final String MESSAGE_TITLE = "TITLE";
	public static final String MESSAGE_READ = "READ";
	public static final String MESSAGE_MEETING_STATUS = "MEETING_STATUS";
	public static final String MESSAGE_MEETING_UUID = "MEETING_UUID";
	public static final String MESSAGE_DATE = "DATE";
	public static final String MESSAGE_TYPE = "TYPE";
	public static final String MESSAGE_IS_INCOMING = "IS_INCOMING";
	public static final String MESSAGE_EVENT_UUID = "EVENT_UUID";
	public static final String MESSAGE_TEXT = "TEXT";
	public static final String MESSAGE_URL = "URL";
	public static final String MESSAGE_REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";
	public static final String MESSAGE_DELIVERY_STATUS = "DELIVERY_STATUS";
	
	public static final String TABLE_NAME_MESSAGES = "MESSAGES";
	
	// Broadcasts signaling the end of an attendee details or available times update
	public static final String BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED = "BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED";
	public static final String BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED = "BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED";
	// Broadcasts signaling the user's permissions update
	public static final String BROADCAST_UPDATE_PERMISSIONS_FINISHED = "BROADCAST_UPDATE_PERMISSIONS_FINISHED";

	// Broadcasts signaling the user's permissions for content update
	public static final String BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED = "BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED";

	public static final String BROADCAST_ATTENDEE_NOT_ACTIVATED = "BROADCAST_ATTENDEE_NOT_ACTIVATED";

	// sign up/in via linkedin or xing
	// * Broadcasts *
	public static final String BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED = "BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED";
	public static final String BROADCAST_SIGN_UP_WITH_XING_FINISHED = "BROADCAST_SIGN_UP_WITH_XING_FINISHED";
	public static final String BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED = "BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED";
	public static final String BROADCAST_LOGIN_WITH_XING_FINISHED = "BROADCAST_LOGIN_WITH_XING_FINISHED";
	
	// *** Persistent params Keys ***
	public static final String SHARED_PREFERENCE_LOGIN_SUCCESSFULL = "SHARED_PREFERENCE_LOGIN_SUCCESSFULL";
	public static final String SHARED_PREFERENCE_SIGNUP_SUCCESSFULL = "SHARED_PREFERENCE_SIGNUP_SUCCESSFULL";
	public static final String SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL = "SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL";
	
	// Available times constants
	public static final String AVAILABLE_TIMES_EVENT_TIME_SPANS = "event_time_spans";
	public static final String AVAILABLE_TIMES_BLOCKED_TIME_SPANS = "blocked_time_spans";
	public static final String AVAILABLE_TIMES_INTERVAL = "interval";
	public static final String AVAILABLE_TIMES_END_TIME = "end_time";
	public static final String AVAILABLE_TIMES_START_TIME = "start_time";
	public static final String AVAILABLE_TIMES_AVAILABILITY = "availability";
	
	// Attendee detail constants
	public static final String ABOUT_ME = "ABOUT_ME";
	public static final String ABOUT_MY_COMPANY = "ABOUT_MY_COMPANY";
	public static final String WEBSITES = "WEBSITES";
	
	/** Meetings messaging constants */
	// Table name
	public static final String TABLE_NAME_MEETING = "MEETING";
	public static final String MEETING_UUID = "UUID";
	public static final String MEETING_START_DATE = "START_DATE";
	public static final String MEETING_END_DATE = "END_DATE";
	public static final String MEETING_LOCATION = "LOCATION";
	/**
	 * MEETING_STATUS is "STATUS", while MESSAGE_MEETING_STATUS is "MEETING_STATUS", so the two
	 * status keys do not alias.
	 */
	public static final String MEETING_STATUS = "STATUS";
	public static final String MEETING_INITIATED_BY_REMOTE_ATTENDEE = "INITIATED_BY_REMOTE_ATTENDEE";
	public static final String MEETING_REMOTE_ATTENDEE_UUID = "REMOTE_ATTENDEE_UUID";
	public static final String MEETING_READ = "READ";
	
	/** Message Broadcast */
	public static final String BROADCAST_NETWORKING_MESSAGE_RECEIVED = "BROADCAST_MESSAGE_RECEIVED";
	public static final String BROADCAST_NETWORKING_MEETING_RECEIVED = "BROADCAST_NETWORKING_MEETING_RECEIVED";
	
	public static final String TAGS = "TAGS";
	public static final String LINKEDIN = "LINKEDIN";
	public static final String XING = "XING";
	public static final String PERMISSIONS_ETAG = "PERMISSIONS_ETAG";
	public static final String ATTENDEE_ETAG = "ETAG";
	public static final String ATTENDEE_UUID = "ATTENDEE_UUID";
	
	public static final String DEBUG_BROADCAST_ATTENDEE_SECTION_CONTENT_SAVED_IN_DB = "DEBUG_BROADCAST_ATTENDEE_SECTION_CONTENT_SAVED_IN_DB";
	public static final String ATTENDEE_COLLECTION_MEGLINK = "meglink://attendees/collection";
	public static final String DISPLAY_ORDER = "DISPLAY_ORDER";
	
}
