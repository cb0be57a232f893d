/*
 * Mirrors server messages into the local ClientModel store, with one handle overload for each
 * message type that the MessageHandler base dispatches. Response handlers apply the change the
 * message carries. Most notification handlers apply the same change and then also record a
 * notification entry through a model.create...Notification call. Model failures are logged and
 * passed to the model's notifier. Bulk handlers run inside a model transaction that is terminated
 * on failure. The startTime field, set at the end of UserLoginResponse handling, is read by later
 * handlers to log milliseconds since login. Stream create, update and delete changes are also
 * pushed to the handler of the network client's message queue.
 */
package com.cyvavia.media.client.network.handler;

import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.GroupAlreadyExistsException;
import com.cyvavia.media.core.exception.GroupAlreadyHasArchiveException;
import com.cyvavia.media.core.exception.GroupAlreadyHasMemberException;
import com.cyvavia.media.core.exception.GroupAlreadyHasStreamException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveMemberException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveStreamException;
import com.cyvavia.media.core.exception.StreamAlreadyExistsException;
import com.cyvavia.media.core.exception.StreamAlreadyHasConsumerException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.StreamDoesNotHaveConsumerException;
import com.cyvavia.media.core.exception.UserAlreadyExistsException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.message.control.administrator.AdministratorCreateUserError;
import com.cyvavia.media.core.message.control.administrator.AdministratorCreateUserResponse;
import com.cyvavia.media.core.message.control.archive.ArchiveDeleteError;
import com.cyvavia.media.core.message.control.archive.ArchiveDeleteNotification;
import com.cyvavia.media.core.message.control.archive.ArchiveDeleteResponse;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateError;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateNotification;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateResponse;
import com.cyvavia.media.core.message.control.client.ClientCloseError;
import com.cyvavia.media.core.message.control.client.ClientCloseResponse;
import com.cyvavia.media.core.message.control.client.ClientConnectError;
import com.cyvavia.media.core.message.control.client.ClientConnectResponse;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveError;
import com.cyvavia.media.core.message.control.client.ClientKeepAliveResponse;
import com.cyvavia.media.core.message.control.group.GroupAddArchiveError;
import com.cyvavia.media.core.message.control.group.GroupAddArchiveNotification;
import com.cyvavia.media.core.message.control.group.GroupAddArchiveResponse;
import com.cyvavia.media.core.message.control.group.GroupAddMemberError;
import com.cyvavia.media.core.message.control.group.GroupAddMemberNotification;
import com.cyvavia.media.core.message.control.group.GroupAddMemberResponse;
import com.cyvavia.media.core.message.control.group.GroupAddStreamError;
import com.cyvavia.media.core.message.control.group.GroupAddStreamNotification;
import com.cyvavia.media.core.message.control.group.GroupAddStreamResponse;
import com.cyvavia.media.core.message.control.group.GroupCreateError;
import com.cyvavia.media.core.message.control.group.GroupCreateResponse;
import com.cyvavia.media.core.message.control.group.GroupDeleteError;
import com.cyvavia.media.core.message.control.group.GroupDeleteNotification;
import com.cyvavia.media.core.message.control.group.GroupDeleteResponse;
import com.cyvavia.media.core.message.control.group.GroupFindError;
import com.cyvavia.media.core.message.control.group.GroupFindResponse;
import com.cyvavia.media.core.message.control.group.GroupGetArchivesError;
import com.cyvavia.media.core.message.control.group.GroupGetArchivesResponse;
import com.cyvavia.media.core.message.control.group.GroupGetMembersError;
import com.cyvavia.media.core.message.control.group.GroupGetMembersResponse;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsError;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsResponse;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberError;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberNotification;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberResponse;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamError;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamNotification;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamResponse;
import com.cyvavia.media.core.message.control.group.GroupUpdateError;
import com.cyvavia.media.core.message.control.group.GroupUpdateNotification;
import com.cyvavia.media.core.message.control.group.GroupUpdateResponse;
import com.cyvavia.media.core.message.control.server.ServerGetTimeError;
import com.cyvavia.media.core.message.control.server.ServerGetTimeResponse;
import com.cyvavia.media.core.message.control.server.ServerGetVersionError;
import com.cyvavia.media.core.message.control.server.ServerGetVersionResponse;
import com.cyvavia.media.core.message.control.server.ServerShutdownNotification;
import com.cyvavia.media.core.message.control.server.ServerShutdownSolicitation;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerError;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerNotification;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerResponse;
import com.cyvavia.media.core.message.control.stream.StreamCreateError;
import com.cyvavia.media.core.message.control.stream.StreamCreateResponse;
import com.cyvavia.media.core.message.control.stream.StreamDeleteError;
import com.cyvavia.media.core.message.control.stream.StreamDeleteNotification;
import com.cyvavia.media.core.message.control.stream.StreamDeleteResponse;
import com.cyvavia.media.core.message.control.stream.StreamFindError;
import com.cyvavia.media.core.message.control.stream.StreamFindResponse;
import com.cyvavia.media.core.message.control.stream.StreamGetConsumersError;
import com.cyvavia.media.core.message.control.stream.StreamGetConsumersResponse;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerError;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerNotification;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerResponse;
import com.cyvavia.media.core.message.control.stream.StreamUpdateError;
import com.cyvavia.media.core.message.control.stream.StreamUpdateNotification;
import com.cyvavia.media.core.message.control.stream.StreamUpdateResponse;
import com.cyvavia.media.core.message.control.user.UserCreateError;
import com.cyvavia.media.core.message.control.user.UserCreateResponse;
import com.cyvavia.media.core.message.control.user.UserDeleteError;
import com.cyvavia.media.core.message.control.user.UserDeleteNotification;
import com.cyvavia.media.core.message.control.user.UserDeleteResponse;
import com.cyvavia.media.core.message.control.user.UserFindError;
import com.cyvavia.media.core.message.control.user.UserFindResponse;
import com.cyvavia.media.core.message.control.user.UserGetGroupsError;
import com.cyvavia.media.core.message.control.user.UserGetGroupsResponse;
import com.cyvavia.media.core.message.control.user.UserLoginError;
import com.cyvavia.media.core.message.control.user.UserLoginResponse;
import com.cyvavia.media.core.message.control.user.UserLogoutError;
import com.cyvavia.media.core.message.control.user.UserLogoutResponse;
import com.cyvavia.media.core.message.control.user.UserSetPasswordError;
import com.cyvavia.media.core.message.control.user.UserSetPasswordResponse;
import com.cyvavia.media.core.message.control.user.UserSynchronizeError;
import com.cyvavia.media.core.message.control.user.UserSynchronizeResponse;
import com.cyvavia.media.core.message.control.user.UserUpdateError;
import com.cyvavia.media.core.message.control.user.UserUpdateNotification;
import com.cyvavia.media.core.message.control.user.UserUpdateResponse;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.message.data.stream.StreamError;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.archive.ArchiveUpdate;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.group.GroupUpdate;
import com.cyvavia.media.core.pojo.sample.SampleTimeline;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserStatus;
import com.cyvavia.media.core.pojo.user.UserUpdate;
import com.cyvavia.media.core.pojo.user.UserUpdateBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandardReadMessageHandler extends MessageHandler {

    protected static final Logger logger = Logger.getLogger(StandardReadMessageHandler.class.getName());
    /**
     * A System.nanoTime() reading taken when UserLoginResponse handling ends. It stays 0 until
     * then, so any "since login" delta logged before a login counts from the arbitrary nanoTime
     * origin. Example: login finishing at 5_000_000_000 ns and a later handler at 5_250_000_000 ns
     * logs 250 ms.
     */
    protected long startTime = 0;
	
	/**
	 * Used to record keep-alive latency and to reach the message queue handler that holds live
	 * streams.
	 */
	protected final NetworkClient networkClient;
	/**
	 * Supplies the folder where UserLoginResponse opens the per-user database file.
	 */
	protected final ApplicationPath applicationPath;
	/**
	 * The local store every handler writes to. UserLoginResponse closes and reopens it, and
	 * UserLogoutResponse closes it.
	 */
	protected final ClientModel model;
	
	/**
	 * Only stores the three references; nothing is opened or checked here.
	 */
	public StandardReadMessageHandler(NetworkClient networkClient, ApplicationPath applicationPath, final ClientModel model) {
		this.networkClient = networkClient;
		this.applicationPath = applicationPath;
		this.model = model;
	}
	
	/**
	 * Like most *Error and lookup-style handlers below, this one only logs at FINE level and
	 * leaves the model unchanged.
	 */
	@Override
	public void handle(AdministratorCreateUserError message) {
		logger.fine("ServerCreateUserError received");
	}

	@Override
	public void handle(AdministratorCreateUserResponse message) {
		logger.fine("ServerCreateUserResponse received");
	}

	@Override
	public void handle(ArchiveDeleteError message) {
		logger.fine("ArchiveDeleteError received.");
	}

	/**
	 * Deletes the stored archive by the id the message carries. An archive that is already gone
	 * raises ArchiveDoesNotExistException, which is logged and reported rather than ignored.
	 */
	@Override
	public void handle(ArchiveDeleteNotification message) {
		logger.fine("ArchiveDeleteNotification received.");
		try {
			final Archive archive = message.getArchive();
			model.deleteArchive(archive.getId());
		} catch (SQLException | ArchiveDoesNotExistException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	/**
	 * Same local delete as the notification path, but no notification entry is recorded.
	 */
	@Override
	public void handle(ArchiveDeleteResponse message) {
		logger.fine("ArchiveDeleteResponse received.");
		try {
			final Archive archive = message.getArchive();
			model.deleteArchive(archive.getId());
		} catch (SQLException | ArchiveDoesNotExistException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}	
	
	@Override
	public void handle(ArchiveUpdateError message) {
		logger.fine("ArchiveUpdateError received.");
	}

    /**
     * The stored archive is found by the id of the outdated copy in the message, and the
     * ArchiveUpdate is applied to it.
     */
    @Override
    public void handle(ArchiveUpdateNotification message) {
        logger.fine("ArchiveUpdateNotification received.");
        try {
            final long archiveId = message.getOutdatedArchive().getId();
            final ArchiveUpdate archiveUpdate = message.getArchiveUpdate();
            model.updateArchive(archiveId, archiveUpdate);
        } catch (SQLException | ArchiveDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }

    /**
     * Same update as the notification handler above.
     */
    @Override
    public void handle(ArchiveUpdateResponse message) {
        logger.fine("ArchiveUpdateResponse received.");
        try {
            final long archiveId = message.getOutdatedArchive().getId();
            final ArchiveUpdate archiveUpdate = message.getArchiveUpdate();
            model.updateArchive(archiveId, archiveUpdate);
        } catch (SQLException | ArchiveDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }

	@Override
	public void handle(ClientCloseError message) {
		logger.fine("ClientCloseError received");
	}

	@Override
	public void handle(ClientCloseResponse message) {
		logger.fine("ClientCloseResponse received");
	}

	@Override
	public void handle(ClientConnectError message) {
		logger.fine("ClientConnectError received");
	}

	@Override
	public void handle(ClientConnectResponse message) {
		logger.fine("ClientConnectResponse received");
	}

	@Override
	public void handle(ClientKeepAliveError message) {
		logger.fine("ServerKeepAliveError received");
	}

	@Override
	public void handle(ClientKeepAliveResponse message) {
		logger.fine("ClientKeepAliveResponse received");
		// Latency is the current wall-clock time minus the request time the message carries.
		// Example: a request time of 1_000 ms handled at 1_045 ms stores 45 ms on the network
		// client.
		final long now = System.currentTimeMillis();
		final long requestTimeMillis = message.getRequestTimeMillis();
		final long latencyMillis = now - requestTimeMillis;
		networkClient.setLatencyMillis(latencyMillis);
	}

	@Override
	public void handle(GroupAddArchiveError message) {
	    logger.log(Level.SEVERE, "GroupAddArchiveError not implemened in StandardReadMessageHandler");
	}

	/**
	 * Links an archive to a group in the local store.
	 */
	@Override
    public void handle(GroupAddArchiveNotification message) {
        logger.fine("GroupAddArchiveNotification received.");
        final long groupId = message.getGroupId();
        final Archive archive = message.getArchive();
        // A duplicate link is swallowed, so receiving the same notification twice leaves the store
        // unchanged. Any other failure is reported.
        try {
            model.addArchiveToGroup(groupId, archive);
        } catch (GroupAlreadyHasArchiveException e) {
        	// the group already holds this archive
        } catch (SQLException | GroupDoesNotExistException | ArchiveDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }
    
	@Override
	public void handle(GroupAddArchiveResponse message) {
	    logger.log(Level.SEVERE, "GroupAddArchiveResponse not implemened in StandardReadMessageHandler");
	}

	@Override
	public void handle(GroupAddMemberError message) {
		logger.fine("GroupAddUserError received.");
	}

	/**
	 * Runs in two phases: store the member as a user, then link the user to the group and record a
	 * notification entry.
	 */
	@Override
	public void handle(GroupAddMemberNotification message) {
		logger.fine("GroupAddUserNotification received.");
		final long groupId = message.getGroupId();
		final User user = message.getMember();
		try {
			// UserAlreadyExistsException is expected when the user is already known from another
			// group. It falls through to the membership step.
			model.createUser(user);
		} catch(UserAlreadyExistsException e) {
			// the user is already stored locally
		} catch (SQLException e) {
	        logger.log(Level.SEVERE, null, e);
	        
	        model.getNotifier().notifyException(model, e);
	        // Returning here skips the membership step, which would otherwise run against a user
	        // row that may not have been stored.
	        return;
	    }
	    
	    try {
            model.addMemberToGroup(groupId, user);
            final long userId = user.getId();
            // Sits in the same try as the link, so the notification entry is recorded only after
            // addMemberToGroup succeeds.
            model.createAddMemberToGroupNotification(groupId, userId);
        } catch (SQLException | GroupDoesNotExistException | UserDoesNotExistException | GroupAlreadyHasMemberException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
	}

	/**
	 * Same two phases as the notification handler, without recording a notification entry.
	 */
	@Override
	public void handle(GroupAddMemberResponse message) {
		logger.fine("Received a GroupAddUserResponse");
		final long groupId = message.getGroupId();
		final User user = message.getMember();
		try {
			model.createUser(user);
		} catch(UserAlreadyExistsException e) {
			// the user is already stored locally
		} catch (SQLException e) {
	        logger.log(Level.SEVERE, null, e);
	        
	        model.getNotifier().notifyException(model, e);
	        return;
	    }
	    
	    try {
            model.addMemberToGroup(groupId, user);
        } catch (SQLException | GroupDoesNotExistException | UserDoesNotExistException | GroupAlreadyHasMemberException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
	}
	
	@Override
    public void handle(GroupAddStreamError message) {
        logger.fine("GroupAddStreamError: " + message.getSafeReason());
	}

    /**
     * Stores the stream if it is new, then links it to the group and records a notification entry.
     * A duplicate stream is tolerated, but a duplicate link is reported.
     */
    @Override
    public void handle(GroupAddStreamNotification message) {
        logger.fine("GroupAddStreamNotification received.");
        final long groupId = message.getGroupId();
        final Stream stream = message.getStream();
        try {
            model.createStream(stream);
        } catch(StreamAlreadyExistsException e) {
	        // the stream is already stored locally
        } catch (SQLException e) {
	        logger.log(Level.SEVERE, null, e);
	        
	        model.getNotifier().notifyException(model, e);
	        // Skips linking when the stream could not be stored, because the link step needs the
	        // stream row.
	        return;
	    }
	    
	    try {
            model.addStreamToGroup(groupId, stream);
            final long streamId = stream.getId();
            model.createAddStreamToGroupNotification(groupId, streamId);
        } catch (SQLException | GroupDoesNotExistException | GroupAlreadyHasStreamException | StreamDoesNotExistException | UserDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }
    
    /**
     * Unlike the notification path, this does not create the stream first. The stream must already
     * be stored locally, or StreamDoesNotExistException is reported.
     */
    @Override
    public void handle(GroupAddStreamResponse message) {
        logger.fine("Received a GroupAddStreamResponse");
        final Group group = message.getGroup();
        final Stream stream = message.getStream();
        try {
            model.addStreamToGroup(group.getId(), stream);
        } catch (SQLException | GroupDoesNotExistException | StreamDoesNotExistException | GroupAlreadyHasStreamException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
	}
	
    @Override
	public void handle(GroupCreateError message) {
		logger.fine("Received a GroupCreateError");
		
		message.getErrorType();
		final ErrorType errorType = ErrorType.GROUP_ALREADY_EXISTS;
	}
	
	/**
	 * Stores the group from the response. A group that already exists is reported as an error
	 * here, while UserGetGroupsResponse tolerates duplicates.
	 */
	@Override
	public void handle(GroupCreateResponse message) {
		logger.fine("Received a GroupCreateResponse");
		final Group group = message.getGroup();
		try {
			model.createGroup(group);
		} catch (SQLException | GroupAlreadyExistsException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(GroupDeleteError message) {
		logger.fine("GroupDeleteError received.");
	}

	/**
	 * Deletes the group, then records a notification entry. If the delete throws, no entry is
	 * recorded.
	 */
	@Override
	public void handle(GroupDeleteNotification message) {
		logger.fine("GroupDeleteNotification received.");
		final Group group = message.getGroup();
		final long groupId = group.getId();
		try {
			model.deleteGroup(groupId);
            model.createDeleteGroupNotification(groupId);
		} catch (SQLException | GroupDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(GroupDeleteResponse message) {
		logger.fine("Received a GroupDeleteResponse");
		final Group group = message.getGroup();
		final long groupId = group.getId();
		try {
			model.deleteGroup(groupId);
		} catch (SQLException | GroupDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(GroupFindError message) {
		logger.fine("Received a GroupFindError");
	}
	
	@Override
	public void handle(GroupFindResponse message) {
		logger.fine("Received a GroupFindResponse");
	}
	
	@Override
	public void handle(GroupGetArchivesError message) {
		logger.fine("Received a GroupGetArchivesError");
	}

	/**
	 * Bulk-stores a group's archives and their group links in one transaction using two model
	 * batches. It also logs timing relative to startTime.
	 */
	@Override
	public void handle(GroupGetArchivesResponse message) {
		logger.fine("Received a GroupGetArchivesResponse");
        long delta = System.nanoTime();
        delta -= startTime;
        long deltaMillis = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
        // Counted before processing so the first timing log reports the size of the payload being
        // handled.
        long nArchives = message.getArchives()
                                    .size();
        logger.info("delta between LoginResponse and GroupGetArchivesResponse before processing: " + deltaMillis + "(contains " + nArchives + " archives");
        final long groupId = message.getGroupId();
		final List<Archive> archives = message.getArchives();
		// Accumulators in nanoseconds. step1Time sums the queueing of archive inserts, and
		// step2Time sums the queueing of group links across all archives.
		long step1Time = 0l;
        long step2Time = 0l;
        long commitTime = 0l;
		try {
			model.startTransaction();
			// Both batches are cleared before queueing, so only this message's archives are
			// executed.
			model.clearCreateArchiveBatch();
			model.clearAddArchiveToGroupBatch();
			// An empty list still opens and commits a transaction, with nothing queued.
			for(Archive archive : archives) {
			    long start = System.nanoTime();
				model.addCreateArchiveBatch(archive);
				step1Time += System.nanoTime() - start;
                start = System.nanoTime();
				model.addAddArchiveToGroupBatch(groupId, archive);
				step2Time += System.nanoTime() - start;
			}
			long start = System.nanoTime();
            // Archive rows are executed before the link batch, because the links refer to those
            // archives.
            model.executeCreateArchiveBatch();
			model.executeAddArchiveToGroupBatch();
			model.commitTransaction();
			// Covers the two batch executions and the commit. It stays 0 if any of them throws.
			commitTime = System.nanoTime() - start;
        } catch (SQLException e) {
		    // Rolls back the partial batch work. terminateTransaction logs its own failure, so the
		    // original exception is still logged and reported below.
		    terminateTransaction();
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
        delta = System.nanoTime();
        delta -= startTime;
        deltaMillis = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
        logger.info("delta between LoginResponse and GroupGetArchivesResponse after processing: " + deltaMillis);
        // TimeUnit.convert truncates, so for example 1_999_999 ns becomes 1 ms.
        step1Time = TimeUnit.MILLISECONDS.convert(step1Time, TimeUnit.NANOSECONDS);
        step2Time = TimeUnit.MILLISECONDS.convert(step2Time, TimeUnit.NANOSECONDS);
        commitTime = TimeUnit.MILLISECONDS.convert(commitTime, TimeUnit.NANOSECONDS);
        logger.info("delta ||| step1Time: " + step1Time + 
                    "||| step2Time: " + step2Time + 
                    "||| commitTime: " + commitTime);
}
	
	@Override
	public void handle(GroupGetMembersError message) {
		logger.fine("Received a GroupGetMembersError");
	}

	/**
	 * Bulk-stores a group's members and their memberships in one transaction. The signed-in user
	 * is left out of both batches.
	 */
	@Override
	public void handle(GroupGetMembersResponse message) {
		// Local start time, used to log how long this handler itself took.
		long start = System.nanoTime();
		final long groupId = message.getGroupId();
		final List<User> users = message.getMembers();
		// The signed-in user was already stored by the login handler and is skipped here. The list
		// is edited in place through Iterator.remove, which requires the message to hold a
		// modifiable list.
		final long signedInUserId = model.getUserId();
		for(Iterator<User> iter = users.iterator(); iter.hasNext();) {
			final User user = iter.next();
			if(user.getId() == signedInUserId) {
				iter.remove();
			}
		}
		try {
			model.startTransaction();
			model.clearCreateUserBatch();
			// Both batches are cleared so that only this message's members are executed.
			model.clearAddMemberToGroupBatch();
			for(User user : users) {
				model.addCreateUserBatch(user);
				model.addAddMemberToGroupBatch(groupId, user.getId());
			}
			// User rows are executed before the membership batch, because the membership rows
			// refer to those users.
			model.executeCreateUserBatch();
			model.executeAddMemberToGroupBatch();
			model.commitTransaction();
        } catch (SQLException e) {
            // Rolls back the partial batch work before logging and reporting the original
            // exception.
            terminateTransaction();
			Logger.getLogger(StandardReadMessageHandler.class.getName())
				.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
		long delta = System.nanoTime();
        delta -= startTime;
		// deltaMillis is the time spent in this handler, measured from its first line.
		// millisSinceLogin is the time since login.
		long end = System.nanoTime();
		long deltaMillis = TimeUnit.MILLISECONDS.convert(end - start, TimeUnit.NANOSECONDS);
		long millisSinceLogin = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
		logger.info("took " + deltaMillis + " milliseconds to process GroupGetMembersResponse.");
        logger.info("delta between LoginResponse and GroupGetMembersResponse: " + millisSinceLogin);
	}
	
	@Override
	public void handle(GroupGetStreamsError message) {
		logger.fine("Received a GroupGetStreamsError");
	}

	/**
	 * Bulk-stores a group's streams and their group links in one transaction. It follows the same
	 * clear, queue, execute and commit order as the archive and member handlers.
	 */
	@Override
	public void handle(GroupGetStreamsResponse message) {
		final long groupId = message.getGroupId();
		final List<Stream> streams = message.getStreams();
		try {
			model.startTransaction();
			model.clearCreateStreamBatch();
			model.clearAddStreamToGroupBatch();
			for(Stream stream : streams) {
				model.addCreateStreamBatch(stream);
				model.addAddStreamToGroupBatch(groupId, stream.getId());
			}
			// Stream rows are executed first, because the link batch refers to them.
			model.executeCreateStreamBatch();
			model.executeAddStreamToGroupBatch();
			model.commitTransaction();
        } catch (SQLException e) {
            terminateTransaction();
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
        // Logged whether or not the transaction succeeded.
        long delta = System.nanoTime();
        delta -= startTime;
        long millisSinceLogin = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
        logger.info("delta between LoginResponse and GroupGetStreamsResponse: " + millisSinceLogin);
	}
	
	@Override
	public void handle(GroupRemoveMemberError message) {
		logger.fine("GroupRemoveUserError received.");
	}

	/**
	 * Removes the membership, then records a notification entry. The entry is skipped when the
	 * removal throws.
	 */
	@Override
	public void handle(GroupRemoveMemberNotification message) {
		logger.fine("GroupRemoveStreamNotification received.");
		final long groupId = message.getGroupId();
		final long userId = message.getMemberId();
		try {
			model.removeMemberFromGroup(groupId, userId);
			model.createRemoveMemberFromGroupNotification(groupId, userId);
		} catch (SQLException | GroupDoesNotExistException | UserDoesNotExistException | GroupDoesNotHaveMemberException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}

	/**
	 * Runs two independent steps: remove the membership, then delete the group from the local
	 * store. Each step is in its own try, so the group delete runs even when the removal fails.
	 * Failures here are only logged and are not passed to the notifier.
	 */
	@Override
	public void handle(GroupRemoveMemberResponse message) {
		logger.fine("GroupRemoveUserResponse received.");
		final long groupId = message.getGroupId();
		final long userId = message.getMemberId();
		try {
			model.removeMemberFromGroup(groupId, userId);
		} catch (SQLException | GroupDoesNotExistException | UserDoesNotExistException | GroupDoesNotHaveMemberException e) {
			logger.log(Level.SEVERE, null, e);
		}
		// also delete the group locally
		try {
			model.deleteGroup(groupId);
		} catch (SQLException | GroupDoesNotExistException e) {
			logger.log(Level.SEVERE, null, e);
		}
	}

    @Override
    public void handle(GroupRemoveStreamError message) {
        logger.fine("GroupRemoveStreamError received.");
    }

    /**
     * Unlinks the stream from the group, then records a notification entry. The entry is recorded
     * only if the unlink succeeds.
     */
    @Override
    public void handle(GroupRemoveStreamNotification message) {
        logger.fine("GroupRemoveStreamNotification received.");
        final long groupId = message.getGroupId();
        final long streamId = message.getStreamId();
        try {
            model.removeStreamFromGroup(groupId, streamId);
            model.createRemoveStreamFromGroupNotification(groupId, streamId);
        } catch (SQLException | GroupDoesNotExistException | StreamDoesNotExistException | GroupDoesNotHaveStreamException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }

	/**
	 * Same unlink as the notification handler, without a notification entry.
	 */
	@Override
	public void handle(GroupRemoveStreamResponse message) {
		logger.fine("Received a groupAddStreamResponse");
		final long groupId = message.getGroupId();
		final long streamId = message.getStreamId();
		try {
			model.removeStreamFromGroup(groupId, streamId);
		} catch (SQLException | GroupDoesNotExistException | StreamDoesNotExistException | GroupDoesNotHaveStreamException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
    @Override
    public void handle(GroupUpdateError message) {
        logger.fine("GroupUpdateError received.");
    }

    /**
     * Applies the update to the group with the outdated copy's id. The notification entry receives
     * both the outdated group and the update, so it has the before and after values.
     */
    @Override
    public void handle(GroupUpdateNotification message) {
        logger.fine("GroupUpdateNotification received.");
        final Group outdatedGroup = message.getOutdateGroup();
        final GroupUpdate groupUpdate = message.getGroupUpdate();
        try {
            model.updateGroup(outdatedGroup.getId(), groupUpdate);
            model.createUpdateGroupNotification(outdatedGroup, groupUpdate);
        } catch (SQLException | GroupDoesNotExistException | UserDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }

	/**
	 * Same update as the notification handler. The group must already be stored locally.
	 */
	@Override
	public void handle(GroupUpdateResponse message) {
		logger.fine("GroupUpdateNotification received.");
		try {
			final Group outdatedGroup = message.getOutdatedGroup();
			final GroupUpdate groupUpdate = message.getGroupUpdate();
			model.updateGroup(outdatedGroup.getId(), groupUpdate);
		} catch (SQLException | GroupDoesNotExistException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(ServerGetTimeError message) {
		logger.fine("ServerGetTimeError received.");
	}

	@Override
	public void handle(ServerGetTimeResponse message) {
		logger.fine("ServerGetTimeResponse received.");
	}
	
	@Override
	public void handle(ServerGetVersionError message) {
		logger.fine("ServerGetVersionError received.");
	}

	@Override
	public void handle(ServerGetVersionResponse message) {
		logger.fine("ServerGetVersionResponse received.");
	}
	
	@Override
	public void handle(ServerShutdownNotification message) {
		logger.fine("ServerShutdownNotification received.");
	}

	@Override
	public void handle(ServerShutdownSolicitation message) {
		logger.fine("ServerShutdownSolicitation received.");
	}

    @Override
    public void handle(StreamAddConsumerError message) {
        logger.fine("StreamAddConsumerError received.");
    }

    /**
     * The consumer id is read before the try, for the notification entry. The model stores the
     * consumer from the User object itself.
     */
    @Override
    public void handle(StreamAddConsumerNotification message) {
        logger.fine("StreamAddConsumerNotification received.");
        final long streamId = message.getStreamId();
        final User consumer = message.getConsumer();
        final long consumerId = consumer.getId();
        try {
            model.addConsumerToStream(streamId, consumer);
            model.createAddConsumerToStreamNotification(streamId, consumerId);
        } catch (SQLException | UserDoesNotExistException | StreamDoesNotExistException | StreamAlreadyHasConsumerException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }

	/**
	 * Adds the consumer to the stream without a notification entry. A consumer that is already
	 * linked is reported as an error here, unlike in StreamGetConsumersResponse.
	 */
	@Override
	public void handle(StreamAddConsumerResponse message) {
		logger.fine("StreamAddConsumerResponse received.");
		final long streamId = message.getStreamId();
		final User consumer = message.getConsumer();
		try {
			model.addConsumerToStream(streamId, consumer);
		} catch (SQLException | StreamDoesNotExistException | UserDoesNotExistException | StreamAlreadyHasConsumerException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(StreamCreateError message) {
		logger.fine("StreamCreateError received.");
	}
	
	/**
	 * Creates the stream and links it to every group id in the message, all in one transaction.
	 * Any failure, including a stream that already exists, terminates the whole transaction. An
	 * empty group id list stores the stream with no group links.
	 */
	@Override
	public void handle(StreamCreateResponse message) {
		final Stream stream = message.getStream();
		try {
			model.startTransaction();
			model.createStream(stream);
			for(long groupId : message.getGroupIds()) {
				model.addStreamToGroup(groupId, stream);
			}
			model.commitTransaction();
		} catch (SQLException | StreamAlreadyExistsException | GroupDoesNotExistException | StreamDoesNotExistException | GroupAlreadyHasStreamException e) {
			terminateTransaction();
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(StreamDeleteError message) {
		logger.fine("StreamDeleteError received.");
	}
	
	/**
	 * Records the notification entry first, while the stream is still stored, then deletes the
	 * stream and drops it from the message queue handler. If an earlier step throws, the later
	 * steps do not run.
	 */
	@Override
	public void handle(StreamDeleteNotification message) {
		logger.fine("StreamDeleteNotification received.");
		final Stream stream = message.getStream();
		final long streamId = stream.getId();
		try {
			model.createDeleteStreamNotification(streamId);
			model.deleteStream(streamId);
			// Runs only after the local delete succeeded, so the queue handler and the store stay
			// in step.
			removeStreamFromMessageQueueHandler(streamId);
		} catch (SQLException | StreamDoesNotExistException | UserDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	/**
	 * Deletes the stream locally and unregisters it from the message queue handler. No
	 * notification entry is recorded.
	 */
	@Override
	public void handle(StreamDeleteResponse message) {
		logger.fine("StreamDeleteResponse received");
		final Stream stream = message.getStream();
		final long streamId = stream.getId();
		try {
			model.deleteStream(streamId);
			removeStreamFromMessageQueueHandler(streamId);
		} catch (SQLException | StreamDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(StreamFindError message) {
		logger.fine("StreamFindError received");
	}
	
	@Override
	public void handle(StreamFindResponse message) {
		logger.fine("StreamDeleteResponse received");
	}
	
	@Override
	public void handle(StreamGetConsumersError message) {
		logger.fine("StreamGetConsumersError received");
	}

	/**
	 * Links each listed consumer to the stream inside one transaction. Already-linked consumers
	 * are skipped, so repeating the response is harmless.
	 */
	@Override
	public void handle(StreamGetConsumersResponse message) {
		logger.fine("StreamGetConsumersResponse received");
		final long streamId = message.getStreamId();
		final List<User> consumers = message.getConsumers();
		try {
			model.startTransaction();
			for(User consumer : consumers) {
				try {
					model.addConsumerToStream(streamId, consumer);
				} catch(StreamAlreadyHasConsumerException e) {
					// already contained in the database
					// relationship already exists
				}
			}
			model.commitTransaction();
		} catch (SQLException | StreamDoesNotExistException | UserDoesNotExistException e) {
			terminateTransaction();
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
        // The elapsed time since login is logged whether or not the transaction succeeded.
        long delta = System.nanoTime();
        delta -= startTime;
        long millisSinceLogin = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
        logger.info("delta between LoginResponse and StreamGetConsumersResponse: " + millisSinceLogin);
	}
	
	@Override
	public void handle(StreamRemoveConsumerError message) {
		logger.fine("StreamRemoveConsumerError received");
	}

	/**
	 * Takes the consumer id from the full User the notification carries, while the response below
	 * carries only the id.
	 */
	@Override
	public void handle(StreamRemoveConsumerNotification message) {
		logger.fine("StreamRemoveConsumerNotification received");
		final long streamId = message.getStreamId();
		final long consumerId = message.getConsumer().getId();
		try {
			model.removeConsumerFromStream(streamId, consumerId);
			// Recorded only if the removal above succeeds.
			model.createRemoveConsumerFromStreamNotification(streamId, consumerId);
		} catch (SQLException | StreamDoesNotExistException | UserDoesNotExistException | StreamDoesNotHaveConsumerException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(StreamRemoveConsumerResponse message) {
		logger.fine("StreamRemoveConsumersResponse received");
		final long streamId = message.getStreamId();
		try {
			model.removeConsumerFromStream(streamId, message.getConsumerId());
		} catch (SQLException | StreamDoesNotExistException | UserDoesNotExistException | StreamDoesNotHaveConsumerException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
    @Override
    public void handle(StreamUpdateError message) {
        logger.fine("StreamUpdateError received");
    }

    /**
     * Updates the stored stream and records a notification entry. This path does not touch the
     * message queue handler.
     */
    @Override
    public void handle(StreamUpdateNotification message) {
        logger.fine("StreamUpdateNotification received");
        final Stream outdatedStream = message.getOutdatedStream();
        final StreamUpdate streamUpdate = message.getStreamUpdate();
        final long id = outdatedStream.getId();
        try {
            model.updateStream(id, streamUpdate);
            model.createUpdateStreamNotification(outdatedStream, streamUpdate);
        } catch (SQLException | StreamDoesNotExistException | UserDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }

	/**
	 * The updated Stream returned by the model is passed on, so the message queue handler sees the
	 * new status and track list.
	 */
	@Override
	public void handle(StreamUpdateResponse message) {
	    logger.fine("StreamUpdateResponse received");
		final long streamId = message.getOutdatedStream().getId();
		final StreamUpdate streamUpdate = message.getStreamUpdate();
		try {
			final Stream updatedStream = model.updateStream(streamId, streamUpdate);
			updateStreamInMessageQueueHandler(updatedStream);
		} catch (SQLException | StreamDoesNotExistException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
    
    @Override
	public void handle(UserCreateError message) {
		logger.fine("Received a UserCreateError");
	}

	@Override
	public void handle(UserCreateResponse message) {
		logger.fine("Received a UserCreateResponse");
	}

	@Override
	public void handle(UserDeleteError message) {
		logger.fine("Received a UserDeleteError");
	}

	/**
	 * Deletes the user from the local store by the id of the user in the message.
	 */
	@Override
	public void handle(UserDeleteNotification message) {
		logger.fine("Received a UserDeleteNotification");
		final User user = message.getUser();
		try {
			model.deleteUser(user.getId());
		} catch (SQLException | UserDoesNotExistException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}
	
	@Override
	public void handle(UserDeleteResponse message) {
		logger.fine("Received a UserDeleteResponse");	
	}
	
	@Override
	public void handle(UserFindError message) {
		logger.fine("Received a UserFindError");
	}

	@Override
	public void handle(UserFindResponse message) {
		logger.fine("Received a UserFindResponse");
	}
	
	@Override
	public void handle(UserGetGroupsError message) {
		logger.fine("Received a UserGetGroupsError");
	}

	/**
	 * For each group in the response, stores the group and makes the message's user a member, all
	 * in one transaction. Existing groups and memberships are skipped, so a repeated response is
	 * harmless.
	 */
	@Override
	public void handle(UserGetGroupsResponse message) {
		logger.fine("Received a UserGetGroupsResponse");
        
		final List<Group> groups = message.getGroups();
		try {
			model.startTransaction();
			for(Group group : groups) {
				try {
					model.createGroup(group);
				} catch(GroupAlreadyExistsException e) {
					// already contained in the database
				}
				try {
					// The user is looked up again on each pass. It must already be stored, as the
					// login handler does for the signed-in user, or UserDoesNotExistException
					// rolls back every group in the list.
					final User user = model.findUserByUserId(message.getUserId());
					model.addMemberToGroup(group.getId(), user);
				} catch(GroupAlreadyHasMemberException e) {
					// already contained in the database
					// relationship already exists
				}
			}
			model.commitTransaction();
		} catch (SQLException | GroupDoesNotExistException | UserDoesNotExistException e) {
			terminateTransaction();
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
        
	    long delta = System.nanoTime();
	    delta -= startTime;
	    long millisSinceLogin = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
		
        logger.info("delta between LoginResponse and UserGetGroupsResponse: " + millisSinceLogin);	    
	}
	
	@Override
	public void handle(UserLoginError message) {
		logger.fine("Received a UserLoginError");
	}

	/**
	 * Switches the model to the logged-in user's own database file, then stores that user in it.
	 */
	@Override
	public void handle(UserLoginResponse message) {
		logger.fine("UserLoginResponse received.");
		// startTime is logged before it is reassigned below, so this shows the previous login's
		// value, or 0 on the first login.
		logger.info("UserLoginResponse received at :" + startTime);
		final User user = message.getUser();
		final long userId = user.getId();
		try {
			// The current store is closed before being recreated on a new file, so a second login
			// replaces the first user's store.
			model.close();
			final File modelFolder = applicationPath.getModelFolder();
			// The file name is derived from the user id alone, so each user gets one database
			// under the model folder that is reused across logins.
			final String fileName = ClientModel.createFilename(userId);
			final File databaseFile = new File(modelFolder, fileName);
			model.create(databaseFile, userId);
			model.createUser(user);
        } catch (UserAlreadyExistsException e) {
			// the user is already stored locally
		} catch (IOException | SQLException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
		// Set after all work above and regardless of its outcome. Later "since login" deltas
		// therefore measure from the end of this handler.
		startTime = System.nanoTime();
	}
	
	@Override
	public void handle(UserLogoutError message) {
		logger.fine("UserLogoutError received.");
	}
	
	/**
	 * Marks the user OFFLINE in the local store, then closes the store.
	 */
	@Override
	public void handle(UserLogoutResponse message) {
		logger.fine("UserLogoutResponse received.");
		final long userId = message.getUserId();
		try {
			final UserUpdate userUpdate = new UserUpdateBuilder().setStatus(UserStatus.OFFLINE).build();
			// Sits in the same try as close(), so a failed status update leaves the model open.
			model.updateUser(userId, userUpdate);
			model.close();
        } catch (SQLException | UserDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}

	@Override
	public void handle(UserSetPasswordError message) {
		logger.fine("UserSetPasswordError received");
	}

	@Override
	public void handle(UserSetPasswordResponse message) {
		logger.fine("UserSetPasswordResponse received");
	}
	
	@Override
	public void handle(UserSynchronizeError message) {
		logger.fine("UserSynchronizeError received");
	}

	/**
	 * Only logs the milliseconds elapsed since login, then the receipt line. The store is not
	 * changed.
	 */
	@Override
	public void handle(UserSynchronizeResponse message) {
		long delta = System.nanoTime();
	    delta -= startTime;
	    long millisSinceLogin = TimeUnit.MILLISECONDS.convert(delta, TimeUnit.NANOSECONDS);
		
        logger.info("delta between LoginResponse and UserSynchronizeResponse: " + millisSinceLogin);	    
		logger.fine("UserSynchronizeResponse received");
	}
	
	@Override
	public void handle(UserUpdateError message) {
		logger.fine("UserUpdateError received");
	}
	
    /**
     * Applies the update to the stored user and records a notification entry that receives both
     * the outdated user and the update.
     */
    @Override
    public void handle(UserUpdateNotification message) {
        logger.fine("UserUpdateNotification received.");
        final User outdatedUser = message.getOutdatedUser();
        final UserUpdate userUpdate = message.getUserUpdate();
        try {
            model.updateUser(outdatedUser.getId(), userUpdate);
            model.createUpdateUserNotification(outdatedUser, userUpdate);
        } catch (SQLException | UserDoesNotExistException e) {
            logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
        }
    }
	
	/**
	 * Same update as the notification handler, without a notification entry.
	 */
	@Override
	public void handle(UserUpdateResponse message) {
		logger.fine("UserUpdateResponse received");
		final User outdatedUser = message.getOutdatedUser();
		final UserUpdate userUpdate = message.getUserUpdate();
		try {
			model.updateUser(outdatedUser.getId(), userUpdate);
		} catch (SQLException | UserDoesNotExistException e) {
			logger.log(Level.SEVERE, null, e);
            
            model.getNotifier().notifyException(model, e);
		}
	}

	/**
	 * Stream data is not stored here. The handler only appends a trace event to the sample's
	 * timeline when the sample has one.
	 */
	@Override
	public void handle(StreamData message) {
		SampleTimeline EMPTY_TIMELINE = message.getSample().getTimeline();
		if(EMPTY_TIMELINE != null){
		    EMPTY_TIMELINE.addEvent("AgisMediaCore", "Client StandardReadMessageHandler", "handle(StreamData data)");
		}
	}

	@Override
	public void handle(StreamError data) {
		logger.fine("StreamError received.");
	}
	
	/**
	 * Looks up the message queue handler through the network client on every call, so no reference
	 * to it is cached in this class.
	 */
	protected void removeStreamFromMessageQueueHandler(final long streamId) {
		networkClient.getMessageQueue().getHandler().removeStream(streamId);
	}
	
    /**
     * Wraps the model's rollback and logs its SQLException instead of throwing it. This lets
     * callers inside a catch block still log and report the original failure.
     */
    protected void terminateTransaction() {
        try {
            model.terminateTransaction();
        } catch (SQLException e) {
            Logger.getLogger(StandardReadMessageHandler.class.getName())
                .log(Level.SEVERE, null, e);
        }
    }
    
    /**
     * Keeps the message queue handler's stream set in line with a stream's status. A LIVE status
     * adds the stream and INACTIVE removes it, and both return at once. Any other status, or none,
     * falls through to the track list check.
     */
    protected void updateStreamInMessageQueueHandler(final Stream stream) {
		final long streamId = stream.getId();
		final StreamStatus status = stream.getStatus();
		if(status != null) {
			switch(status) {
			case LIVE:
				networkClient.getMessageQueue().getHandler().addStream(stream);
				return;
			case INACTIVE:
				removeStreamFromMessageQueueHandler(streamId);
				return;
			default:
				break;
			}
		}
		// Reached only for null or other statuses. Example: a null status with a non-null track
		// list adds the stream, and an INACTIVE stream with a track list is still removed because
		// of the early return.
		if (stream.getTrackList() != null) {
			networkClient.getMessageQueue().getHandler().addStream(stream);
		}
	}
}
