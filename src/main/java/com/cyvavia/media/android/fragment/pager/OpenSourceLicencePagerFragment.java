/*
 * Shows a bundled third-party licence text in a scrolling text view. When the view is created, the
 * text is read line by line from the classpath resource and joined. The joined text is set on the
 * view before the inflated root is returned.
 */
package com.cyvavia.media.android.fragment.pager;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OpenSourceLicencePagerFragment extends Fragment {

	public static Fragment newInstance() {
		AgisMediaClientLibrary.getInstance().getApplicationContext();
		return new OpenSourceLicencePagerFragment();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.open_source_licenses_pager_fragment, container, false);
		TextView textView = (TextView) root.findViewById(R.id.openSourceTextView);
		// ScrollingMovementMethod lets the TextView scroll its own content, so the long licence
		// text can be read without a surrounding ScrollView.
		textView.setMovementMethod(new ScrollingMovementMethod());
		InputStream is = OpenSourceLicencePagerFragment.class.getResourceAsStream("/resources/ThirdPartyLicenses.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = "";
		String textToDisplay = "";
		try {
			while((line = reader.readLine()) != null) {
				// readLine strips line terminators, so "\n" is appended to each line; a three-line
				// file becomes a string that ends with a newline.
				textToDisplay = textToDisplay + line + "\n";
			}
		} catch (IOException e) {
			// On a read error the text gathered so far is still displayed below.
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the stream whether reading finished or failed.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		textView.setText(textToDisplay);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		this.getArguments();
	}

}
