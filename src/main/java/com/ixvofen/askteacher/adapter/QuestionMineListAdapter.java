/*
 * Binds the user's own questions to list rows showing category tags, solved state, description,
 * time added and reply count. The caller's list is kept by reference, so changes the caller makes
 * to it show up when the list next redraws. Rows reuse their views through a ViewHolder kept in
 * each view's tag.
 */
package com.ixvofen.askteacher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.entity.AnswerEntity;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.libs.view.TimeTextView;

import java.util.List;

/**
 * QuestionMineListAdapter 的主要功能 ：
 * 我的问题ListView适配器
 */
public class QuestionMineListAdapter extends BaseAdapter {

    private Context context;
    private List<QuestionEntity> questionList;
    private LayoutInflater inflater;

    private class ViewHolder {
        private TextView question_type;
        private TextView state;
        private TextView question_title;
        private TimeTextView datetime;
        private TextView replyCount;
    }

    public QuestionMineListAdapter(Context context, List<QuestionEntity> questionList) {
        this.context = context;
        this.questionList = questionList;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return questionList.size();
    }

    public Object getItem(int position) {
        return questionList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {

        QuestionEntity questionItem = questionList.get(position);
        ViewHolder viewHolder;

        if (view == null) {

            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_question_mine, null);

            viewHolder.question_type = (TextView) view.findViewById(R.id.question_type);
            viewHolder.state = (TextView) view.findViewById(R.id.state);
            viewHolder.question_title = (TextView) view.findViewById(R.id.question_title);
            viewHolder.datetime = (TimeTextView) view.findViewById(R.id.datetime);
            viewHolder.replyCount = (TextView) view.findViewById(R.id.replyCount);

            view.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) view.getTag();
        }

        // Tags arrive comma-separated and are shown space-separated, so "2,5" displays as "2 5".
        viewHolder.question_type.setText(questionItem.getTag().replace(",", " "));
        // Status 1 shows as unsolved. Every other value, including 0 and 2, shows as solved.
        if (questionItem.getStatus() == 1) {
            viewHolder.state.setText("未解决");
        } else {
            viewHolder.state.setText("已解决");
        }
        viewHolder.question_title.setText(questionItem.getDescription());
        // The raw dateadd value is handed to TimeTextView, which does its own formatting.
        viewHolder.datetime.setTime(questionItem.getDateadd());

        List<AnswerEntity> answerList = questionItem.getAnswers();
        // A question with no answers list counts as zero replies and shows the label followed by
        // 0.
        if (answerList != null) {
            viewHolder.replyCount.setText("回复" + answerList.size());
        } else {
            viewHolder.replyCount.setText("回复0");
        }

        return view;
    }

}
