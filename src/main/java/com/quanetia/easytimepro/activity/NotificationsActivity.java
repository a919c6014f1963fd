/*
 * Shows notification categories with their unread counts. onCreate sets up the list and
 * pull-to-refresh, and getData then calls the pull_notification SOAP method with the current page
 * number and category 0. The JSON reply is parsed into listData, replacing the rows on page 1 and
 * appending to them otherwise. onFinish stops the refresh indicators and switches between the list
 * and the empty view, and tapping a row opens NotifyListActivity for that category.
 */
package com.quanetia.easytimepro.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.base.BaseActivity;
import com.quanetia.easytimepro.bean.NotifyM;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.PreferencesUtils;
import com.quanetia.easytimepro.utils.soap.SoapClient;
import com.quanetia.easytimepro.utils.soap.SoapParams;
import com.quanetia.easytimepro.utils.soap.SoapUtil;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public final class NotificationsActivity extends BaseActivity {
    private NotificationAdapter adapterNl;
    /**
     * Handed to the adapter at creation and then changed in place, with notifyDataSetChanged after
     * each update.
     */
    private final List<NotifyM> listData = new ArrayList<>();
    /**
     * 请求后台数据
     */
    private void getData(boolean showLoading){
        SoapParams soapParams = new SoapParams();
        soapParams.put("page_num", getPageNum());
        soapParams.put("category",0);

        SoapUtil.Companion.getInstance(getContext())
                .call(PreferencesUtils.getString("IPAddress") + "BioTimeAppNotification/soap",
                        "pull_notification",
                        soapParams,
                        showLoading,
                        null,
                        new SoapClient.ISoapUtilCallback() {
                            @Override
                            public void onSuccess(Object result, SoapSerializationEnvelope envelope, String message) {
                                Log.d(getTAG(),"onSuccess: "+result);
                                // Clearing only on page 1 makes a refresh replace the rows rather
                                // than append duplicates.
                                if(getPageNum()==1) listData.clear();
                                List<NotifyM> listDatas = new Gson().fromJson(String.valueOf(result),
                                        new TypeToken<List<NotifyM>>(){}.getType());
                                Log.d(getTAG(),"pull_notification"+listDatas);
                                listData.addAll(listDatas);
                                adapterNl.notifyDataSetChanged();
                                LogUtil.d(listDatas.size()+"");
                            }

                            @Override
                            public void onFailure(Exception e, String code) {

                            }

                            @Override
                            public void onFinish(String code, String message) {
                                // Exceptions here are logged so a view lookup problem does not
                                // escape the callback.
                                try {
                                    ((TwinklingRefreshLayout) findViewById(R.id.notificationTwinklingRefreshlayout)).finishRefreshing();
                                    ((TwinklingRefreshLayout) findViewById(R.id.notificationTwinklingRefreshlayout)).finishLoadmore();

                                    initEmpty(listData.size() == 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
    }
    /**
     * The empty branch hides only the list, so the refresh layout stays usable for another pull;
     * the other branch restores all three views.
     */
    private void initEmpty(boolean isEmpty){
        if(isEmpty){
            findViewById(R.id.notificationRecyclerView).setVisibility(View.GONE);
            findViewById(R.id.ll_scwu).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.notificationTwinklingRefreshlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.notificationRecyclerView).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_scwu).setVisibility(View.GONE);
        }

    }
    /**
     * 初始化控件
     *
     */
    private void initView(){
        changeTitle(getResources().getString(R.string.Notifications));
        initBaseMenuView();
        findViewById(R.id.base_menu).setVisibility(View.VISIBLE);
        // The menu button acts as a back action that closes this screen.
        findViewById(R.id.base_menu).setOnClickListener(view-> finish());

        TwinklingRefreshLayout notificationTwinklingRefreshlayout = findViewById(R.id.notificationTwinklingRefreshlayout);
        notificationTwinklingRefreshlayout.setEnableRefresh(true);
        // Load-more is off, so after the first load only a pull-to-refresh triggers another fetch.
        notificationTwinklingRefreshlayout.setEnableLoadmore(false);
        notificationTwinklingRefreshlayout.setAutoLoadMore(false);

        RecyclerView notificationRecyclerView = findViewById(R.id.notificationRecyclerView);
        notificationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        notificationRecyclerView.setItemAnimator(new DefaultItemAnimator());
        adapterNl = new NotificationAdapter(getContext(),R.layout.item_notify_list,listData);
        notificationRecyclerView.setAdapter(adapterNl);
        TwinklingRefreshLayout refreshLayout = findViewById(R.id.notificationTwinklingRefreshlayout);
        if(refreshLayout !=null) refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Resetting to page 1 makes onSuccess clear the list before adding the new rows.
                setPageNum(1);
                getData(false);
            }

        });
    }

    /**
     * Indexed by category minus one, so category 1 shows ic_action_62 and category 8 shows
     * zk_reimburse.
     */
    private final int[] drawableIds = new int[]{R.mipmap.ic_action_62, R.mipmap.ic_action_63, R.mipmap.ic_action_64,
            R.mipmap.ic_action_65, R.mipmap.ic_action_66, R.mipmap.ic_action_67,
            R.mipmap.ic_action_68, R.mipmap.zk_reimburse};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        initView();

        getData(true);
    }
    private final class NotificationAdapter extends CommonAdapter<NotifyM>{
        public NotificationAdapter(Context context, int layoutId, List<NotifyM> datas) {
            super(context, layoutId, datas);
        }
        @SuppressLint("SetTextI18n")
        @Override
        protected void convert(ViewHolder holder, NotifyM item, int position) {
            ImageView iv = holder.getView(R.id.img_itemn);
            // Categories outside 1–8 show no image, so a recycled row drops its previous icon.
            switch (item.getCategory()){
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    iv.setImageResource(drawableIds[item.getCategory()-1]);
                    break;
                default:
                    iv.setImageDrawable(null);
                    break;
            }

            holder.setText(R.id.tv_title_itemn, item.getCategory_label());

            final TextView tv = holder.getView(R.id.tv_counts_itemn);
            // Zero or negative counts hide the badge. Counts from 1 to 98 show as numbers and 99
            // or more show "99+", so 42 gives "42" and 99 gives "99+".
            if(item.getUnread()<=0){
                tv.setVisibility(View.GONE);
            }else{
                boolean b= item.getUnread()>=1&&item.getUnread()<99? true : false;
                tv.setVisibility(View.VISIBLE);
                tv.setText(b? item.getUnread()+"":"99+");
            }
            // The listener is set on each bind so that a recycled row opens the item it now shows.
            holder.itemView.setOnClickListener(view -> openNotifyList(NotificationsActivity.this,item,view));
        }
        /**
         * 打开通知列表
         *
         */
        private void openNotifyList(NotificationsActivity activity, NotifyM item, View view){
            // Only the category number is passed, as NotifyID; the item itself is not.
            Intent intent = new Intent(activity.getContext(), NotifyListActivity.class);
            intent.putExtra("NotifyID", item.getCategory());
            activity.startActivity(intent);
        }
    }
}
