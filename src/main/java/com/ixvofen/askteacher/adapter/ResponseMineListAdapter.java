/*
 * Shows questions, each with its first answer. getView fills a header (asker nickname, title,
 * solved state, date, attachment tag) and, when an answer exists, an answer area (text or an image
 * placeholder, accepted state, time, responder avatar, nickname and intro, a red point, an accept
 * button). Tapping the header opens the question detail. Tapping the answer area clears that
 * answer's red point, pushes the shortened unread list into the app-wide UnreadEntity, and opens
 * the answer detail. The accept button confirms in a dialog, posts to the server, and on success
 * marks the best answer locally. Data arrives through the constructors, updateAdapter and
 * updateUnreadList.
 */
package com.ixvofen.askteacher.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.activity.QuestionDetailActivity;
import com.ixvofen.askteacher.activity.ResponseDetailActivity;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.entity.AnswerEntity;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.MessageLastEntity;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.UnreadEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.ixvofen.askteacher.libs.view.MaterialDialog;
import com.ixvofen.askteacher.libs.view.TimeTextView;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ResponseMineListAdapter extends BaseAdapter {
	/**
	 * Gates the accept button; it shows only when this flag, isMine and an unsolved question all
	 * hold.
	 */
	private boolean canAccept = false;
	private List<QuestionEntity> questionList;

	private LayoutInflater inflater;
	private Activity context;

	/**
	 * Static, so all instances share one loader reference and one options object; each constructor
	 * overwrites both with the same settings.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	/**
	 * When false, getView binds no question data at all; it only sets the click listeners and
	 * hides nickname and intro.
	 */
	private boolean showUserInfo;
	/**
	 * When true, the header shows the account's own nickname, the answer text comes from the last
	 * message of the conversation instead of the answer itself, and the accept button may appear.
	 */
	private boolean isMine;

	/**
	 * Ids of answers that still carry a red point. This is the caller's list, not a copy, and it
	 * is shortened in place when a row is tapped.
	 */
	private List<Integer> mAnswerList;

	public ResponseMineListAdapter(Activity context, boolean showUserInfo, boolean isMine) {
		this.context = context;
		this.isMine = isMine;
		this.showUserInfo = showUserInfo;
		inflater = LayoutInflater.from(CarMasterApplication.getContext());
		initImageLoader();
	}

	public ResponseMineListAdapter(Activity context, List<QuestionEntity> questionList, boolean showUserInfo,
			boolean isMine, boolean canAccept, List<Integer> answerList) {
		// Runs the short constructor first, so the inflater and image options exist before the
		// data fields are set.
		this(context, showUserInfo, isMine);
		this.questionList = questionList;
		this.canAccept = canAccept;
		this.mAnswerList = answerList;
	}

	/** Shows the given list (null shows nothing). */
	public void updateAdapter(List<QuestionEntity> questionList) {
		this.questionList = questionList;
		// Makes the view call getCount and getView again with the new list.
		notifyDataSetChanged();
	}

	/** The answer ids that still carry a red point. */
	public void updateUnreadList(List<Integer> answerList) {
		this.mAnswerList = answerList;
		notifyDataSetChanged();
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// DisplayImageOptions配置
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
				.resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		return questionList == null ? 0 : questionList.size();
	}

	@Override
	public Object getItem(int position) {
		return questionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Fetched before binding so the listeners created below can capture this row's question.
		final QuestionEntity questionItem = questionList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_response_mine, null);
			viewHolder.question_title = (TextView) convertView.findViewById(R.id.question_title);
			viewHolder.state_question = (TextView) convertView.findViewById(R.id.state_question);
			viewHolder.datetime = (TimeTextView) convertView.findViewById(R.id.datetime);
			viewHolder.nickname_top = (TextView) convertView.findViewById(R.id.nickname_top);
			viewHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			viewHolder.intro = (TextView) convertView.findViewById(R.id.intro);
			viewHolder.response_detail = (TextView) convertView.findViewById(R.id.response_detail);
			viewHolder.state_response = (TextView) convertView.findViewById(R.id.state_response);
			viewHolder.response_time = (TimeTextView) convertView.findViewById(R.id.response_time);
			viewHolder.button_accept = (TextView) convertView.findViewById(R.id.button_accept);

			viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
			viewHolder.rl_top = (RelativeLayout) convertView.findViewById(R.id.rl_top);
			viewHolder.response_item = (RelativeLayout) convertView.findViewById(R.id.response_item);
			viewHolder.image_tag = (ImageView) convertView.findViewById(R.id.image_tag);
			viewHolder.iv_red_point = (ImageView) convertView.findViewById(R.id.iv_red_point);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A new listener is set on every bind, so a recycled row opens its current question.
		// questionList is read at click time, so a list swapped in by updateAdapter is the one
		// used.
		viewHolder.rl_top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 跳转到问题详情页
				if (questionList != null) {
					Intent intent = new Intent(context, QuestionDetailActivity.class);
					AppLogger.i("question id : " + questionList.get(position).getId());
					intent.putExtra("questionId", questionList.get(position).getId());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});

		viewHolder.response_item.setOnClickListener(new OnResponseItemClickListener(position, viewHolder));

		if (showUserInfo) {
			Map<Integer, UserEntity> userMap = questionItem.getUsers();
			if (userMap != null && userMap.size() > 0) {
				// Set only when the asker is in the users map and an account is logged in; the
				// account's own nickname is used when the asker is the current user.
				if (userMap.containsKey(questionItem.getUser_id())) {
					UserEntity user = userMap.get(questionItem.getUser_id());
					AppLogger.i("用户名：" + user.getNickname());
					UserEntity account = CarMasterApplication.getAccount();
					if (account != null) {
						if (questionItem.getUser_id() == account.getId()) {
							viewHolder.nickname_top.setText(account.getNickname());
						} else {
							viewHolder.nickname_top.setText(user.getNickname());
						}
					}
				}
			}
			// Overrides whatever nickname the block above chose.
			if (isMine) {
				viewHolder.nickname_top.setText(CarMasterApplication.getAccount().getNickname());
			}
			try {
				// The tag shows only when the question has a non-empty attachment; both null and
				// "" hide it.
				if (TextUtils.isEmpty(questionItem.getAttachment())) {
					viewHolder.image_tag.setVisibility(View.GONE);
				} else {
					viewHolder.image_tag.setVisibility(View.VISIBLE);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				viewHolder.image_tag.setVisibility(View.GONE);
			}

			// 顶部的item
			viewHolder.question_title.setText(questionItem.getDescription());

			// 顶部下面的数据 - 日期和已解决状态
			if (questionItem.getBest_answer() == 0) {
				viewHolder.state_question.setText("未解决");
				viewHolder.state_question.setTextColor(context.getResources().getColorStateList(
						R.color.text_red_white_selector));
			} else {
				viewHolder.state_question.setText("已解决");
				viewHolder.state_question.setTextColor(context.getResources().getColorStateList(
						R.color.text_cyan_white_selector));
			}
			viewHolder.datetime.setTime(questionItem.getDateadd());

			List<AnswerEntity> answerList = questionItem.getAnswers();
			if (answerList != null && answerList.size() > 0) {
				// Only the first answer of the question is shown in the row.
				final AnswerEntity answerEntity = answerList.get(0);

				initRedPoint(answerEntity, viewHolder);
				viewHolder.response_item.setVisibility(View.VISIBLE);
				if (isMine) {
					MessageLastEntity messageLastEntity = answerEntity.getLast_message();
					if (messageLastEntity != null) {
						String content = messageLastEntity.getContent();
						// Image messages are stored as "<media" markup, so a placeholder text is
						// shown instead of the raw tag.
						if (content.startsWith("<media")) {

							viewHolder.response_detail.setText("[图片]");
						} else {
							viewHolder.response_detail.setText(content);
						}
					}
				} else {
					String content = answerEntity.getContent();
					if (content.startsWith("<media")) {

						viewHolder.response_detail.setText("[图片]");
					} else {
						viewHolder.response_detail.setText(content);
					}
				}

				// 回答的底部

				if (questionItem.getBest_answer() == answerEntity.getId()) {
					viewHolder.state_response.setText("已采纳");
					viewHolder.state_response.setTextColor(context.getResources().getColorStateList(
							R.color.text_cyan_white_selector));
				} else {
					viewHolder.state_response.setText("未采纳");
					viewHolder.state_response.setTextColor(context.getResources().getColorStateList(
							R.color.text_gray_white_selector));
				}

				viewHolder.response_time.setTime(answerEntity.getDateadd());

				// Taken together, these branches show the button only when canAccept and isMine
				// are true and best_answer is 0.
				if (canAccept) {
					viewHolder.button_accept.setVisibility(View.VISIBLE);
					if (questionItem.getBest_answer() == 0 && isMine) {
						viewHolder.button_accept.setVisibility(View.VISIBLE);
					} else {
						viewHolder.button_accept.setVisibility(View.GONE);
					}
				} else {
					viewHolder.button_accept.setVisibility(View.GONE);
				}

				// The listener is set even when the button is hidden, and it captures this bind's
				// question and answer.
				viewHolder.button_accept.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final MaterialDialog dialog = new MaterialDialog(context);
						dialog.setCanceledOnTouchOutside(true);
						dialog.setTitle(context.getResources().getString(R.string.dialog_title_best_answer));
						dialog.setMessage(context.getResources().getString(R.string.dialog_message_best_answer));
						dialog.setNegativeButton("取消", new OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});

						dialog.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View view) {
								// The post runs asynchronously, so the dialog closes right away,
								// before the server replies.
								selectBestAnswer(questionItem, answerEntity);
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				});

				if (userMap != null && userMap.size() > 0) {
					UserEntity user = null;

					// When the responder is not in the users map, the asker's entry is used for
					// the avatar, nickname and intro.
					if (userMap.containsKey(answerEntity.getUser_id())) {
						user = userMap.get(answerEntity.getUser_id());
					} else {
						user = userMap.get(questionItem.getUser_id());
					}

					// The responder's avatar id goes between the fixed image path and a size
					// segment of 300.
					String imageUrl = "http://api.qa-service.example/media/show_image/" + user.getAvatar()
							+ "/300";
					imageLoader.displayImage(imageUrl, viewHolder.avatar, options);
					viewHolder.nickname.setText(user.getNickname());
					viewHolder.intro.setText(user.getIntro());
				}
			} else {
				// A question with no answers has no answer area.
				viewHolder.response_item.setVisibility(View.GONE);
			}
			viewHolder.nickname.setVisibility(View.VISIBLE);
			viewHolder.intro.setVisibility(View.VISIBLE);
		} else {
			viewHolder.nickname.setVisibility(View.GONE);
			viewHolder.intro.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Called on every bind so a recycled row loses a red point that belongs to another answer. The
	 * point shows only when the list exists and contains this answer's id.
	 */
	private void initRedPoint(AnswerEntity answerEntity, ViewHolder viewHolder) {
		if (mAnswerList != null) {
			int answerId = answerEntity.getId();
			if (mAnswerList.contains(answerId)) {
				viewHolder.iv_red_point.setVisibility(View.VISIBLE);
			} else {
				viewHolder.iv_red_point.setVisibility(View.GONE);
			}
		} else {
			viewHolder.iv_red_point.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends question_id and answer_id as form parameters and reads the reply as a MessageEntity.
	 */
	private void selectBestAnswer(final QuestionEntity questionItem, final AnswerEntity answerEntity) {
		AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
		RequestParams params = new RequestParams();
		params.put("question_id", questionItem.getId() + "");
		params.put("answer_id", answerEntity.getId() + "");
		client.post("http://api.qa-service.example/question/select_best_answer", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] responseBody) {
				try {
					String jsonString = new String(responseBody, "UTF-8");
					MessageEntity messageEntity = JSON.parseObject(jsonString, MessageEntity.class);
					// On success, best_answer is set locally and the list refreshes, so the row
					// switches to "已解决" and the button hides without a reload. The server's msg is
					// toasted in either case.
					if (messageEntity.getResult()) {
						questionItem.setBest_answer(answerEntity.getId());
						notifyDataSetChanged();
					}
					ToastUtils.showShort(messageEntity.getMsg());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					// A reply that is not valid JSON asks the user to retry.
					ToastUtils.showShort("请重试");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable e) {
				// Network and HTTP errors end here and also ask the user to retry.
				ToastUtils.showShort("请重试");
			}
		});
	}

	private class ViewHolder {
		private TextView nickname_top;
		private TextView question_title;
		private TextView state_question;
		private TimeTextView datetime;

		private CircleImageView avatar;
		private TextView nickname;
		private TextView intro;
		private TextView response_detail;
		private TextView state_response;
		private TimeTextView response_time;
		private TextView button_accept;

		private RelativeLayout rl_top;
		private RelativeLayout response_item;
		private ImageView image_tag;

		private ImageView iv_red_point;
	}

	public List<QuestionEntity> getQuestionList() {
		return questionList;
	}

	/**
	 * Unlike updateAdapter, this does not refresh; the caller must call notifyDataSetChanged.
	 */
	public void setQuestionList(List<QuestionEntity> questionList) {
		this.questionList = questionList;
	}

	/**
	 * Keeps the position and holder of the bind that created it, so clicks act on that row.
	 */
	private class OnResponseItemClickListener implements OnClickListener {
		private int position;
		private ViewHolder viewHolder;

		private OnResponseItemClickListener(int position, ViewHolder viewHolder) {
			this.position = position;
			this.viewHolder = viewHolder;
		}

		@Override
		public void onClick(View view) {
			if (questionList != null) {
				List<AnswerEntity> answerEntityList = questionList.get(position).getAnswers();
				if (answerEntityList != null && answerEntityList.size() > 0) {

					// Kept as a boxed Integer so that remove(Object) removes the id value. With an
					// int, remove(5) would instead remove the element at index 5.
					Integer answerId = answerEntityList.get(0).getId();
					// 点击之后移除红点
					if (mAnswerList != null && mAnswerList.contains(answerId)) {
						mAnswerList.remove(answerId);
						// 将List回传给外层，记录已阅读的ID
						UnreadEntity unreadEntity = CarMasterApplication.getUnreadEntity();
						// Writes the shortened list into the app-wide unread state, so red points
						// elsewhere update too.
						unreadEntity.setMy_answer(mAnswerList);
						RedPointUtils.updateRedPoint(unreadEntity);

						notifyDataSetChanged();
						notifyDataSetInvalidated();
						// The holder's row is on screen, so its point is hidden at once instead of
						// waiting for the next bind.
						initRedPoint(answerEntityList.get(0), viewHolder);
						viewHolder.iv_red_point.setVisibility(View.GONE);
					}

					// The answer detail gets both the answer id and the question id.
					Intent intent = new Intent(context, ResponseDetailActivity.class);
					intent.putExtra("answer_id", answerId);
					intent.putExtra("question_id", questionList.get(position).getId());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					// A question with no answers opens the question detail, just as a header tap
					// does.
					Intent intent = new Intent(context, QuestionDetailActivity.class);
					intent.putExtra("questionId", questionList.get(position).getId());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		}
	}
}
