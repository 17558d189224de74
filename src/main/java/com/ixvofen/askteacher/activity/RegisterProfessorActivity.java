/*
 * Collects a company name and a set of skill categories from a user registering or updating as an
 * expert, then hands both to the RegisterRealName screen. Tapping the skill button opens a dialog
 * listing the categories held in the application's nest map. Confirming stores the adapter's
 * checked string in skills and redraws the grid with the checked names. The next button sends
 * company and skills as extras only after both are non-empty. uploadExpert posts the same two
 * fields to the server and opens RegisterRealName only when the parsed reply's result is true.
 */
package com.ixvofen.askteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.FocusCategoryGridAdapter;
import com.ixvofen.askteacher.adapter.FocusCategoryListAdapter;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.QuestionType;
import com.ixvofen.askteacher.libs.view.MaterialDialog;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class RegisterProfessorActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_company_name;
    private GridView grid_view;

    private Button button_next;
    private Button button_select_skill;

    private CheckBox cb_car_sell;
    private CheckBox cb_car_knowledge;
    private CheckBox cb_car_upkeep;
    private CheckBox cb_car_insurance;
    private CheckBox cb_car_driving_school;
    private CheckBox cb_car_refit;
    private CheckBox cb_car_racing;
    private CheckBox cb_car_accessories;

    /**
     * Empty until the dialog's confirm button sets it, which keeps the next button blocked. It is
     * handed back to the list adapter so the dialog can reflect the last confirmed choice, and it
     * is kept across instance-state saves.
     */
    private String skills = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_professor);

        // Both setup calls look views up by id, so they must run after setContentView has inflated
        // the layout.
        initToolBar();

        initView();
    }

    private void initView() {
        cb_car_sell = (CheckBox) findViewById(R.id.cb_car_sell);
        cb_car_knowledge = (CheckBox) findViewById(R.id.cb_car_knowledge);
        cb_car_upkeep = (CheckBox) findViewById(R.id.cb_car_upkeep);
        cb_car_insurance = (CheckBox) findViewById(R.id.cb_car_insurance);
        cb_car_driving_school = (CheckBox) findViewById(R.id.cb_car_driving_school);
        cb_car_refit = (CheckBox) findViewById(R.id.cb_car_refit);
        cb_car_racing = (CheckBox) findViewById(R.id.cb_car_racing);
        cb_car_accessories = (CheckBox) findViewById(R.id.cb_car_accessories);

        et_company_name = (EditText) findViewById(R.id.et_company_name);

        button_next = (Button) findViewById(R.id.button_next);
        button_select_skill = (Button) findViewById(R.id.button_select_skill);
        button_select_skill.setOnClickListener(this);
        grid_view = (GridView) findViewById(R.id.grid_view);
        button_next.setOnClickListener(this);
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only the presence of the extra is tested; its value is never read.
        if (getIntent().hasExtra("update_expert")) {
            toolbar.setTitle(getString(R.string.title_activity_register_expert));
        } else {
            toolbar.setTitle(getString(R.string.title_activity_register_nickname_setting));
        }

        setSupportActionBar(toolbar);

        // The navigation icon set here reaches onOptionsItemSelected as android.R.id.home, which
        // closes the screen.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("skills", skills);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getString yields null if the key is absent; TextUtils.isEmpty treats null as empty, so
        // the next button still refuses to proceed.
        skills = savedInstanceState.getString("skills");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            // After finishing, control still falls through to the superclass call below.
            CarMasterApplication.finishActivity(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_next:
                // 进入真实身份验证页面

                String company = et_company_name.getText().toString().trim();
                // The text is trimmed first, so input such as "  " becomes "" and shows the
                // company prompt instead of advancing.
                if (TextUtils.isEmpty(company)) {
                    ToastUtils.showShort(getString(R.string.message_input_company));
                } else if (TextUtils.isEmpty(skills)) {
                    ToastUtils.showShort(getString(R.string.message_input_skills));
                } else {
                    toRegisterRealNamePage(company, skills);
                }
                break;
            case R.id.button_select_skill:
                // Hides the keyboard opened by the company field so it is not left over the
                // dialog.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_company_name.getWindowToken(), 0);

                Map<Integer, QuestionType> items = CarMasterApplication.getInstance().getNest();
                // A snapshot of the map's values in iteration order; list positions are what the
                // item click listener uses to find each category id.
                final List<QuestionType> mapValuesList = new ArrayList<>(items.values());

                final MaterialDialog dialog = new MaterialDialog(this);
                dialog.setTitle("擅长领域");  //标题

                View contentView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.layout_focus_dialog, null);


                ListView listView = (ListView) contentView.findViewById(R.id.list_view);
                // Receives the current skills string so earlier confirmed choices can be shown in
                // the list.
                final FocusCategoryListAdapter adapter = new FocusCategoryListAdapter(
                        getApplicationContext(), mapValuesList, skills);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        FocusCategoryListAdapter.ViewHolder vh =
                                (FocusCategoryListAdapter.ViewHolder) view.getTag();
                        // Toggles the row's own checkbox through its view holder, then records the
                        // new state in the adapter's selection map under that row's category id.
                        // For example, tapping position 2 stores mapValuesList.get(2).getId() with
                        // true or false.
                        vh.cb.toggle();

                        FocusCategoryListAdapter.getIsSelected()
                                .put(mapValuesList.get(position)
                                        .getId(), vh.cb.isChecked());
                        if (vh.cb.isChecked()) {

                        }
                    }
                });

                contentView.findViewById(R.id.button_confirm).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // skills changes only here; cancelling or touching outside the
                                // dialog keeps the previous value. The field takes the adapter's
                                // checked string, while the grid gets the separate checked-name
                                // string.
                                skills = adapter.getCheckedString();
                                updateGridView(adapter.getCheckedNameString());
                                dialog.dismiss();
                            }
                        });

                contentView.findViewById(R.id.button_cancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                dialog.setContentView(contentView);
                // Touching outside closes the dialog the same way cancel does, with no change to
                // skills.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
        }
    }

    /**
     * The parameter shadows the skills field and carries display names, not the stored value; a
     * new adapter replaces the grid's contents on every confirm.
     */
    private void updateGridView(String skills) {
        FocusCategoryGridAdapter adapter = new FocusCategoryGridAdapter(
                getApplicationContext(), skills, false);
        grid_view.setAdapter(adapter);
    }

    /**
     * 注册字段充足后，跳转到真实身份认证页面
     */
    private void toRegisterRealNamePage(String company, String skills) {
        Intent intent = new Intent(getApplicationContext(), RegisterRealName.class);
        // RegisterRealName receives these values under the keys "company" and "skills".
        intent.putExtra("company", company);
        intent.putExtra("skills", skills);
        startActivity(intent);

        // Finishing here removes this screen from the back stack, so going back from the next page
        // skips it.
        CarMasterApplication.finishActivity(this);
    }

    private void uploadExpert(String company, String skills) {
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();

        RequestParams params = new RequestParams();
        params.put("title", company);
        params.put("skill", skills);
        // The attachment field is always sent as an empty string.
        params.put("attachment", "");

        client.post("http://api.service.example/user/apply_expert", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            // The body is decoded as UTF-8 and parsed into a MessageEntity. A true
                            // result opens RegisterRealName with no extras and finishes this
                            // screen; a false result shows a retry toast.
                            String raw = new String(bytes, "UTF-8");
                            MessageEntity messages =
                                    JSON.parseObject(raw, MessageEntity.class);
                            if (messages.getResult()) {
                                Intent intent = new Intent(getApplicationContext(),
                                        RegisterRealName.class);
                                startActivity(intent);
                                CarMasterApplication.finishActivity(
                                        RegisterProfessorActivity.this);
                            } else {
                                ToastUtils.showShort("更新失败，请重试");
                            }
                        } catch (UnsupportedEncodingException e) {
                            // Decoding and parse exceptions are only printed, so the user sees no
                            // message in these cases.
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Any request failure shows the same retry toast that a false result shows.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes,
                            Throwable throwable) {
                        // 上传个人资料错误了
                        ToastUtils.showShort("更新失败，请重试");
                    }
                });
    }
}
