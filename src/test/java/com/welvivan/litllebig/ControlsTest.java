/*
 * Checks two custom views under Robolectric: SlidingPanel's fade-out on hide and how its hidden
 * state survives save and restore, and how ColumnGridLayoutManager picks a column count from the
 * width of its RecyclerView once that view has been laid out. A last check confirms
 * SoundboardIntentReceiver is declared to the package manager.
 */
package com.welvivan.litllebig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	private SlidingPanel inflatePanel(Activity activity) {
		// Builds the panel from an attribute set with duration "500", as inflating from a layout
		// would.
		SlidingPanel panel = new SlidingPanel(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		// A view needs an id for saveHierarchyState and restoreHierarchyState to find its state;
		// both panels get 7 so the saved state matches.
		panel.setId(7);
		activity.setContentView(panel);
		return panel;
	}

	@Test
	public void hideFadesForTheGivenDurationThenIsGone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlidingPanel panel = inflatePanel(activity);
		panel.hide();
		// Right after hide the animation runs for 500 ms while the panel is still visible.
		assertEquals(500, panel.getAnimation().getDuration());
		assertEquals(View.VISIBLE, panel.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Only once the main looper runs the animation to its end is the panel GONE.
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void hiddenPanelStaysHiddenAfterRestore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlidingPanel panel = inflatePanel(activity);
		panel.hide();
		SparseArray<Parcelable> state = new SparseArray<>();
		// Saving after hide stores the hidden state; a fresh panel with the same id restores it as
		// GONE.
		panel.saveHierarchyState(state);

		SlidingPanel restored = inflatePanel(Robolectric.buildActivity(Activity.class).setup().get());
		restored.restoreHierarchyState(state);
		assertEquals(View.GONE, restored.getVisibility());
	}

	private RecyclerView gridOfWidth(int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(activity);
		FrameLayout root = new FrameLayout(activity);
		// Fixes the width, with a height of 400 px, so the column count depends only on the width
		// passed in.
		root.addView(view, new FrameLayout.LayoutParams(width, 400));
		activity.setContentView(root, new ViewGroup.LayoutParams(width, 400));
		return view;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void columnCountFollowsTheWidth() {
		// At xhdpi the density is 2, so 1080 px is 540 dp; with 2 passed to the constructor the
		// test expects three columns.
		RecyclerView view = gridOfWidth(1080);
		shadowOf(Looper.getMainLooper()).idle();
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
		view.setLayoutManager(manager);
		assertEquals(3, manager.getSpanCount());
		ViewGroup root = (ViewGroup) view.getParent();
		root.removeView(view);
		// Detaching and attaching the view again must not change the count.
		root.addView(view);
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void columnCountWaitsForTheFirstLayout() {
		// Before the first layout the width is 0 and the count is the constructor's 2; once the
		// looper runs the layout it becomes 3.
		RecyclerView view = gridOfWidth(1080);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
		view.setLayoutManager(manager);
		assertEquals(0, view.getWidth());
		assertEquals(2, manager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void intentReceiverIsRegistered() throws Exception {
		// getReceiverInfo throws NameNotFoundException for a receiver that isn't declared, so
		// reaching the assertion already shows it is registered.
		Context context = RuntimeEnvironment.getApplication();
		assertNotNull(context.getPackageManager().getReceiverInfo(
				new ComponentName(context, SoundboardIntentReceiver.class), 0));
	}
}
