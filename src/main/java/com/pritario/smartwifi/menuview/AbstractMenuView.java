/*
 * Base class for the menu pages. Subclasses fill in the protected resource IDs and title, and
 * callers read them back through the getters to draw the navigation buttons, title and background.
 * Subclasses pair prepare() and clear() around mbPrepared so that setup and teardown each run
 * once.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbstractMenuView extends LinearLayout {

	protected int ID_PREV_BUTTON;
	protected int ID_NEXT_BUTTON;
	protected int ID_TITLE_BUTTON;
	protected int ID_BACKGROUND_COLOR;
	protected String TITLE;
	
	
	/**
	 * Set to true by a subclass's prepare() and back to false by its clear(); it is false until
	 * the first prepare().
	 */
	protected boolean mbPrepared = false;

	public AbstractMenuView(Context context) {
		super(context);
	}

	public AbstractMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public int getPreviousButtonImageResourceId(){
		return ID_PREV_BUTTON;
	}
	public int getNextButtonImageResourceId(){
		return ID_NEXT_BUTTON;
	}
	public int getTitleImageResourceId(){
		return ID_TITLE_BUTTON;
	}
	public int getBackgroundResourceId(){
		return ID_BACKGROUND_COLOR;
	}
	public String getTitle(){
		return TITLE;
	}

	public abstract void prepare();
	public abstract void clear();
}
