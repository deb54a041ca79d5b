/*
 * Keeps a group of tab views mutually exclusive. addTab routes a tab's clicks through this
 * controller, which marks only the clicked tab selected and then passes the click to the wrapped
 * listener. addButton wires a view straight to that listener, so its clicks never change the
 * selection.
 */
package talrinex.android.sdk.account.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

// selects the clicked tab, then hands the click on
public final class TabController implements View.OnClickListener {
	private final View.OnClickListener listener;
	private final List<View> tabs = new ArrayList<View>();
	private int selectedId;

	public TabController(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void addTab(View v, String tag) {
		v.setTag(tag);
		v.setOnClickListener(this);
		tabs.add(v);
	}

	public void addButton(View v) {
		v.setOnClickListener(listener);
	}

	@Override
	public void onClick(View v) {
		select(v);
		listener.onClick(v);
	}

	public void select(View v) {
		for (View t : tabs)
			t.setSelected(t == v);
		// Records the view's id, not the tag that addTab set on it.
		selectedId = v.getId();
	}

	public int getSelectedId() {
		return selectedId;
	}
}
