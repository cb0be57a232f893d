/*
 * Provides a pager page showing the owner, description, location and viewer count of one stream.
 * onStart reads the stream id from the arguments and fills every text view from the client model.
 * After that, the viewer count is refreshed when the model reports a consumer change for this
 * stream. The count is reset when the network client starts reconnecting. The model observer and
 * network listener are registered in onCreateView and removed in onDestroyView.
 */
package com.cyvavia.media.android.fragment.pager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.model.main.client.ClientModelObserver;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.user.User;

import java.sql.SQLException;
import java.util.logging.Logger;

public class StreamInfoPagerFragment extends Fragment {

	private static final Logger logger = Logger.getLogger(StreamInfoPagerFragment.class.getName());

	/**
	 * The id goes under the same string-resource key that onStart reads, with -1 as the fallback.
	 */
	public static Fragment newInstance(long streamId) {
		Context applicationContext = AgisMediaClientLibrary.getInstance().getApplicationContext();
		Fragment fragment = new StreamInfoPagerFragment();
		Bundle bundle = new Bundle();
		bundle.putLong(applicationContext.getString(R.string.stream_id_key), streamId);
		fragment.setArguments(bundle);
		return fragment;
	}

	protected final NetworkClient networkClient = AgisMediaClientLibrary.getInstance().getNetworkClient();

	long streamId = -1;

	protected TextView ownerTextView = null;

	protected TextView descriptionTextView = null;

	protected TextView locationTextView = null;

	protected TextView consumerCountTextView = null;

	protected final ClientModel model = AgisMediaClientLibrary.getInstance().getModel();

	/**
	 * Receives consumer changes for every stream; filtering to this page's stream happens in
	 * updateViewerCountTextView.
	 */
	private final ClientModelObserver modelObserver = new ClientModelObserver() {

		@Override
		public void updateStreamConsumer(ClientModel model, ModelUpdateType modelUpdateType, long streamId, long userId) {
			updateViewerCountTextView(streamId);
		}

	};

	private final NetworkClientListener networkClientListener = new NetworkClientListener() {
		@Override
		public void onReconnecting(NetworkClient networkClient) {
			resetViewerCountTextView();
		}
	};

	private void resetViewerCountTextView() {
		// Writes a bare "0" rather than going through the viewer_count format.
		consumerCountTextView.setText("0");
	}


	private void updateViewerCountTextView(long streamId) { 
		// Example: while stream 7 is shown, an update for stream 9 returns here unchanged.
		if(streamId != this.streamId) {
			return;
		}
		// getString needs the fragment to be attached, so updates that arrive while detached are
		// skipped.
		if(isAdded()) {
			try {
				long consumerCount = model.countConsumersOfStream(streamId);
				// The count from the model is formatted through the viewer_count resource.
				String consumerCountStr = getString(R.string.viewer_count, consumerCount);
				logger.info("Updating stream info to represent " + consumerCountStr + " users");
				consumerCountTextView.setText(consumerCountStr);
			} catch (SQLException | StreamDoesNotExistException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.stream_info_pager_fragment, container, false);

		ownerTextView = (TextView) root.findViewById(R.id.ownerTextView);
		descriptionTextView = (TextView) root.findViewById(R.id.descriptionTextView);
		locationTextView = (TextView) root.findViewById(R.id.locationTextView);
		consumerCountTextView = root.findViewById(R.id.consumerCountTextView);
		consumerCountTextView = (TextView) root.findViewById(R.id.consumerCountTextView);
		networkClient.addListener(networkClientListener);
		model.addObserver(modelObserver);
		
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		networkClient.removeListener(networkClientListener);
		model.removeObserver(modelObserver);
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle bundle = this.getArguments();
		if(bundle != null) {
			streamId = bundle.getLong(getString(R.string.stream_id_key), -1);
			updateTextViews(streamId);
		}
	}

	/**
	 * The lookups are chained: the stream is found first, then its producer. A failure stops at
	 * that point, so views after it keep their earlier text; for example, a missing user leaves
	 * the description, location and count as they were.
	 */
	public void updateTextViews(long streamId) {
		try {
			Stream stream = model.findStreamByStreamId(streamId);
			User producerUser = model.findUserByUserId(stream.getProducerId());
			ownerTextView.setText(producerUser.getDisplayName());
			descriptionTextView.setText(stream.getDescription());
			String loc = stream.getTelemetry().getLocation();
			// A null location is shown as "not available".
			locationTextView.setText(loc==null?"not available":loc);
			long consumerCount = model.countConsumersOfStream(stream.getId());
			// The same attachment guard as in updateViewerCountTextView applies before the count
			// is formatted.
			if(isAdded()) {
				String consumerCountStr = getString(R.string.viewer_count, consumerCount);
				consumerCountTextView.setText(consumerCountStr);
			}

		} catch (SQLException | StreamDoesNotExistException | UserDoesNotExistException e) {
			e.printStackTrace();
		}				
	}

}
