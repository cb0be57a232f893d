/*
 * Routes each incoming message to a callback for its type. The public handle(Message) runs
 * preHandle, reads the message's type tag, casts the message to the class that tag names and calls
 * the matching protected handle overload, then runs postHandle. Every overload and both hooks do
 * nothing here, so behaviour comes from a subclass that overrides the ones it needs. Tags with no
 * case are logged at SEVERE instead of dispatched. The class keeps no instance state, only a
 * static logger, so one instance can be reused for any number of messages. A mismatch between tag
 * and class surfaces as a ClassCastException, and any exception thrown along the way skips
 * postHandle.
 */
package com.cyvavia.media.core.message;

import com.cyvavia.media.core.message.control.administrator.AdministratorCreateUserError;
import com.cyvavia.media.core.message.control.administrator.AdministratorCreateUserRequest;
import com.cyvavia.media.core.message.control.administrator.AdministratorCreateUserResponse;
import com.cyvavia.media.core.message.control.archive.ArchiveCreateError;
import com.cyvavia.media.core.message.control.archive.ArchiveCreateNotification;
import com.cyvavia.media.core.message.control.archive.ArchiveCreateRequest;
import com.cyvavia.media.core.message.control.archive.ArchiveCreateResponse;
import com.cyvavia.media.core.message.control.archive.ArchiveDeleteError;
import com.cyvavia.media.core.message.control.archive.ArchiveDeleteNotification;
import com.cyvavia.media.core.message.control.archive.ArchiveDeleteRequest;
import com.cyvavia.media.core.message.control.archive.ArchiveDeleteResponse;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateError;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateNotification;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateRequest;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateResponse;
import com.cyvavia.media.core.message.control.client.ClientCloseError;
import com.cyvavia.media.core.message.control.client.ClientCloseNotification;
import com.cyvavia.media.core.message.control.client.ClientCloseRequest;
import com.cyvavia.media.core.message.control.client.ClientCloseResponse;
import com.cyvavia.media.core.message.control.client.ClientConnectError;
import com.cyvavia.media.core.message.control.client.ClientConnectRequest;
import com.cyvavia.media.core.message.control.client.ClientConnectResponse;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveError;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveRequest;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveResponse;
import com.cyvavia.media.core.message.control.group.GroupAddArchiveError;
import com.cyvavia.media.core.message.control.group.GroupAddArchiveNotification;
import com.cyvavia.media.core.message.control.group.GroupAddArchiveRequest;
import com.cyvavia.media.core.message.control.group.GroupAddArchiveResponse;
import com.cyvavia.media.core.message.control.group.GroupAddMemberError;
import com.cyvavia.media.core.message.control.group.GroupAddMemberNotification;
import com.cyvavia.media.core.message.control.group.GroupAddMemberRequest;
import com.cyvavia.media.core.message.control.group.GroupAddMemberResponse;
import com.cyvavia.media.core.message.control.group.GroupAddStreamError;
import com.cyvavia.media.core.message.control.group.GroupAddStreamNotification;
import com.cyvavia.media.core.message.control.group.GroupAddStreamRequest;
import com.cyvavia.media.core.message.control.group.GroupAddStreamResponse;
import com.cyvavia.media.core.message.control.group.GroupCreateError;
import com.cyvavia.media.core.message.control.group.GroupCreateRequest;
import com.cyvavia.media.core.message.control.group.GroupCreateResponse;
import com.cyvavia.media.core.message.control.group.GroupDeleteError;
import com.cyvavia.media.core.message.control.group.GroupDeleteNotification;
import com.cyvavia.media.core.message.control.group.GroupDeleteRequest;
import com.cyvavia.media.core.message.control.group.GroupDeleteResponse;
import com.cyvavia.media.core.message.control.group.GroupFindError;
import com.cyvavia.media.core.message.control.group.GroupFindRequest;
import com.cyvavia.media.core.message.control.group.GroupFindResponse;
import com.cyvavia.media.core.message.control.group.GroupGetArchivesError;
import com.cyvavia.media.core.message.control.group.GroupGetArchivesRequest;
import com.cyvavia.media.core.message.control.group.GroupGetArchivesResponse;
import com.cyvavia.media.core.message.control.group.GroupGetMembersError;
import com.cyvavia.media.core.message.control.group.GroupGetMembersRequest;
import com.cyvavia.media.core.message.control.group.GroupGetMembersResponse;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsError;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsRequest;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsResponse;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberError;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberNotification;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberRequest;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberResponse;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamError;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamNotification;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamRequest;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamResponse;
import com.cyvavia.media.core.message.control.group.GroupUpdateError;
import com.cyvavia.media.core.message.control.group.GroupUpdateNotification;
import com.cyvavia.media.core.message.control.group.GroupUpdateRequest;
import com.cyvavia.media.core.message.control.group.GroupUpdateResponse;
import com.cyvavia.media.core.message.control.server.ServerGetTimeError;
import com.cyvavia.media.core.message.control.server.ServerGetTimeRequest;
import com.cyvavia.media.core.message.control.server.ServerGetTimeResponse;
import com.cyvavia.media.core.message.control.server.ServerGetVersionError;
import com.cyvavia.media.core.message.control.server.ServerGetVersionRequest;
import com.cyvavia.media.core.message.control.server.ServerGetVersionResponse;
import com.cyvavia.media.core.message.control.server.ServerShutdownError;
import com.cyvavia.media.core.message.control.server.ServerShutdownNotification;
import com.cyvavia.media.core.message.control.server.ServerShutdownRequest;
import com.cyvavia.media.core.message.control.server.ServerShutdownResponse;
import com.cyvavia.media.core.message.control.server.ServerShutdownSolicitation;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerError;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerNotification;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerRequest;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerResponse;
import com.cyvavia.media.core.message.control.stream.StreamCreateError;
import com.cyvavia.media.core.message.control.stream.StreamCreateRequest;
import com.cyvavia.media.core.message.control.stream.StreamCreateResponse;
import com.cyvavia.media.core.message.control.stream.StreamDeleteError;
import com.cyvavia.media.core.message.control.stream.StreamDeleteNotification;
import com.cyvavia.media.core.message.control.stream.StreamDeleteRequest;
import com.cyvavia.media.core.message.control.stream.StreamDeleteResponse;
import com.cyvavia.media.core.message.control.stream.StreamFindError;
import com.cyvavia.media.core.message.control.stream.StreamFindRequest;
import com.cyvavia.media.core.message.control.stream.StreamFindResponse;
import com.cyvavia.media.core.message.control.stream.StreamGetConsumersError;
import com.cyvavia.media.core.message.control.stream.StreamGetConsumersRequest;
import com.cyvavia.media.core.message.control.stream.StreamGetConsumersResponse;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerError;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerNotification;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerRequest;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerResponse;
import com.cyvavia.media.core.message.control.stream.StreamUpdateError;
import com.cyvavia.media.core.message.control.stream.StreamUpdateNotification;
import com.cyvavia.media.core.message.control.stream.StreamUpdateRequest;
import com.cyvavia.media.core.message.control.stream.StreamUpdateResponse;
import com.cyvavia.media.core.message.control.user.UserCreateError;
import com.cyvavia.media.core.message.control.user.UserCreateRequest;
import com.cyvavia.media.core.message.control.user.UserCreateResponse;
import com.cyvavia.media.core.message.control.user.UserDeleteError;
import com.cyvavia.media.core.message.control.user.UserDeleteNotification;
import com.cyvavia.media.core.message.control.user.UserDeleteRequest;
import com.cyvavia.media.core.message.control.user.UserDeleteResponse;
import com.cyvavia.media.core.message.control.user.UserFindError;
import com.cyvavia.media.core.message.control.user.UserFindRequest;
import com.cyvavia.media.core.message.control.user.UserFindResponse;
import com.cyvavia.media.core.message.control.user.UserGetGroupsError;
import com.cyvavia.media.core.message.control.user.UserGetGroupsRequest;
import com.cyvavia.media.core.message.control.user.UserGetGroupsResponse;
import com.cyvavia.media.core.message.control.user.UserLoginError;
import com.cyvavia.media.core.message.control.user.UserLoginRequest;
import com.cyvavia.media.core.message.control.user.UserLoginResponse;
import com.cyvavia.media.core.message.control.user.UserLogoutError;
import com.cyvavia.media.core.message.control.user.UserLogoutRequest;
import com.cyvavia.media.core.message.control.user.UserLogoutResponse;
import com.cyvavia.media.core.message.control.user.UserSetPasswordError;
import com.cyvavia.media.core.message.control.user.UserSetPasswordRequest;
import com.cyvavia.media.core.message.control.user.UserSetPasswordResponse;
import com.cyvavia.media.core.message.control.user.UserSynchronizeError;
import com.cyvavia.media.core.message.control.user.UserSynchronizeRequest;
import com.cyvavia.media.core.message.control.user.UserSynchronizeResponse;
import com.cyvavia.media.core.message.control.user.UserUpdateError;
import com.cyvavia.media.core.message.control.user.UserUpdateNotification;
import com.cyvavia.media.core.message.control.user.UserUpdateRequest;
import com.cyvavia.media.core.message.control.user.UserUpdateResponse;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.message.data.stream.StreamError;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base dispatcher meant for subclassing: a subclass overrides only the overloads for the message
 * kinds it handles and inherits do-nothing defaults for the rest. The switch casts to a declared
 * parameter type and calls handle with that static type, so an override must keep the exact
 * parameter type to be reached. A new overload in a subclass taking some other type is never
 * chosen from here.
 */
