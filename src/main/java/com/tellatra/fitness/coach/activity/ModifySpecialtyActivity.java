/*
 * Lets a coach pick specialties from a grid and send the chosen set to the server. start passes
 * the current selection in as a string list. onCreate hands that list and an empty item list to
 * SpecialtyAdapter, which keeps the same two list objects, so get() refilling the items and the
 * adapter toggling selections both change what the activity sees. Each selected entry is the JSON
 * text of one fetched item, and getSelectSpecialty joins these into one bracketed string, which
 * the commit menu item checks and setSpecialty posts. The refresh menu item runs the fetch again.
 */
package com.tellatra.fitness.coach.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class ModifySpecialtyActivity extends BaseActivity {

	/**
	 * Extra key under which start stores the selected specialty list and onCreate reads it back.
	 */
	private static final String ARG_SPECIALTY = "arg_specialty";

	private GridView gvSpecialty;
	/**
	 * Grid rows: each map holds one fetched item under SpecialtyAdapter.KEY_JSONOBJECT. The
	 * adapter holds this same list object, so get() clears and refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<HashMap<String, JSONObject>> mList = new ArrayList<HashMap<String, JSONObject>>();
	/**
	 * Selected specialties, each stored as the toString() text of an item's JSONObject. The
	 * adapter shares this list and adds or removes entries when a cell is tapped.
	 */
	private ArrayList<String> specList = new ArrayList<String>();
	private SpecialtyAdapter adapter;
	private ViewGroup viewGroup;
	/**
	 * Set in onCreateOptionsMenu; get() hides it after a successful load.
	 */
	private MenuItem refreshItem;

	/**
	 * Starts this activity with the currently selected specialties.
	 */
	public static void start(Context context, ArrayList<String> specList) {
		Intent starter = new Intent(context, ModifySpecialtyActivity.class);
		starter.putExtra(ARG_SPECIALTY, specList);
		context.startActivity(starter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_specialty);

		// A missing extra gives null, so an empty list is used instead and no cell starts
		// selected.
		specList = (ArrayList<String>) getIntent().getSerializableExtra(ARG_SPECIALTY);
		if (specList == null) {
			specList = new ArrayList<String>();
		}
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
				actionBar.setDefaultDisplayHomeAsUpEnabled(true);
			}
		}

		gvSpecialty = (GridView) findViewById(R.id.gridView);
		// mList is still empty here, so the grid shows nothing until get() fills it.
		adapter = new SpecialtyAdapter(mActivity, mList, specList);
		gvSpecialty.setAdapter(adapter);

		viewGroup = (ViewGroup) findViewById(R.id.coordinator);
		// The first fetch is posted to the view's queue, so it runs after onCreate has returned
		// rather than inside it.
		viewGroup.post(new Runnable() {
			@Override
			public void run() {
				if (UrlManager.netCheck(mActivity, viewGroup)) {
					get();
				}
			}
		});
	}

	/**
	 * Loads the fitness targets. Success needs a parsed JSON object with a true type flag and a
	 * jsonArray field. Any other outcome shows a Snackbar and leaves mList unchanged.
	 */
	private void get() {
		if (UrlManager.netCheck(mActivity, viewGroup)) {
			mCall = UrlManager.okHttp(mActivity).path("action/coachjson/coach_account.jsp").action("getFitnessTarget").get(new OkHttpManager.Callback() {
				@Override
				public void failure(OkHttpManager.Result result) throws Exception {
					Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
				}

				@Override
				public void success(OkHttpManager.Result result) throws Exception {
					JSONObject jsonObject = result.jsonObject(false);
					if (jsonObject == null) {
						Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
						return;
					} else {
						if (!jsonObject.optBoolean("type")) {
							Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
							return;
						} else {
							// Each answer refills mList.
							JSONArray jsonArray = jsonObject.optJSONArray("jsonArray");
							if (jsonArray == null) {
								Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
								return;
							} else {
								// Clearing first makes a repeated load replace the grid items
								// instead of appending duplicates.
								mList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray.getJSONObject(i);
									HashMap<String, JSONObject> item = new HashMap<String, JSONObject>();
									item.put(SpecialtyAdapter.KEY_JSONOBJECT, object);
									mList.add(item);
								}
								// After a successful load the manual refresh entry is no longer
								// shown.
								refreshItem.setVisible(false);
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.modify_commit, menu);
		refreshItem = menu.findItem(R.id.action_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		if (item.getItemId() == R.id.action_commit) {
			if (UrlManager.netCheck(mActivity, viewGroup)) {
				// getSelectSpecialty returns exactly [] when specList is empty, so this test
				// blocks a commit with nothing selected.
				if ("[]".equals(adapter.getSelectSpecialty())) {
					Snackbar.make(viewGroup, "请至少选择一个擅长", Snackbar.LENGTH_SHORT).show();
				} else {
					setSpecialty();
				}
			}
		} else if (item.getItemId() == R.id.action_refresh) {
			if (UrlManager.netCheck(mActivity, viewGroup)) {
				get();
			}
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Posts the joined selection as the specialty parameter. On success the Snackbar offers an
	 * action that closes the screen, and an update event from this class to BasicInfoActivity is
	 * posted. The screen stays open until that action is tapped.
	 */
	private void setSpecialty() {
		mCall = UrlManager.okHttp(mActivity).path("action/coachjson/coach_account.jsp").action("setCoachSpecialty").put("specialty", adapter.getSelectSpecialty()).post(new OkHttpManager.Callback() {
			@Override
			public void failure(OkHttpManager.Result result) throws Exception {
				Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void success(OkHttpManager.Result result) throws Exception {
				JSONObject jsonObject = result.jsonObject(false);
				if (jsonObject == null) {
					Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
					return;
				} else {
					if (!jsonObject.optBoolean("type")) {
						Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
					} else {
						Snackbar.make(viewGroup, "更新成功", Snackbar.LENGTH_SHORT).setAction("关闭", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								finish();
							}
						}).setActionTextColor(getResources().getColor(R.color.colorPrimary)).show();
						EventManager.get().post(EventManager.newUpdate(ModifySpecialtyActivity.class, BasicInfoActivity.class));
					}
				}
			}
		});
	}

	/**
	 * Grid adapter that shows one fetched item per cell. Tapping a cell toggles that item's
	 * presence in specList and plays a circular reveal starting from the touch point.
	 */
	protected class SpecialtyAdapter extends BaseAdapter {
		public static final String KEY_JSONOBJECT = "KEY_JSONOBJECT";
		public final static String KEY_CHECKED = "KEY_CHECKED";
		public static final String FLAG_ISCHECKED = "FLAG_ISCHECKE";

		private ArrayList<HashMap<String, JSONObject>> mList;
		private Context mContext;
		private ArrayList<String> specList = new ArrayList<String>();
		/**
		 * Last touch position inside a cell. The touch listener writes it and the click listener
		 * reads it as the centre of the reveal.
		 */
		private int revealX;
		private int revealY;

		public SpecialtyAdapter(Context context, ArrayList<HashMap<String, JSONObject>> items, ArrayList<String> specList) {
			this.mContext = context;
			this.mList = items;
			this.specList = specList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Joins specList with commas and wraps the result in brackets. Because each entry is an
		 * object's JSON text, entries {a} and {b} give [{a},{b}], which reads as a JSON array. An
		 * empty list gives [].
		 */
		public String getSelectSpecialty() {
			boolean isFirst = true;
			String selectSpec = "";
			for (int i = 0; i < specList.size(); i++) {
				if (isFirst) {
					selectSpec += specList.get(i);
					isFirst = false;
				} else {
					selectSpec += ("," + specList.get(i));
				}
			}
			return ("[" + selectSpec + "]");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Every item view is inflated anew rather than recycled
			if (holder == null) {
				holder = new ViewHolder();
				convertView =
						LayoutInflater.from(mContext).inflate(R.layout.griditem_spec_reveal, null);
				holder.tvSpecialty = (TextView) convertView.findViewById(R.id.tv_reveal);
				holder.flSpecialty = (FrameLayout) convertView.findViewById(R.id.fl_reveal);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder finalHolder = holder;
			final HashMap<String, JSONObject> hashMap = mList.get(position);

			// The cell label is the item's type_name field.
			holder.tvSpecialty.setText(hashMap.get(KEY_JSONOBJECT).optString("type_name"));
			holder.tvSpecialty.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the event unconsumed, so the click listener still
					// fires and can use the coordinates stored here.
					revealX = (int) event.getX();
					revealY = (int) event.getY();
					return false;
				}
			});
			// Selection is matched on the item's whole toString() text. Unselected cells get a
			// gray label on a yellow frame, and selected cells get the reverse.
			if (!specList.contains(hashMap.get(KEY_JSONOBJECT).toString())) {
				holder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
				holder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
				
			} else {
				holder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
				holder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
				
			}
			holder.tvSpecialty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The diagonal reaches every corner from any start point; a 300 by 400 cell
					// gives a radius of 500.
					float finalRadius = (float) (Math.hypot(finalHolder.tvSpecialty.getWidth(), finalHolder.tvSpecialty.getHeight()));

					// Toggles the selection and swaps the colours at once; the reveal below then
					// animates the new label colour into view.
					if (specList.contains(hashMap.get(KEY_JSONOBJECT).toString())) {
						finalHolder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
						finalHolder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
						specList.remove(hashMap.get(KEY_JSONOBJECT).toString());
					} else {
						finalHolder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
						finalHolder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
						specList.add(hashMap.get(KEY_JSONOBJECT).toString());
					}
					// The reveal grows from radius 0 at the last touch point over 500 ms at a
					// constant rate.
					Animator animator =
							ViewAnimationUtils.createCircularReveal(finalHolder.tvSpecialty, revealX, revealY, 0, finalRadius);
					animator.setInterpolator(new LinearInterpolator());
					animator.setDuration(500);
					animator.start();

				}
			});
			return convertView;
		}

		protected class ViewHolder {
			TextView tvSpecialty;
			FrameLayout flSpecialty;
		}
	}
}
