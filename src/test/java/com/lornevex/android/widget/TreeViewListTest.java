package com.lornevex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The picker tree: built level by level, shown in a TreeViewList, opened and closed by taps. */
@RunWith(RobolectricTestRunner.class)
public class TreeViewListTest {

	static class Labels extends TreeViewAdapter<Long> {
		Labels(Activity activity, TreeAdapter<Long> model) {
			super(activity, model, 4);
		}

		@Override
		public View createContentView(TreeNodeInfo<Long> node) {
			TextView view = new TextView(getActivity());
			view.setText(String.valueOf(node.getId()));
			return view;
		}

		@Override
		public long getItemId(int position) {
			return getItemAt(position);
		}

		@Override
		public View bindContentView(View view, TreeNodeInfo<Long> node) {
			((TextView) view).setText(String.valueOf(node.getId()));
			return view;
		}
	}

	@Test
	public void levelsBuildTheTreeAndTapsOpenAndCloseANode() {
		InMemoryTree<Long> tree = new InMemoryTree<Long>();
		LevelTreeBuilder<Long> builder = new LevelTreeBuilder<Long>(tree);
		int[] levels = { 0, 1, 2, 1, 0 };
		for (int i = 0; i < levels.length; i++) {
			builder.addLevel((long) i, levels[i]);
		}
		assertEquals(Long.valueOf(1), tree.getParent(2L));
		assertEquals(Long.valueOf(0), tree.getParent(3L));
		assertNull(tree.getParent(4L));
		assertEquals(2, tree.getLevel(2L));

		// As the picker screens do: show everything, then fold all below the top level.
		tree.addNode(null);
		tree.expandNode(null);
		assertEquals(Arrays.asList(0L, 4L), tree.getNodes());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TreeViewList list = new TreeViewList(activity);
		Labels adapter = new Labels(activity, tree);
		list.setAdapter(adapter);

		View row = adapter.getView(0, null, list);
		list.performItemClick(row, 0, 0L);
		assertEquals(Arrays.asList(0L, 1L, 3L, 4L), tree.getNodes());

		list.performItemClick(adapter.getView(0, null, list), 0, 0L);
		assertEquals(Arrays.asList(0L, 4L), tree.getNodes());

		list.setCollapsible(false);
		list.performItemClick(adapter.getView(0, null, list), 0, 0L);
		assertEquals(Arrays.asList(0L, 4L), tree.getNodes());
	}

	@Test
	public void aLevelThatSkipsOneOrARepeatedIdIsRefused() {
		InMemoryTree<Long> tree = new InMemoryTree<Long>();
		TreeLoader<Long> loader = new TreeLoader<Long>(tree);
		loader.add(0L, 0);
		try {
			loader.add(1L, 2);
			fail("a node two levels below its predecessor has no parent");
		} catch (TreeException expected) {
		}
		try {
			loader.add(0L, 1);
			fail("an id may stand only once in the tree");
		} catch (RuntimeException expected) {
		}
		assertEquals(0, tree.getChildren(0L).size());
	}

	@Test
	public void clearedThumbnailsLeaveTheStrip() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyHorizontalLayout strip = new MyHorizontalLayout(activity);
		strip.setImageSize(40);
		strip.addImage("a.jpg");
		strip.addImage("b.jpg");
		strip.clearImages();
		strip.addImage("c.jpg");
		assertEquals(1, strip.getChildCount());
	}
}