public class MessageHandler  {

	/**
	 * Shared by every instance and used only by the dispatcher's default branch, under the class's
	 * own name.
	 */
	private final static Logger logger = Logger.getLogger(MessageHandler.class.getName());

	/**
	 * Sets up no state, so the instance can take messages as soon as it is built.
	 */
	public MessageHandler() {
		super();
	}

	/**
	 * Entry point for one message, with a fixed order: preHandle, then exactly one typed overload
	 * or one log entry, then postHandle. A null message reaches preHandle as null and then throws
	 * NullPointerException when its tag is read. A null tag also throws, because a switch on a
	 * null enum reference throws NullPointerException.
	 */
	public void handle(Message message) {
		// Runs before the tag is read, so an override sees every message, including ones that
		// later fall to the default branch or fail their cast.
		preHandle(message);
		// Each case casts to the class whose name matches the tag and calls the overload with that
		// parameter type; the cast is what picks the overload at compile time. If a producer sets
		// a tag on an object of a different class, the cast throws ClassCastException, and neither
		// the overload nor postHandle runs. Adding a message kind needs a new tag, a case here and
		// a new overload below; without the case, the message only reaches the default branch.
		switch(message.getMessageType()) {
		// UnknownMessage and InvalidMessage live in this package and need no import. Their two
		// tags are dispatched like any other and never reach the default branch.
		case UNKNOWN:			handle((UnknownMessage) message);
				break;
		// INVALID has its own overload, separate from UNKNOWN, so a subclass can treat the two
		// kinds differently.
		case INVALID: {
			handle((InvalidMessage) message);
			break;
		}
		// The administrator family has only the create-user operation, with error, request and
		// response forms and no notification form.
		case ADMINISTRATOR_CREATE_USER_ERROR: {
			handle((AdministratorCreateUserError) message);
			break;
		}
		case ADMINISTRATOR_CREATE_USER_REQUEST: {
			handle((AdministratorCreateUserRequest) message);
			break;
		}
		case ADMINISTRATOR_CREATE_USER_RESPONSE: {
			handle((AdministratorCreateUserResponse) message);
			break;
		}
		// Archive create, delete and update each have four forms, dispatched in the same order:
		// error, notification, request, response.
		case ARCHIVE_CREATE_ERROR: {
			handle((ArchiveCreateError) message);
			break;
		}
		case ARCHIVE_CREATE_NOTIFICATION: {
			handle((ArchiveCreateNotification) message);
			break;
		}
		case ARCHIVE_CREATE_REQUEST: {
			handle((ArchiveCreateRequest) message);
			break;
		}
		case ARCHIVE_CREATE_RESPONSE: {
			handle((ArchiveCreateResponse) message);
			break;
		}
		case ARCHIVE_DELETE_ERROR: {
			handle((ArchiveDeleteError) message);
			break;
		}
		case ARCHIVE_DELETE_NOTIFICATION: {
			handle((ArchiveDeleteNotification) message);
			break;
		}
		case ARCHIVE_DELETE_REQUEST: {
			handle((ArchiveDeleteRequest) message);
			break;
		}
		case ARCHIVE_DELETE_RESPONSE: {
			handle((ArchiveDeleteResponse) message);
			break;
		}
		case ARCHIVE_UPDATE_ERROR: {
			handle((ArchiveUpdateError) message);
			break;
		}
		case ARCHIVE_UPDATE_NOTIFICATION: {
			handle((ArchiveUpdateNotification) message);
			break;
		}
		case ARCHIVE_UPDATE_REQUEST: {
			handle((ArchiveUpdateRequest) message);
			break;
		}
		case ARCHIVE_UPDATE_RESPONSE: {
			handle((ArchiveUpdateResponse) message);
			break;
		}
		// Client close has a notification case. Connect and keep-alive have only error, request
		// and response.
		case CLIENT_CLOSE_ERROR: {
			handle((ClientCloseError) message);
			break;
		}
		case CLIENT_CLOSE_NOTIFICATION: {
			handle((ClientCloseNotification) message);
			break;
		}
		case CLIENT_CLOSE_REQUEST: {
			handle((ClientCloseRequest) message);
			break;
		}
		case CLIENT_CLOSE_RESPONSE: {
			handle((ClientCloseResponse) message);
			break;
		}
		case CLIENT_CONNECT_ERROR: {
			handle((ClientConnectError) message);
			break;
		}
		case CLIENT_CONNECT_REQUEST: {
			handle((ClientConnectRequest) message);
			break;
		}
		case CLIENT_CONNECT_RESPONSE: {
			handle((ClientConnectResponse) message);
			break;
		}
		case CLIENT_KEEP_ALIVE_ERROR: {
			handle((ClientKeepAliveError) message);
			break;
		}
		case CLIENT_KEEP_ALIVE_REQUEST: {
			handle((ClientKeepAliveRequest) message);
			break;
		}
		case CLIENT_KEEP_ALIVE_RESPONSE: {
			handle((ClientKeepAliveResponse) message);
			break;
		}
		// Group add, remove, delete and update operations have a notification case. Create, find
		// and the three get operations have only error, request and response.
		case GROUP_ADD_ARCHIVE_ERROR: {
			handle((GroupAddArchiveError) message);
			break;
		}
		case GROUP_ADD_ARCHIVE_NOTIFICATION: {
			handle((GroupAddArchiveNotification) message);
			break;
		}
		case GROUP_ADD_ARCHIVE_REQUEST: {
			handle((GroupAddArchiveRequest) message);
			break;
		}
		case GROUP_ADD_ARCHIVE_RESPONSE: {
			handle((GroupAddArchiveResponse) message);
			break;
		}
		case GROUP_ADD_MEMBER_ERROR: {
			handle((GroupAddMemberError) message);
			break;
		}
		case GROUP_ADD_MEMBER_NOTIFICATION: {
			handle((GroupAddMemberNotification) message);
			break;
		}
		case GROUP_ADD_MEMBER_REQUEST: {
			handle((GroupAddMemberRequest) message);
			break;
		}
		case GROUP_ADD_MEMBER_RESPONSE: {
			handle((GroupAddMemberResponse) message);
			break;
		}
		case GROUP_ADD_STREAM_ERROR: {
			handle((GroupAddStreamError) message);
			break;
		}
		case GROUP_ADD_STREAM_NOTIFICATION: {
			handle((GroupAddStreamNotification) message);
			break;
		}
		case GROUP_ADD_STREAM_REQUEST: {
			handle((GroupAddStreamRequest) message);
			break;
		}
		case GROUP_ADD_STREAM_RESPONSE: {
			handle((GroupAddStreamResponse) message);
			break;
		}
		case GROUP_CREATE_ERROR: {
			handle((GroupCreateError) message);
			break;
		}
		case GROUP_CREATE_REQUEST: {
			handle((GroupCreateRequest) message);
			break;
		}
		case GROUP_CREATE_RESPONSE: {
			handle((GroupCreateResponse) message);
			break;
		}
		case GROUP_DELETE_ERROR: {
			handle((GroupDeleteError) message);
			break;
		}
		case GROUP_DELETE_NOTIFICATION: {
			handle((GroupDeleteNotification) message);
			break;
		}
		case GROUP_DELETE_REQUEST: {
			handle((GroupDeleteRequest) message);
			break;
		}
		case GROUP_DELETE_RESPONSE: {
			handle((GroupDeleteResponse) message);
			break;
		}
		case GROUP_FIND_ERROR: {
			handle((GroupFindError) message);
			break;
		}
		case GROUP_FIND_REQUEST: {
			handle((GroupFindRequest) message);
			break;
		}
		case GROUP_FIND_RESPONSE: {
			handle((GroupFindResponse) message);
			break;
		}
		case GROUP_GET_ARCHIVES_ERROR: {
			handle((GroupGetArchivesError) message);
			break;
		}
		case GROUP_GET_ARCHIVES_REQUEST: {
			handle((GroupGetArchivesRequest) message);
			break;
		}
		case GROUP_GET_ARCHIVES_RESPONSE: {
			handle((GroupGetArchivesResponse) message);
			break;
		}
		case GROUP_GET_MEMBERS_ERROR: {
			handle((GroupGetMembersError) message);
			break;
		}
		case GROUP_GET_MEMBERS_REQUEST: {
			handle((GroupGetMembersRequest) message);
			break;
		}
		case GROUP_GET_MEMBERS_RESPONSE: {
			handle((GroupGetMembersResponse) message);
			break;
		}
		case GROUP_GET_STREAMS_ERROR: {
			handle((GroupGetStreamsError) message);
			break;
		}
		case GROUP_GET_STREAMS_REQUEST: {
			handle((GroupGetStreamsRequest) message);
			break;
		}
		case GROUP_GET_STREAMS_RESPONSE: {
			handle((GroupGetStreamsResponse) message);
			break;
		}
		// The remove-stream cases come before remove-member here, the reverse of the overload
		// order below. Case order in a switch on distinct constants does not change which overload
		// runs.
		case GROUP_REMOVE_STREAM_ERROR: {
			handle((GroupRemoveStreamError) message);
			break;
		}
		case GROUP_REMOVE_STREAM_NOTIFICATION: {
			handle((GroupRemoveStreamNotification) message);
			break;
		}
		case GROUP_REMOVE_STREAM_REQUEST: {
			handle((GroupRemoveStreamRequest) message);
			break;
		}
		case GROUP_REMOVE_STREAM_RESPONSE: {
			handle((GroupRemoveStreamResponse) message);
			break;
		}
		case GROUP_REMOVE_MEMBER_ERROR: {
			handle((GroupRemoveMemberError) message);
			break;
		}
		case GROUP_REMOVE_MEMBER_NOTIFICATION: {
			handle((GroupRemoveMemberNotification) message);
			break;
		}
		case GROUP_REMOVE_MEMBER_REQUEST: {
			handle((GroupRemoveMemberRequest) message);
			break;
		}
		case GROUP_REMOVE_MEMBER_RESPONSE: {
			handle((GroupRemoveMemberResponse) message);
			break;
		}
		case GROUP_UPDATE_ERROR: {
			handle((GroupUpdateError) message);
			break;
		}
		case GROUP_UPDATE_NOTIFICATION: {
			handle((GroupUpdateNotification) message);
			break;
		}
		case GROUP_UPDATE_REQUEST: {
			handle((GroupUpdateRequest) message);
			break;
		}
		case GROUP_UPDATE_RESPONSE: {
			handle((GroupUpdateResponse) message);
			break;
		}
		// Server time and version queries have three forms each. Shutdown adds a notification and
		// a solicitation, which makes it the only family with five cases.
		case SERVER_GET_TIME_ERROR: {
			handle((ServerGetTimeError) message);
			break;
		}
		case SERVER_GET_TIME_REQUEST: {
			handle((ServerGetTimeRequest) message);
			break;
		}
		case SERVER_GET_TIME_RESPONSE: {
			handle((ServerGetTimeResponse) message);
			break;
		}
		case SERVER_GET_VERSION_ERROR: {
			handle((ServerGetVersionError) message);
			break;
		}
		case SERVER_GET_VERSION_REQUEST: {
			handle((ServerGetVersionRequest) message);
			break;
		}
		case SERVER_GET_VERSION_RESPONSE: {
			handle((ServerGetVersionResponse) message);
			break;
		}
		case SERVER_SHUTDOWN_ERROR: {
			handle((ServerShutdownError) message);
			break;
		}
		case SERVER_SHUTDOWN_NOTIFICATION: {
			handle((ServerShutdownNotification) message);
			break;
		}
		case SERVER_SHUTDOWN_REQUEST: {
			handle((ServerShutdownRequest) message);
			break;
		}
		case SERVER_SHUTDOWN_RESPONSE: {
			handle((ServerShutdownResponse) message);
			break;
		}
		// Solicitation is a form used only by shutdown; it has its own tag and its own overload.
		case SERVER_SHUTDOWN_SOLICITATION: {
			handle((ServerShutdownSolicitation) message);
			break;
		}
		// Stream add-consumer, delete, remove-consumer and update have a notification case. Stream
		// create, find and get-consumers do not.
		case STREAM_ADD_CONSUMER_ERROR: {
			handle((StreamAddConsumerError) message);
			break;
		}
		case STREAM_ADD_CONSUMER_NOTIFICATION: {
			handle((StreamAddConsumerNotification) message);
			break;
		}
		case STREAM_ADD_CONSUMER_REQUEST: {
			handle((StreamAddConsumerRequest) message);
			break;
		}
		case STREAM_ADD_CONSUMER_RESPONSE: {
			handle((StreamAddConsumerResponse) message);
			break;
		}
		case STREAM_CREATE_ERROR: {
			handle((StreamCreateError) message);
			break;
		}
		case STREAM_CREATE_REQUEST: {
			handle((StreamCreateRequest) message);
			break;
		}
		case STREAM_CREATE_RESPONSE: {
			handle((StreamCreateResponse) message);
			break;
		}
		case STREAM_DELETE_ERROR: {
			handle((StreamDeleteError) message);
			break;
		}
		case STREAM_DELETE_NOTIFICATION: {
			handle((StreamDeleteNotification) message);
			break;
		}
		case STREAM_DELETE_REQUEST: {
			handle((StreamDeleteRequest) message);
			break;
		}
		case STREAM_DELETE_RESPONSE: {
			handle((StreamDeleteResponse) message);
			break;
		}
		case STREAM_FIND_ERROR: {
			handle((StreamFindError) message);
			break;
		}
		case STREAM_FIND_REQUEST: {
			handle((StreamFindRequest) message);
			break;
		}
		case STREAM_FIND_RESPONSE: {
			handle((StreamFindResponse) message);
			break;
		}
		case STREAM_GET_CONSUMERS_ERROR: {
			handle((StreamGetConsumersError) message);
			break;
		}
		case STREAM_GET_CONSUMERS_REQUEST: {
			handle((StreamGetConsumersRequest) message);
			break;
		}
		case STREAM_GET_CONSUMERS_RESPONSE: {
			handle((StreamGetConsumersResponse) message);
			break;
		}
		case STREAM_REMOVE_CONSUMER_ERROR: {
			handle((StreamRemoveConsumerError) message);
			break;
		}
		case STREAM_REMOVE_CONSUMER_NOTIFICATION: {
			handle((StreamRemoveConsumerNotification) message);
			break;
		}
		case STREAM_REMOVE_CONSUMER_REQUEST: {
			handle((StreamRemoveConsumerRequest) message);
			break;
		}
		case STREAM_REMOVE_CONSUMER_RESPONSE: {
			handle((StreamRemoveConsumerResponse) message);
			break;
		}
		case STREAM_UPDATE_ERROR: {
			handle((StreamUpdateError) message);
			break;
		}
		case STREAM_UPDATE_NOTIFICATION: {
			handle((StreamUpdateNotification) message);
			break;
		}
		case STREAM_UPDATE_REQUEST: {
			handle((StreamUpdateRequest) message);
			break;
		}
		case STREAM_UPDATE_RESPONSE: {
			handle((StreamUpdateResponse) message);
			break;
		}
		// User delete and update have a notification case. Create, find, get-groups, login,
		// logout, set-password and synchronize do not.
		case USER_CREATE_ERROR: {
			handle((UserCreateError) message);
			break;
		}
		case USER_CREATE_REQUEST: {
			handle((UserCreateRequest) message);
			break;
		}
		case USER_CREATE_RESPONSE: {
			handle((UserCreateResponse) message);
			break;
		}
		case USER_DELETE_ERROR: {
			handle((UserDeleteError) message);
			break;
		}
		case USER_DELETE_NOTIFICATION: {
			handle((UserDeleteNotification) message);
			break;
		}
		case USER_DELETE_REQUEST: {
			handle((UserDeleteRequest) message);
			break;
		}
		case USER_DELETE_RESPONSE: {
			handle((UserDeleteResponse) message);
			break;
		}
		case USER_FIND_ERROR: {
			handle((UserFindError) message);
			break;
		}
		case USER_FIND_REQUEST: {
			handle((UserFindRequest) message);
			break;
		}
		case USER_FIND_RESPONSE: {
			handle((UserFindResponse) message);
			break;
		}
		case USER_GET_GROUPS_ERROR: {
			handle((UserGetGroupsError) message);
			break;
		}
		case USER_GET_GROUPS_REQUEST: {
			handle((UserGetGroupsRequest) message);
			break;
		}
		case USER_GET_GROUPS_RESPONSE: {
			handle((UserGetGroupsResponse) message);
			break;
		}
		case USER_LOGIN_ERROR: {
			handle((UserLoginError) message);
			break;
		}
		case USER_LOGIN_REQUEST: {
			handle((UserLoginRequest) message);
			break;
		}
		case USER_LOGIN_RESPONSE: {
			handle((UserLoginResponse) message);
			break;
		}
		case USER_LOGOUT_ERROR: {
			handle((UserLogoutError) message);
			break;
		}
		case USER_LOGOUT_REQUEST: {
			handle((UserLogoutRequest) message);
			break;
		}
		case USER_LOGOUT_RESPONSE: {
			handle((UserLogoutResponse) message);
			break;
		}
		case USER_SET_PASSWORD_ERROR: {
			handle((UserSetPasswordError) message);
			break;
		}
		case USER_SET_PASSWORD_REQUEST: {
			handle((UserSetPasswordRequest) message);
			break;
		}
		case USER_SET_PASSWORD_RESPONSE: {
			handle((UserSetPasswordResponse) message);
			break;
		}
		case USER_SYNCHRONIZE_ERROR: {
			handle((UserSynchronizeError) message);
			break;
		}
		case USER_SYNCHRONIZE_REQUEST: {
			handle((UserSynchronizeRequest) message);
			break;
		}
		case USER_SYNCHRONIZE_RESPONSE: {
			handle((UserSynchronizeResponse) message);
			break;
		}
		case USER_UPDATE_ERROR: {
			handle((UserUpdateError) message);
			break;
		}
		case USER_UPDATE_NOTIFICATION: {
			handle((UserUpdateNotification) message);
			break;
		}
		case USER_UPDATE_REQUEST: {
			handle((UserUpdateRequest) message);
			break;
		}
		case USER_UPDATE_RESPONSE: {
			handle((UserUpdateResponse) message);
			break;
		}
		// The last two cases dispatch types from the data.stream package rather than the control
		// packages. Stream-data and stream-error messages therefore pass through the same hooks as
		// control messages.
		case STREAM_ERROR: {
			handle((StreamError) message);
			break;
		}
		case STREAM_DATA: {
			handle((StreamData) message);
			break;
		}
		// Reached for any tag without a case above. The message is logged at SEVERE with the tag
		// substituted for the {0} placeholder, and no overload runs. Execution then continues to
		// postHandle, so the hook still sees messages that were not dispatched.
		default:
			logger.log(Level.SEVERE,"unknown message {0}", message.getMessageType());
    }
		// Runs only when preHandle, the cast and the overload all returned normally. There is no
		// try/finally around the switch, so an exception from any of them skips this call, and
		// work placed in an override of postHandle is not guaranteed to run.
		postHandle(message);
	}

