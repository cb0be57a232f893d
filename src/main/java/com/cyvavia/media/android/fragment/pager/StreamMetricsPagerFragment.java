/*
 * Shows live audio, video and total averages for one stream, whose id arrives in the argument
 * bundle and is read in onStart. Stream data messages the network client reads or writes are
 * filtered by that id and fed into a StreamMetric through updateMetrics, which counts sample bytes
 * and schedules label redraws on the UI thread at most about once per second. A model observer
 * rebuilds the metric and type labels when this stream is updated. The listener and observer are
 * attached in onCreateView and detached in onDestroyView, so callbacks only touch text views that
 * exist.
 */
package com.cyvavia.media.android.fragment.pager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.model.main.client.ClientModelObserver;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.collection.KeyValuePair;
import com.cyvavia.media.util.metric.Metric;
import com.cyvavia.media.util.metric.StreamMetric;

import java.sql.SQLException;
import java.util.logging.Logger;

public class StreamMetricsPagerFragment extends Fragment {
    private static final Logger logger = Logger.getLogger(StreamMetricsPagerFragment.class.getName());

    /**
     * Stores the stream id under a key taken from string resources through the library's
     * application context; onStart reads it back with the same key.
     */
    public static Fragment newInstance(long streamId) {
        Context applicationContext = AgisMediaClientLibrary.getInstance().getApplicationContext();
        Fragment fragment = new StreamMetricsPagerFragment();
        Bundle args = new Bundle();
        args.putLong(applicationContext.getString(R.string.stream_id_key), streamId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays -1 until onStart runs, so messages that arrive earlier are compared against -1 rather
     * than the real stream.
     */
    protected long streamId = -1;
    /**
     * Rebuilt from the stream's track list in onStart and on each model UPDATE for this stream.
     * While null, updateMetrics counts nothing and updateMetricLabels draws nothing.
     */
    protected StreamMetric streamMetric = null;
    protected final ClientModel model = AgisMediaClientLibrary.getInstance().getModel();
    protected final NetworkClient networkClient = AgisMediaClientLibrary.getInstance().getNetworkClient();

    protected TextView audioTypeTextView = null;
    protected TextView audioAverageFpsTextView = null;
    protected TextView audioAverageBandwidthTextView = null;

    protected TextView videoTypeTextView = null;
    protected TextView videoResolutionTextView = null;
    protected TextView videoAverageFpsTextView = null;
    protected TextView videoAverageBandwidthTextView = null;

    protected TextView totalAverageBandwidthTextView = null;
    /**
     * Time in milliseconds of the last scheduled redraw. Starting at 0 makes the first sample
     * always trigger a redraw.
     */
    protected long previousDrawTime = 0;

    protected final NetworkClientListener networkClientListener = new NetworkClientListener() {
        // Only the StreamData overload is overridden, and it counts samples only when they belong
        // to this fragment's stream.
        protected final MessageHandler readMessageHandler = new MessageHandler() {
            @Override
            public void handle(StreamData streamData) {
                if (streamData.getStreamId() == streamId) {
                    int trackId = streamData.getTrackId();
                    Sample sample = streamData.getSample();
                    updateMetrics(trackId, sample);
                }
            }
        };

        @Override
        public void onRead(NetworkClient networkClient, Message message) {
            readMessageHandler.handle(message);
        }

        @Override
        public void onWrite(NetworkClient networkClient, Message message) {
            // Outgoing stream data is counted too, so the averages also cover a stream this client
            // is sending.
            if (message.getMessageType().equals(MessageType.STREAM_DATA)) {
                StreamData streamData = (StreamData) message;
                if (streamData.getStreamId() == streamId) {
                    int trackId = streamData.getTrackId();
                    Sample sample = streamData.getSample();
                    updateMetrics(trackId, sample);
                }
            }
        }
    };

    private final ClientModelObserver modelObserver = new ClientModelObserver() {
        @Override
        public void handleException(ClientModel clientModel, Exception e) {
            Toast.makeText(getActivity(),"Error has occurred. " + e.toString(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void updateStream(ClientModel clientModel, ModelUpdateType type, long streamId) {
            // An UPDATE for this stream may change its track list. The stream is looked up again,
            // its type labels are refreshed, and the accumulated averages are discarded. Other
            // update types and other streams are ignored.
            switch (type) {
                case UPDATE: {
                    if (streamId == StreamMetricsPagerFragment.this.streamId) {
                        try {
                            Stream stream = clientModel.findStreamByStreamId(streamId);
                            updateStreamLabels(stream);
                            resetMetric(stream.getTrackList());
                        } catch (SQLException | StreamDoesNotExistException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stream_metrics_pager_fragment, container, false);

        audioTypeTextView = view.findViewById(R.id.audioTypeTextView);
        audioAverageFpsTextView = view.findViewById(R.id.audioAverageFpsTextView);
        audioAverageBandwidthTextView = view.findViewById(R.id.audioAverageBandwidthTextView);

        videoTypeTextView = view.findViewById(R.id.videoTypeTextView);
        videoResolutionTextView = view.findViewById(R.id.videoResolutionTextView);
        videoAverageFpsTextView = view.findViewById(R.id.videoAverageFpsTextView);
        videoAverageBandwidthTextView = view.findViewById(R.id.videoAverageBandwidthTextView);

        totalAverageBandwidthTextView = view.findViewById(R.id.totalAverageBandwidthTextView);

        // This registration is undone in onDestroyView. Keeping the pair together keeps the
        // callbacks that write to these text views within the view's lifetime.
        model.addObserver(modelObserver);
        networkClient.addListener(networkClientListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        model.removeObserver(modelObserver);
        networkClient.removeListener(networkClientListener);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null) {
            // Uses the same resource key as newInstance; a missing entry yields -1.
            streamId = args.getLong(getString(R.string.stream_id_key), -1);
            try {
                Stream stream = model.findStreamByStreamId(streamId);
                updateStreamLabels(stream);
                // Created only after the lookup and label update succeed. If either throws,
                // streamMetric keeps its previous value, which is null on the first start, and no
                // samples are counted.
                streamMetric = new StreamMetric(stream.getTrackList());
            } catch (SQLException | StreamDoesNotExistException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized with updateMetrics and updateMetricLabels, so a reset never interleaves with
     * counting or drawing. The shown averages read "not applicable" until the next scheduled
     * redraw.
     */
    protected synchronized void resetMetric(TrackList trackList) {
        streamMetric = new StreamMetric(trackList);

        audioAverageFpsTextView.setText(getString(R.string.not_applicable));
        audioAverageBandwidthTextView.setText(getString(R.string.not_applicable));

        videoAverageFpsTextView.setText(getString(R.string.not_applicable));
        videoAverageBandwidthTextView.setText(getString(R.string.not_applicable));

        totalAverageBandwidthTextView.setText(getString(R.string.not_applicable));
    }

    /**
     * Runs through the runnable posted by updateMetrics. A null text view means the view has not
     * been created yet. The track ids are looked up again on each call. A track id of -1 leaves
     * that track's labels unchanged, while the total bandwidth is always rewritten.
     */
    public synchronized void updateMetricLabels() {
        if (audioAverageFpsTextView != null && streamMetric != null) {
            try {
                Stream stream = model.findStreamByStreamId(streamId);
                int audioTrackId = stream.getTrackList().findFirstAudioTrackId();
                int videoTrackId = stream.getTrackList().findFirstVideoTrackId();
                if (audioTrackId != -1) {
                    String value = Long.toString(streamMetric.getAverageFps(audioTrackId));
                    audioAverageFpsTextView.setText(value);

                    // The average bandwidth goes through Metric.humanReadableBitCount with the
                    // flag set to true, and "/s" is appended to the result.
                    value = Metric.humanReadableBitCount(
                            streamMetric.getAverageBandwidth(audioTrackId), true) + "/s";
                    audioAverageBandwidthTextView.setText(value);
                }
                if (videoTrackId != -1) {
                    String value = Long.toString(streamMetric.getAverageFps(videoTrackId));
                    videoAverageFpsTextView.setText(value);

                    value = Metric.humanReadableBitCount(
                            streamMetric.getAverageBandwidth(videoTrackId), true) + "/s";
                    videoAverageBandwidthTextView.setText(value);
                }

                String value = Metric.humanReadableBitCount(
                        streamMetric.getAverageBandwidth(), true) + "/s";
                totalAverageBandwidthTextView.setText(value);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (StreamDoesNotExistException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from network callbacks. Only the payload byte length of each sample is passed to the
     * metric. The lock keeps counting from overlapping with resetMetric or a label redraw.
     */
    public synchronized void updateMetrics(int trackId, Sample sample) {
        if (streamMetric != null) {
            streamMetric.calculate(trackId, sample.getBytes().length);
        }

        // Redraw the labels at most once per second
        long currentTime = System.currentTimeMillis();
        // The comparison is strict. With previousDrawTime at 5000, samples at 5900 and 6000 are
        // skipped. A sample at 6001 schedules a redraw and moves previousDrawTime to 6001.
        if (currentTime - previousDrawTime > 1000) {
            previousDrawTime = currentTime;
            // Text views must be changed on the UI thread, so the redraw is posted there. The
            // runnable takes this object's lock only after the current call has released it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMetricLabels();
                }
            });
        }
    }

    /**
     * The type labels use the "mime" entry of the first audio and first video track. The
     * resolution is filled from the integer "width" and "height" entries through the
     * video_resolution format string. When there is no video track, the resolution label keeps its
     * earlier text.
     */
    public void updateStreamLabels(Stream stream) {
        TrackList trackList = stream.getTrackList();
        KeyValuePair audioTrack = trackList.findFirstAudioTrack();
        if (audioTrack != null) {
            String value = audioTrack.getString("mime");
            audioTypeTextView.setText(value);
        }
        else {
            audioTypeTextView.setText(getString(R.string.no_audio));
        }
        KeyValuePair videoTrack = trackList.findFirstVideoTrack();
        if (videoTrack != null) {
            String value = videoTrack.getString("mime");
            videoTypeTextView.setText(value);
            int videoWidth = videoTrack.getInteger("width");
            int videoHeight = videoTrack.getInteger("height");
            videoResolutionTextView.setText(getString(R.string.video_resolution,
                    videoWidth, videoHeight));
        }
        else {
            videoTypeTextView.setText(getString(R.string.no_video));
        }
    }
}
