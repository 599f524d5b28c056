/*
 * Fills the activity's category list from CategoryManager and opens the details screen for a
 * tapped category, using request code 32112.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.android.adapter.CategoryHandlerAdapter;
import com.android.bean.Category;
import com.android.control.category.CategoryManager;
import com.android.daojia.R;
import com.android.view.MyFlexibleListView;

import java.util.ArrayList;

/**
 * 分类
 */
public class CategoryHandler {
	private static final String TAG = "NavigationHandler";
	private Activity activity;

	private MyFlexibleListView mListView;

	private ArrayList<Category> categorys;

	private boolean allowAnim = true;

	/** Binds to the activity's category list; refresh then fills it. */
	public CategoryHandler(Activity activity) {
		this.activity = activity;
		initView();
	}

	private void initView() {
		mListView = (MyFlexibleListView) activity
				.findViewById(R.id.category_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent(activity,
						CategoryDetailsActivity.class);
				// The row id is used as an index into categorys, so this needs refresh to have run
				// and ids that match list positions.
				intent.putExtra("cagetory_id", categorys.get((int) id).getId());
				activity.startActivityForResult(intent, 32112);
			}

		});
	}

	private void initData() {
		mListView.setAdapter(new CategoryHandlerAdapter(activity, categorys));
	}

	public void refresh() {
		if (categorys == null) {
			categorys = new ArrayList<Category>();
		} else {
			categorys.clear();
		}
		// The manager's list is copied into the held list and a new adapter is set, so each
		// refresh rebuilds all rows from the current categories.
		categorys.addAll(CategoryManager.getInstance(activity).getCategoryList());
		mListView.setAdapter(new CategoryHandlerAdapter(activity, categorys));
	}
}
