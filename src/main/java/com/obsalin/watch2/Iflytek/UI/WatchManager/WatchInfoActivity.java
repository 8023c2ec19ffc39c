/*
 * Shows a watch's profile and guard settings as a list of rows, and sends each editable row to its
 * own edit screen. setupItems builds every row object once. refreshViews then rebuilds the shared
 * list from the current WatchInfo, the skin switches and the guard data. Model subjects subscribed
 * in onCreate either redraw the list or refetch guard data when watch or guard info changes, and
 * onDestroy drops them together. Edit screens started with request code 14 return an updated
 * WatchInfo through onActivityResult. With the back-to-main flag set, the back key is ignored and
 * a Next button leaves the screen instead.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import com.obsalin.watch2.Iflytek.R;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.RegexUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Guard.GuardInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.GradeLevel;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.BabyLevelInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.UseTipsInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Guard.FamilyWifiSetActivity;
import com.obsalin.watch2.Iflytek.UI.Guard.GuardSiteSetActivity;
import com.obsalin.watch2.Iflytek.UI.Guard.ModifyGuardSiteActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyBirthActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeadImageActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeightActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyNicknameActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifySexActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyWeightActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class WatchInfoActivity extends BaseActivity
{
	/**
	 * Watch being shown. It comes from saved state or the intent, then gets replaced by the
	 * model's copy or by an edit screen's result.
	 */
	private WatchInfo watchInfo;
	private WatchItemAdapter adapter;
	/**
	 * Reused across showLoading calls. Only requestWatchInfo writes it.
	 */
	private LoadingDialog loadingDialog;

	private SettingItem headImageItem;
	private SettingItem nicknameItem;
	private SettingItem sexItem;
	private SettingItem birthItem;
	// 身高、体重
	private SettingItem heightItem;
	private SettingItem weightItem;

	private SettingItem babyLevelItem;
	private SettingItem gradeItem;
	private SettingItem classItem;

	private SettingItem watchPhoneItem;
	/**
	 * A single divider instance. It is added to the list once, or twice when the guard section
	 * shows.
	 */
	private SettingItem dividerItem;
	// 守护
	private SettingItem schoolSiteItem;
	private SettingItem homeSiteItem;
	private SettingItem wifiItem;

	/**
	 * Rows currently shown, in display order. The adapter is built on this same instance.
	 */
	private List<SettingItem> items = new ArrayList<>();

	/**
	 * Taken from the intent extra. When true, the back button is hidden, onBackPressed does
	 * nothing and Next is the only way on.
	 */
	private boolean backToMain = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_info);
		setTitleRes(R.string.watch_info_title);

		setupItems();

		if (savedInstanceState != null)
		{
			// Uses the same key as the intent extra, so a recreated activity keeps the WatchInfo
			// last written in onSaveInstanceState rather than the one it was launched with.
			watchInfo = (WatchInfo)savedInstanceState.get("INTENT_KEY_WATCH_INFO");
		}
		else
		{
			Intent intent = getIntent();
			watchInfo = (WatchInfo)intent.getSerializableExtra("INTENT_KEY_WATCH_INFO");
		}
		// Read from the intent even after recreation, since an activity keeps its launching
		// intent.
		backToMain = getIntent().getBooleanExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", false);
		if (backToMain)
		{
			ImageView btnBack = findViewById(R.id.iv_back);
			btnBack.setVisibility(View.GONE);

			TextView btnNext = findViewById(R.id.tv_right);
			btnNext.setVisibility(View.VISIBLE);
			btnNext.setText(R.string.action_next);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The use-tips skin setting decides where Next goes. An enabled tips page gets
					// the image URL and this watch's id; otherwise MainActivity is brought back.
					UseTipsInfo useTipsInfo = AppManager.getInstance().getWatchSkinModel().getUseTipsInfo(WatchInfoActivity.this);
					if (useTipsInfo != null && useTipsInfo.isEnable())
					{
						Intent intent = new Intent(WatchInfoActivity.this, UseTipsActivity.class);
						intent.putExtra("INTENT_KEY_URL", useTipsInfo.getImageUrl());
						intent.putExtra("INTENT_KEY_WATCH_ID", watchInfo.getId());
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(WatchInfoActivity.this, MainActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task
						// and finishes the activities above it, this one included, instead of
						// stacking a new copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}
			});
		}

		// 手表或守护信息变化时更新界面
		Subscription changedSubscription = AppManager.getInstance().getWatchManagerModel().getWatchListChangedSubject().subscribe(new Action1<Integer>() {
			@Override
			public void call(Integer integer)
			{
				refreshViews();
			}
		});
		// All four subscriptions share the toString key, so the single remove in onDestroy covers
		// every one.
		SubscriptionManager.add(toString(), changedSubscription);
		Subscription modifySubscription = AppManager.getInstance().getWatchManagerModel().getWatchInfoModified().subscribe(new Action1<Integer>()
		{
			@Override
			public void call(Integer integer)
			{
				refreshViews();
			}
		});
		SubscriptionManager.add(toString(), modifySubscription);
		Subscription modifyGuardSubscription = AppManager.getInstance().getGuardModel().getGuardInfoModified().subscribe(new Action1<Integer>()
		{
			@Override
			public void call(Integer integer)
			{
				refreshViews();
			}
		});
		SubscriptionManager.add(toString(), modifyGuardSubscription);
		// Unlike the other three subscriptions, a guard-info change triggers a new fetch rather
		// than a redraw.
		Subscription fetchGuardSubscription = AppManager.getInstance().getGuardModel().getGuardInfoChanged().subscribe(new Action1<Integer>() {
			@Override
			public void call(Integer integer)
			{
				fetchGuardInfo();
			}
		});
		SubscriptionManager.add(toString(), fetchGuardSubscription);

		// Draws from the data already held before the network request below starts, so cached
		// values show while it runs.
		refreshViews();
		requestWatchInfo();
		// 显示守护设置时获取守护信息
		if (AppManager.getInstance().getWatchSkinModel().isShowGuard(this))
		{
			fetchGuardInfo();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the latest WatchInfo, including edits returned through onActivityResult, across
		// recreation.
		outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
	}

	@Override
	protected void onDestroy()
	{
		// Releases the subscriptions registered under this activity's toString key in onCreate.
		SubscriptionManager.remove(toString());
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// With backToMain set, back presses are swallowed and Next is the exit.
		if (!backToMain)
		{
			super.onBackPressed();
		}
	}

	/**
	 * Creates every row once. refreshViews decides which rows appear and in what order, so this
	 * must run before any refresh. Type 1 is used for the divider.
	 */
	private void setupItems()
	{
		// Type 0 row with no title. refreshViews sets only the image URL as its content.
		headImageItem = new SettingItem();
		headImageItem.setType(0);
		headImageItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Non-admins still see this row, but taps do nothing. refreshViews also hides the
				// arrow with setShowArrow(isAdmin).
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				Intent intent = new Intent(WatchInfoActivity.this, ModifyHeadImageActivity.class);
				// Every edit screen starts with request code 14, which onActivityResult treats as
				// carrying back an updated WatchInfo.
				intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});

		nicknameItem = new SettingItem();
		nicknameItem.setType(2);
		nicknameItem.setTitle(getString(R.string.watch_info_nickname));
		nicknameItem.setShowArrow(true);
		nicknameItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens for every user. Unlike the other edit rows, this one has no admin or null
				// check.
				Intent intent = new Intent(WatchInfoActivity.this, ModifyNicknameActivity.class);
				intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		sexItem = new SettingItem();
		sexItem.setType(2);
		sexItem.setTitle(getString(R.string.watch_info_gender));
		sexItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				Intent intent = new Intent(WatchInfoActivity.this, ModifySexActivity.class);
				intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		// The baby-level row exists only if the feature is enabled here. Otherwise the field stays
		// null, and refreshViews checks for that.
		final BabyLevelInfo babyLevelInfo = AppManager.getInstance().getWatchSkinModel().getBabyLevelInfo(this);
		if (babyLevelInfo != null && babyLevelInfo.isEnable())
		{
			babyLevelItem = new SettingItem();
			babyLevelItem.setType(2);
			babyLevelItem.setTitle(getString(R.string.watch_info_baby_level));
			babyLevelItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(WatchInfoActivity.this, H5Activity.class);
					intent.putExtra("INTENT_KEY_TITLE", getString(R.string.watch_info_baby_level));
					// babyLevelInfo is the instance read during setup, so the URL does not follow
					// later skin changes.
					intent.putExtra("INTENT_KEY_URL", babyLevelInfo.getUrl());
					startActivity(intent);
				}
			});
		}
		birthItem = new SettingItem();
		birthItem.setType(2);
		birthItem.setTitle(getString(R.string.watch_info_birthday));
		birthItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				Intent intent = new Intent(WatchInfoActivity.this, ModifyBirthActivity.class);
				intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		gradeItem = new SettingItem();
		gradeItem.setType(2);
		gradeItem.setTitle(getString(R.string.watch_info_grade));
		gradeItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				// Grade, class and phone screens get only the WatchInfo, with no modify-type
				// extra.
				Intent intent = new Intent(WatchInfoActivity.this, ModifyGradeLevelActivity.class);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		classItem = new SettingItem();
		classItem.setType(2);
		classItem.setTitle(getString(R.string.watch_info_class));
		classItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				Intent intent = new Intent(WatchInfoActivity.this, ModifyClassNumberActivity.class);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		// 身高
		heightItem = new SettingItem();
		heightItem.setType(2);
		heightItem.setTitle(getString(R.string.watch_info_height));
		heightItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				Intent intent = new Intent(WatchInfoActivity.this, ModifyHeightActivity.class);
				intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		weightItem = new SettingItem();
		weightItem.setType(2);
		weightItem.setTitle(getString(R.string.watch_info_weight));
		weightItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				Intent intent = new Intent(WatchInfoActivity.this, ModifyWeightActivity.class);
				intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		watchPhoneItem = new SettingItem();
		watchPhoneItem.setType(2);
		watchPhoneItem.setTitle(getString(R.string.watch_info_watch_phone));
		watchPhoneItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (watchInfo == null || !watchInfo.isAdmin())
				{
					return;
				}

				Intent intent = new Intent(WatchInfoActivity.this, ModifyWatchPhoneNumberActivity.class);
				intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
				startActivityForResult(intent, 14);
			}
		});
		dividerItem = new SettingItem();
		dividerItem.setType(1);
		schoolSiteItem = new SettingItem();
		schoolSiteItem.setType(2);
		schoolSiteItem.setTitle(getString(R.string.watch_info_school_address));
		schoolSiteItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Guard rows look up guard data by the model's current watch id, not by
				// watchInfo's id.
				GuardInfo guardInfo = AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
				// If there is no guard data or no school site yet, the first-time setup screen
				// opens; an existing site opens the modify screen instead. Site type 0 is used for
				// school here and 1 for home below.
				if (guardInfo == null || guardInfo.getSchoolSiteInfo() == null)
				{
					Intent setIntent = new Intent(WatchInfoActivity.this, GuardSiteSetActivity.class);
					setIntent.putExtra("INTENT_KEY_JUMP_TYPE", 1);
					setIntent.putExtra("INTENT_KEY_SITE_TYPE", 0);
					setIntent.putExtra("INTENT_KEY_IS_FIRST_SET", true);
					startActivity(setIntent);
				}
				else
				{
					Intent modifyIntent = new Intent(WatchInfoActivity.this, ModifyGuardSiteActivity.class);
					modifyIntent.putExtra("INTENT_KEY_JUMP_TYPE", 1);
					modifyIntent.putExtra("INTENT_KEY_SITE_TYPE", 0);
					modifyIntent.putExtra("INTENT_KEY_IS_FIRST_SET", false);
					startActivity(modifyIntent);
				}
			}
		});

		homeSiteItem = new SettingItem();
		homeSiteItem.setType(2);
		homeSiteItem.setTitle(getString(R.string.watch_info_home_address));
		homeSiteItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GuardInfo guardInfo = AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
				if (guardInfo == null || guardInfo.getHomeSiteInfo() == null)
				{
					Intent setIntent = new Intent(WatchInfoActivity.this, GuardSiteSetActivity.class);
					setIntent.putExtra("INTENT_KEY_JUMP_TYPE", 1);
					setIntent.putExtra("INTENT_KEY_SITE_TYPE", 1);
					setIntent.putExtra("INTENT_KEY_IS_FIRST_SET", true);
					startActivity(setIntent);
				}
				else
				{
					Intent modifyIntent = new Intent(WatchInfoActivity.this, ModifyGuardSiteActivity.class);
					modifyIntent.putExtra("INTENT_KEY_JUMP_TYPE", 1);
					modifyIntent.putExtra("INTENT_KEY_SITE_TYPE", 1);
					modifyIntent.putExtra("INTENT_KEY_IS_FIRST_SET", false);
					startActivity(modifyIntent);
				}
			}
		});

		wifiItem = new SettingItem();
		wifiItem.setType(2);
		wifiItem.setTitle(getString(R.string.watch_info_home_wifi));
		wifiItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Always opens the same screen, whether or not an SSID is stored.
				Intent intent = new Intent(WatchInfoActivity.this, FamilyWifiSetActivity.class);
				intent.putExtra("INTENT_KEY_JUMP_TYPE", 1);
				startActivity(intent);
			}
		});
		// The adapter holds the same list instance that refreshViews clears and refills.
		RecyclerView recyclerView = findViewById(R.id.rv_watch_info);
		if (recyclerView != null)
		{
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
			adapter = new WatchItemAdapter(items);
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * 同步手表信息
	 */
	private void refreshViews()
	{
		// Falls back to the model's current watch. If there is still none, the list keeps its
		// previous contents. A watch the model holds is taken from the model, which a refetch or
		// an edit elsewhere has updated.
		if (watchInfo == null)
		{
			watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		}
		else
		{
			WatchInfo modelWatch = AppManager.getInstance().getWatchManagerModel().getWatch(watchInfo.getId());
			if (modelWatch != null)
			{
				watchInfo = modelWatch;
			}
		}
		if (watchInfo == null)
		{
			return;
		}

		boolean bShowHeight = AppManager.getInstance().getWatchSkinModel().isShowHeight(this); // 是否显示身高
		boolean bShowWeight = AppManager.getInstance().getWatchSkinModel().isShowWeight(this); // 是否显示体重

		// Rows are rebuilt from scratch on each call. Example: baby level off, height on, weight
		// off and guard off gives head, nickname, phone, divider, sex, birth, height, grade and
		// class, which is nine rows.
		items.clear();

		headImageItem.setContent(watchInfo.getHeadImageUrl());
		// The arrow shows only for admins, matching the admin check in the click handlers.
		headImageItem.setShowArrow(watchInfo.isAdmin());
		items.add(headImageItem);

		nicknameItem.setContent(watchInfo.getName());
		items.add(nicknameItem);

		// If the formatted number is empty, whatever the raw value was, the row shows the not-set
		// text.
		String watchPhoneNum = RegexUtil.formatAreaPhone(watchInfo.getWatchPhoneNum());
		if (TextUtils.isEmpty(watchPhoneNum))
		{
			watchPhoneItem.setContent(getString(R.string.value_not_set));
		}
		else
		{
			watchPhoneItem.setContent(watchPhoneNum);
		}
		watchPhoneItem.setShowArrow(watchInfo.isAdmin());
		items.add(watchPhoneItem);

		BabyLevelInfo babyLevelInfo = AppManager.getInstance().getWatchSkinModel().getBabyLevelInfo(this);
		// babyLevelItem is null when the feature was off during setupItems, so a skin that turns
		// it on later still adds no row.
		if (babyLevelInfo != null && babyLevelInfo.isEnable() && babyLevelItem != null)
		{
			babyLevelItem.setShowArrow(true);
			items.add(babyLevelItem);
		}

		items.add(dividerItem);
		sexItem.setContent(watchInfo.getSex().toString(this));
		sexItem.setShowArrow(watchInfo.isAdmin());
		items.add(sexItem);

		birthItem.setContent(watchInfo.getBirth());
		birthItem.setShowArrow(watchInfo.isAdmin());
		items.add(birthItem);

		if (bShowHeight)
		{
			// Content is the numeric height followed by the unit_cm string, with no space added
			// here.
			heightItem.setContent(watchInfo.getHeight() + getString(R.string.unit_cm));
			heightItem.setShowArrow(watchInfo.isAdmin());
			items.add(heightItem);
		}

		if (bShowWeight)
		{
			weightItem.setContent(watchInfo.getWeight() + getString(R.string.unit_kg));
			weightItem.setShowArrow(watchInfo.isAdmin());
			items.add(weightItem);
		}

		// Grades are compared by int value. UnKnow shows the not-set text instead of a grade name.
		if (watchInfo.getGradeLevel().toIntValue() != GradeLevel.UnKnow.toIntValue())
		{
			gradeItem.setContent(watchInfo.getGradeLevel().toString(this));
		}
		else
		{
			gradeItem.setContent(getString(R.string.value_not_set));
		}
		gradeItem.setShowArrow(watchInfo.isAdmin());
		items.add(gradeItem);

		if (TextUtils.isEmpty(watchInfo.getClassNumber()))
		{
			classItem.setContent(getString(R.string.value_not_set));
		}
		else
		{
			classItem.setContent(watchInfo.getClassNumber());
		}
		classItem.setShowArrow(watchInfo.isAdmin());
		items.add(classItem);

		// 守护区域
		if (AppManager.getInstance().getWatchSkinModel().isShowGuard(this))
		{
			// Second insert of the same divider object, so the list then holds it twice.
			items.add(dividerItem);
			// Each refresh resets all three guard rows to not set first, so a site the model no
			// longer has does not leave an old address on screen.
			schoolSiteItem.setContent(getString(R.string.value_not_set));
			schoolSiteItem.setShowArrow(true);
			items.add(schoolSiteItem);
			homeSiteItem.setContent(getString(R.string.value_not_set));
			homeSiteItem.setShowArrow(true);
			items.add(homeSiteItem);
			wifiItem.setContent(getString(R.string.value_not_set));
			wifiItem.setShowArrow(true);
			items.add(wifiItem);

			GuardInfo guardInfo = AppManager.getInstance().getGuardModel().getGuardInfo(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
			if (guardInfo != null)
			{
				if (guardInfo.getSchoolSiteInfo() != null)
				{
					String shoolSite = guardInfo.getSchoolSiteInfo().getAddress();
					schoolSiteItem.setContent(shoolSite);
				}

				if (guardInfo.getHomeSiteInfo() != null)
				{
					String homeSite = guardInfo.getHomeSiteInfo().getAddress();
					homeSiteItem.setContent(homeSite);
				}

				// An SSID that is present but empty still shows not set.
				if (guardInfo.getWifiInfo() != null && !TextUtils.isEmpty(guardInfo.getWifiInfo().getSsid()))
				{
					wifiItem.setContent(guardInfo.getWifiInfo().getSsid());
				}
			}
		}
		// setItems receives the list the adapter already holds, and notifyDataSetChanged then
		// redraws every row.
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	// 获取返回的信息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A return without data changes nothing.
		if (data == null)
		{
			return;
		}

		if (requestCode == 14)
		{
			// 直接使用从界面返回的数据
			watchInfo = (WatchInfo)data.getSerializableExtra("INTENT_KEY_WATCH_INFO");
			// If the extra is missing, watchInfo becomes null and refreshViews falls back to the
			// model's current watch.
			refreshViews();
		}
	}

	private void requestWatchInfo()
	{
		// The step shows the loading dialog while the request is Getting and dismisses it once
		// isDone is true.
		final TokenRequest tokenRequest = new TokenRequest();
		tokenRequest.steps.add(new RequestStep() {
			@Override
			public void execute()
			{
				if (tokenRequest.state == OurRequest.ResRequestState.Getting)
				{
					loadingDialog = LoadingDialogHelper.showLoading(WatchInfoActivity.this, loadingDialog);
				}
				else if (tokenRequest.isDone())
				{
					LoadingDialogHelper.dismissLoading(loadingDialog);
				}
			}
		});

		// Nothing here reads the response directly. The screen updates only through the watch-list
		// subscription in onCreate.
		AppManager.getInstance().getWatchManagerModel().requestWatchList(tokenRequest);
	}

	// 更新守护信息
	private void fetchGuardInfo()
	{
		// Requests guard info for the model's current watch id. No loading dialog is shown for
		// this request.
		final TokenRequest guardRequest = new TokenRequest();
		guardRequest.steps.add(new RequestStep() {
			@Override
			public void execute()
			{
				if (guardRequest.state == OurRequest.ResRequestState.Getting)
				{

				}
				else if (guardRequest.isDone())
				{

				}
			}
		});

		AppManager.getInstance().getGuardModel().requestGuardInfo(guardRequest, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
	}

}
