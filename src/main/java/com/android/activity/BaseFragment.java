/*
 * Base for the app's fragments. It reports page views and custom events to the Umeng analytics
 * agent, hides the soft keyboard when a fragment pauses, and gates actions behind a login check.
 * Subclasses supply currentPageName, which is passed to matching onPageStart and onPageEnd calls
 * from onResume and onPause.
 */
package com.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.android.application.CrashHandler;
import com.android.control.user.UserManager;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

	
	public abstract String currentPageName();		//不能为null
	
	public void onEvent(String id){
		// The event is attributed to the hosting activity, so this should only be called while the
		// fragment is attached.
		MobclickAgent.onEvent(getActivity(), id);
	}
	

	protected void hideSoftInput() {
		// getActivity returns null once the fragment is detached, and then nothing is done.
		if(getActivity()==null)
			return ;
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputmanger!=null)
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	protected void saveClickAction(String currentPage,int viewId){
		String viewName;
		try {
			// An id with no resource entry name, such as one assigned in code, throws
			// NotFoundException, and the click is then not recorded.
			viewName=getResources().getResourceEntryName(viewId);
		} catch (Resources.NotFoundException e) {
			return ;
		}
		CrashHandler.addTouchAction(currentPage, viewName);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(currentPageName());
	}
	
	@Override
	public void onPause() {
		// The keyboard is hidden on every pause, before the page end is reported to analytics.
		hideSoftInput();
		super.onPause();
		MobclickAgent.onPageEnd(currentPageName());
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public boolean isLogin(){
		// With no logged-in user this opens the login screen and returns false; callers should
		// continue only when it returns true.
		if(UserManager.getInstance(getActivity()).getUser()==null){
			Intent i = new Intent(getActivity(),
					ThirdpartyLoginActivity.class);
			startActivity(i);
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Same check, but the login screen is started for a result, so the fragment later receives
	 * requestCode in onActivityResult.
	 */
	public boolean isLoginForResult(int requestCode){
		if(UserManager.getInstance(getActivity()).getUser()==null){
			Intent i = new Intent(getActivity(),
					ThirdpartyLoginActivity.class);
			startActivityForResult(i, requestCode);
			return false;
		}else{
			return true;
		}
	}
	
}
