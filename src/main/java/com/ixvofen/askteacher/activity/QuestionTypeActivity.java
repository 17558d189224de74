package com.ixvofen.askteacher.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.fragment.QuestionTypeFragment;

/**
 * 某一分类下的问题列表。
 * Extras: "title" (the category name) and "position" (the category id as a String).
 */
public class QuestionTypeActivity extends BaseActivity {

    private static final String QUESTION_LIST_API = "http://askedu.api.askteacher.example/question/list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_type);
        initToolbar();

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            String categoryId = getIntent().getStringExtra("position");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, QuestionTypeFragment.newInstance(categoryId, QUESTION_LIST_API))
                    .commit();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = getIntent().getStringExtra("title");
        toolbar.setTitle(title == null ? "" : title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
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
