// Stand-in for LovelyDialog (com.yarolegovich.lovelydialog, not served by Maven Central), under the
// short names this project calls: b is a choice dialog with a coloured header (icon, title), an
// optional message and a list; picking a row tells the listener and closes the dialog.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class b {

	/** Told which row was picked. */
	public interface c<T> {
		void a(int position, T item);
	}

	private final Dialog dialog;
	private final View root;
	private final LinearLayout header;
	private final ImageView icon;
	private final TextView title;
	private final TextView message;
	private final ListView list;

	public b(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setPadding(pad, pad, pad, pad);
		icon = new ImageView(context);
		title = new TextView(context);
		title.setPadding(pad, 0, 0, 0);
		header.addView(icon);
		header.addView(title);
		message = new TextView(context);
		message.setPadding(pad, pad, pad, 0);
		message.setVisibility(View.GONE);
		list = new ListView(context);
		int listId = context.getResources().getIdentifier("ld_choices", "id", context.getPackageName());
		list.setId(listId != 0 ? listId : View.generateViewId());
		layout.addView(header);
		layout.addView(message);
		layout.addView(list);
		root = layout;
		dialog = new Dialog(context);
		dialog.setContentView(root);
	}

	/** Finds a view of the dialog by id. */
	protected View b(int id) {
		return root.findViewById(id);
	}

	/** Header colour from a colour resource. */
	public b f(int colorRes) {
		header.setBackgroundColor(root.getResources().getColor(colorRes));
		return this;
	}

	/** Title from a string resource. */
	public b g(int titleRes) {
		title.setText(titleRes);
		return this;
	}

	/** Title text colour. */
	public b h(int color) {
		title.setTextColor(color);
		return this;
	}

	/** Message from a string resource. */
	public b d(int messageRes) {
		message.setText(messageRes);
		message.setVisibility(View.VISIBLE);
		return this;
	}

	/** Header icon from a drawable resource. */
	public b c(int iconRes) {
		icon.setImageResource(iconRes);
		return this;
	}

	/** The rows, and who is told of a pick. */
	public <T> b a(final ListAdapter adapter, final c<T> listener) {
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.a(position, (T) adapter.getItem(position));
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	/** Shows the dialog. */
	public Dialog d() {
		dialog.show();
		return dialog;
	}

	/** Closes the dialog. */
	public void a() {
		dialog.dismiss();
	}
}
