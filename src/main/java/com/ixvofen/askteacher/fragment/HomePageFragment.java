/*
 * Builds the home screen: it inflates the home layout, wires the city label, the ask-question
 * button, eight category buttons and three link buttons, and fills a horizontal list with users
 * loaded from the local database. It also requests a network-only location fix and reports it back
 * through onLocationChanged, which saves the city code and name to shared preferences. For a
 * logged-in account with no stored city, it also writes the located city to that account locally
 * and on the server. The static city label, list view and user list are shared so that the static
 * updateCity and setupListView can be called from outside, but both depend on initView having
 * looked those views up first. All clicks go through the single onClick, which chooses a question
 * type by view id and an index into the question_type_id string array.
 */
package com.ixvofen.askteacher.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.activity.FocusCitySelectorNewActivity;
import com.ixvofen.askteacher.activity.QuestionTypeActivity;
import com.ixvofen.askteacher.activity.TroubleInputActivity;
import com.ixvofen.askteacher.activity.UserDetailActivity;
import com.ixvofen.askteacher.adapter.CarMasterListAdapter;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.database.CarMasterDBTask;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.HorizontalListView;
import com.ixvofen.askteacher.libs.view.MaterialDialog;
import com.ixvofen.askteacher.listener.LaunchListener;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.ixvofen.askteacher.utils.AccountHttpUtils;
import com.ixvofen.askteacher.utils.GDCityUtils;
import com.ixvofen.askteacher.utils.SettingHelper;

import java.util.List;

