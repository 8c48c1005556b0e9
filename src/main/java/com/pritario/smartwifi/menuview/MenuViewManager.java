/*
 * Bottom panel that shows one of several menu pages inside a scroll view, lets the user step
 * through the pages in a ring with the previous and next buttons, and lets the user drag or tap a
 * handle to resize the panel between a collapsed and an expanded height. The current page index is
 * restored from preferences in initialize, and onPause saves it again. Height limits come from the
 * content height and the bottom padding. Expand and collapse are animated by a Handler that posts
 * itself messages. A background task asks the notice server about once a day; a newer notice is
 * stored, added as a page and brought to the front. initialize must run after the layout children
 * exist and before onResume.
 */
package com.pritario.smartwifi.menuview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.ImageFactory;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.ServiceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.SoundFactory;

import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class MenuViewManager extends FrameLayout implements View.OnClickListener, View.OnTouchListener, LifecycleInterface, Animation.AnimationListener {

	private Activity mContext;
	private ImageFactory mImages;
	private SoundFactory mSounds;
	private PreferenceAgent mPref;
	private ServiceAgent mService;
	
	/**
	 * Pages in ring order: help, filtering, profile, auto-on, then notice only when it is enabled
	 * or has just arrived.
	 */
	private ArrayList<AbstractMenuView> mMenuList = new ArrayList<AbstractMenuView>();
	/**
	 * Index into mMenuList of the page on screen; next lowers it and prev raises it, both
	 * wrapping.
	 */
	private int midCurView = 0;
	
	private int mBottomPadding = 0;
	private int mContentViewHeight = 0;
	/**
	 * Collapsed height. It is always smaller than mMaxHeight because it subtracts px(515) rather
	 * than px(51); with content height 1000, padding 0 and px as identity, min is 485 and max is
	 * 949.
	 */
	private int mMinHeight;
	private int mMaxHeight;
	/**
	 * Count of ACTION_MOVE events since ACTION_DOWN; below 3 at ACTION_UP the gesture is treated
	 * as a tap.
	 */
	private int mTouchMoveCount;
	
	private Button mMenuDragBtn;
	private Button mTitleBtn;
	private Button mNextBtn;
	private Button mPrevBtn;

	// menu view components.
	private ScrollView mScroll;
	private HelpMenuView mHelpView;
	private ProfileMenuView mProfileView;
	private FilteringMenuView mFilteringView;
	private AutoOnMenuView mAutoOnView;
	private NoticeMenuView mNoticeView;
	
	public MenuViewManager(Context context) {
		super(context);
	}
	public MenuViewManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Applies the change in padding to the current height, so going from padding 0 to 20 makes the
	 * panel 20 shorter, then rebuilds both limits with the new padding; layout params must already
	 * be set.
	 */
	public void setBottomPadding(int bottompadding){
		ViewGroup.LayoutParams param = getLayoutParams();
		param.height += mBottomPadding - bottompadding;
		setLayoutParams(param);
		mMinHeight = mContentViewHeight - (Gutil.px(515) + bottompadding);
		mMaxHeight = mContentViewHeight - (Gutil.px(51) + bottompadding);
		mBottomPadding = bottompadding;
	}
	/**
	 * Does nothing when the height is unchanged, so an expanded panel stays expanded; any real
	 * change recomputes the limits and snaps the panel to the collapsed height.
	 */
	public void changeMenuViewHeight(int contextviewheight){
		if (contextviewheight != mContentViewHeight){
			mContentViewHeight = contextviewheight;
			mMinHeight = mContentViewHeight - (Gutil.px(515) + mBottomPadding);
			mMaxHeight = mContentViewHeight - (Gutil.px(51) + mBottomPadding);
			ViewGroup.LayoutParams param = getLayoutParams();
			param.height = mMinHeight;
			setLayoutParams(param);
		}
	}
	public void initialize(Activity context, PreferenceAgent pref, WifiProcess wifiproc, ImageFactory imgfact, SoundFactory sndfact, ServiceAgent service){
		mContext = context;
		mImages = imgfact;
		mSounds = sndfact;
		mPref = pref;
		mService = service;
		
		// Pages are inflated without a parent so they can be swapped in and out of the scroll view
		// later.
		mHelpView = (HelpMenuView)mContext.getLayoutInflater().inflate(R.layout.menu_help, null);
		mProfileView = (ProfileMenuView)mContext.getLayoutInflater().inflate(R.layout.menu_profile, null);
		mProfileView.initialize(wifiproc, mImages, mPref);
		mFilteringView = (FilteringMenuView) mContext.getLayoutInflater().inflate(R.layout.menu_filtering, null);
		mFilteringView.initialize(wifiproc, mPref);
		mAutoOnView = (AutoOnMenuView) mContext.getLayoutInflater().inflate(R.layout.menu_auto_on, null);
		mAutoOnView.initialize(wifiproc, mPref, mService);
		
		mNoticeView = (NoticeMenuView) mContext.getLayoutInflater().inflate(R.layout.menu_notice, null);
		mNoticeView.initialize(pref, this);
		
		mMenuList.add(mHelpView);
		mMenuList.add(mFilteringView);
		mMenuList.add(mProfileView);
		mMenuList.add(mAutoOnView);
		

		// The notice page joins the ring only if a notice was shown before, and its stored text is
		// reloaded into it.
		if(pref.getShowNotice()){
			mMenuList.add(mNoticeView);
			
			// refresh if a notice exist.
			mNoticeView.setTitle(pref.getNoticeTitle());
			mNoticeView.setMessage(pref.getNoticeMessage());
			mNoticeView.setOpenButton(pref.getNoticeButtonText(), pref.getNoticeLinkType(), pref.getNoticeLinkContent());
		}
		// A saved index can point past the list when the notice page is absent, for example saved
		// 4 with only 4 pages, so it falls back to the first page.
		if(mMenuList.size() <= pref.getLastMenuId()){
			pref.setLastMenuId(0);
		}
		midCurView = pref.getLastMenuId();
		
		mPref = pref;

		// These views come from this panel's own layout, so the panel must already have its
		// children.
		mScroll = (ScrollView)findViewById(R.id.scrollview);
		mTitleBtn = (Button) findViewById(R.id.menutitle);
		mPrevBtn = (Button)findViewById(R.id.prevbutton);
		mNextBtn = (Button)findViewById(R.id.nextbutton);

		mMenuDragBtn = (Button)findViewById(R.id.menu_drag_button);
		mMenuDragBtn.setOnTouchListener(this);

		mTitleBtn.setOnTouchListener(this);

		mPrevBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		
		mPrevBtn.setShadowLayer(0.5f, 1, 1, Color.WHITE);
		mNextBtn.setShadowLayer(0.5f, 1, 1, Color.WHITE);
		
		
		// 시작시 보여줄 메뉴를 확인.
		drawButton();
		
		// Uses the full screen height as content height, which starts the panel collapsed.
		changeMenuViewHeight(DataFactory.SCREEN_HEIGHT);
		
		
		// An AsyncTask can be executed only once, so initialize must not be called twice on the
		// same instance.
		// The notice server is asked at most once a day.
		if (isTimeToCheckNotice())
			mNoticeGetter.execute(null, null, null);
	}
	public void onDestroy(){

	}
	/**
	 * Puts the saved page back into the scroll view and uses that page's background for the panel.
	 */
	public void onResume() {
		AbstractMenuView curV = mMenuList.get(midCurView);
		curV.prepare();
		mScroll.removeAllViews();
		mScroll.addView(curV);
		setBackgroundResource(curV.getBackgroundResourceId());
		
	}

	/**
	 * Stores the index before clearing so the same page returns on the next initialize.
	 */
	public void onPause() {
		AbstractMenuView curV = mMenuList.get(midCurView);
		mPref.setLastMenuId(midCurView);
		curV.clear();
	}
	
	/**
	 * Both the handle and the title act as the drag handle. Returning false leaves the event to
	 * the buttons' own handling, such as their pressed state.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int act = event.getAction();
		if (v == mMenuDragBtn || v == mTitleBtn){
			mMenuDragBtn.setPressed(true);
			if (act == MotionEvent.ACTION_DOWN){
				mTouchMoveCount = 0;
			}else if (act == MotionEvent.ACTION_MOVE){
				// Post-increment: the first three moves are ignored so a slightly shaky tap does
				// not resize the panel.
				if (mTouchMoveCount++ < 3){
					return false;
				}
				ViewGroup.LayoutParams param = getLayoutParams();
				// Height is the distance from the finger to the screen bottom; with screen 1000
				// and raw Y 400, h is 600, and if that is within limits the panel becomes 600 plus
				// half the handle height so the finger stays on the handle's centre.
				int h = DataFactory.SCREEN_HEIGHT - (int)event.getRawY();
				if (h < mMinHeight){
					param.height = mMinHeight;
				}else if (h > mMaxHeight){
					param.height = mMaxHeight;
				}else{
					param.height = h + mMenuDragBtn.getHeight() / 2;
				}
				setLayoutParams(param);
			}else if (act == MotionEvent.ACTION_UP){
				mMenuDragBtn.setPressed(false);

				if (mTouchMoveCount < 3){			//이때는 메뉴 드래그가 아니다.
					ViewGroup.LayoutParams param = getLayoutParams();
					// A tap on a collapsed panel expands it fully, and a tap at any other height
					// collapses it; the handle icon is switched to show the next direction.
					if (param.height == mMinHeight){
						mSounds.playMenuUpDown();
						goupMenuView(param.height, mMaxHeight);
						mMenuDragBtn.setBackgroundResource(R.drawable.menu_drag_down_selector);
					}else{
						mSounds.playMenuUpDown();
						godownMenuView(param.height, mMinHeight);
						mMenuDragBtn.setBackgroundResource(R.drawable.menu_drag_up_selector);
					}
				}else{
					// After a drag the panel stays where it was left, and the icon shows up only
					// when it ended exactly at the collapsed height.
					ViewGroup.LayoutParams param = getLayoutParams();
					if (param.height == mMinHeight){
						mMenuDragBtn.setBackgroundResource(R.drawable.menu_drag_up_selector);
					}else{
						mMenuDragBtn.setBackgroundResource(R.drawable.menu_drag_down_selector);
					}
				}
			}
		}
		return false;
	}
	/**
	 * Grows the panel step by step. Each message adds dist, then the handler posts another message
	 * until the height reaches toHeight or mMaxHeight.
	 */
	public void goupMenuView(final int fromHeight, final int toHeight){
		final ViewGroup.LayoutParams l = getLayoutParams();
		Handler h = new Handler(){
			int height = fromHeight;
			// Integer division before the float: a range of 464 gives a starting step of 77.
			float dist = (toHeight - fromHeight) / 6;
			@Override
			public void handleMessage(Message msg) {
				float speedup = dist / 8;
				// Each step shrinks by an eighth but never below 10, so the motion slows down; 77
				// becomes 67.375, and the int height takes the truncated sum, 485 to 552.
				dist = dist - speedup < 10 ? 10 : dist - speedup;
				MyLog.a(this, MyLog.getMethodName(), "" + dist);
				height += dist;
				height = height > toHeight ? toHeight : height;
				height = height > mMaxHeight ? mMaxHeight : height;
				l.height = height;
				setLayoutParams(l);
				super.handleMessage(msg);
				if (height < toHeight && height < mMaxHeight){
					sendEmptyMessage(0);
				}
			}
		};
		h.sendEmptyMessage(0);
	}
	/**
	 * Mirror of goupMenuView, stepping downward and stopping at toHeight or mMinHeight.
	 */
	public void godownMenuView(final int fromHeight, final int toHeight){
		final ViewGroup.LayoutParams l = getLayoutParams();
		Handler h = new Handler(){
			int height = fromHeight;
			float dist = (fromHeight - toHeight) / 6;
			@Override
			public void handleMessage(Message msg) {
				float speedup = dist / 8;
				dist = dist - speedup < 10 ? 10 : dist - speedup;
				height -= dist;
				height = height < toHeight ? toHeight : height;
				height = height < mMinHeight ? mMinHeight : height;
				l.height = height;
				setLayoutParams(l);
				super.handleMessage(msg);
				if (height > toHeight && height > mMinHeight){
					sendEmptyMessage(0);
				}
			}
		};
		h.sendEmptyMessage(0);
	}
	public boolean isMenuExpanded(){
		// Any height other than exactly the collapsed one counts as expanded, including a
		// half-dragged panel.
		return getLayoutParams().height != mMinHeight;
	}
	public void collapseMenu(){
		ViewGroup.LayoutParams param = getLayoutParams();
		godownMenuView(param.height, mMinHeight);
		mMenuDragBtn.setBackgroundResource(R.drawable.menu_drag_up_selector);
	}
	public void onAnimationEnd(Animation animation) {
		
	}
	public void onAnimationRepeat(Animation animation) {
		
	}
	public void onAnimationStart(Animation animation) {
		
	}
	public void onClick(View v) {
		synchronized (this) {
			if (v == mNextBtn){
				showNextMenu();
			}else if (v == mPrevBtn){
				showPrevMenu();
			}
		}
	}
	/**
	 * Moves to the previous index, wrapping from 0 to the last page, so with 5 pages index 0
	 * becomes 4; drawButton labels this same neighbour as next.
	 */
	public void showNextMenu(){
		mSounds.playPaper();
		// Clamping keeps the index valid after removeMenu shortened the list.
		midCurView = midCurView < 0 ? 0 : midCurView;
		midCurView = midCurView >= mMenuList.size() ? mMenuList.size() - 1 : midCurView;
		
		AbstractMenuView curview = mMenuList.get(midCurView);
		midCurView = midCurView - 1 < 0 ? mMenuList.size() - 1 : midCurView - 1;
		AbstractMenuView nextview = mMenuList.get(midCurView);
		Animation aniin = AnimationUtils.loadAnimation(mContext, R.anim.push_right_in);
		Animation aniout = AnimationUtils.loadAnimation(mContext, R.anim.push_right_out);
		// Animations start on both pages, then the old page is cleared and detached and the new
		// one is prepared and attached before the labels are redrawn.
		curview.startAnimation(aniout);
		nextview.startAnimation(aniin);
		mScroll.removeAllViews();
		mScroll.clearDisappearingChildren();
		curview.clear();
		nextview.prepare();
		mScroll.addView(nextview);
		setBackgroundResource(nextview.getBackgroundResourceId());
		drawButton();
	}
	/**
	 * Moves to the following index, wrapping from the last page back to 0.
	 */
	public void showPrevMenu(){
		mSounds.playPaper();
		midCurView = midCurView < 0 ? 0 : midCurView;
		midCurView = midCurView >= mMenuList.size() ? mMenuList.size() - 1 : midCurView;
		
		AbstractMenuView curview = mMenuList.get(midCurView);
		midCurView = midCurView + 1 < mMenuList.size() ? midCurView + 1 : 0;
		AbstractMenuView prevview = mMenuList.get(midCurView);
		Animation aniin = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
		Animation aniout = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
		curview.startAnimation(aniout);
		prevview.startAnimation(aniin);
		mScroll.removeAllViews();
		mScroll.clearDisappearingChildren();
		curview.clear();
		prevview.prepare();
		mScroll.addView(prevview);
		setBackgroundResource(prevview.getBackgroundResourceId());
		drawButton();
	}
	/**
	 * Ignores out-of-range ids and the page already shown; it always uses the left-push animation
	 * whatever the direction.
	 */
	public void showMenu(int menuid){
		if (menuid >= 0 && menuid < mMenuList.size() && midCurView != menuid){
			mSounds.playPaper();

			AbstractMenuView curview = mMenuList.get(midCurView);
			AbstractMenuView showview = mMenuList.get(menuid);
			Animation aniin = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
			Animation aniout = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
			curview.startAnimation(aniout);
			showview.startAnimation(aniin);
			mScroll.removeAllViews();
			mScroll.clearDisappearingChildren();
			curview.clear();
			showview.prepare();
			mScroll.addView(showview);
			midCurView = menuid;
			setBackgroundResource(showview.getBackgroundResourceId());
			drawButton();
		}
	}

	/**
	 * The current index is not adjusted here; showNextMenu and showPrevMenu clamp it on their next
	 * call.
	 */
	public void removeMenu(int menuid){
		if (menuid >= 0 && menuid < mMenuList.size()){
			mMenuList.remove(menuid);			
		}
	}
	public void removeMenu(AbstractMenuView view){
		mMenuList.remove(view);			
	}
	
	/**
	 * 전후 버튼에 메뉴 이름을 출력한다.
	 */
	private void drawButton(){
		// Neighbours use the same wrap as the show methods: prev is index plus one, next is index
		// minus one.
		AbstractMenuView curV = mMenuList.get(midCurView);
		AbstractMenuView prevV = mMenuList.get(midCurView + 1 >= mMenuList.size() ? 0 : midCurView + 1);
		AbstractMenuView nextV = mMenuList.get(midCurView - 1 < 0 ? mMenuList.size() - 1 : midCurView - 1);
		
		// Text is squeezed horizontally so the title fits px(140) and each neighbour label fits
		// px(95).
		float textscalx = Gutil.calcTextScaleX(mTitleBtn.getTextSize(), curV.getTitle(), Gutil.px(140), Typeface.DEFAULT);
		mTitleBtn.setTextScaleX(textscalx);
		textscalx = Gutil.calcTextScaleX(mNextBtn.getTextSize(), nextV.getTitle(), Gutil.px(95), Typeface.DEFAULT);
		mNextBtn.setTextScaleX(textscalx);
		textscalx = Gutil.calcTextScaleX(mPrevBtn.getTextSize(), prevV.getTitle(), Gutil.px(95), Typeface.DEFAULT);
		mPrevBtn.setTextScaleX(textscalx);

		mTitleBtn.setText(curV.getTitle());
		mPrevBtn.setText(prevV.getTitle());
		mNextBtn.setText(nextV.getTitle());
	}

	private boolean isTimeToCheckNotice(){
		long t = mPref.getLastNoticeCheck();
		// Milliseconds per day; dividing both times by it compares day numbers counted from the
		// epoch, not a rolling 24 hours.
		long checktimeunit = 1000*60*60*24L;
		long tu = t / checktimeunit;
		if(t == 0){ // 첫 실행시
			// The first run only records the time, so the first server query happens on a later
			// day.
			mPref.setLastNoticeCheck(System.currentTimeMillis());
			return false;
		}else{
			return !(tu == System.currentTimeMillis() / checktimeunit);
		}
	}
	
	/**
	 * Stores every notice field and saves them, so the page can be rebuilt by initialize. The show
	 * flag makes initialize add the page on later runs. The page is added at most once and then
	 * brought to the front.
	 */
	public void showNoticeMenu(int noticeid, String title, String message, String btntext, String linktype, String linkcontent){
	
		mPref.setLastNoticeId(noticeid);
		mPref.setNoticeTitle(title);
		mPref.setNoticeMessage(message);
		mPref.setNoticeButtonText(btntext);
		mPref.setNoticeLinkType(linktype);
		mPref.setNoticeLinkContent(linkcontent);
		mPref.saveAllPreferences();
		
		mNoticeView.setTitle(title);
		mNoticeView.setMessage(message);
		mNoticeView.setOpenButton(btntext, linktype, linkcontent);
		if(!mPref.getShowNotice()){
			mPref.setShowNotice(true);
		}
		// add if notice not exist.
		if(!mMenuList.contains(mNoticeView))
			mMenuList.add(mNoticeView);
		showMenu(mMenuList.indexOf(mNoticeView));
	}
	
	/**
	 * Created with the instance and run from initialize; doInBackground runs off the UI thread and
	 * onProgressUpdate runs on it.
	 */
	private AsyncTask mNoticeGetter = new AsyncTask(){
		@Override
		protected Object doInBackground(Object... paramArrayOfParams) {
			MyLog.w(this, MyLog.getMethodName(), "start");
			MyLog.w(this, MyLog.getMethodName(), "time to check");
			NoticeClient web = new NoticeClient(mPref);
			NoticeClient.NotiRequest req = web.getNotiRequest();
			// Asks for notices after the stored last id; only an SC_OK response is passed to the
			// UI thread.
			HttpResponse resp = web.Send(req.makeLastNoticeRequest(mPref.getLastNoticeId()));
			NoticeClient.NotiResponse res = null;
			if(resp != null){
				res = web.getNotiResponse(resp);
				if(res != null && res.mIdStatus == NoticeClient.NotiResponse.SC_OK)
					publishProgress(res);
			}
			MyLog.w(this, MyLog.getMethodName(), "response = " + res);
			// The check time is saved whatever the outcome, so a failed request is not retried
			// until the next day.
			mPref.setLastNoticeCheck(System.currentTimeMillis());
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			NoticeClient.NotiResponse res = (NoticeClient.NotiResponse)values[0];
			String noticetitle = res.getTitle();
			String noticemessage = res.getMessage();
			
			String buttontext = res.getButtonText();
			String linktype = res.getButtonLinkType();
			String content = res.getButtonLinkContent();

			MyLog.a(this, MyLog.getMethodName(), "btntext = " + buttontext);
			MyLog.a(this, MyLog.getMethodName(), "linktype = " + linktype);
			MyLog.a(this, MyLog.getMethodName(), "linkcontent = " + content);
			
			int id = res.getNoticeId();
			
			// Only a notice with a message and an id above the stored one is shown, which keeps
			// the same notice from appearing twice.
			if(noticemessage != null && id > mPref.getLastNoticeId()){
				showNoticeMenu(id, noticetitle, noticemessage, buttontext, linktype, content);
				mSounds.playNotice();
			}
			super.onProgressUpdate(values);
		}
	};
}
