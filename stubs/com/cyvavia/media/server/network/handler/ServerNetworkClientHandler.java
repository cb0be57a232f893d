// STUB: stand-in for the media server's request handling, which the tree does not hold.
// It answers the client's requests from a ServerModel (SQLite), keeps a userId -> connection map
// for the online users, sends notifications to the other online members, and relays StreamData
// from a producer to the stream's consumers. Used with SocketServer on 127.0.0.1.
package com.cyvavia.media.server.network.handler;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.api.KeepAlive;
import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.message.control.client.ClientCloseRequest;
import com.cyvavia.media.core.message.control.client.ClientCloseResponse;
import com.cyvavia.media.core.message.control.client.ClientConnectRequest;
import com.cyvavia.media.core.message.control.client.ClientConnectResponse;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveRequest;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveResponse;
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
import com.cyvavia.media.core.message.control.group.GroupGetMembersError;
import com.cyvavia.media.core.message.control.group.GroupGetMembersRequest;
import com.cyvavia.media.core.message.control.group.GroupGetMembersResponse;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsError;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsRequest;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsResponse;
import com.cyvavia.media.core.message.control.server.ServerGetTimeRequest;
import com.cyvavia.media.core.message.control.server.ServerGetTimeResponse;
import com.cyvavia.media.core.message.control.server.ServerGetVersionRequest;
import com.cyvavia.media.core.message.control.server.ServerGetVersionResponse;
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
import com.cyvavia.media.core.message.control.user.UserGetGroupsError;
import com.cyvavia.media.core.message.control.user.UserGetGroupsRequest;
import com.cyvavia.media.core.message.control.user.UserGetGroupsResponse;
import com.cyvavia.media.core.message.control.user.UserLoginError;
import com.cyvavia.media.core.message.control.user.UserLoginRequest;
import com.cyvavia.media.core.message.control.user.UserLoginResponse;
import com.cyvavia.media.core.message.control.user.UserLogoutError;
import com.cyvavia.media.core.message.control.user.UserLogoutRequest;
import com.cyvavia.media.core.message.control.user.UserLogoutResponse;
import com.cyvavia.media.core.message.control.user.UserSynchronizeError;
import com.cyvavia.media.core.message.control.user.UserSynchronizeRequest;
import com.cyvavia.media.core.message.control.user.UserSynchronizeResponse;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.model.main.server.ServerModel;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientHandler;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.util.time.TimeFormat;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerNetworkClientHandler implements NetworkClientHandler {

	private static final Logger logger = Logger.getLogger(ServerNetworkClientHandler.class.getName());

	protected final ServerModel model;

	/** userId -> connection of each logged-in user */
	protected final Map<Long, NetworkClient> sessions = new ConcurrentHashMap<>();

	/** connection -> userId */
	protected final Map<NetworkClient, Long> users = new ConcurrentHashMap<>();

	/** one request handler per connection */
	protected final Map<NetworkClient, RequestHandler> handlers = new ConcurrentHashMap<>();

	public ServerNetworkClientHandler(ServerModel model) {
		this.model = model;
	}

	public ServerModel getModel() {
		return model;
	}

	public NetworkClient getSession(long userId) {
		return sessions.get(userId);
	}

	@Override
	public void handleAccepted(NetworkClient networkClient) {
		handlers.computeIfAbsent(networkClient, RequestHandler::new);
	}

	@Override
	public void handleClosed(NetworkClient networkClient) {
		handlers.remove(networkClient);
		Long userId = users.remove(networkClient);
		if (userId != null) {
			sessions.remove(userId, networkClient);
			endSession(userId);
		}
	}

	/**
	 * A user who drops the connection is logged out and stops consuming streams.
	 */
	protected void endSession(long userId) {
		synchronized (model) {
			try {
				for (Stream stream : model.findStreamsWithConsumer(userId)) {
					model.removeConsumerFromStream(stream.getId(), userId);
				}
				model.logoutUser(userId);
			} catch (AgisMediaException | SQLException e) {
				logger.log(Level.WARNING, null, e);
			}
		}
	}

	@Override
	public void handleRead(NetworkClient networkClient, Message message) {
		// the read task may deliver a request before handleAccepted has run
		if (message != null && !networkClient.isClosed()) {
			handlers.computeIfAbsent(networkClient, RequestHandler::new).handle(message);
		}
	}

	@Override
	public void handleClosing(NetworkClient networkClient) {
	}

	@Override
	public void handleClosing(NetworkClient networkClient, Exception exception) {
	}

	@Override
	public void handleConnected(NetworkClient networkClient) {
	}

	@Override
	public void handleConnecting(NetworkClient networkClient) {
	}

	@Override
	public void handleConnecting(NetworkClient networkClient, Exception exception) {
	}

	@Override
	public void handleKeepAlive(NetworkClient networkClient) {
	}

	@Override
	public void handleKeepAlive(NetworkClient networkClient, ClientKeepAliveException exception) {
		logger.info("keep-alive timeout of " + networkClient);
	}

	@Override
	public void handleRead(NetworkClient networkClient, Exception exception) {
	}

	@Override
	public void handleReadEof(NetworkClient networkClient) {
	}

	@Override
	public void handleReconnecting(NetworkClient networkClient) {
	}

	@Override
	public void handleWrite(NetworkClient networkClient, Message message) {
	}

	@Override
	public void handleWrite(NetworkClient networkClient, Message message, Exception exception) {
	}

	protected static void send(NetworkClient client, Message message) {
		try {
			client.write(message);
		} catch (IOException e) {
			logger.log(Level.FINE, null, e);
		}
	}

	/**
	 * Sends the message to each listed user who is online, except the one given.
	 */
	protected void sendToUsers(List<Long> userIds, long exceptUserId, Message message) {
		for (Long userId : userIds) {
			if (userId != exceptUserId) {
				NetworkClient client = sessions.get(userId);
				if (client != null) {
					send(client, message);
				}
			}
		}
	}

	/**
	 * Answers the requests of one connection.
	 */
	protected class RequestHandler extends MessageHandler {

		protected final NetworkClient client;

		protected RequestHandler(NetworkClient client) {
			this.client = client;
		}

		protected long userId() {
			Long id = users.get(client);
			return id == null ? User.INVALID_ID : id;
		}

		@Override
		public void handle(Message message) {
			synchronized (model) {
				super.handle(message);
			}
		}

		@Override
		protected void handle(ClientConnectRequest request) {
			KeepAlive keepAlive = request.getBody().getKeepAlive();
			if (keepAlive != null) {
				client.setKeepAlive(keepAlive);
			}
			send(client, new ClientConnectResponse(request.getRequestId(), request.getBody().getRequestTimeMillis(), ApiVersion.CURRENT));
		}

		@Override
		protected void handle(ClientKeepAliveRequest request) {
			send(client, new ClientKeepAliveResponse(request.getRequestId(), request.getBody().getRequestTimeMillis()));
		}

		@Override
		protected void handle(ClientCloseRequest request) {
			send(client, new ClientCloseResponse(request.getRequestId()));
		}

		@Override
		protected void handle(ServerGetTimeRequest request) {
			send(client, new ServerGetTimeResponse(request.getRequestId(), System.currentTimeMillis()));
		}

		@Override
		protected void handle(ServerGetVersionRequest request) {
			send(client, new ServerGetVersionResponse(request.getRequestId(), ApiVersion.CURRENT));
		}

		@Override
		protected void handle(UserCreateRequest request) {
			UserCreateRequest.Body body = request.getBody();
			try {
				User user = model.createUser(body.getUsername(), TimeFormat.formatTimeAsString(), body.getDisplayName(), body.getPassword(), "1");
				List<Long> groupIds = body.getGroupIds() == null ? new ArrayList<>() : body.getGroupIds();
				for (long groupId : groupIds) {
					model.addMemberToGroup(groupId, user.getId());
				}
				send(client, new UserCreateResponse(request.getRequestId(), user, groupIds));
			} catch (AgisMediaException e) {
				send(client, new UserCreateError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new UserCreateError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(UserLoginRequest request) {
			UserLoginRequest.Body body = request.getBody();
			try {
				model.authenticateUser(body.getUsername(), body.getPassword());
				User user = model.loginUser(body.getUsername());
				NetworkClient previous = sessions.put(user.getId(), client);
				if (previous != null && previous != client) {
					users.remove(previous);
				}
				users.put(client, user.getId());
				send(client, new UserLoginResponse(request.getRequestId(), user));
				synchronize(request.getRequestId(), user.getId());
			} catch (AgisMediaException e) {
				send(client, new UserLoginError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new UserLoginError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(UserLogoutRequest request) {
			UserLogoutRequest.Body body = request.getBody();
			try {
				model.logoutUser(body.getUserId());
				users.remove(client);
				sessions.remove(body.getUserId(), client);
				send(client, new UserLogoutResponse(request.getRequestId(), body.getUserId()));
			} catch (AgisMediaException e) {
				send(client, new UserLogoutError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new UserLogoutError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(UserSynchronizeRequest request) {
			UserSynchronizeRequest.Body body = request.getBody();
			try {
				synchronize(request.getRequestId(), body.getUserId());
			} catch (AgisMediaException e) {
				send(client, new UserSynchronizeError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new UserSynchronizeError(e, request.getRequestId(), body));
			}
		}

		/**
		 * Sends the user's groups, each group's members and streams, then the synchronize
		 * response.
		 */
		protected void synchronize(long requestId, long userId) throws AgisMediaException, SQLException {
			List<Group> groups = model.findGroupsWithMember(userId);
			send(client, new UserGetGroupsResponse(requestId, userId, groups));
			for (Group group : groups) {
				send(client, new GroupGetMembersResponse(requestId, group.getId(), model.findMembersOfGroup(group.getId())));
				send(client, new GroupGetStreamsResponse(requestId, group.getId(), model.findStreamsOfGroup(group.getId())));
			}
			send(client, new UserSynchronizeResponse(requestId, userId));
		}

		@Override
		protected void handle(UserGetGroupsRequest request) {
			UserGetGroupsRequest.Body body = request.getBody();
			try {
				send(client, new UserGetGroupsResponse(request.getRequestId(), body.getUserId(), model.findGroupsWithMember(body.getUserId())));
			} catch (AgisMediaException e) {
				send(client, new UserGetGroupsError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new UserGetGroupsError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(GroupCreateRequest request) {
			GroupCreateRequest.Body body = request.getBody();
			try {
				Group group = model.createGroup(body.getOwnerId(), body.getGroupName());
				model.addMemberToGroup(group.getId(), body.getOwnerId());
				send(client, new GroupCreateResponse(request.getRequestId(), body.getOwnerId(), group));
			} catch (AgisMediaException e) {
				send(client, new GroupCreateError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new GroupCreateError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(GroupAddMemberRequest request) {
			GroupAddMemberRequest.Body body = request.getBody();
			try {
				model.addMemberToGroup(body.getGroupId(), body.getMemberId());
				User member = model.findUserByUserId(body.getMemberId());
				send(client, new GroupAddMemberResponse(request.getRequestId(), body.getGroupId(), member));
				sendToUsers(model.findMemberIdsOfGroup(body.getGroupId()), userId(), new GroupAddMemberNotification(body.getGroupId(), member));
			} catch (AgisMediaException e) {
				send(client, new GroupAddMemberError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new GroupAddMemberError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(GroupAddStreamRequest request) {
			GroupAddStreamRequest.Body body = request.getBody();
			try {
				model.addStreamToGroup(body.getGroupId(), body.getStreamId());
				Group group = model.findGroupByGroupId(body.getGroupId());
				Stream stream = model.findStreamByStreamId(body.getStreamId());
				send(client, new GroupAddStreamResponse(request.getRequestId(), group, stream));
				sendToUsers(model.findMemberIdsOfGroup(body.getGroupId()), userId(), new GroupAddStreamNotification(body.getGroupId(), stream));
			} catch (AgisMediaException e) {
				send(client, new GroupAddStreamError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new GroupAddStreamError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(GroupGetMembersRequest request) {
			GroupGetMembersRequest.Body body = request.getBody();
			try {
				send(client, new GroupGetMembersResponse(request.getRequestId(), body.getGroupId(), model.findMembersOfGroup(body.getGroupId())));
			} catch (AgisMediaException e) {
				send(client, new GroupGetMembersError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new GroupGetMembersError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(GroupGetStreamsRequest request) {
			GroupGetStreamsRequest.Body body = request.getBody();
			try {
				send(client, new GroupGetStreamsResponse(request.getRequestId(), body.getGroupId(), model.findStreamsOfGroup(body.getGroupId())));
			} catch (AgisMediaException e) {
				send(client, new GroupGetStreamsError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new GroupGetStreamsError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(StreamCreateRequest request) {
			StreamCreateRequest.Body body = request.getBody();
			try {
				Stream stream = model.createStream(body.getProducerId(), body.getDescription(), StreamStatus.NEW, body.getTrackList(), body.getTelemetry());
				List<Long> groupIds = body.getGroupIds() == null ? new ArrayList<>() : body.getGroupIds();
				for (long groupId : groupIds) {
					model.addStreamToGroup(groupId, stream.getId());
				}
				send(client, new StreamCreateResponse(request.getRequestId(), stream, groupIds));
				for (long groupId : groupIds) {
					sendToUsers(model.findMemberIdsOfGroup(groupId), userId(), new GroupAddStreamNotification(groupId, stream));
				}
			} catch (AgisMediaException e) {
				send(client, new StreamCreateError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new StreamCreateError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(StreamUpdateRequest request) {
			StreamUpdateRequest.Body body = request.getBody();
			try {
				Stream outdated = model.findStreamByStreamId(body.getStreamId());
				model.updateStream(body.getStreamId(), body.getStreamUpdate());
				send(client, new StreamUpdateResponse(request.getRequestId(), outdated, body.getStreamUpdate()));
				sendToUsers(model.findMemberIdsOfGroupsWithStream(body.getStreamId()), userId(), new StreamUpdateNotification(outdated, body.getStreamUpdate()));
			} catch (AgisMediaException e) {
				send(client, new StreamUpdateError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new StreamUpdateError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(StreamDeleteRequest request) {
			StreamDeleteRequest.Body body = request.getBody();
			try {
				Stream stream = model.findStreamByStreamId(body.getStreamId());
				List<Long> memberIds = model.findMemberIdsOfGroupsWithStream(body.getStreamId());
				model.deleteStream(body.getStreamId());
				send(client, new StreamDeleteResponse(request.getRequestId(), stream));
				sendToUsers(memberIds, userId(), new StreamDeleteNotification(stream));
			} catch (AgisMediaException e) {
				send(client, new StreamDeleteError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new StreamDeleteError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(StreamGetConsumersRequest request) {
			StreamGetConsumersRequest.Body body = request.getBody();
			try {
				send(client, new StreamGetConsumersResponse(request.getRequestId(), body.getStreamId(), model.findConsumersOfStream(body.getStreamId())));
			} catch (AgisMediaException e) {
				send(client, new StreamGetConsumersError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new StreamGetConsumersError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(StreamAddConsumerRequest request) {
			StreamAddConsumerRequest.Body body = request.getBody();
			try {
				model.addConsumerToStream(body.getStreamId(), body.getConsumerId());
				User consumer = model.findUserByUserId(body.getConsumerId());
				send(client, new StreamAddConsumerResponse(request.getRequestId(), body.getStreamId(), consumer));
				sendToUsers(model.findMemberIdsOfGroupsWithStream(body.getStreamId()), userId(), new StreamAddConsumerNotification(body.getStreamId(), consumer));
			} catch (AgisMediaException e) {
				send(client, new StreamAddConsumerError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new StreamAddConsumerError(e, request.getRequestId(), body));
			}
		}

		@Override
		protected void handle(StreamRemoveConsumerRequest request) {
			StreamRemoveConsumerRequest.Body body = request.getBody();
			try {
				model.removeConsumerFromStream(body.getStreamId(), body.getConsumerId());
				User consumer = model.findUserByUserId(body.getConsumerId());
				send(client, new StreamRemoveConsumerResponse(request.getRequestId(), body.getStreamId(), body.getConsumerId()));
				sendToUsers(model.findMemberIdsOfGroupsWithStream(body.getStreamId()), userId(), new StreamRemoveConsumerNotification(body.getStreamId(), consumer));
			} catch (AgisMediaException e) {
				send(client, new StreamRemoveConsumerError(e, request.getRequestId(), body));
			} catch (SQLException e) {
				send(client, new StreamRemoveConsumerError(e, request.getRequestId(), body));
			}
		}

		/**
		 * Relays a producer's sample to the stream's consumers who are online.
		 */
		@Override
		protected void handle(StreamData data) {
			try {
				sendToUsers(model.findConsumerIdsOfStream(data.getStreamId()), userId(), data);
			} catch (AgisMediaException | SQLException e) {
				logger.log(Level.FINE, null, e);
			}
		}
	}
}
