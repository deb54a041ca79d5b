/*
 * Loads the achievement list on a new thread through PushUtils.requestAchievements, which is given
 * the main-thread handler. handleMessage then shows an error or fills the list with names, and a
 * tap passes the matching achievement to the activity. The fragment is also the click listener
 * given to the progress helper. onClick starts a load, and onCreateView calls it once for the
 * first load.
 */
package talrinex.android.sdk.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.z.core.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.data.model.Achievement;
import talrinex.android.sdk.push.PushUtils;
import talrinex.android.sdk.recharge.ResourceUtil;

// the achievements tab: names from the server, a tap opens the detail
public class ScoreFragment extends Fragment implements View.OnClickListener, Handler.Callback,
		AdapterView.OnItemClickListener {
	/**
	 * The main looper makes handleMessage run on the UI thread, where the views may be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	private ProgressHelper progressHelper;
	private ListView listView;
	private List<Achievement> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceUtil.getResourceId(getActivity(), "gx2_f_score", "layout"), container, false);
		listView = (ListView) v.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		progressHelper = ResourceUtil.createProgressHelper(getActivity(), v, this);
		progressHelper.showLoading("正在获取数据");
		onClick(v);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The session is taken on the UI thread, so the worker does not touch the activity.
		final ClientInfo s = ((AccountManagerActivity) getActivity()).getSdkSession();
		new Thread(new Runnable() {
			public void run() {
				PushUtils.requestAchievements(s, handler);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Anything but a List, null included, counts as failure and shows error 3; an empty list
		// shows error 2.
		if (!(msg.obj instanceof List)) {
			progressHelper.showError(3);
			return true;
		}
		items = (List<Achievement>) msg.obj;
		if (items.isEmpty()) {
			progressHelper.showError(2);
			return true;
		}
		progressHelper.dismiss();
		List<String> names = new ArrayList<String>();
		for (Achievement a : items)
			names.add(a.getName());
		// The names keep the order of items, so a row position indexes items directly in
		// onItemClick.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((AccountManagerActivity) getActivity()).showAchievementDetail(items.get(position));
	}
}
