/*
 * Shows one achievement from the GxAchievement JSON string in the fragment arguments: name, score
 * and description. It binds when the view is created and again each time the fragment is shown.
 */
package talrinex.android.sdk.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import talrinex.android.sdk.data.model.Achievement;
import talrinex.android.sdk.recharge.ResourceUtil;

// one achievement: name, score, description
public class ScoreDetailFragment extends Fragment {
	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(ResourceUtil.getResourceId(getActivity(), "gx2_f_score_detail", "layout"), container, false);
		bind();
		return root;
	}

	// the fragment is reused and its args shared, so it binds again when shown
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			bind();
	}

	private void bind() {
		// Gson gives null for a null or empty string, and the lines below would then throw, so the
		// argument must be present.
		Achievement a = new Gson().fromJson(getArguments().getString("GxAchievement"), Achievement.class);
		((TextView) root.findViewById(android.R.id.title)).setText(a.getName());
		((TextView) root.findViewById(android.R.id.summary)).setText(String.valueOf(a.getScore()));
		((TextView) root.findViewById(android.R.id.message)).setText(a.getDesc());
	}
}
