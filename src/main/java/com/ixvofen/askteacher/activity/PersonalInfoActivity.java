/*
 * Shows the signed-in account's profile and picks up edits made in other screens. showUserInfo
 * rereads the account from the application on each onResume and after each city result. It turns
 * stored id and code lists into names through the flat category map and the city lookup. The
 * home-city and followed-city rows open the city selector for a result. The chosen codes are
 * written to the account row, reloaded into the application, then sent to the server. The other
 * rows just open their screens, and changes made there appear on return through onResume.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.QuestionType;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.AccountHttpUtils;
import com.ixvofen.askteacher.utils.GDCityUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;

/**
 * 个人资料：显示账号信息，并进入老师资料、关注分类、所在城市和关注城市的设置。
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String URL_USER_UPDATE = "http://askedu.api.askteacher.example/user/update";
    /**
     * Request codes that tell the two city-selector launches apart in onActivityResult.
     */
    private static final int REQUEST_USER_CITY = 1;
    private static final int REQUEST_FOLLOW_CITY = 2;

    private CircleImageView avatar;
    private TextView tv_nickname, tv_intro, tv_title, tv_city, tv_expert, tv_skill,
            tv_follow_category, tv_follow_city;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        initImageLoader();
        initToolBar();
        initView();
        // With no account there is nothing to show, so the screen closes from onCreate. The views
        // are already bound, and showUserInfo also returns early on a null account.
        if (CarMasterApplication.getAccount() == null) {
            ToastUtils.showShort(getString(R.string.message_load_user_info_failure));
            CarMasterApplication.finishActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从其他设置页面返回时刷新
        showUserInfo();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Loading, empty URI and failure all fall back to the same default avatar drawable. Images
        // are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_personal_info));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void initView() {
        avatar = (CircleImageView) findViewById(R.id.avatar);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_intro = (TextView) findViewById(R.id.tv_intro);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_expert = (TextView) findViewById(R.id.tv_expert);
        tv_skill = (TextView) findViewById(R.id.tv_skill);
        tv_follow_category = (TextView) findViewById(R.id.tv_follow_category);
        tv_follow_city = (TextView) findViewById(R.id.tv_follow_city);

        findViewById(R.id.rl_expert).setOnClickListener(this);
        findViewById(R.id.rl_city).setOnClickListener(this);
        findViewById(R.id.rl_follow_category).setOnClickListener(this);
        findViewById(R.id.rl_follow_city).setOnClickListener(this);
    }

    private void showUserInfo() {
        UserEntity user = CarMasterApplication.getAccount();
        if (user == null) {
            return;
        }
        tv_nickname.setText(user.getNickname());
        tv_intro.setText(TextUtils.isEmpty(user.getIntro()) ? getString(R.string.default_intro) : user.getIntro());
        // The avatar value is inserted as a path segment, followed by the segment 300.
        imageLoader.displayImage("http://askedu.api.askteacher.example/media/show_image/" + user.getAvatar() + "/300", avatar, options);

        tv_title.setText(orNotSet(user.getTitle()));
        // The account stores a city code. GDCityUtils turns it into a name, and orNotSet covers a
        // code that has no name.
        tv_city.setText(orNotSet(GDCityUtils.getCityNameByCode(this, user.getCity())));
        // Any non-zero is_expert counts as certified.
        tv_expert.setText(user.getIs_expert() != 0 ? "已认证" : "未认证");
        // skill and follow_category hold comma-separated category ids, turned into names by
        // getCategoryNames.
        tv_skill.setText(orNotSet(getCategoryNames(user.getSkill())));
        tv_follow_category.setText(orNotSet(getCategoryNames(user.getFollow_category())));
        tv_follow_city.setText(orNotSet(getCityNames(user.getFollow_city())));
    }

    private String orNotSet(String text) {
        return TextUtils.isEmpty(text) ? getString(R.string.message_not_set) : text;
    }

    /**
     * "1,3" -> the names of categories 1 and 3, space-separated; an unknown item is shown as it is.
     */
    private String getCategoryNames(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return "";
        }
        // The flat map is used because a stored id may be a sub-category; getFlat builds the maps
        // on first use.
        Map<Integer, QuestionType> flat = CarMasterApplication.getInstance().getFlat();
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            String item = id.trim();
            // Blank items, such as from "1,,3" or a trailing comma, are skipped so they add no
            // extra spaces.
            if (item.length() == 0) {
                continue;
            }
            String name = item;
            try {
                // Example with category 1 named A: "1, x ,99" gives "A x 99", since x is not a
                // number and 99 is not in the map.
                QuestionType type = flat.get(Integer.parseInt(item));
                if (type != null) {
                    name = type.getName();
                }
            } catch (NumberFormatException e) {
                // not an id: keep the text
            }
            // A space goes only before the second and later names, so the result has no leading or
            // trailing space.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * "020,0755" -> "广州市 深圳市"; unknown codes are left out.
     */
    private String getCityNames(String codes) {
        if (TextUtils.isEmpty(codes)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String code : codes.split(",")) {
            // Each code is trimmed before lookup, so spaces around commas do not stop a match.
            String name = GDCityUtils.getCityNameByCode(this, code.trim());
            if (!TextUtils.isEmpty(name)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        // Every row is ignored while no account is loaded.
        UserEntity user = CarMasterApplication.getAccount();
        if (user == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_expert:
                Intent expertIntent = new Intent(this, RegisterProfessorActivity.class);
                expertIntent.putExtra("update_expert", true);
                startActivity(expertIntent);
                break;
            case R.id.rl_follow_category:
                startActivity(new Intent(this, FocusCategorySelectorActivity.class));
                break;
            case R.id.rl_city:
                Intent cityIntent = new Intent(this, FocusCitySelectorActivity.class);
                // single_select and the current code are passed to the selector; a null code is
                // sent as an empty string.
                cityIntent.putExtra("single_select", true);
                cityIntent.putExtra("city_array_str", user.getCity() == null ? "" : user.getCity());
                startActivityForResult(cityIntent, REQUEST_USER_CITY);
                break;
            case R.id.rl_follow_city:
                // Without single_select, the current follow list is passed the same way, null
                // again becoming empty.
                Intent followIntent = new Intent(this, FocusCitySelectorActivity.class);
                followIntent.putExtra("city_array_str", user.getFollow_city() == null ? "" : user.getFollow_city());
                startActivityForResult(followIntent, REQUEST_FOLLOW_CITY);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selector's result code SELECT_CITY, not RESULT_OK, marks a choice. Any other result,
        // such as backing out, changes nothing.
        if (resultCode != FocusCitySelectorActivity.SELECT_CITY || data == null) {
            return;
        }
        String codes = data.getStringExtra("check_array");
        if (codes == null) {
            codes = "";
        }
        AppLogger.i("选择的城市：" + codes);
        if (requestCode == REQUEST_USER_CITY) {
            // 所在城市只取一个：选了多个时用第一个
            String cityCode = codes.split(",")[0].trim();
            if (TextUtils.isEmpty(cityCode)) {
                ToastUtils.showShort(getString(R.string.message_select_city));
                return;
            }
            updateCity(cityCode);
        } else if (requestCode == REQUEST_FOLLOW_CITY) {
            updateFollowCity(codes);
        }
        // Refreshes the views from the account that updateAccount reloaded.
        showUserInfo();
    }

    private void updateCity(String cityCode) {
        UserEntity user = CarMasterApplication.getAccount();
        if (user == null) {
            return;
        }
        user.setCity(cityCode);
        // The database write must come before updateAccount, which replaces the application's
        // account with the row read back; the server call comes last.
        AccountDBTask.addOrUpdateAccount(user);
        CarMasterApplication.updateAccount();
        AccountHttpUtils.updateUserCity(cityCode);
    }

    private void updateFollowCity(final String codes) {
        UserEntity user = CarMasterApplication.getAccount();
        if (user == null) {
            return;
        }
        // The local account changes before the request, so the new follow list shows even if the
        // upload fails; a failure only raises a toast.
        user.setFollow_city(codes);
        AccountDBTask.addOrUpdateAccount(user);
        CarMasterApplication.updateAccount();

        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("follow_city", codes);
        client.post(URL_USER_UPDATE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("更新关注城市：" + content);
                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                    if (messageEntity != null) {
                        // Any parsed reply shows the server's msg, whether its result is true or
                        // false.
                        ToastUtils.showShort(messageEntity.getMsg());
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.showShort("更新失败，请重试");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            CarMasterApplication.finishActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
