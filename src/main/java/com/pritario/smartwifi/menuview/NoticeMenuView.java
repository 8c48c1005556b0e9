/*
 * Shows one notice as a menu page with a title, a message, a hide button and an optional link
 * button, and acts on the link when it is pressed. initialize binds the child views. setTitle,
 * setMessage and setOpenButton dereference those views, so initialize must run before them.
 * Pressing hide removes this page through the menu manager, moves to the next page and turns the
 * notice preference off. Pressing the link button dispatches on the stored link type to a browser
 * intent or a market page.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.common.UpdateManager.UpdateManager;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

public class NoticeMenuView extends AbstractMenuView implements View.OnClickListener
{
    private MenuViewManager mMenuMgr;
    
    private PreferenceAgent mPref;
    
    private TextView mTitle;
    private TextView mMessage;
    private Button mBtnHide;

    private String mLinkType = null;
    private String mLinkContent = null;
    
    private Context mContext;
    
    private Button mBtnOpen;
    
    public NoticeMenuView(Context context)
    {
        super(context);
    }
    
    public NoticeMenuView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only this constructor sets the inherited drawables, background colour and title, and
        // stores mContext. With the one-argument constructor mContext stays null, and onClick's
        // link actions depend on it.
        ID_PREV_BUTTON = R.drawable.menu_1_previous_selector;
        ID_NEXT_BUTTON = R.drawable.menu_1_next_selector;
        ID_TITLE_BUTTON = R.drawable.menu_1_title_selector;
        ID_BACKGROUND_COLOR = R.color.color_transparent;
        TITLE = context.getString(R.string.notice);
        
        mContext = context;
    }
    
    public void initialize(PreferenceAgent pref, MenuViewManager menumgr)
    {

        mMenuMgr = menumgr;
        mPref = pref;

        mBtnHide = (Button)findViewById(R.id.hide_menu);
        mBtnHide.setOnClickListener(this);

        mBtnOpen = (Button)findViewById(R.id.open_link);
        mBtnOpen.setOnClickListener(this);

        mTitle = (TextView)findViewById(R.id.notice_title);
        mMessage = (TextView)findViewById(R.id.notice_message);
    }
    

    @Override
    public void clear()
    {
        if (mbPrepared)
        {
            
            mbPrepared = false;
        }
    }
    
    @Override
    public void prepare()
    {
        if (!mbPrepared)
        {
            
            mbPrepared = true;
        }
    }
    
    @Override
    public void onClick(View view)
    {
        // The page is removed before the next one is shown, and the preference is cleared so the
        // notice is turned off.
        if (view == mBtnHide)
        {
            mMenuMgr.removeMenu(this);
            mMenuMgr.showNextMenu();
            mPref.setShowNotice(false);
        }
        else if (view == mBtnOpen)
        {
        	MyLog.a(this, MyLog.getMethodName(), "mLinkType = " + mLinkType);
        	MyLog.a(this, MyLog.getMethodName(), "mLinkContent = " + mLinkContent);
        	// A null link type, or one not named below, makes the button do nothing.
        	if (mLinkType!=null)
        	{
        		if (mLinkType.equals("web"))
        		{
	        		if (mLinkContent!=null)
	        		{
	        			Uri uri = Uri.parse(mLinkContent);
	        			String scheme = uri.getScheme();
	        			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
	        			{
	        				Intent i = new Intent(Intent.ACTION_VIEW);
	        				i.addCategory(Intent.CATEGORY_BROWSABLE);
	        				i.setData(uri);
	        				// The click event is logged with the last stored notice id before the
	        				// browser is launched.
	        				PritarioAgent.logEvent("notice", "noticebtnclick", ""+mPref.getLastNoticeId());   			
	        				mContext.startActivity(i);
	        			}
	        		}
        		}
        		else if (mLinkType.equals("paidapp"))
        		{
        			// launch paid app page
        			UpdateManager.launchUpdatePage(mContext, "googleplay", "com.pritario.smartwifi.smartwifipro_googleplay");
        		}
        		else if (mLinkType.equals("thisapp"))
        		{
        			// launch this app page
        			UpdateManager.launchUpdatePage(mContext, "googleplay", "com.pritario.smartwifi.smartwifi_googleplay");
        		}
        		else if (mLinkType.equals("customtstoreapp"))
        		{
        			// For the custom types, mLinkContent is the package name passed to the market
        			// page. Nothing happens when it is null.
        			if (mLinkContent!=null)
        			{
        				UpdateManager.launchUpdatePage(mContext, "tstore", mLinkContent);
        			}
        		}
        		else if (mLinkType.equals("customgoogleplayapp"))
        		{
        			if (mLinkContent!=null)
        			{
        				UpdateManager.launchUpdatePage(mContext, "googleplay", mLinkContent);
        			}
        		}
        	}
        }
    }

    
    public void setTitle(String title)
    {
        mTitle.setText(title);
    }
    
    public void setMessage(String msg)
    {
        mMessage.setText(msg);
    }

    /**
     * A null linktype hides the button and leaves any earlier link type and content unchanged. A
     * null text keeps the button's current label.
     */
    public void setOpenButton(String text, String linktype, String linkcontent)
	{
		if (linktype==null)
		{
			mBtnOpen.setVisibility(View.GONE);
		}
		else
		{
			if (text!=null)
			{
				mBtnOpen.setText(text);
			}
			mLinkType = linktype;
			mLinkContent = linkcontent;
		}
	}

}
