/*
 * Turns swipe gestures on a touch pad view into remote commands for one target app. create stores
 * the app's string form in the fragment arguments, onCreate maps it back with
 * GomApp.getAppByString, and onCreateView inflates the layout and attaches the gesture listener.
 * Each recognised gesture goes through sendCommand to the PairingController singleton together
 * with that target.
 */
package com.fenmevik.remote.view.subcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.share.view.TouchPad;

public class TouchPadControl extends Fragment
{
    private TouchPad touchpad = null;
    private RemoteCommand.GomApp targetApp = null;


    /**
     * Passing the target through arguments lets the framework restore it when it recreates the
     * fragment; target must not be null since getString is called on it.
     */
    public static TouchPadControl create(RemoteCommand.GomApp target)
    {
        TouchPadControl f = new TouchPadControl();

        Bundle args = new Bundle();
        args.putString("target", target.getString());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments targetApp stays null, and commands are then sent with a null target.
        if (args != null)
        {
            String target = args.getString("target");
            targetApp = RemoteCommand.GomApp.getAppByString(target);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.touch_cotrol_view, container, false);
        touchpad = (TouchPad) v.findViewById(R.id.touch_pad);
        touchpad.setOnMotionGestureListener(motionGestureListener);

        return v;
    }

    private TouchPad.onMotionGestureListener motionGestureListener = new TouchPad.onMotionGestureListener()
    {

        @Override
        public void onMotion(TouchPad.MotionGesture gesture)
        {
            // Vertical swipes change volume and horizontal swipes rewind or fast-forward; a held
            // swipe's repeat gesture sends the same command again. Any other gesture is ignored.
            switch (gesture)
            {
                case up:
                case upRepeat:
                {
                    sendCommand(RemoteCommand.Command.VOLUMEUP);
                    break;
                }
                case down:
                case downRepeat:
                {
                    sendCommand(RemoteCommand.Command.VOLUMEDOWN);
                    break;
                }
                case left:
                case leftRepeat:
                {
                    sendCommand(RemoteCommand.Command.REW);
                    break;
                }
                case rigth:
                case rigthRepeat:
                {
                    sendCommand(RemoteCommand.Command.FF);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        // Pointer movement is not used by this control.
        @Override
        public void onMouseMotion(TouchPad.MotionGesture gesture, float distanceX, float distanceY, boolean multi)
        {
        }
    };

    /**
     * Reads targetApp as set in onCreate, so gestures must arrive after onCreate has run.
     */
    protected void sendCommand(RemoteCommand.Command command)
    {
        PairingController.getInstance().sendCommandWithTargetApp(command, targetApp);
    }

}
