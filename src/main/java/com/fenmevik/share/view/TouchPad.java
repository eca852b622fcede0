/*
 * A touch-pad view that turns finger input into remote-control events for its listener, in one of
 * two modes. In gesture mode each scroll is classified by direction relative to where the finger
 * went down. The result is reported once on release, or, once the press has lasted over 500 ms,
 * repeated every 400 ms by a Timer through a Handler. In point mode a quick down/up pair becomes a
 * click and scroll distances become filtered mouse deltas. onTouchEvent updates the click state
 * first and then hands the event to the GestureDetector, whose onScroll callback reads and writes
 * the same fields.
 */
package com.fenmevik.share.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;

import java.util.Timer;
import java.util.TimerTask;

public class TouchPad extends LinearLayout implements GestureDetector.OnGestureListener {
	/**
	 * Receives every gesture and mouse event; while null, the pad still tracks state but reports
	 * nothing.
	 */
	protected onMotionGestureListener motionListener = null;
	protected GestureDetector gestureScanner;
	/**
	 * Latest direction found by onScroll in gesture mode, or click in point mode; it is cleared
	 * back to none after each report.
	 */
	protected MotionGesture _motionGesture = MotionGesture.none; 
	
	/**
	 * Press durations above LONGPRESS_TIME turn directions into their repeat forms;
	 * LONGPRESS_EVENT_TIME is the repeat period.
	 */
	protected final long LONGPRESS_TIME = 500; //millisecond
	protected final long LONGPRESS_EVENT_TIME = 400; //millisecond
	/**
	 * Threshold for the summed scroll distance in point mode, in the detector's pixel units.
	 */
	protected final float MOUSE_MOVE_DEADZONE = 1;
	protected Timer longpressTimer = null;
	protected boolean isLongPress = false;
	protected TouchMode _touchMode = TouchMode.gesture;
	
	private float COORDINATE= -1;
	/**
	 * Read only through getMouseSensitivity, which raises it to MIN_SENSITIVITY if lower.
	 */
	private float SENSITIVITY = 1;
	/**
	 * Action recorded for click detection, with -1 meaning none pending; the time is stamped
	 * whenever it changes.
	 */
	private int _lastAction = -1 ;
	private long _lastActionTime = 0;
	protected boolean isMultiTouch = false;
	
	/**
	 * Scroll distance not yet sent because it stayed inside the deadzone.
	 */
	private float lastDistanceX = 0;
	private float lastDistanceY = 0;
	
	final float MIN_SENSITIVITY = 0.5f;
	/**
	 * How long a recorded down may stay current while other events arrive, so that a short jitter
	 * before release still counts as a click.
	 */
	final int CLICK_TIME_THRESHOLD = 200; //millisecond
	
	public enum TouchMode {
		gesture,
		point,
	}
	
	public enum MotionGesture {
		none,
	    click,
		move,
		left,
		leftRepeat,
		rigth,
		rigthRepeat,
		up,
		upRepeat,
		down,
		downRepeat,
	}
	
	public TouchPad(Context context) {
		super(context);
		String infService = Context.LAYOUT_INFLATER_SERVICE ;  
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(infService);
		layoutInflater.inflate(R.layout.touch_pad_view, this, true);
		init();
	}
	
	public TouchPad(Context context, AttributeSet sets) {
		super(context,sets);
		String infService = Context.LAYOUT_INFLATER_SERVICE ;  
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(infService);
		layoutInflater.inflate(R.layout.touch_pad_view, this, true);
		init();
	}
	
	public void setTouchMode(TouchMode touchMode) {
		_touchMode = touchMode;
		
	}
	
	public TouchMode getTouchMode() {
		return _touchMode;
		
	}
	
	public void setMotionGesture(MotionGesture motionGesture) {
		_motionGesture = motionGesture;
		
	}
	
	public MotionGesture getMotionGesture() {
		return _motionGesture;
		
	}
	
	public void setLastAction(int lastAction) {
		_lastAction = lastAction;
		_lastActionTime = System.currentTimeMillis();

	}
	
	public int getLastAction() {
		return _lastAction;
	}
	
	public long getLastActionTime() {
		return _lastActionTime;
	}
	
	/**
	 * Builds a MOUSE_MOVE command with the two deltas as string parameters, aimed at POWERPOINT,
	 * and sends it through the PairingController singleton.
	 */
	protected void sendCommand(float distanceX, float distanceY) {
		
		RemoteCommand mouseMove = new RemoteCommand();
		mouseMove.setCommandString(RemoteCommand.Command.MOUSE_MOVE.getCommandString());
		mouseMove.addParam(Float.toString(distanceX));
		mouseMove.addParam(Float.toString(distanceY));
		mouseMove.targetApp = RemoteCommand.GomApp.POWERPOINT;
		sendRemoteCommand(mouseMove);
	}
	