/**
 * Acts as its own click listener, location listener and launch listener, so every button, the
 * location service and the host activity call back into this one instance.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener,
        AMapLocationListener, LaunchListener {
    /**
     * Request code for the city picker; because it is passed to the activity's
     * startActivityForResult, the picked city comes back to the host activity's onActivityResult
     * rather than to this fragment.
     */
    public static final int LOCATION_CITY = 150;
    /**
     * A new dialog is created on each showDialog call; this field keeps the latest one so
     * dissmissDialog can close it before navigating away.
     */
    private MaterialDialog typeSelectDialog;
    /**
     * Static so setupListView can reach it without an instance; it stays null until initView runs,
     * and setupListView skips the adapter in that case.
     */
    private static HorizontalListView mHlvSimpleList;
    /**
     * Replaced on each setupListView call; the item click handler indexes into it by list
     * position.
     */
    private static List<UserEntity> carMasterList;
    /**
     * Static so updateCity can be called from elsewhere; calling updateCity before initView has
     * assigned it dereferences null.
     */
    private static TextView tv_city;
    private RelativeLayout ask_question;
    private LinearLayout button_buycar;
    private LinearLayout button_usecar;
    private LinearLayout button_upkeepcar;
    private LinearLayout button_repaircar;
    private LinearLayout button_insurancecar;
    private LinearLayout button_rule;
    private LinearLayout button_refitcar;
    private LinearLayout button_racingcar;

    private LinearLayout button_school;
    private LinearLayout button_teacher;
    private LinearLayout button_student;

    private LinearLayout menu_medium;

    /**
     * Only created when initLocation decides to request a fix, so it can be null and onDestroy
     * checks for that.
     */
    private LocationManagerProxy mLocationManagerProxy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views are not looked up here; initView finds them through the activity once the
        // fragment's view is attached, which is why that work runs in onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_home, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 让 onCreateOptionsMenu 的菜单（城市）显示在 Activity 的 Toolbar 上
        setHasOptionsMenu(true);
        // initView must run before setupListView and updateCity: the first needs the list view to
        // attach an adapter, and the second writes to the label.
        initLocation();

        initView();
        setupListView(getActivity());
        if (CarMasterApplication.getInstance().checkUserIsLogin()) {
            // For a logged-in user, the account's stored city code is turned into a display name
            // and replaces the label text that initView took from preferences.
            updateCity(GDCityUtils.getCityNameByCode(getActivity(), CarMasterApplication.getAccount().getCity()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止定位，之后不再回调已销毁的页面
        if (mLocationManagerProxy != null) {
            // Updates are removed before the proxy is destroyed, so this listener is no longer
            // registered when the proxy is torn down.
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destroy();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same action as tapping the city label in onClick; the extra marks the picker as opened
        // from the home screen.
        if (item.getItemId() == R.id.action_city) {
            Intent intent = new Intent(getActivity(), FocusCitySelectorNewActivity.class);
            // 从根目录过来
            intent.putExtra("location_city", true);
            getActivity().startActivityForResult(intent, LOCATION_CITY);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overwrites whatever initView or an earlier location fix put in the label.
     */
    public static void updateCity(String cityName) {
        tv_city.setText(cityName);
    }

    /**
     * 定位服务地图
     */
    private void initLocation() {
        // 未登录或已保存过城市名时进行定位
        if (!CarMasterApplication.getInstance().checkUserIsLogin() || !SharedPreferenceHelper.getSharedPreferences(getActivity(), "city_name", "").equals("")) {
            /*
             * 初始化定位，只采用网络定位
             */
            mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());

            // 第一个参数是定位provider，第二个参数是时间间隔，第三个参数距离间隔单位是米，第四个参数是定位监听者
            mLocationManagerProxy.requestLocationData("lbs", -1, 1500, this);
            // false表示纯网络定位
            mLocationManagerProxy.setGpsEnable(false);
        }
    }

    /**
     * Each of the eight category views in the dialog routes its click to onClick, where
     * toQuestionInput closes the dialog and opens the question input screen for that type.
     */
    private void showDialog() {
        View question_type_view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_question_type_select, null);
        /** 购车置业 */
        question_type_view.findViewById(R.id.buycar).setOnClickListener(this);
        /** 用车知识 */
        question_type_view.findViewById(R.id.usercar).setOnClickListener(this);
        /** 养车护车 */
        question_type_view.findViewById(R.id.conservecar).setOnClickListener(this);
        /** 修车 */
        question_type_view.findViewById(R.id.fixcar).setOnClickListener(this);
        /** 车险 */
        question_type_view.findViewById(R.id.chexian).setOnClickListener(this);
        /** 交通法规 */
        question_type_view.findViewById(R.id.trafficrule).setOnClickListener(this);
        /** 车改 */
        question_type_view.findViewById(R.id.refitcar).setOnClickListener(this);
        /** 赛车 */
        question_type_view.findViewById(R.id.racingcar).setOnClickListener(this);

        // Tapping outside closes the dialog without choosing a type.
        typeSelectDialog = new MaterialDialog(getActivity());
        typeSelectDialog.setCanceledOnTouchOutside(true);
        typeSelectDialog.setView(question_type_view);
        typeSelectDialog.setTitle("问题分类");
        typeSelectDialog.show();
    }

    /**
     * Views are found through the activity's hierarchy, not the fragment's own inflated view, so
     * these ids must resolve in the activity once it has created its views.
     */
    private void initView() {
        /** ActionBar定位城市 */
        tv_city = (TextView) getActivity().findViewById(R.id.tv_city);

        /** 我要提问 */
        ask_question = (RelativeLayout) getActivity().findViewById(R.id.ask_question);

        /** 精彩问答 */
        // 菜单栏中间的
        menu_medium = (LinearLayout) getActivity().findViewById(R.id.menu_medium);

        /** 问题分类 */
        // 购车置业
        button_buycar = (LinearLayout) getActivity().findViewById(R.id.button_buycar);
        // 用车知识
        button_usecar = (LinearLayout) getActivity().findViewById(R.id.button_usecar);
        // 养车护车
        button_upkeepcar = (LinearLayout) getActivity().findViewById(R.id.button_upkeepcar);
        // 修车
        button_repaircar = (LinearLayout) getActivity().findViewById(R.id.button_repaircar);
        // 车险
        button_insurancecar = (LinearLayout) getActivity().findViewById(R.id.button_insurancecar);
        // 交通法规
        button_rule = (LinearLayout) getActivity().findViewById(R.id.button_rule);
        // 车改
        button_refitcar = (LinearLayout) getActivity().findViewById(R.id.button_refitcar);
        // 赛车
        button_racingcar = (LinearLayout) getActivity().findViewById(R.id.button_racingcar);

        // 找驾校
        button_school = (LinearLayout) getActivity().findViewById(R.id.button_school);
        // 找老师
        button_teacher = (LinearLayout) getActivity().findViewById(R.id.button_teacher);
        // 同校学员
        button_student = (LinearLayout) getActivity().findViewById(R.id.button_student);

        /** Listener */
        // 城市选择的TextView
        tv_city.setOnClickListener(this);
        // 我要提问的按钮
        ask_question.setOnClickListener(this);
        // 购车置业
        button_buycar.setOnClickListener(this);
        // 用车知识
        button_usecar.setOnClickListener(this);
        // 养车护车
        button_upkeepcar.setOnClickListener(this);
        // 修车
        button_repaircar.setOnClickListener(this);
        // 车险
        button_insurancecar.setOnClickListener(this);
        // 交通法规
        button_rule.setOnClickListener(this);
        // 车改
        button_refitcar.setOnClickListener(this);
        // 赛车
        button_racingcar.setOnClickListener(this);
        // 找驾校
        button_school.setOnClickListener(this);
        // 找老师
        button_teacher.setOnClickListener(this);
        // 同校学员
        button_student.setOnClickListener(this);
        // 底部显示相关车帮帮数据
        mHlvSimpleList = (HorizontalListView) getActivity().findViewById(R.id.HorizontalListView);

        // Must follow the lookups above because it sets the visibility of the menu_medium
        // container and the three link buttons.
        updateMediumMenu();
        
        // 记录当前选择的城市
        String cityName = SharedPreferenceHelper.getSharedPreferences(getActivity(), "city_name", "");
        // An empty saved name shows the placeholder text instead of a blank label.
        tv_city.setText(cityName.equals("") ? "城市" : cityName);
        // The clicked position is used directly as an index into carMasterList, so the list and
        // the adapter must hold the same rows.
        mHlvSimpleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                UserEntity carMaster = carMasterList.get(position);
                intent.putExtra("user", carMaster);
                AppLogger.i("车师傅资料：" + carMaster.toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Each of the three buttons is shown only when its URL setting is non-empty, and the whole
     * section hides when all three are empty. For example, if only find_school is set, the section
     * and the school button are visible, while the teacher and student buttons are gone.
     */
    public void updateMediumMenu() {
        // 精彩问答栏目的三个按钮，如果三个按钮没有可用链接，则与精彩问答一同隐藏
        // 判断是否没有一个按钮可用
        if (SettingHelper.getSharedPreferences(getActivity(), "find_school", "").equals("")
                && SettingHelper.getSharedPreferences(getActivity(), "find_teacher", "").equals("")
                && SettingHelper.getSharedPreferences(getActivity(), "teacher_communication", "").equals("")) {
            menu_medium.setVisibility(View.GONE);
        } else {
            menu_medium.setVisibility(View.VISIBLE);
            // 找驾校
            if (SettingHelper.getSharedPreferences(getActivity(), "find_school", "").equals("")) {
                button_school.setVisibility(View.GONE);
            } else {
                button_school.setVisibility(View.VISIBLE);
            }
            // 找老师
            if (SettingHelper.getSharedPreferences(getActivity(), "find_teacher", "").equals("")) {
                button_teacher.setVisibility(View.GONE);
            } else {
                button_teacher.setVisibility(View.VISIBLE);
            }
            // 同校学员
            if (SettingHelper.getSharedPreferences(getActivity(), "teacher_communication", "").equals("")) {
                button_student.setVisibility(View.GONE);
            } else {
                button_student.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * 设置底部车师傅排行数据
     * 
     * @param context
     */
    public static void setupListView(Context context) {
        // Reloads from the database on every call. When the result is null or empty, the field is
        // still replaced, but the adapter already on the list view is left as it was.
        carMasterList = CarMasterDBTask.getCarMasterList();
        if (carMasterList != null && carMasterList.size() > 0) {
            if (mHlvSimpleList != null) { // 这里有待优化
                CarMasterListAdapter adapter = new CarMasterListAdapter(context,
                        carMasterList);
                mHlvSimpleList.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The same eight indexes serve two sets of ids: the dialog ids go to the question input
        // screen, and the grid button ids go to the question list screen with a title. The array
        // therefore needs at least eight entries.
        String[] questionTypeArray = this.getResources().getStringArray(
                R.array.question_type_id);
        switch (v.getId()) {
            // 购车置业
            case R.id.buycar:
                toQuestionInput(questionTypeArray[0]);
                break;
            // 用车知识
            case R.id.usercar:
                toQuestionInput(questionTypeArray[1]);
                break;
            // 养车护车
            case R.id.conservecar:
                toQuestionInput(questionTypeArray[2]);
                break;
            // 修车
            case R.id.fixcar:
                toQuestionInput(questionTypeArray[3]);
                break;
            // 车险
            case R.id.chexian:
                toQuestionInput(questionTypeArray[4]);
                break;
            // 交通法规
            case R.id.trafficrule:
                toQuestionInput(questionTypeArray[5]);
                break;
            // 车改
            case R.id.refitcar:
                toQuestionInput(questionTypeArray[6]);
                break;
            // 赛车
            case R.id.racingcar:
                toQuestionInput(questionTypeArray[7]);
                break;
            // Mirrors the options-menu city action, so both entry points send the same extra and
            // request code.
            case R.id.tv_city:
                Intent intent = new Intent(getActivity(), FocusCitySelectorNewActivity.class);
                // 从根目录过来
                intent.putExtra("location_city", true);
                getActivity().startActivityForResult(intent, LOCATION_CITY);
                break;
            case R.id.ask_question:
                showDialog();
                break;

            // 购车置业
            case R.id.button_buycar:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[0], "升学");
                break;
            // 用车知识
            case R.id.button_usecar:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[1], "学校学习");
                break;
            // 养车护车
            case R.id.button_upkeepcar:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[2], "兴趣特长");
                break;
            // 修车
            case R.id.button_repaircar:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[3], "修车");
                break;
            // 车险
            case R.id.button_insurancecar:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[4], "成长");
                break;
            // 交通法规
            case R.id.button_rule:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[5], "家教");
                break;
            // 车改
            case R.id.button_refitcar:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[6], "政策解读");
                break;
            // 赛车
            case R.id.button_racingcar:
                // 开始跳转到问题列表页面
                toQuestionDetail(questionTypeArray[7], "赛车");
                break;
            // 找驾校
            case R.id.button_school:
                // The URL is read again at click time, so a setting changed after updateMediumMenu
                // last ran is still honoured, and an empty value makes the click do nothing.
                String findSchoolUrl = SettingHelper.getSharedPreferences(getActivity(), "find_school", "");
                if (!findSchoolUrl.equals("")) {
                    openWebBrowser(findSchoolUrl);
                }
                break;
            // 找老师
            case R.id.button_teacher:
                String findTeacherUrl = SettingHelper.getSharedPreferences(getActivity(), "find_teacher", "");
                if (!findTeacherUrl.equals("")) {
                    openWebBrowser(findTeacherUrl);
                }
                break;
            // 同校学员
            case R.id.button_student:
                String url = SettingHelper.getSharedPreferences(getActivity(), "teacher_communication", "");
                if (!url.equals("")) {
                    openWebBrowser(url);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 以浏览器方式打开网址
     * 
     * @param url
     */
    private void openWebBrowser(String url) {
        // Null or empty input is ignored; otherwise the string is parsed into a Uri and handed to
        // whichever app handles ACTION_VIEW for it.
        if (url != null && !url.equals("")) {
            Intent intent = new Intent();        
            intent.setAction(Intent.ACTION_VIEW);    
            Uri content_url = Uri.parse(url);   
            intent.setData(content_url);  
            startActivity(intent);
        }
    }

    /**
     * typeSelectDialog stays null until showDialog has run once, hence the check.
     */
    private void dissmissDialog() {
        if (typeSelectDialog != null) {
            typeSelectDialog.dismiss();
        }
    }
    
    /**
     * 跳转到提问页面
     * 
     * @param questionType
     */
    private void toQuestionInput(String questionType) {
        // The dialog is closed first so it is not left open on top of the screen when the user
        // returns.
        dissmissDialog();
        Intent askQuestionIntnet = new Intent(getActivity(), TroubleInputActivity.class);
        askQuestionIntnet.putExtra("question_type", questionType);
        startActivity(askQuestionIntnet);
    }

    /**
     * 问题列表详细信息
     * 
     * @param questionTypeId
     * @param title
     */
    private void toQuestionDetail(String questionTypeId, String title) {
        Intent questionItemIntent = new Intent(getActivity(), QuestionTypeActivity.class);
        questionItemIntent.putExtra("title", title);
        questionItemIntent.putExtra("position", questionTypeId);
        AppLogger.i("title : " + title + "   position : " + questionTypeId);
        startActivity(questionItemIntent);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only a fix whose error code is 0 is used; any other result, or a null location, leaves
        // preferences and the label unchanged.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            Double geoLat = aMapLocation.getLatitude();
            Double geoLng = aMapLocation.getLongitude();

            String cityCode = "";
            String city = "";
            cityCode = aMapLocation.getCityCode();
            city = aMapLocation.getCity();
            // City code and name are saved on every successful fix, whether or not a user is
            // logged in. A non-empty saved name then makes initLocation request a fix again on the
            // next start.
            SharedPreferenceHelper.setEditor(getActivity(), "city_code", cityCode);
            SharedPreferenceHelper.setEditor(getActivity(), "city_name", city);

            // When no user is logged in, this callback only saves preferences and does not change
            // the label.
            if (CarMasterApplication.getInstance().checkUserIsLogin()) {
                UserEntity user = CarMasterApplication.getAccount();
                // 帐号没有服务器存储过的城市则更换
                if (user.getCity() == null || user.getCity().length() == 0) {
                    // 上传服务器
                    user.setCity(cityCode);
                    AccountDBTask.addOrUpdateAccount(user);
                    CarMasterApplication.updateAccount();
                    AccountHttpUtils.updateUserCity(cityCode);
                    // 改ActionBar界面
                    updateCity(city);
                } else {
                    // 改ActionBar界面
                    updateCity(GDCityUtils.getCityNameByCode(getActivity(), user.getCity()));
                }
            }
        }
    }

    /**
     * The platform location callbacks below are required by the listener interface and do nothing
     * here; only the AMapLocation overload above handles fixes.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 提供给Activity执行onLaunch时调用
     */
    @Override
    public void onLaunch() {
        // Called by the host activity; it re-applies the link-button visibility so URL settings
        // changed after this fragment was created take effect, which requires initView to have
        // run.
        AppLogger.d("onLaunch run");
        // 精彩问答菜单
        updateMediumMenu();
    }

}
