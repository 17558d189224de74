/*
 * Collects an ID-card photo and a business-card photo for an expert application, uploads both, and
 * submits the application with the company, skills and stored city code. Tapping either card image
 * records the target slot in currentSelect and opens a camera-or-gallery chooser. The returned URI
 * goes to a headless fragment that copies it to a cache path, and onCacheSucceed stores that path
 * and previews it in the slot. The done button chains two image uploads and then the application
 * post. The skip button posts the application with an empty attachment, and a successful
 * application marks the cached account as expert and closes the screen.
 */
package com.ixvofen.askteacher.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.fragment.ConvertUriToCachePathAsyncTaskFragment;
import com.ixvofen.askteacher.fragment.MineFragment;
import com.ixvofen.askteacher.fragment.MineFragmentRoot;
import com.ixvofen.askteacher.libs.view.MaterialDialog;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.ixvofen.askteacher.utils.AccountHttpUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.ixvofen.askteacher.utils.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class RegisterRealName extends ActionBarActivity implements View.OnClickListener, ConvertUriToCachePathAsyncTaskFragment.OnCacheSuccessListener {

    /**
     * Request codes for startActivityForResult; onActivityResult routes on them and treats both
     * gallery codes the same way.
     */
    private static final int CAMERA_SHOOT = 1;
    private static final int PIC_RESULT_KK = 2;
    private static final int PIC_RESULT = 3;
    /**
     * Slot tags stored in currentSelect. They share numeric values with the request codes, but
     * they are only ever compared with currentSelect.
     */
    private static final int IMG_BUSINESS = 1;
    private static final int IMG_ID = 2;
    private ImageView iv_id_card, iv_business_card;
    private Button button_done, button_jump;
    private String picPath = "";
    private String company, skills;

    /**
     * For the camera, this is the MediaStore URI created before launching, which the camera writes
     * into. For the gallery, it is the URI the picker returns. It is saved with instance state so
     * a recreated activity can still cache the camera result.
     */
    private Uri imageFileUri = null;

    /**
     * 0 means no slot has been chosen yet; onCacheSucceed ignores results while it is 0.
     */
    private int currentSelect = 0;
    /**
     * Plain cache paths set by onCacheSucceed. An empty string means that card has not been chosen
     * yet, and the done button checks for this.
     */
    private String filePathId = "";
    private String filePathBusiness = "";
    /**
     * Built during upload as "firstMediaId,secondMediaId", ID card first.
     */
    private String attachment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_real_name);
        // Intent extras are read first. Either value is null if the launching intent lacks that
        // extra, and the value is sent to the server as it stands.
        initData();
        initImageLoader();
        initToolBar();
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreInstanceState; changing one side alone
        // loses state on recreation.
        outState.putInt("current_select", currentSelect);
        outState.putString("file_path_id", filePathId);
        outState.putString("file_path_business", filePathBusiness);
        outState.putString("attachment", attachment);
        outState.putString("company", company);
        outState.putString("skills", skills);
        outState.putParcelable("image_file_uri", imageFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentSelect = savedInstanceState.getInt("current_select");
        filePathId = savedInstanceState.getString("file_path_id");
        filePathBusiness = savedInstanceState.getString("file_path_business");
        attachment = savedInstanceState.getString("attachment");
        company = savedInstanceState.getString("company");
        skills = savedInstanceState.getString("skills");
        // After a CAMERA_SHOOT result, createTmpUploadFileFromUri relies on this restored URI,
        // because the camera result's data is not read.
        imageFileUri = savedInstanceState.getParcelable("image_file_uri");
    }

    private void initData() {
        company = getIntent().getStringExtra("company");
        skills = getIntent().getStringExtra("skills");
    }

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // The same card placeholder shows while loading, for an empty URI and on a failed load. A
        // broken file therefore looks the same as an unselected card.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.card_light_normal)
                .showImageForEmptyUri(R.drawable.card_light_normal)
                .showImageOnFail(R.drawable.card_light_normal)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    private void initView() {
        iv_id_card = (ImageView) findViewById(R.id.iv_id_card);
        iv_business_card = (ImageView) findViewById(R.id.iv_business_card);
        button_done = (Button) findViewById(R.id.button_done);
        button_jump = (Button) findViewById(R.id.button_jump);
        iv_id_card.setOnClickListener(this);
        iv_business_card.setOnClickListener(this);
        button_jump.setOnClickListener(this);
        button_done.setOnClickListener(this);
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_register_expert));
        setSupportActionBar(toolbar);
        // A tap on this navigation icon arrives in onOptionsItemSelected as android.R.id.home.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the toolbar shows no action items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        // action_settings is consumed with true. Everything else goes through the switch and then
        // to the superclass, whose result is returned.
        if (id == R.id.action_settings) {
            ret = true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Home closes the screen through CarMasterApplication.finishActivity, and the
                    // event is still passed to super afterwards.
                    CarMasterApplication.finishActivity(this);
                    break;
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored, so earlier paths and previews stay unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera wrote its image to imageFileUri, which was set before launch, so that
                // field is used as it stands.
                case CAMERA_SHOOT:
                    createTmpUploadFileFromUri();
                    break;
                case PIC_RESULT:
                case PIC_RESULT_KK:
                    // Both picker variants return the chosen image URI in data, and it replaces
                    // imageFileUri before caching.
                    imageFileUri = data.getData();
                    createTmpUploadFileFromUri();
                    break;
            }
        }
    }

    private void createTmpUploadFileFromUri() {
        // The fragment is added without a container, so it has no UI. It converts the URI to a
        // cache file path in the background and calls onCacheSucceed on this activity.
        ConvertUriToCachePathAsyncTaskFragment fragment = ConvertUriToCachePathAsyncTaskFragment.newInstance(imageFileUri);
        fragment.setOnCacheSuccessListener(this);
        // commitAllowingStateLoss lets the add proceed even if the activity state was already
        // saved, at the cost that the transaction may be dropped on recreation.
        getSupportFragmentManager().beginTransaction().add(fragment, "").commitAllowingStateLoss();
    }

    private void showImageSelectDialog() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        arrayAdapter.add("拍照");
        arrayAdapter.add("相册");
        final ListView lv = new ListView(this);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 8dp to pixels with rounding. For example, density 2.0 gives 8*2+0.5 = 16.5,
        // truncated to 16px, and density 1.5 gives 12.5, truncated to 12px.
        int dpAsPixels = (int) (8 * scale + 0.5f);
        lv.setPadding(0, dpAsPixels, 0, dpAsPixels);
        lv.setDividerHeight(0);
        lv.setAdapter(arrayAdapter);
        final MaterialDialog alert = new MaterialDialog(this).setTitle("选择图片").setContentView(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the camera entry and position 1 is the album entry, matching the
                // order the adapter was filled in.
                switch (position) {
                    case 0:
                        // Inserting empty ContentValues creates a new MediaStore image row, and
                        // its URI becomes the camera's output target. A null return means no row
                        // was created, so a toast is shown instead.
                        imageFileUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                        if (imageFileUri != null) {
                            AppLogger.i("拍照存储的 URL ：" + imageFileUri.toString());
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                            // The camera is launched only when Utility.isIntentSafe accepts the
                            // intent; otherwise a toast is shown.
                            if (Utility.isIntentSafe(RegisterRealName.this, takePictureIntent)) {
                                startActivityForResult(takePictureIntent, CAMERA_SHOOT);
                            } else {
                                ToastUtils.showShort(R.string.message_dont_have_camera_app);
                            }
                        } else {
                            ToastUtils.showShort(R.string.message_cannot_insert_album);
                        }
                        break;
                    case 1:
                        ToastUtils.showShort("相册");
                        // When Utility.isKK() is true, the document picker is used under
                        // PIC_RESULT_KK; otherwise ACTION_PICK is used under PIC_RESULT.
                        if (Utility.isKK()) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, PIC_RESULT_KK);
                        } else {
                            Intent intent = new Intent(
                                    Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, PIC_RESULT);
                        }
                        break;
                    // The adapter holds exactly two entries, so this branch is not reached from a
                    // list tap.
                    default:
                        alert.dismiss();
                        break;
                }
                // The chooser closes after any tap, whether or not an activity was launched.
                alert.dismiss();
            }
        });
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_id_card:
                // The slot is set before the chooser opens. It is read again when caching
                // finishes, so the slot current at that moment receives the image.
                currentSelect = IMG_ID;
                showImageSelectDialog();
                break;
            case R.id.iv_business_card:
                currentSelect = IMG_BUSINESS;
                showImageSelectDialog();
                break;
            case R.id.button_jump:
                // Skip posts the application at once, with no image checks and no loading dialog.
                uploadExpert();
                break;
            case R.id.button_done:
                // The ID card is checked first, so with both cards missing only the ID-card
                // message shows.
                if (TextUtils.isEmpty(filePathId)) {
                    ToastUtils.showShort(getString(R.string.message_select_id_card));
                } else if (TextUtils.isEmpty(filePathBusiness)) {
                    ToastUtils.showShort(getString(R.string.message_select_business_card));
                } else {
                    LayoutInflater factory = LayoutInflater.from(this);
                    View mView = factory.inflate(R.layout.dialog_loading, null);
                    final MaterialDialog dialog = new MaterialDialog(this).setView(mView);
                    dialog.show();
                    // Touches outside cannot close the loading dialog; the upload callbacks in
                    // uploadImage and updateUserAttachment dismiss it.
                    dialog.setCanceledOnTouchOutside(false);
                    uploadImage(dialog);
                }
                break;
        }
    }

    private void uploadExpert() {
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("title", company);
        params.put("skill", skills);
        // The city comes from shared preferences under "city_code", defaulting to an empty string.
        params.put("city", SharedPreferenceHelper.getSharedPreferences(getApplicationContext(), "city_code", ""));
        params.put("attachment", "");
        client.post("http://api.service.example/user/apply_expert", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("content : " + content);
                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                    // Only a true result updates the local account and closes the screen.
                    // Otherwise a generic retry message is shown, and parse or encoding exceptions
                    // are only printed.
                    if (messageEntity.getResult()) {
                        updateAccountInfo();
                        CarMasterApplication.finishActivity(RegisterRealName.this);
                    } else {
                        ToastUtils.showShort("更新失败，请重试");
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

    private void updateAccountInfo() {
        UserEntity userEntity = CarMasterApplication.getAccount();
        // Marks the cached account as expert with the submitted title, skill and city. It then
        // persists the account, refreshes the application's copy, rebuilds the mine tab and pushes
        // the city to the server, in that order.
        userEntity.setIs_expert(1);
        userEntity.setTitle(company);
        userEntity.setSkill(skills);
        userEntity.setCity(SharedPreferenceHelper.getSharedPreferences(getApplicationContext(), "city_code", ""));
        AccountDBTask.addOrUpdateAccount(userEntity);
        CarMasterApplication.updateAccount();
        MineFragmentRoot.updateFragment(MineFragment.newInstance());
        AccountHttpUtils.updateUserCity(SharedPreferenceHelper.getSharedPreferences(getApplicationContext(), "city_code", ""));
    }

    // Uploads the ID card image first, then the business card image, then submits both media ids.
    private void uploadImage(final MaterialDialog dialog) {
        final AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        // This 30-second connect timeout is set on one client that both uploads share.
        // updateUserAttachment creates its own client without it.
        client.setConnectTimeout(30 * 1000);
        RequestParams params = new RequestParams();
        File imageFile = new File(filePathId.replace("file://",""));
        try {
            params.put("blob", imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.post("https://api.service.example/media/upload_image", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("上传第 1 张图片Content : " + content);
                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                    if (messageEntity.getResult()) {
                        // The first media id is stored in the field. The nested upload appends the
                        // second one, so ids "12" and "34" become "12,34".
                        attachment = messageEntity.getMedia_id();
                        RequestParams params = new RequestParams();
                        // The business card upload starts only after the ID card upload succeeds,
                        // so the ids always appear in ID-then-business order.
                        File imageFile = new File(filePathBusiness.replace("file://",""));
                        try {
                            params.put("blob", imageFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        client.post("https://api.service.example/media/upload_image", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                try {
                                    String content = new String(bytes, "UTF-8");
                                    AppLogger.i("上传第 2 张图片Content : " + content);
                                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                                    if (messageEntity.getResult()) {
                                        attachment = attachment + "," + messageEntity.getMedia_id();
                                        // The combined ids and the loading dialog are handed on,
                                        // and the final request closes the dialog.
                                        updateUserAttachment(attachment, dialog);
                                    } else {
                                        // If the server reports failure for the second image, its
                                        // own message is shown and the chain stops.
                                        dialog.dismiss();
                                        ToastUtils.showShort(messageEntity.getMsg());
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    dialog.dismiss();
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    dialog.dismiss();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                ToastUtils.showShort("图片上传失败");
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // If the first image is rejected, the chain stops here without uploading
                        // the business card.
                        dialog.dismiss();
                        ToastUtils.showShort(messageEntity.getMsg());
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    dialog.dismiss();
                    ToastUtils.showShort("图片上传失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                dialog.dismiss();
                ToastUtils.showShort("图片上传失败");
            }
        });
    }


    /**
     * The attachment parameter shadows the field of the same name; the caller passes the field's
     * current value.
     */
    private void updateUserAttachment(String attachment, final MaterialDialog dialog) {
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("title", company);
        params.put("skill", skills);
        params.put("city", SharedPreferenceHelper.getSharedPreferences(getApplicationContext(), "city_code", ""));
        params.put("attachment", attachment);
        // Logs the full parameter set, including the media ids, before posting.
        AppLogger.i("注册专家的参数：" + params.toString());
        client.post("http://api.service.example/user/apply_expert", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String content = new String(bytes, "UTF-8");
                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                    if (messageEntity.getResult()) {
                        updateAccountInfo();
                        // The activity is finished before the dialog is dismissed; the dismiss on
                        // the next lines runs for both success and rejection.
                        CarMasterApplication.finishActivity(RegisterRealName.this);
                    } else {
                        ToastUtils.showShort(messageEntity.getMsg());
                    }
                    dialog.dismiss();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    // Unparsable JSON closes the dialog and shows the retry message. An encoding
                    // exception only prints the stack trace.
                    dialog.dismiss();
                    ToastUtils.showShort("更新失败，请重试");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                dialog.dismiss();
                ToastUtils.showShort("更新失败，请重试");
            }
        });
    }

    @Override
    public void onCacheSucceed(String filePath) {
        AppLogger.i("图片路径：" + filePath);
        picPath = "file://" + filePath;
        // The path goes to the slot chosen last. With currentSelect still 0, nothing is stored or
        // shown.
        if (currentSelect == IMG_ID) {
            filePathId = filePath;
            imageLoader.displayImage(picPath, iv_id_card, options);
        } else if (currentSelect == IMG_BUSINESS) {
            filePathBusiness = filePath;
            imageLoader.displayImage(picPath, iv_business_card, options);
        }
    }
}