	protected void sendRemoteCommand(RemoteCommand remoteCommand) {
		PairingController.getInstance().sendRemoteCommand(remoteCommand);
		
	}
	
	public void setOnMotionGestureListener(onMotionGestureListener listener) {
		this.motionListener = listener;
	}

	public interface onMotionGestureListener {
		public void onMotion(MotionGesture gesture);
		public void onMouseMotion(MotionGesture gesture, float distanceX, float distanceY, boolean isMultiTouch);
	}
	
	private void init() {
		// The detector calls back into this view, so onScroll runs inside
		// gestureScanner.onTouchEvent, after the click logic below has already seen the same
		// event.
		gestureScanner = new GestureDetector(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		
		// Masked actions let a second finger's down/up match ACTION_POINTER_DOWN/UP whatever its
		// pointer index.
		int action = me.getActionMasked();
		Log.d("TouchEvent", String.format("TouchAction=%d", action));
		
		if (TouchMode.gesture == getTouchMode()) {
			if (action == MotionEvent.ACTION_UP) //마우스 버튼 Release
			{
				// A repeating hold has already reported its gesture, so release only stops the
				// timer; otherwise the gesture is reported once, and a tap with no scroll reports
				// none.
				if (isLongPress) {
					stopLongpressEvent();
				} else {
					if (motionListener != null) {
						motionListener.onMotion(getMotionGesture());
					}
					
				}
				setMotionGesture(MotionGesture.none);
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// A cancelled hold stops repeating and sends nothing more.
				stopLongpressEvent();
				setMotionGesture(MotionGesture.none);
			}
		} else {
			//Click 단순 판단
						//이전 동작이 Down이면서, 지금 동작이 UP이면 Release;
			if (action == MotionEvent.ACTION_UP && getLastAction() == MotionEvent.ACTION_DOWN)
			{
				// Clearing the record stops a later UP from producing a second click.
				setLastAction(-1);
				setMotionGesture(MotionGesture.click);
				
			} else if (getLastAction() == MotionEvent.ACTION_POINTER_DOWN && action == MotionEvent.ACTION_POINTER_UP) {
				setMotionGesture(MotionGesture.click);
				setLastAction(-1);
				
			}  else {
				
				long timeIntervalAfterClick = (System.currentTimeMillis() - getLastActionTime());
				
				// A new POINTER_DOWN is excluded so it replaces a recorded DOWN, letting the
				// two-finger path handle its release.
				if ( (getLastAction() == MotionEvent.ACTION_DOWN || getLastAction() == MotionEvent.ACTION_POINTER_DOWN) && action != MotionEvent.ACTION_POINTER_DOWN && timeIntervalAfterClick <= CLICK_TIME_THRESHOLD ) {
					// keep the recent down so a quick release still counts as a click
				} else {
					setLastAction(action);
				} 

			}
			
			
			
			if (getMotionGesture() == MotionGesture.click && motionListener != null) {
				motionListener.onMouseMotion(getMotionGesture(), 0, 0, isMultiTouch);
				setMotionGesture(MotionGesture.none);
			}
			
			switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
				isMultiTouch = true;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				isMultiTouch = false;
				break;
				
			default:
				break;
			}
		}
		
		// Every event also goes to the detector, whose result becomes this view's return value.
		return gestureScanner.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Claiming ACTION_DOWN makes the detector's result true, so the view keeps receiving the
		// rest of the gesture.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// A hold cannot outlive the view it started on.
		stopLongpressEvent();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		return;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		if (TouchMode.gesture == getTouchMode()) {
			// Direction is measured from the original down event to the current one, so it
			// reflects total displacement, and it can change while a hold is repeating.
			setMotionGesture(getGesture(e1, e2));
			if (isLongPress) {
				// startLongpressEvent does nothing while a timer already exists, so calling it on
				// every scroll is harmless.
				startLongpressEvent();
			}
		} else {
			
			// Pending distance plus the new step is compared to the deadzone. Example: 0.6 then
			// 0.6 gives 0.6 (kept), then 1.2 (> 1, sent as -1.2 at sensitivity 1).
			float intervalX = Math.abs(lastDistanceX + distanceX);
			float intervalY = Math.abs(lastDistanceY + distanceY);
			
			//Low Pass Filtering을 이용한 처리
			//이전에 이동한 거리와 현재 이동한 거리의 합이 deadzon보다 크다면, 지속적인 움직임이 의도된 조작이라 판단하여 이동
			
			if ( (intervalX > MOUSE_MOVE_DEADZONE) || (intervalY > MOUSE_MOVE_DEADZONE)) {
				// Within the click window the recorded action is still DOWN, so movement over the
				// deadzone in that time is neither sent nor kept.
				if (getLastAction() == MotionEvent.ACTION_MOVE) {
					lastDistanceX = lastDistanceX + distanceX;
					lastDistanceY = lastDistanceY + distanceY;
					
					// COORDINATE is -1 because GestureDetector gives distance as previous minus
					// current position. Flipping the sign makes the delta follow the finger. A 3
					// px move right arrives as distanceX -3 and is sent as +3 × sensitivity ×
					// density.
					intervalX = (lastDistanceX * COORDINATE * getMouseSensitivity()) * getDensity();
					intervalY = (lastDistanceY * COORDINATE * getMouseSensitivity()) * getDensity();
					
					if (motionListener != null) {
						motionListener.onMouseMotion(MotionGesture.move, intervalX, intervalY, isMultiTouch);
					}
					// The sent distance is consumed, so accumulation restarts from zero.
					lastDistanceX = 0f;
					lastDistanceY = 0f;
					setMotionGesture(MotionGesture.none);
				}
				
			} else {
				lastDistanceX = lastDistanceX + distanceX;
				lastDistanceY = lastDistanceY + distanceY;
			}
			
		}
		
		return true;
	}



