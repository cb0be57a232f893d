/*
 * Turns a raw byte payload into a typed message object. The caller supplies the message type
 * rather than it being read from the bytes. The parse method switches on that type and hands the
 * bytes to the static fromValue factory of the matching class, spanning administrator, archive,
 * client, group, server, stream and user control messages plus stream data and stream error. A
 * JsonSyntaxException from a factory becomes an InvalidMessage holding the type and original
 * bytes, while a type with no case is logged at SEVERE and returns null. Each parser gets its Gson
 * from the helper at construction, and only the static logger is shared across instances.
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
import com.cyvavia.media.util.gson.GsonHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * An implementation for parsing messages.
 *
 */
public class MessageParser {
	/**
	 * A single logger named after the class and shared by every parser instance; within parse it
	 * is written to only from the default branch, when the given type has no matching case.
	 */
	private final static Logger logger = Logger.getLogger(MessageParser.class.getName());

	/**
	 * Internal gson instance needed for message serialization and deserialization
	 */
	protected Gson gson;

	/**
	 * Constructor
	 */
	public MessageParser() {
		// Filled once per parser from the shared helper, so every instance takes its Gson setup
		// from one place; the field is protected and not final, so subclasses can read it or
		// assign another instance after this constructor runs.
		gson = GsonHelper.newGson();
	}

