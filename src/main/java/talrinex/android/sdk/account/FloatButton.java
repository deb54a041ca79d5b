package talrinex.android.sdk.account;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import talrinex.android.sdk.recharge.ResourceUtil;

/**
 * Shows a draggable 50dp floating button as a PopupWindow. Touches pass through onTouch, which
 * feeds a GestureDetector for taps and moves the window on drag. On release the button slides to
 * the nearer edge along the axis with the shorter trip, through Handler messages posted every 32
 * ms that handleMessage turns into single steps. The snapping flag is set on release and cleared
 * when the steps end, and it blocks clicks and touches while the button moves. A tap calls the
 * click listener at most once per 400 ms and shows a pressed state, which a delayed message
 * resets.
 */
public final class FloatButton extends PopupWindow implements Handler.Callback,
		GestureDetector.OnGestureListener, View.OnTouchListener
{

	private static final int ANIMATION_DELAY_MS = 32;

	/**
	 * what 1 resets the drawable state; any other value (0 is posted) runs one snap step.
	 */
	private static final int MSG_RESET_STATE = 1;

	private float posX;

	private float posY;

	private float velocityX;

	private float velocityY;

	private GestureDetector gestureDetector;

	/**
	 * Handler(this) uses the looper of the thread that builds the button, so handleMessage runs
	 * there.
	 */
	private Handler handler = new Handler(this);

	private int minX;

	private int maxX;

	private int minY;

	private int maxY;

	private Drawable buttonDrawable;

	private boolean snapping;

	private View.OnClickListener clickListener;

	private long lastClickTime;

	public FloatButton(Activity activity, View.OnClickListener listener)
	{
		super(activity);
		this.setTouchable(true);
		this.setTouchInterceptor(this);
		View contentView = activity
				.getLayoutInflater()
				.inflate(
						ResourceUtil.getResourceId(activity, "gx2_float_btn",
								"layout"),
						null);
		this.setContentView(contentView);
		ImageButton imageButton = (ImageButton) contentView;
		buttonDrawable = imageButton.getDrawable();
		int dimension = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50,
				activity.getResources().getDisplayMetrics());
		this.setWidth(dimension);
		this.setHeight(dimension);
		DisplayMetrics metric = activity.getResources().getDisplayMetrics();
		// maxX and maxY come out as the screen size plus half the button before the minimums are
		// reset to 0. Example: a 150 px button on a 1080 px wide screen gives minX -75 and maxX
		// 1155, so the button may sit half off the right and bottom edges but not past the left or
		// top.
		minX = -dimension / 2;
		minY = minX;
		maxX = metric.widthPixels - minX;
		maxY = metric.heightPixels - minX;
		minY = 0;
		minX = 0;
		this.gestureDetector = new GestureDetector(activity, this);
		// Color.alpha(255) evaluates to 0, so the background is fully transparent.
		this.setBackgroundDrawable(new ColorDrawable(Color.alpha(255)));
		this.clickListener = listener;
	}
	
	/**
	 * Removes the content view from its parent, then dismisses. Each step's exception is printed
	 * and ignored, so a failed removal does not prevent the dismiss.
	 */
	private void dismissSafely()
	{
		try {
			View currentView = getContentView();
			ViewGroup parentView = (ViewGroup) currentView.getParent();
			parentView.removeView(currentView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showAt(View parent)
	{
		// Placed from the top-left corner with a 20 px vertical offset.
		super.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 20);
	}

	@Override
	public final boolean handleMessage(Message msg)
	{
		// Once the window is no longer showing, messages are ignored and no further step is
		// posted, which ends a snap.
		if (this.isShowing())
		{
			if (msg.what == MSG_RESET_STATE)
			{
				if (buttonDrawable != null && buttonDrawable.isStateful())
				{
					buttonDrawable.setState(new int[] { android.R.attr.state_enabled });
				}
			} else
			{
				// One snap step: position advances by the velocity, truncated to whole pixels.
				// At most one axis has a nonzero velocity, so only that axis is tested against its
				// bound; none means the button was let go on its edge and is done.
				posX = (int) (posX + velocityX);
				posY = (int) (posY + velocityY);
				boolean snapDone = false;
				if (velocityX != 0)
				{// 横向移动
					if (posX >= maxX || posX <= minX)
					{
						snapDone = true;
					}
				} else
				{
					if (velocityY == 0 || posY >= maxY || posY <= minY)
					{
						snapDone = true;
					}
				}
				// The last step is applied before stopping, so the window can pass the bound by
				// part of a step: posX 1150 with velocity 20 is moved to 1170 against maxX 1155.
				update((int) posX, (int) posY, -1, -1, true);

				if (!snapDone)
					handler.sendEmptyMessageDelayed(0, ANIMATION_DELAY_MS);
				else
					snapping = false;
			}
		} else
		{
			return true;
		}
		return true;
	}

	@Override
	public final boolean onDown(MotionEvent e)
	{
		// Returning false here lets ACTION_DOWN fall through to onTouch's switch, which ignores
		// it.
		posX = e.getRawX();
		posY = e.getRawY();
		return false;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public final void onLongPress(MotionEvent e)
	{
	}
	

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public final void onShowPress(MotionEvent e)
	{

	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e)
	{
		// Clicks are debounced to 400 ms and suppressed while a snap is running.
		if (System.currentTimeMillis() - lastClickTime > 400 && !snapping)
		{
			clickListener.onClick(getContentView());
			lastClickTime = System.currentTimeMillis();
		}
		if (buttonDrawable != null && buttonDrawable.isStateful())
		{
			buttonDrawable.setState(new int[] { android.R.attr.state_pressed });
			handler.sendEmptyMessageDelayed(MSG_RESET_STATE, 150);
		}
		return true;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		if (!snapping)
		{
			// A tap ends in onSingleTapUp returning true, so its release is consumed here and
			// starts no snap. Moves and drag releases fall through because the other listeners
			// return false.
			if (!gestureDetector.onTouchEvent(event))
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_MOVE:
					float x = event.getRawX();
					float y = event.getRawY();
					// Moves of 10 px or less are ignored. The window's corner follows the raw
					// touch point, clamped to the bounds.
					if (Math.abs(x - posX) > 10 || Math.abs(y - posY) > 10)
					{
						posX = x;
						posY = y;
						if (posX > maxX)
						{
							posX = maxX;
						} else if (posX < minX)
						{
							posX = minX;
						}
						if (posY > maxY)
						{
							posY = maxY;
						} else if (posY < minY)
						{
							posY = minY;
						}
						update((int) posX, (int) posY, -1, -1, true);
					}
					if (buttonDrawable != null && buttonDrawable.isStateful())
						buttonDrawable
								.setState(new int[] { android.R.attr.state_pressed });
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					posX = event.getRawX();
					posY = event.getRawY();
					snapping = true;
					// Each axis aims at its nearer edge with 1/25 of the distance per 32 ms step,
					// about 25 steps. Example: posX 300 and maxX 1155 give velocityX -12; posY
					// 1500 and maxY 1995 give velocityY 19.8; the horizontal move is kept.
					if (posX < maxX - posX)
					{
						velocityX = (minX - posX) / 25f;
					} else
					{
						velocityX = (maxX - posX) / 25f;
					}
					if (posY < maxY - posY)
					{
						velocityY = (minY - posY) / 25f;
					} else
					{
						velocityY = (maxY - posY) / 25f;
					}
					// Only the axis with the shorter trip is kept; ties keep the vertical one. Its
					// speed is at least 1px per frame so the snap always finishes; 0 if it is on its edge.
					if (Math.abs(velocityX) < Math.abs(velocityY))
					{
						velocityY = 0;
						if (velocityX > -1 && velocityX < 0)
						{
							velocityX = -1;
						}
						if (velocityX > 0 && velocityX < 1)
						{
							velocityX = 1;
						}
					} else
					{
						velocityX = 0;
						if (velocityY > -1 && velocityY < 0)
						{
							velocityY = -1;
						} else if (velocityY > 0 && velocityY < 1)
						{
							velocityY = 1;
						}
					}
					update((int) posX, (int) posY, -1, -1, true);
					handler.sendEmptyMessageDelayed(0, ANIMATION_DELAY_MS);
					if (buttonDrawable != null && buttonDrawable.isStateful())
						buttonDrawable
								.setState(new int[] { android.R.attr.state_enabled });
					break;
				}
			}
		} else
		{
			// While snapping, every event is turned into a cancel and consumed.
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return true;
	}
}
