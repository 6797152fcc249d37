/*
 * ViewPager for use two levels inside a scrolling container that keeps both ancestors from
 * intercepting its touches. On the first page a rightward finger move, or on the last page a
 * leftward one, lets the grandparent take the gesture so the outer view can scroll. Direction
 * flags latch once the pager starts paging inward and reset on release or cancel.
 * getParent().getParent() requires at least two ancestors.
 */
package com.brariza.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager{
	public GalleryViewPager(Context context){
		super(context);
	}
	private float lastX = 0;
	private boolean slidingLeft = false;  
	private boolean slidingRight = false; 
	public GalleryViewPager(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    } 
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			getParent().getParent().requestDisallowInterceptTouchEvent(true);	//当手指触碰到View则不允许父级view拦截该事件事件
			getParent().requestDisallowInterceptTouchEvent(true);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if(getCurrentItem() == 0){
				// lastX greater than the new x means the finger moved left, toward the next page:
				// down at 300, move to 280 latches slidingRight, so a later reversal stays with
				// the pager.
				if((lastX > ev.getX() || slidingRight)){
					slidingRight = true;
					lastX = ev.getX();
					getParent().getParent().requestDisallowInterceptTouchEvent(true);
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				else{
					// 在第一页向右滑动时交给外层view处理
					getParent().getParent().requestDisallowInterceptTouchEvent(false);
					getParent().requestDisallowInterceptTouchEvent(true);
				}
					
				
			}
			else if(getCurrentItem() == getAdapter().getCount() - 1){
				// Mirror of the first-page case: a finger moving right latches slidingLeft on the
				// last page.
				if((lastX < ev.getX() || slidingLeft)){
					slidingLeft = true;
					lastX = ev.getX();
					getParent().getParent().requestDisallowInterceptTouchEvent(true);
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				else{
					// 在最后一页向左滑动时交给外层view处理
					getParent().getParent().requestDisallowInterceptTouchEvent(false);
					getParent().requestDisallowInterceptTouchEvent(true);
				}
					
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release or cancel hands interception back to the grandparent and clears the direction flags.
			getParent().getParent().requestDisallowInterceptTouchEvent(false);
			getParent().requestDisallowInterceptTouchEvent(true);
			lastX = ev.getX();
			slidingLeft = false;
			slidingRight = false;
			break;
		}
		// Paging still runs in the superclass, and returning true keeps the rest of the gesture
		// coming here.
		super.onTouchEvent(ev); 
		return true;
	}
}