	/**
	 * Parses the given bytes into the message of the given type; bytes that
	 * cannot be parsed yield an invalid message.
	 */
	public Message parse(MessageType type, byte[] value) {
		// Left unassigned so the compiler's definite-assignment check proves that every path
		// reaching the return sets a value, whether that path is a case, the default or the catch;
		// a new case that only breaks without assigning would not compile.
		Message message;
		// The try wraps the whole switch, so one handler covers every factory call. Only
		// JsonSyntaxException is caught here, and any other unchecked exception a factory throws
		// leaves parse and reaches the caller unchanged.
		try {
			// A null type makes the switch throw NullPointerException before any case runs, and
			// the catch below does not handle it, so callers must pass a non-null type. Each label
			// names one enum constant and Java rejects duplicate labels, so a constant maps to at
			// most one factory; the grouping and order of cases are for reading only and do not
			// change which branch runs.
			switch (type) {
				case UNKNOWN:
					// UNKNOWN has its own class and is parsed like any other type. A constant with
					// no case at all behaves differently: it reaches the default and yields null
					// instead of a message.
					message = UnknownMessage.fromValue(value);
					break;

				case ADMINISTRATOR_CREATE_USER_ERROR:
					// Every case keeps one shape: call the matching class's static fromValue with
					// the given bytes, assign the result, then break. The break matters because
					// Java cases fall through. Without the break after this call, an
					// ADMINISTRATOR_CREATE_USER_ERROR payload would be parsed here and then parsed
					// again by AdministratorCreateUserRequest.fromValue, which would overwrite
					// message and return the wrong class.
					message = AdministratorCreateUserError.fromValue(value);
					break;
				case ADMINISTRATOR_CREATE_USER_REQUEST:
					message = AdministratorCreateUserRequest.fromValue(value);
					break;
				case ADMINISTRATOR_CREATE_USER_RESPONSE:
					message = AdministratorCreateUserResponse.fromValue(value);
					break;

				// The archive create, delete and update operations each map four kinds, error,
				// notification, request and response, always in that order within the operation.
				case ARCHIVE_CREATE_ERROR:
					message = ArchiveCreateError.fromValue(value);
					break;
				case ARCHIVE_CREATE_NOTIFICATION:
					message = ArchiveCreateNotification.fromValue(value);
					break;
				case ARCHIVE_CREATE_REQUEST:
					message = ArchiveCreateRequest.fromValue(value);
					break;
				case ARCHIVE_CREATE_RESPONSE:
					message = ArchiveCreateResponse.fromValue(value);
					break;

				// The delete cases mirror the create cases one-for-one, so another archive
				// operation would follow the same four-case pattern with a break after each
				// assignment.
				case ARCHIVE_DELETE_ERROR:
					message = ArchiveDeleteError.fromValue(value);
					break;
				case ARCHIVE_DELETE_NOTIFICATION:
					message = ArchiveDeleteNotification.fromValue(value);
					break;
				case ARCHIVE_DELETE_REQUEST:
					message = ArchiveDeleteRequest.fromValue(value);
					break;
				case ARCHIVE_DELETE_RESPONSE:
					message = ArchiveDeleteResponse.fromValue(value);
					break;

				case ARCHIVE_UPDATE_ERROR:
					message = ArchiveUpdateError.fromValue(value);
					break;
				case ARCHIVE_UPDATE_NOTIFICATION:
					message = ArchiveUpdateNotification.fromValue(value);
					break;
				case ARCHIVE_UPDATE_REQUEST:
					message = ArchiveUpdateRequest.fromValue(value);
					break;
				case ARCHIVE_UPDATE_RESPONSE:
					message = ArchiveUpdateResponse.fromValue(value);
					break;

				// Client close is the only client operation here with a notification case; connect
				// and keep-alive below map just error, request and response.
				case CLIENT_CLOSE_ERROR:
					message = ClientCloseError.fromValue(value);
					break;
				case CLIENT_CLOSE_NOTIFICATION:
					message = ClientCloseNotification.fromValue(value);
					break;
				case CLIENT_CLOSE_REQUEST:
					message = ClientCloseRequest.fromValue(value);
					break;
				case CLIENT_CLOSE_RESPONSE:
					message = ClientCloseResponse.fromValue(value);
					break;

				case CLIENT_CONNECT_ERROR:
					message = ClientConnectError.fromValue(value);
					break;
				case CLIENT_CONNECT_REQUEST:
					message = ClientConnectRequest.fromValue(value);
					break;
				case CLIENT_CONNECT_RESPONSE:
					message = ClientConnectResponse.fromValue(value);
					break;

				case CLIENT_KEEP_ALIVE_ERROR:
					message = ClientKeepAliveError.fromValue(value);
					break;
				case CLIENT_KEEP_ALIVE_REQUEST:
					message = ClientKeepAliveRequest.fromValue(value);
					break;
				case CLIENT_KEEP_ALIVE_RESPONSE:
					message = ClientKeepAliveResponse.fromValue(value);
					break;

				// The group operations that change membership or contents map four kinds each,
				// including a notification. These are adding archives, adding or removing members
				// and streams, plus delete and update.
				case GROUP_ADD_ARCHIVE_ERROR:
					message = GroupAddArchiveError.fromValue(value);
					break;
				case GROUP_ADD_ARCHIVE_NOTIFICATION:
					message = GroupAddArchiveNotification.fromValue(value);
					break;
				case GROUP_ADD_ARCHIVE_REQUEST:
					message = GroupAddArchiveRequest.fromValue(value);
					break;
				case GROUP_ADD_ARCHIVE_RESPONSE:
					message = GroupAddArchiveResponse.fromValue(value);
					break;

				case GROUP_ADD_MEMBER_ERROR:
					message = GroupAddMemberError.fromValue(value);
					break;
				case GROUP_ADD_MEMBER_NOTIFICATION:
					message = GroupAddMemberNotification.fromValue(value);
					break;
				case GROUP_ADD_MEMBER_REQUEST:
					message = GroupAddMemberRequest.fromValue(value);
					break;
				case GROUP_ADD_MEMBER_RESPONSE:
					message = GroupAddMemberResponse.fromValue(value);
					break;

				case GROUP_ADD_STREAM_ERROR:
					message = GroupAddStreamError.fromValue(value);
					break;
				case GROUP_ADD_STREAM_NOTIFICATION:
					message = GroupAddStreamNotification.fromValue(value);
					break;
				case GROUP_ADD_STREAM_REQUEST:
					message = GroupAddStreamRequest.fromValue(value);
					break;
				case GROUP_ADD_STREAM_RESPONSE:
					message = GroupAddStreamResponse.fromValue(value);
					break;

				// Group create maps only error, request and response; unlike delete and update it
				// has no notification case here.
				case GROUP_CREATE_ERROR:
					message = GroupCreateError.fromValue(value);
					break;
				case GROUP_CREATE_REQUEST:
					message = GroupCreateRequest.fromValue(value);
					break;
				case GROUP_CREATE_RESPONSE:
					message = GroupCreateResponse.fromValue(value);
					break;

				case GROUP_DELETE_ERROR:
					message = GroupDeleteError.fromValue(value);
					break;
				case GROUP_DELETE_NOTIFICATION:
					message = GroupDeleteNotification.fromValue(value);
					break;
				case GROUP_DELETE_REQUEST:
					message = GroupDeleteRequest.fromValue(value);
					break;
				case GROUP_DELETE_RESPONSE:
					message = GroupDeleteResponse.fromValue(value);
					break;
				// The remove-member cases follow the delete cases directly, away from the
				// remove-stream cases further down. Placement inside a switch has no effect on
				// matching, so moving them would change nothing at run time.
				case GROUP_REMOVE_MEMBER_ERROR:
					message = GroupRemoveMemberError.fromValue(value);
					break;
				case GROUP_REMOVE_MEMBER_NOTIFICATION:
					message = GroupRemoveMemberNotification.fromValue(value);
					break;
				case GROUP_REMOVE_MEMBER_REQUEST:
					message = GroupRemoveMemberRequest.fromValue(value);
					break;
				case GROUP_REMOVE_MEMBER_RESPONSE:
					message = GroupRemoveMemberResponse.fromValue(value);
					break;

				// Find and the three get operations for archives, members and streams map error,
				// request and response only, with no notification case.
				case GROUP_FIND_ERROR:
					message = GroupFindError.fromValue(value);
					break;
				case GROUP_FIND_REQUEST:
					message = GroupFindRequest.fromValue(value);
					break;
				case GROUP_FIND_RESPONSE:
					message = GroupFindResponse.fromValue(value);
					break;

				case GROUP_GET_ARCHIVES_ERROR:
					message = GroupGetArchivesError.fromValue(value);
					break;
				case GROUP_GET_ARCHIVES_REQUEST:
					message = GroupGetArchivesRequest.fromValue(value);
					break;
				case GROUP_GET_ARCHIVES_RESPONSE:
					message = GroupGetArchivesResponse.fromValue(value);
					break;

				case GROUP_GET_MEMBERS_ERROR:
					message = GroupGetMembersError.fromValue(value);
					break;
				case GROUP_GET_MEMBERS_REQUEST:
					message = GroupGetMembersRequest.fromValue(value);
					break;
				case GROUP_GET_MEMBERS_RESPONSE:
					message = GroupGetMembersResponse.fromValue(value);
					break;

				// The get-streams cases end the read-only group lookups; the remove-stream cases
				// that follow return to the four-kind shape with a notification.
				case GROUP_GET_STREAMS_ERROR:
					message = GroupGetStreamsError.fromValue(value);
					break;
				case GROUP_GET_STREAMS_REQUEST:
					message = GroupGetStreamsRequest.fromValue(value);
					break;
				case GROUP_GET_STREAMS_RESPONSE:
					message = GroupGetStreamsResponse.fromValue(value);
					break;

				case GROUP_REMOVE_STREAM_ERROR:
					message = GroupRemoveStreamError.fromValue(value);
					break;
				case GROUP_REMOVE_STREAM_NOTIFICATION:
					message = GroupRemoveStreamNotification.fromValue(value);
					break;
				case GROUP_REMOVE_STREAM_REQUEST:
					message = GroupRemoveStreamRequest.fromValue(value);
					break;
				case GROUP_REMOVE_STREAM_RESPONSE:
					message = GroupRemoveStreamResponse.fromValue(value);
					break;

				case GROUP_UPDATE_ERROR:
					message = GroupUpdateError.fromValue(value);
					break;
				case GROUP_UPDATE_NOTIFICATION:
					message = GroupUpdateNotification.fromValue(value);
					break;
				case GROUP_UPDATE_REQUEST:
					message = GroupUpdateRequest.fromValue(value);
					break;
				case GROUP_UPDATE_RESPONSE:
					message = GroupUpdateResponse.fromValue(value);
					break;

				// Get-time and get-version map three kinds each. The shutdown operation below is
				// the only one with five, adding a solicitation case next to the usual four.
				case SERVER_GET_TIME_ERROR:
					message = ServerGetTimeError.fromValue(value);
					break;
				case SERVER_GET_TIME_REQUEST:
					message = ServerGetTimeRequest.fromValue(value);
					break;
				case SERVER_GET_TIME_RESPONSE:
					message = ServerGetTimeResponse.fromValue(value);
					break;

				case SERVER_GET_VERSION_ERROR:
					message = ServerGetVersionError.fromValue(value);
					break;
				case SERVER_GET_VERSION_REQUEST:
					message = ServerGetVersionRequest.fromValue(value);
					break;
				case SERVER_GET_VERSION_RESPONSE:
					message = ServerGetVersionResponse.fromValue(value);
					break;

				case SERVER_SHUTDOWN_ERROR:
					message = ServerShutdownError.fromValue(value);
					break;
				case SERVER_SHUTDOWN_NOTIFICATION:
					message = ServerShutdownNotification.fromValue(value);
					break;
				case SERVER_SHUTDOWN_REQUEST:
					message = ServerShutdownRequest.fromValue(value);
					break;
				case SERVER_SHUTDOWN_RESPONSE:
					message = ServerShutdownResponse.fromValue(value);
					break;
				// Solicitation appears only in the shutdown family, and it is parsed exactly like
				// the other kinds, through its own class's fromValue.
				case SERVER_SHUTDOWN_SOLICITATION:
					message = ServerShutdownSolicitation.fromValue(value);
					break;

				// In the stream family, add-consumer, delete, remove-consumer and update map four
				// kinds including a notification, while create, find and get-consumers map three.
				case STREAM_ADD_CONSUMER_ERROR:
					message = StreamAddConsumerError.fromValue(value);
					break;
				case STREAM_ADD_CONSUMER_NOTIFICATION:
					message = StreamAddConsumerNotification.fromValue(value);
					break;
				case STREAM_ADD_CONSUMER_REQUEST:
					message = StreamAddConsumerRequest.fromValue(value);
					break;
				case STREAM_ADD_CONSUMER_RESPONSE:
					message = StreamAddConsumerResponse.fromValue(value);
					break;

				case STREAM_CREATE_ERROR:
					message = StreamCreateError.fromValue(value);
					break;
				case STREAM_CREATE_REQUEST:
					message = StreamCreateRequest.fromValue(value);
					break;
				case STREAM_CREATE_RESPONSE:
					message = StreamCreateResponse.fromValue(value);
					break;

				case STREAM_DELETE_ERROR:
					message = StreamDeleteError.fromValue(value);
					break;
				case STREAM_DELETE_NOTIFICATION:
					message = StreamDeleteNotification.fromValue(value);
					break;
				case STREAM_DELETE_REQUEST:
					message = StreamDeleteRequest.fromValue(value);
					break;
				case STREAM_DELETE_RESPONSE:
					message = StreamDeleteResponse.fromValue(value);
					break;

				case STREAM_FIND_ERROR:
					message = StreamFindError.fromValue(value);
					break;
				case STREAM_FIND_REQUEST:
					message = StreamFindRequest.fromValue(value);
					break;
				case STREAM_FIND_RESPONSE:
					message = StreamFindResponse.fromValue(value);
					break;

				case STREAM_GET_CONSUMERS_ERROR:
					message = StreamGetConsumersError.fromValue(value);
					break;
				case STREAM_GET_CONSUMERS_REQUEST:
					message = StreamGetConsumersRequest.fromValue(value);
					break;
				case STREAM_GET_CONSUMERS_RESPONSE:
					message = StreamGetConsumersResponse.fromValue(value);
					break;

				case STREAM_REMOVE_CONSUMER_ERROR:
					message = StreamRemoveConsumerError.fromValue(value);
					break;
				case STREAM_REMOVE_CONSUMER_NOTIFICATION:
					message = StreamRemoveConsumerNotification.fromValue(value);
					break;
				case STREAM_REMOVE_CONSUMER_REQUEST:
					message = StreamRemoveConsumerRequest.fromValue(value);
					break;
				case STREAM_REMOVE_CONSUMER_RESPONSE:
					message = StreamRemoveConsumerResponse.fromValue(value);
					break;

				case STREAM_UPDATE_ERROR:
					message = StreamUpdateError.fromValue(value);
					break;
				case STREAM_UPDATE_NOTIFICATION:
					message = StreamUpdateNotification.fromValue(value);
					break;
				case STREAM_UPDATE_REQUEST:
					message = StreamUpdateRequest.fromValue(value);
					break;
				case STREAM_UPDATE_RESPONSE:
					message = StreamUpdateResponse.fromValue(value);
					break;

				// In the user family, only delete and update have a notification case. Create,
				// find, get-groups, login, logout, set-password and synchronize map just error,
				// request and response.
				case USER_CREATE_ERROR:
					message = UserCreateError.fromValue(value);
					break;
				case USER_CREATE_REQUEST:
					message = UserCreateRequest.fromValue(value);
					break;
				case USER_CREATE_RESPONSE:
					message = UserCreateResponse.fromValue(value);
					break;

				case USER_DELETE_ERROR:
					message = UserDeleteError.fromValue(value);
					break;
				case USER_DELETE_NOTIFICATION:
					message = UserDeleteNotification.fromValue(value);
					break;
				case USER_DELETE_REQUEST:
					message = UserDeleteRequest.fromValue(value);
					break;
				case USER_DELETE_RESPONSE:
					message = UserDeleteResponse.fromValue(value);
					break;

				// Each of these three-kind operations has no notification label. A notification
				// constant for any of them would need its own case here, or it would reach the
				// default and come back as null.
				case USER_FIND_ERROR:
					message = UserFindError.fromValue(value);
					break;
				case USER_FIND_REQUEST:
					message = UserFindRequest.fromValue(value);
					break;
				case USER_FIND_RESPONSE:
					message = UserFindResponse.fromValue(value);
					break;

				case USER_GET_GROUPS_ERROR:
					message = UserGetGroupsError.fromValue(value);
					break;
				case USER_GET_GROUPS_REQUEST:
					message = UserGetGroupsRequest.fromValue(value);
					break;
				case USER_GET_GROUPS_RESPONSE:
					message = UserGetGroupsResponse.fromValue(value);
					break;

				case USER_LOGIN_ERROR:
					message = UserLoginError.fromValue(value);
					break;
				case USER_LOGIN_REQUEST:
					message = UserLoginRequest.fromValue(value);
					break;
				case USER_LOGIN_RESPONSE:
					message = UserLoginResponse.fromValue(value);
					break;

				case USER_LOGOUT_ERROR:
					message = UserLogoutError.fromValue(value);
					break;
				case USER_LOGOUT_REQUEST:
					message = UserLogoutRequest.fromValue(value);
					break;
				case USER_LOGOUT_RESPONSE:
					message = UserLogoutResponse.fromValue(value);
					break;

				case USER_SET_PASSWORD_ERROR:
					message = UserSetPasswordError.fromValue(value);
					break;
				case USER_SET_PASSWORD_REQUEST:
					message = UserSetPasswordRequest.fromValue(value);
					break;
				case USER_SET_PASSWORD_RESPONSE:
					message = UserSetPasswordResponse.fromValue(value);
					break;

				case USER_SYNCHRONIZE_ERROR:
					message = UserSynchronizeError.fromValue(value);
					break;
				case USER_SYNCHRONIZE_REQUEST:
					message = UserSynchronizeRequest.fromValue(value);
					break;
				case USER_SYNCHRONIZE_RESPONSE:
					message = UserSynchronizeResponse.fromValue(value);
					break;

				case USER_UPDATE_ERROR:
					message = UserUpdateError.fromValue(value);
					break;
				case USER_UPDATE_NOTIFICATION:
					message = UserUpdateNotification.fromValue(value);
					break;
				case USER_UPDATE_REQUEST:
					message = UserUpdateRequest.fromValue(value);
					break;
				case USER_UPDATE_RESPONSE:
					message = UserUpdateResponse.fromValue(value);
					break;

				// Stream data and stream error come from the data stream package rather than a
				// control package. They still go through the same call and the same catch, so
				// stream data that makes its factory throw JsonSyntaxException also becomes an
				// InvalidMessage.
				case STREAM_DATA:
					message = StreamData.fromValue(value);
					break;
				// STREAM_ERROR is a separate constant from the per-operation errors such as
				// STREAM_CREATE_ERROR above. Each constant selects its own class, so the two are
				// never parsed by the same factory.
				case STREAM_ERROR:
					message = StreamError.fromValue(value);
					break;

				// Reached by any MessageType constant that has no case above, for example one
				// added to the enum without a matching case here. The type's toString goes into
				// the log text and no exception is raised, so such a gap shows up only in the log
				// and as a null result.
				default:
					logger.log(Level.SEVERE, "Unknown Message Type: " + type.toString());
					// Null is returned rather than an InvalidMessage, so a caller that does not
					// check for null will fail later, when it first uses the result.
					message = null;
			}
		} catch (JsonSyntaxException e) {
			// Replaces what the switch would have produced, since a case's assignment never
			// completes once its factory throws. For example, if ARCHIVE_CREATE_REQUEST is passed
			// with bytes that make its factory throw JsonSyntaxException, the caller gets
			// InvalidMessage.fromValue(ARCHIVE_CREATE_REQUEST, value) back, carrying the same type
			// and byte array, instead of an exception.
			message = InvalidMessage.fromValue(type, value);
		}
		// The result is whatever the chosen factory returned, an InvalidMessage from the catch, or
		// null from the default. Exceptions other than JsonSyntaxException never reach this line.
		return message;
	}
}
