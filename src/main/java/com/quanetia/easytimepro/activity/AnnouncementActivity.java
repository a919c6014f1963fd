/*
 * Shows a paged list of announcements fetched over SOAP from the server address saved in
 * preferences, filtered by a category read from the launching intent, and lets users with role "2"
 * post new ones through a dialog. Pull-to-refresh resets the page to 1 and load-more raises it;
 * page 1 results replace the list and later pages append to it. The post dialog writes its person
 * label into the activity, and a sticky "Pinfo" EventBus event fills in the chosen person id and
 * name. On OK, the dialog sends subject, content and that id to the upload call.
 */
package com.quanetia.easytimepro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.widget.base.BaseDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.base.EasyTimeProApplication;
import com.quanetia.easytimepro.bean.AnnouncementM;
import com.quanetia.easytimepro.share.MessageEvent;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.PreferencesUtils;
import com.quanetia.easytimepro.utils.TimeUtils;
import com.quanetia.easytimepro.utils.soap.SoapClient;
import com.quanetia.easytimepro.utils.soap.SoapParams;
import com.quanetia.easytimepro.utils.soap.SoapUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Holds the page list, the open post dialog and the chosen person id shared by the list callbacks,
 * the dialog and the event handler.
 */
public final class AnnouncementActivity extends BaseActivity {
    /**
     * Only entry point for building the launch intent with the category extra.
     */
    public static final Companion Companion = new Companion();
    /**
     * Intent extra key for the category, written by Companion.newInstance and read in onCreate.
     */
    private static final String ACM_TYPE = "ACM_TYPE";
    /**
     * Latest dialog from onViewClicked; onEvent updates the person label only while this is set,
     * and the upload callback dismisses it.
     */
    private AddAnnouncement addAnnouncement;
    /**
     * Assigned in the dialog's onCreateView, so it points at the label of the most recently built
     * dialog view.
     */
    private TextView mTvPerson;
    /**
     * Category sent as "category": 1 is public, 2 requires a chosen person, and 0 is used when the
     * intent has no extra.
     */
    private int acmType;
    private AnnouncementAdapter adapter;
    /**
     * Empty means no person chosen; kept across dialogs, so a later dialog reuses the previous
     * selection.
     */
    private String pid = "";
    /**
     * The same list instance is handed to the adapter, so changes here show after
     * notifyDataSetChanged.
     */
    private final List<AnnouncementM> listData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_announcement);
        // Registered before the first load; because onEvent is sticky, an earlier "Pinfo" event
        // arrives now and only sets pid, since no dialog exists yet.
        EventBus.getDefault().register(this);
        if (this.getIntent().hasExtra(ACM_TYPE) && this.getIntent().getExtras() != null) {
            Bundle bundle = this.getIntent().getExtras();
            this.acmType = bundle.getInt(ACM_TYPE);
        } else {
            this.acmType = 0;
        }
        // initView must run first: it creates the adapter and listeners that the load callbacks
        // use; the first load shows the loading indicator.
        this.initView();
        this.getData(true);
    }

    private final void initView() {
        this.initBaseBackView();
        this.initBaseRefreshView();
        // Tapping the icon starts the layout's refresh, which runs the onRefresh listener below.
        ImageView imageView = this.findViewById(R.id.refresh);
        if (imageView != null) {
            imageView.setOnClickListener(view -> {
                TwinklingRefreshLayout refreshLayout = this.findViewById(R.id.refreshLayout);
                if (refreshLayout != null) {
                    refreshLayout.startRefresh();
                }
            });
        }
        // Any category other than 1, including the default 0, gets the private title.
        String title = this.acmType == 1 ? this.getResources().getString(R.string.APublic) : this.getResources().getString(R.string.APrivate);
        this.changeTitle(title);
        ((RecyclerView)this.findViewById(R.id.recyclerView)).setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.adapter = new AnnouncementAdapter(this.getContext(), R.layout.item_announce, this.listData);
        ((RecyclerView)this.findViewById(R.id.recyclerView)).setAdapter(this.adapter);
        TwinklingRefreshLayout twinklingRefreshLayout = this.findViewById(R.id.refreshLayout);
        twinklingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page number rises before the request; if the request fails, onFailure lowers
                // it again, e.g. page 3 fails and the page returns to 2.
                AnnouncementActivity.this.setPageNum(AnnouncementActivity.this.getPageNum() + 1);
                AnnouncementActivity.this.getData(false);
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Page 1 makes onSuccess clear the list, so a refresh replaces rather than
                // appends.
                AnnouncementActivity.this.setPageNum(1);
                AnnouncementActivity.this.getData(false);
            }
        });
    }

    /**
     * Exactly one of the list and the empty placeholder is shown.
     */
    private final void initEmpty(boolean isEmpty) {
        if (isEmpty) {
            this.findViewById(R.id.recyclerView).setVisibility(View.GONE);
            this.findViewById(R.id.ll_scwu).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
            this.findViewById(R.id.ll_scwu).setVisibility(View.GONE);
        }
        // The add button starts hidden and is revealed in onSuccess only for role "2".
        ImageView imageView = this.findViewById(R.id.img_add_accoun);
        imageView.setOnClickListener(view -> this.onViewClicked());
    }

    private final void getData(boolean showLoading) {
        // The stored address is joined with the path directly, so it must already end with a
        // separator.
        String ipAddress = PreferencesUtils.getString("IPAddress");
        String url = ipAddress + "BioTimeAppAnnouncement/soap";
        SoapParams soapParams = new SoapParams();
        soapParams.put("category", this.acmType);
        // Server pages are 1-based; the page counter is kept by BaseActivity through
        // getPageNum/setPageNum.
        soapParams.put("page_num", this.getPageNum());
        SoapUtil.Companion.getInstance(this.getContext()).call(url, "pull_announcement ", soapParams, showLoading, null, new SoapClient.ISoapUtilCallback() {
            @Override
            public void onFailure(Exception exception, String message) {
                // A failed load-more gives its page back, so the next load-more asks for it again.
                if (AnnouncementActivity.this.getPageNum() > 1) {
                    AnnouncementActivity.this.setPageNum(AnnouncementActivity.this.getPageNum() - 1);
                }
            }

            @Override
            public void onFinish(String code, String message) {
                // The same callback serves refresh and load-more, so both animations are ended;
                // then the placeholder is shown if the list is still empty. Exceptions here are
                // only printed.
                try {
                    ((TwinklingRefreshLayout)AnnouncementActivity.this.findViewById(R.id.refreshLayout)).finishRefreshing();
                    ((TwinklingRefreshLayout)AnnouncementActivity.this.findViewById(R.id.refreshLayout)).finishLoadmore();
                    AnnouncementActivity.this.initEmpty(AnnouncementActivity.this.listData.size() == 0);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Object result, SoapSerializationEnvelope envelope, String message) {
                LogUtil.d(String.valueOf(result));
                // Example: page 1 returns 10 items and the list holds 10; page 2 returns 10 more
                // and the list holds 20.
                if (AnnouncementActivity.this.getPageNum() == 1) {
                    AnnouncementActivity.this.listData.clear();
                }
                // The result is parsed as a JSON array of announcements; a malformed result throws
                // from Gson inside this callback.
                List<AnnouncementM> listAnnouncement = (List<AnnouncementM>) new Gson().fromJson(String.valueOf(result),
                        new TypeToken<List<? extends AnnouncementM>>() {}.getType());
                AnnouncementActivity.this.listData.addAll(listAnnouncement);
                if (AnnouncementActivity.this.adapter != null) {
                    AnnouncementActivity.this.adapter.notifyDataSetChanged();
                }
                String userRole = PreferencesUtils.getString("UserRole");
                // Only role "2" sees the add button, and it replays a one-second flip animation on
                // each successful load.
                if (!TextUtils.isEmpty(userRole) && "2".equals(userRole)) {
                    ImageView addView = AnnouncementActivity.this.findViewById(R.id.img_add_accoun);
                    addView.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FlipInX).duration(1000L)
                            .playOn(AnnouncementActivity.this.findViewById(R.id.img_add_accoun));
                }
            }
        });
    }

    private final void uploadAnnouncement(String user, String subject, String content) {
        String ipAddress = PreferencesUtils.getString("IPAddress");
        String url = ipAddress + "BioTimeAppAnnouncement/soap";
        SoapParams soapParams = new SoapParams();
        // Send time is in whole seconds since the epoch; for example, 12345 ms becomes 12.
        soapParams.put("send_time", System.currentTimeMillis() / 1000L);
        soapParams.put("user", user);
        soapParams.put("subject", subject);
        // A null content is sent as an empty string.
        String contentValue = TextUtils.isEmpty(content) ? "" : content;
        soapParams.put("content", contentValue);
        // A new announcement gets the same category as the list being viewed.
        soapParams.put("category", this.acmType);
        SoapUtil.Companion.getInstance(this.getContext()).call(url, "upload_announcement  ", soapParams, true, null, new SoapClient.ISoapUtilCallback() {
            @Override
            public void onFailure(Exception exception, String message) {
            }

            @Override
            public void onFinish(String code, String message) {
                // The dialog is closed when the upload ends, so a rejected post loses the typed
                // text.
                AddAnnouncement dialog = AnnouncementActivity.this.addAnnouncement;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(Object result, SoapSerializationEnvelope envelope, String detail) throws JSONException {
                LogUtil.d(AnnouncementActivity.this.getTAG(), "upload_announcement   " + result);
                // The reply must be a JSON object with a "message" key; if the key is missing,
                // getString throws the declared JSONException. An empty message shows no toast.
                String message = new JSONObject(String.valueOf(result)).getString("message");
                if (message != null && message.length() != 0) {
                    AppUtils.showToast(AnnouncementActivity.this.getContext(), message);
                }
            }
        });
    }

    public final void onViewClicked() {
        AddAnnouncement addAnnouncement;
        // Each click builds a new dialog and replaces the stored reference, so onEvent and
        // onFinish act on the newest one.
        this.addAnnouncement = addAnnouncement = new AddAnnouncement(this);
        if (addAnnouncement != null) {
            // A tap outside the dialog does not close it; the dismiss icon or the end of an upload
            // does.
            addAnnouncement.setCanceledOnTouchOutside(false);
        }
        AddAnnouncement shownAnnouncement = this.addAnnouncement;
        if (shownAnnouncement != null) {
            shownAnnouncement.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread. A "Pinfo" event carries the person id in text1 and the display
     * name in text2. pid is stored even when no dialog is open, so a person chosen earlier
     * (redelivered as sticky) still applies. The label is updated only while a dialog and its view
     * exist.
     */
    @Subscribe(sticky=true, threadMode=ThreadMode.MAIN)
    public final void onEvent(MessageEvent messageEvent) {
        String name = messageEvent.getName();
        String personInfo = "Pinfo";
        boolean isPersonInfo = personInfo.equals(name);
        if (isPersonInfo) {
            String personName = messageEvent.getText2();
            this.pid = messageEvent.getText1();
            AddAnnouncement addAnnouncement = this.addAnnouncement;
            TextView textView = this.mTvPerson;
            // The label belongs to the most recently built dialog view; pid above is stored even
            // when this update is skipped.
            if (addAnnouncement != null && textView != null) {
                textView.setText(personName);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Sets the category extra that onCreate reads into acmType.
         */
        public static Intent newInstance(Context context, int acmType) {
            Intent intent = new Intent(context, AnnouncementActivity.class);
            intent.putExtra(ACM_TYPE, acmType);
            return intent;
        }
    }

    /**
     * Binds each AnnouncementM to an item_announce row; rows start collapsed and toggle on tap.
     */
    private static final class AnnouncementAdapter extends CommonAdapter<AnnouncementM> {

        public AnnouncementAdapter(Context context, int layoutId, List<AnnouncementM> list) {
            super(context, layoutId, list);
        }

        // Expands or collapses the detail text of an item
        private static final void toggleDetail(LinearLayout detailLayout, TextView titleView, ImageView arrowView, View view) {
            int arrowRes;
            if (detailLayout.getVisibility() == View.GONE) {
                titleView.setSingleLine(false);
                titleView.setMaxLines(10);
                detailLayout.setVisibility(View.VISIBLE);
                arrowRes = R.mipmap.img_arrowtop;
            } else {
                titleView.setSingleLine(true);
                titleView.setMaxLines(1);
                detailLayout.setVisibility(View.GONE);
                arrowRes = R.mipmap.ic_action_33;
            }
            arrowView.setImageResource(arrowRes);
        }

        @Override
        protected void convert(ViewHolder holder, AnnouncementM announcementM, int position) {
            // Converts the notification time with format mode 1 of TimeUtils.timedate.
            String timeText = TimeUtils.Companion.timedate(announcementM.getNotification_time(), 1);
            holder.setText(R.id.tv_time_itemacml, timeText);
            holder.setText(R.id.tv_name_itemacml, announcementM.getName());
            holder.setText(R.id.tv_type_itemacml, announcementM.getCategory());
            LinearLayout detailLayout = holder.getView(R.id.lay_detalnote_itemacml);
            TextView titleView = holder.getView(R.id.tv_title_itemacml);
            TextView detailView = holder.getView(R.id.tv_detalnote_itemacml);
            RoundedImageView photoView = holder.getView(R.id.img);
            ImageView arrowView = holder.getView(R.id.img_arrow_itemacml);
            // Recycled rows may still be expanded, so each bind resets the row to collapsed; an
            // expanded row also collapses when scrolled out and back.
            titleView.setSingleLine(true);
            detailLayout.setVisibility(View.GONE);
            arrowView.setImageResource(R.mipmap.ic_action_33);
            titleView.setText(announcementM.getSubject());
            detailView.setText(announcementM.getContent());
            ImageView typeView = holder.getView(R.id.iv_announcement_type);
            typeView.setVisibility(View.VISIBLE);
            boolean hasPhoto = !TextUtils.isEmpty(announcementM.getPhoto());
            // The photo is requested only when the item has a non-empty photo value; otherwise the
            // default avatar replaces whatever a recycled row showed.
            if (hasPhoto) {
                String imgUrl = AppUtils.INSTANCE.getImgUrl(announcementM.getPhoto());
                // Loads with the application context, with disk and memory caches off, so the
                // photo is fetched again on every bind.
                RequestBuilder<Drawable> requestBuilder = Glide.with(EasyTimeProApplication.Companion.getContext()).load(imgUrl).centerCrop();
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
                requestBuilder.skipMemoryCache(true);
                requestBuilder.into(photoView);
            } else {
                // Cancels any pending load for this recycled view before setting the default
                // avatar, so a late image can't overwrite it.
                Glide.with(EasyTimeProApplication.Companion.getContext()).clear(photoView);
                photoView.setImageResource(R.mipmap.ic_action_37);
            }
            // The sender flag picks the sent or received icon.
            int iconRes = announcementM.getSender() ? R.drawable.ic_send : R.drawable.ic_received;
            typeView.setImageDrawable(ContextCompat.getDrawable(this.mContext, iconRes));
            holder.itemView.setOnClickListener(view -> toggleDetail(detailLayout, titleView, arrowView, view));
        }
    }

    /**
     * An inner dialog, so it can read acmType and pid and publish its person label to the
     * activity.
     */
    public final class AddAnnouncement extends BaseDialog<AddAnnouncement> {
        private ImageView mImgDismiss;
        private EditText mEtContent;
        private EditText mEtSubject;
        private Button mBtOk;

        public AddAnnouncement(Context context) {
            super(context);
        }

        @Override
        public View onCreateView() {
            // The dialog takes 95% of the screen width.
            this.widthScale(0.95f);
            this.showAnim(new BounceTopEnter());
            this.dismissAnim(new SlideBottomExit());
            View view = View.inflate(this.getContext(), R.layout.popu_add_announ, null);
            LinearLayout selectPersonLayout = view.findViewById(R.id.lay_select_p);
            // Storing the label in the activity lets onEvent show the chosen person's name.
            AnnouncementActivity.this.mTvPerson = view.findViewById(R.id.tv_person);
            this.mEtContent = view.findViewById(R.id.et_code);
            this.mEtSubject = view.findViewById(R.id.et_subject);
            this.mBtOk = view.findViewById(R.id.bt_ok);
            this.mImgDismiss = view.findViewById(R.id.dismissImage);
            // Public posts (category 1) hide the person picker; every other category shows it.
            selectPersonLayout.setVisibility(AnnouncementActivity.this.acmType == 1 ? View.GONE : View.VISIBLE);
            return view;
        }

        @Override
        public void setUiBeforShow() {
            this.mImgDismiss.setOnClickListener(view -> this.dismiss());
            // Opens the contact picker with mode 1; the chosen person comes back through the
            // "Pinfo" event handled by onEvent.
            AnnouncementActivity.this.mTvPerson.setOnClickListener(view -> AnnouncementActivity.this.startActivity(
                    ContactActivity.Companion.newIntent(this.getContext(), 1, null)));
            this.mBtOk.setOnClickListener(view -> {
                // Private announcements need a selected person
                if (AnnouncementActivity.this.acmType == 2 && "".equals(AnnouncementActivity.this.pid)) {
                    AppUtils.showToast(this.getContext(), AnnouncementActivity.this.getResources().getString(R.string.NoPersonal));
                    return;
                }
                // The subject is trimmed, so whitespace alone counts as missing.
                String subject = this.mEtSubject.getText().toString().trim();
                if (TextUtils.isEmpty(subject)) {
                    AppUtils.showToast(this.getContext(), AnnouncementActivity.this.getResources().getString(R.string.NoSubject));
                    return;
                }
                EditText contentView = this.mEtContent;
                String content = String.valueOf(contentView != null ? contentView.getText() : null).trim();
                // pid is sent as the user even for public posts, where it may hold an earlier
                // selection or be empty.
                AnnouncementActivity.this.uploadAnnouncement(AnnouncementActivity.this.pid, subject, content);
            });
        }
    }

}