	/**
	 * Receives messages tagged UNKNOWN. It does nothing by default, so such messages are dropped
	 * without a trace unless a subclass overrides it.
	 */
	protected void handle(UnknownMessage message) {
		;
		;
	}
	/**
	 * Receives messages tagged INVALID. Like every overload here it does nothing, which leaves any
	 * logging or rejection to a subclass.
	 */
	protected void handle(InvalidMessage invalid) {
		;
		;
	}
	/**
	 * Each overload below receives a message already cast to its parameter type, so an override
	 * can use that type's accessors without checking or casting again. The argument is never null
	 * when it comes from the dispatcher, because a null message fails earlier when its tag is
	 * read.
	 */
	protected void handle(AdministratorCreateUserError error) {
		;
	}
	protected void handle(AdministratorCreateUserRequest request) {
		;
	}
	protected void handle(AdministratorCreateUserResponse response) {
		;
	}
	/**
	 * Each form of an archive operation is a separate overload with its own tag. Overriding only
	 * the request form leaves the error, notification and response forms doing nothing.
	 */
	protected void handle(ArchiveCreateError error) {
		;
	}
	protected void handle(ArchiveCreateNotification notification) {
		;
	}
	protected void handle(ArchiveCreateRequest request) {
		;
	}
	protected void handle(ArchiveCreateResponse response) {
		;
	}
	protected void handle(ArchiveDeleteError error) {
		;
	}
	protected void handle(ArchiveDeleteNotification notification) {
		;
	}
	protected void handle(ArchiveDeleteRequest request) {
		;
	}
	protected void handle(ArchiveDeleteResponse response) {
		;
	}
	protected void handle(ArchiveUpdateError error) {
		;
	}
	protected void handle(ArchiveUpdateNotification notification) {
		;
	}
	protected void handle(ArchiveUpdateRequest request) {
		;
	}
	protected void handle(ArchiveUpdateResponse response) {
		;
	}
	/**
	 * Client overloads are reached only through the client tags in the switch. The parameter name
	 * reflects the form but plays no part in dispatch, which depends only on the declared type.
	 */
	protected void handle(ClientCloseError error) {
		;
	}
	protected void handle(ClientCloseNotification notification) {
		;
	}
	protected void handle(ClientCloseRequest request) {
		;
	}
	protected void handle(ClientCloseResponse response) {
		;
	}
	/**
	 * The connect operation has no notification overload, matching the three connect cases in the
	 * switch.
	 */
	protected void handle(ClientConnectError error) {
		;
	}
	protected void handle(ClientConnectRequest request) {
		;
	}
	protected void handle(ClientConnectResponse response) {
		;
	}
	protected void handle(ClientKeepAliveError error) {
		;
	}
	protected void handle(ClientKeepAliveRequest request) {
		;
	}
	protected void handle(ClientKeepAliveResponse response) {
		;
	}
	/**
	 * Group overloads follow the case list, one per tag. An override must match the declared group
	 * type exactly, for example GroupAddMemberRequest, to be called.
	 */
	protected void handle(GroupAddArchiveError error) {
		;
	}
	protected void handle(GroupAddArchiveNotification notification) {
		;
	}
	protected void handle(GroupAddArchiveRequest request) {
		;
	}
	protected void handle(GroupAddArchiveResponse response) {
		;
	}
	protected void handle(GroupAddMemberError error) {
		;
	}
	protected void handle(GroupAddMemberNotification notification) {
		;
	}
	protected void handle(GroupAddMemberRequest request) {
		;
	}
	protected void handle(GroupAddMemberResponse response) {
		;
	}
	protected void handle(GroupAddStreamError error) {
		;
	}
	protected void handle(GroupAddStreamNotification notification) {
		;
	}
	protected void handle(GroupAddStreamRequest request) {
		;
	}
	protected void handle(GroupAddStreamResponse response) {
		;
	}
	/**
	 * Group create has only three overloads; there is no notification form to override for it.
	 */
	protected void handle(GroupCreateError error) {
		;
	}
	protected void handle(GroupCreateRequest request) {
		;
	}
	protected void handle(GroupCreateResponse response) {
		;
	}
	protected void handle(GroupDeleteError error) {
		;
	}
	protected void handle(GroupDeleteNotification notification) {
		;
	}
	protected void handle(GroupDeleteRequest request) {
		;
	}
	protected void handle(GroupDeleteResponse response) {
		;
	}
	protected void handle(GroupFindError error) {
		;
	}
	protected void handle(GroupFindRequest request) {
		;
	}
	protected void handle(GroupFindResponse response) {
		;
	}
	protected void handle(GroupGetArchivesError error) {
		;
	}
	protected void handle(GroupGetArchivesRequest request) {
		;
	}
	protected void handle(GroupGetArchivesResponse response) {
		;
	}
	protected void handle(GroupGetMembersError error) {
		;
	}
	protected void handle(GroupGetMembersRequest request) {
		;
	}
	protected void handle(GroupGetMembersResponse response) {
		;
	}
	protected void handle(GroupGetStreamsError error) {
		;
	}
	protected void handle(GroupGetStreamsRequest request) {
		;
	}
	protected void handle(GroupGetStreamsResponse response) {
		;
	}
	protected void handle(GroupRemoveMemberError error) {
		;
	}
	protected void handle(GroupRemoveMemberNotification notification) {
		;
	}
	protected void handle(GroupRemoveMemberRequest request) {
		;
	}
	protected void handle(GroupRemoveMemberResponse response) {
		;
	}
	protected void handle(GroupRemoveStreamError error) {
		;
	}
	protected void handle(GroupRemoveStreamNotification notification) {
		;
	}
	protected void handle(GroupRemoveStreamRequest request) {
		;
	}
	protected void handle(GroupRemoveStreamResponse response) {
		;
	}
	protected void handle(GroupUpdateError error) {
		;
	}
	protected void handle(GroupUpdateNotification notification) {
		;
	}
	protected void handle(GroupUpdateRequest request) {
		;
	}
	protected void handle(GroupUpdateResponse response) {
		;
	}
	/**
	 * The shutdown family is dispatched by five tags, each to its own overload. A subclass that
	 * reacts to shutdown in every form must override all five.
	 */
	protected void handle(ServerGetTimeError error) {
		;
	}
	protected void handle(ServerGetTimeRequest request) {
		;
	}
	protected void handle(ServerGetTimeResponse response) {
		;
	}
	protected void handle(ServerGetVersionError error) {
		;
	}
	protected void handle(ServerGetVersionRequest request) {
		;
	}
	protected void handle(ServerGetVersionResponse response) {
		;
	}
	protected void handle(ServerShutdownError error) {
		;
	}
	protected void handle(ServerShutdownNotification notification) {
		;
	}
	protected void handle(ServerShutdownRequest request) {
		;
	}
	protected void handle(ServerShutdownResponse response) {
		;
	}
	/**
	 * Called only for the SERVER_SHUTDOWN_SOLICITATION tag; no other family uses a solicitation
	 * form.
	 */
	protected void handle(ServerShutdownSolicitation solicitation) {
		;
	}
	/**
	 * Stream control overloads take types from the control.stream package. These are distinct from
	 * StreamError and StreamData further down, which come from the data.stream package and have
	 * their own tags.
	 */
	protected void handle(StreamAddConsumerError error) {
		;
	}
	protected void handle(StreamAddConsumerNotification notification) {
		;
	}
	protected void handle(StreamAddConsumerRequest request) {
		;
	}
	protected void handle(StreamAddConsumerResponse response) {
		;
	}
	protected void handle(StreamCreateError error) {
		;
	}
	protected void handle(StreamCreateRequest request) {
		;
	}
	protected void handle(StreamCreateResponse response) {
		;
	}
	protected void handle(StreamDeleteError error) {
		;
	}
	protected void handle(StreamDeleteNotification notification) {
		;
	}
	protected void handle(StreamDeleteRequest request) {
		;
	}
	protected void handle(StreamDeleteResponse response) {
		;
	}
	protected void handle(StreamFindError error) {
		;
	}
	protected void handle(StreamFindRequest request) {
		;
	}
	protected void handle(StreamFindResponse response) {
		;
	}
	protected void handle(StreamGetConsumersError error) {
		;
	}
	protected void handle(StreamGetConsumersRequest request) {
		;
	}
	protected void handle(StreamGetConsumersResponse response) {
		;
	}
	protected void handle(StreamRemoveConsumerError error) {
		;
	}
	protected void handle(StreamRemoveConsumerNotification notification) {
		;
	}
	protected void handle(StreamRemoveConsumerRequest request) {
		;
	}
	protected void handle(StreamRemoveConsumerResponse response) {
		;
	}
	protected void handle(StreamUpdateError error) {
		;
	}
	protected void handle(StreamUpdateNotification notification) {
		;
	}
	protected void handle(StreamUpdateRequest request) {
		;
	}
	protected void handle(StreamUpdateResponse response) {
		;
	}
	/**
	 * Each user overload has its own tag, so overriding the request form of an operation does not
	 * cover its error or response form.
	 */
	protected void handle(UserCreateError error) {
		;
	}
	protected void handle(UserCreateRequest request) {
		;
	}
	protected void handle(UserCreateResponse response) {
		;
	}
	protected void handle(UserDeleteError error) {
		;
	}
	protected void handle(UserDeleteNotification notification) {
		;
	}
	protected void handle(UserDeleteRequest request) {
		;
	}
	protected void handle(UserDeleteResponse response) {
		;
	}
	protected void handle(UserFindError error) {
		;
	}
	protected void handle(UserFindRequest request) {
		;
	}
	protected void handle(UserFindResponse response) {
		;
	}
	protected void handle(UserGetGroupsError error) {
		;
	}
	protected void handle(UserGetGroupsRequest request) {
		;
	}
	protected void handle(UserGetGroupsResponse response) {
		;
	}
	/**
	 * Login and logout have only error, request and response overloads, with no notification form.
	 */
	protected void handle(UserLoginError error) {
		;
	}
	protected void handle(UserLoginRequest request) {
		;
	}
	protected void handle(UserLoginResponse response) {
		;
	}
	protected void handle(UserLogoutError error) {
		;
	}
	protected void handle(UserLogoutRequest request) {
		;
	}
	protected void handle(UserLogoutResponse response) {
		;
	}
	protected void handle(UserSetPasswordError error) {
		;
	}
	protected void handle(UserSetPasswordRequest request) {
		;
	}
	protected void handle(UserSetPasswordResponse response) {
		;
	}
	protected void handle(UserSynchronizeError error) {
		;
	}
	protected void handle(UserSynchronizeRequest request) {
		;
	}
	protected void handle(UserSynchronizeResponse response) {
		;
	}
	protected void handle(UserUpdateError error) {
		;
	}
	protected void handle(UserUpdateNotification notification) {
		;
	}
	protected void handle(UserUpdateRequest request) {
		;
	}
	protected void handle(UserUpdateResponse response) {
		;
	}
	/**
	 * Receives messages tagged STREAM_DATA. Like the other overloads, it does nothing until a
	 * subclass overrides it.
	 */
	protected void handle(StreamData data) {
		;
	}
	/**
	 * Receives messages tagged STREAM_ERROR. That is a different type and tag from
	 * StreamCreateError and the other control-stream errors above, so an override here does not
	 * see those.
	 */
	protected void handle(StreamError error) {
		;
	}
	/**
	 * Public hook run after every dispatch that completes without an exception, including the
	 * default branch; it does nothing here. An override receives the same message object that was
	 * passed to handle.
	 */
	public void postHandle(Message message) {
		;
	}
	/**
	 * Public hook run first on every call to handle(Message), before the tag is read; it does
	 * nothing here. An exception thrown from an override stops dispatch, so neither the overload
	 * nor postHandle runs.
	 */
	public void preHandle(Message message) {
		;
	}

}
