/*
 * Passes the multi-touch pointer calls straight through to MotionEvent, so each result means
 * exactly what MotionEvent returns: a pointer index is a position within this one event, while a
 * pointer id stays the same for a finger across events.
 */
package uk.co.zalnovik.fireballUI;

import android.view.MotionEvent;

/**
 * The multi-touch pointer calls that GridBaseView uses, handed on to MotionEvent.
 */
public class PointerAPIWrapper {

	/**
	 * getActionMasked removes the pointer-index bits, so a second finger going down or up shows as
	 * ACTION_POINTER_DOWN or ACTION_POINTER_UP.
	 */
	public static int getActionType(MotionEvent event){
		return event.getActionMasked();
	}

	public static boolean isACTION_POINTER_UP_event(MotionEvent event){
		return event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
	}

	public static int getPointerId(MotionEvent event, int pointerIndex){
		return event.getPointerId(pointerIndex);
	}

	/**
	 * Gives -1 when the id is not in this event, so check before indexing with the result.
	 */
	public static int findPointerIndex(MotionEvent event, int pointerId){
		return event.findPointerIndex(pointerId);
	}

	public static float getXFromIndex(MotionEvent event, int pointerIndex){
		return event.getX(pointerIndex);
	}

	public static float getYFromIndex(MotionEvent event, int pointerIndex){
		return event.getY(pointerIndex);
	}
}