	@Override
	public void onShowPress(MotionEvent e) {
		
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return true;
	}
	
	/**
	 * Only one Timer exists at a time. It fires at once and then every 400 ms on its own thread,
	 * and each tick posts to the handler so the listener receives the current gesture on the
	 * handler's thread.
	 */
	private void startLongpressEvent() {
		if (longpressTimer == null) {
			if (isLongPress) {
				longpressTimer = new Timer();
				longpressTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						if (sendMotionHandler != null) {
							sendMotionHandler.sendEmptyMessage(0);
						}
						
					}
				}, 0, LONGPRESS_EVENT_TIME);
			}
		}
		
	}
	
	/**
	 * Clearing isLongPress too means the next touch must again exceed 500 ms before repeating.
	 */
	private void stopLongpressEvent() {
		if (longpressTimer != null) {
			longpressTimer.cancel();
		}
		longpressTimer = null;
		isLongPress = false;
	}
	
	/**
	 * Built without a Looper argument, so it delivers on the looper of the thread that constructed
	 * the view.
	 */
	private Handler sendMotionHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (motionListener != null) {
				motionListener.onMotion(getMotionGesture());
			}
		}
	};
	
	/**
	 * Example: down at (100,100) and current point at (40,120) give dx=60 and dy=-20; horizontal
	 * wins, and dx>0 gives left, or leftRepeat after 600 ms. Equal magnitudes take the vertical
	 * branch, and zero movement returns none.
	 */
	protected  MotionGesture getGesture(MotionEvent e1, MotionEvent e2) {
		
		float fx = e1.getX();
		float fy = e1.getY();
		
		float tx = e2.getX();
		float ty = e2.getY();
		
		
		long pressTime = (e2.getEventTime() - e2.getDownTime());
		
		if (LONGPRESS_TIME < pressTime) {
			// Only stopLongpressEvent resets this flag, so once set it holds for the rest of the
			// touch.
			isLongPress = true;
		}

		float distanceX =fx - tx;
		float distanceY = fy - ty;
		
		MotionGesture motion = MotionGesture.none;
		
		if (Math.abs(distanceX) > Math.abs(distanceY)) {
			if (distanceX > 0 && isLongPress == false) {
				motion = MotionGesture.left;
			} else if (distanceX > 0 && isLongPress == true) {
				motion = MotionGesture.leftRepeat;
			} else if (distanceX < 0 && isLongPress == false) {
				motion = MotionGesture.rigth;
			} else if (distanceX < 0 && isLongPress == true) {
				motion = MotionGesture.rigthRepeat;
			}
		} else {
			if (distanceY > 0 && isLongPress == false) {
				motion = MotionGesture.up;
			} else if (distanceY > 0 && isLongPress == true) {
				motion = MotionGesture.upRepeat;
			} else if (distanceY < 0 && isLongPress == false) {
				motion = MotionGesture.down;
			} else if (distanceY < 0 && isLongPress == true) {
				motion = MotionGesture.downRepeat;
			}
		}
		
		return motion;
		
	}
	
	/**
	 * Final scale on mouse deltas; at 1.0 they go out as pixels times sensitivity.
	 */
	protected float getDensity() {
		
		return 1.0f;
	}
	
	protected float getMouseSensitivity() {
		if (SENSITIVITY < MIN_SENSITIVITY) {
			SENSITIVITY = MIN_SENSITIVITY;
		}
		return SENSITIVITY;
	}
}
