/*
 * Lists the format of every track of one stream, one bordered vertical box per track, inside a
 * container from the inflated layout. onStart reads the stream id from the arguments and rebuilds
 * the container from the client model. Each box gets an "Audio" or "Video" title and one "key:
 * value" line per format entry, except codec-specific data.
 */
package com.cyvavia.media.android.fragment.pager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.track.Track;
import com.cyvavia.media.core.track.TrackList;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class StreamTrackListPagerFragment extends Fragment {
    private static final Logger logger = Logger.getLogger(StreamTrackListPagerFragment.class.getName());

    /**
     * Plain entry line. setTextSize without a unit is in scaled pixels, so 22 here is smaller than
     * the 28 used for titles.
     */
    private TextView getNewTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        textView.setTextSize(22);
        textView.setText(text);
        return textView;
    }

    private TextView getNewTitleTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        textView.setTextSize(28);
        textView.setText(text);
        return textView;
    }

    /**
     * Same argument layout as the metrics fragment: the stream id is stored under the
     * stream_id_key resource string.
     */
    public static Fragment newInstance(long streamId) {
        Context applicationContext = AgisMediaClientLibrary.getInstance().getApplicationContext();
        Fragment fragment = new StreamTrackListPagerFragment();
        Bundle args = new Bundle();
        args.putLong(applicationContext.getString(R.string.stream_id_key), streamId);
        fragment.setArguments(args);
        return fragment;
    }

    protected LinearLayout linearLayoutContainer = null;
    /**
     * -1 until onStart reads the argument.
     */
    protected long streamId = -1;
    protected final ClientModel model = AgisMediaClientLibrary.getInstance().getModel();

    /**
     * Replaces the container's boxes with one box per track in track-list order. Lookup failures leave the container as it
     * was.
     */
    private void updateViews() {
        try {
            Stream stream = model.findStreamByStreamId(streamId);
            TrackList trackList = stream.getTrackList();
            // Clearing before re-adding keeps boxes from piling up each time onStart runs again,
            // for example when the fragment returns to the foreground.
            linearLayoutContainer.removeAllViews();
            Iterator<Track> iterator = trackList.iterator();
            while (iterator.hasNext()) {
                fillLayout(iterator.next());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (StreamDoesNotExistException e) {
            e.printStackTrace();
        }
    }

    /**
     * Boxes are appended to the container in call order. A track that is neither audio nor video
     * gets no title line. The entry lines follow the format's entry-set iteration order. The whole
     * mapping, including csd entries, is logged at info level.
     */
    protected void fillLayout(Track localTrack) {
        Set<Map.Entry<String, String>> mappings = localTrack.getFormat().entrySet();
        logger.info(mappings.toString());

        LinearLayout linearLayout = getNewLinearLayout();

        if (localTrack.getFormat().isAudio()) {
            linearLayout.addView(getNewTitleTextView("Audio"));
        }
        else if (localTrack.getFormat().isVideo()) {
            linearLayout.addView(getNewTitleTextView("Video"));
        }

        // Codec-specific data entries are not shown
        for (Map.Entry<String, String> entry : mappings) {
            String keyItem = entry.getKey();
            // For keys "mime", "csd-0" and "width", only "mime: …" and "width: …" are added. The
            // prefix match is case-sensitive, so "CSD-0" would still be shown.
            if (!keyItem.startsWith("csd")) {
                linearLayout.addView(getNewTextView(entry.getKey() + ": " + entry.getValue()));
            }
        }
        linearLayoutContainer.addView(linearLayout);
    }

    /**
     * Each box spans the container's width and wraps its content in height. It has a 1-pixel white
     * stroke and 8 pixels of padding on every side, since setPadding takes raw pixels.
     */
    protected LinearLayout getNewLinearLayout() {
        LinearLayout linearLayout = new LinearLayout(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Add border
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(1, ContextCompat.getColor(getContext(), R.color.white));
        linearLayout.setBackground(shape);
        linearLayout.setPadding(8, 8, 8, 8);
        return linearLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stream_track_list_pager, container, false);
        // updateViews fills this container. onStart runs after onCreateView, so it is set by the
        // time the first fill happens.
        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        return view;
    }

    /**
     * Read messages go to a MessageHandler that overrides nothing, and onReconnecting does
     * nothing.
     */
    private final NetworkClientListener networkClientListener = new NetworkClientListener() {
        private final MessageHandler readMessageHandler = new MessageHandler() {};

        @Override
        public void onRead(NetworkClient networkClient, Message message) {
            readMessageHandler.handle(message);
        }

        @Override
        public void onReconnecting(NetworkClient networkClient) {}
    };

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null) {
            // Same key and default as the metrics fragment. If the bundle is absent, streamId
            // stays -1 and the views are not filled.
            streamId = args.getLong(getString(R.string.stream_id_key), -1);
            updateViews();
        }
    }
}
