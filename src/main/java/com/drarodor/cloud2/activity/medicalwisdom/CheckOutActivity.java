/*
 * Lists the signed-in patient's discharge-settlement queues and lets them take a queue number.
 * onResume queries the queue list (service 101303) with a progress dialog, then starts a
 * background loop that repeats the query every 10 seconds without a dialog until onPause or
 * onDestroy clears isPolling. Tapping an item goes through QueueActionHandler to an optional
 * confirmation dialog and then to the take-number request (101304). Both requests share
 * responseListener, which tells them apart by a type tag. Taken numbers are cached per ID card and
 * merged back into each refreshed list, and successful takes are counted per day in SharedPrefs
 * with a limit of three.
 */
package com.drarodor.cloud2.activity.medicalwisdom;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.adapter.CheckoutQueueAdapter;
import com.drarodor.cloud2.activity.base.BaseActivity;
import com.drarodor.cloud2.activity.bean.CheckOutHodler;
import com.drarodor.cloud2.activity.bean.CheckoutQueue;
import com.drarodor.cloud2.common.DateUtils;
import com.drarodor.cloud2.common.DialogUtils;
import com.drarodor.cloud2.common.HttpRequester;
import com.drarodor.cloud2.common.JsonUtils;
import com.drarodor.cloud2.common.NetworkClient;
import com.drarodor.cloud2.common.NetworkUtils;
import com.drarodor.cloud2.common.ProgressDialogHelper;
import com.drarodor.cloud2.storage.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutActivity extends BaseActivity {

    private ListView listView;
    private TextView emptyView;
    /**
     * The adapter's backing list; it is cleared and refilled in place so the adapter keeps seeing
     * the same instance.
     */
    private ArrayList<CheckoutQueue> queueList;
    private CheckoutQueueAdapter adapter;
    /**
     * The queue last tapped; the take-number response writes the new number into this object, so
     * it must still point at the tapped item when that response is handled.
     */
    private CheckoutQueue selectedQueue;
    /**
     * Set once in setupList and used as the SharedPrefs key for the daily take count, so a new day
     * gets a fresh count only after this screen is created again.
     */
    private String todayDate;
    private final ProgressDialogHelper loadingDialog = new ProgressDialogHelper();
    protected HttpRequester httpRequester = new HttpRequester();
    /**
     * Tags passed with each request and handed back to responseListener to choose the branch that
     * parses the reply.
     */
    private final int queryType = 1;
    private final int takeNumberType = 2;

    /**
     * Set only by startPolling and cleared by onPause and onDestroy; the polling loop checks it
     * before each wait.
     */
    private boolean isPolling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_check_out);
        String title = getIntent().getStringExtra("activityTitle");
        // Falls back to the default title when the caller passes no activityTitle extra or an
        // empty one.
        setTitle(TextUtils.isEmpty(title) ? "出院结算" : title);
        initViews();
        setupList();
    }


    private void initViews() {
        listView = (ListView) findViewById(R.id.list_view);
        emptyView = (TextView) findViewById(R.id.tv_nodata);
        btnBack = (Button) findViewById(R.id.iv_backtitle);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckOutActivity.this.finish();
            }

        });
    }

    /**
     * 设置队列列表
     */
    private void setupList() {
        todayDate = DateUtils.format(new Date(), DateUtils.DATE_FORMAT);
        emptyView.setText("暂无出院结算信息");
        emptyView.setVisibility(View.GONE);
        queueList = new ArrayList<>();
        adapter = new CheckoutQueueAdapter(this, queueList);
        listView.setAdapter(adapter);
        // The handler reaches the activity only through a WeakReference, so the adapter's listener
        // does not by itself keep this activity reachable.
        QueueActionHandler handler = new QueueActionHandler(this);
        adapter.setOnItemActionListener(handler);
    }

    /**
     * 显示队列数据
     */
    private void showQueueList(List<CheckoutQueue> queues) {
        // A null list shows the empty text and leaves the current rows alone. A non-null list
        // replaces them, gets cached numbers merged in, and shows the empty text only when it has
        // no items.
        if (queues != null) {
            queueList.clear();
            queueList.addAll(queues);
            // The merge runs after addAll and before notifyDataSetChanged so the rows redraw with
            // numbers already taken today.
            mergeQueueNumbers();
            adapter.notifyDataSetChanged();
            showListView();
            if (queues.size() == 0) {
                showEmptyView();
            }
        } else {
            showEmptyView();
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void showListView() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * 调用查询接口
     */
    private void queryQueues(boolean showProgress) {
        // Without a network the user gets a dialog and no request is sent; polling runs this check
        // on every cycle.
        if (!NetworkUtils.isNetworkAvailable(CheckOutActivity.this)) {
            alertMyDialog(getString(R.string.no_network));
            return;
        }
        JSONObject sendJsonObj = new JSONObject();
        try {
            // A missing sysCode is passed as null, and org.json's put drops the key for a null
            // value, so the request then has no sysCode field.
            sendJsonObj.put("sysCode", SharedPrefs.getString("sysCode", null));
            sendJsonObj.put("hosId", SharedPrefs.getString("hosId", ""));
            sendJsonObj.put("cardId", SharedPrefs.getString("idcard", ""));
            sendJsonObj.put("name", SharedPrefs.getString("name", ""));
            sendJsonObj.put("psnId", SharedPrefs.getString("psnId", ""));
            // Polling passes false so the periodic refresh does not show a dialog each time.
            if (showProgress) {
                this.loadingDialog.showWithCallback(this, "正在查询中...", loadingCancelListener);
            }
            httpRequester.request("101303", sendJsonObj.toString(), SharedPrefs.getString("token", ""), responseListener, queryType);
        } catch (JSONException e) {
        }
    }

    /**
     * 取号
     */
    private void takeNumberWithConfirm(CheckoutQueue queue) {
        if (queue == null) {
            return;
        }
        // An item with attention text first shows that text in a confirm dialog. Its take-number
        // button calls requestTakeNumber with selectedQueue, and its cancel button does nothing.
        String attention = queue.getAttention();
        if (TextUtils.isEmpty(attention)) {
            requestTakeNumber(queue);
        } else {
            DialogUtils.showConfirmDialog(this, SharedPrefs.getString("app_name", "提示"), attention, "取号", "取消", onTakeNumberClick, onCancelClick);
        }
    }

    /**
     * 超出取号次数提示对话框
     */
    private void showTakeLimitDialog() {
        DialogUtils.showMessageDialog(this, SharedPrefs.getString("app_name", ""),
                "您今天已取了3次号，请去窗口办理业务。", "确认");
    }

    /**
     * 获取今天领号次数
     */
    private int getTakenCountToday() {
        return SharedPrefs.getInt(todayDate, 0);
    }

    /**
     * 领号次数加一
     */
    private void increaseTakenCount() {
        int count = getTakenCountToday();
        count++;
        SharedPrefs.setInt(todayDate, count);
    }

    /**
     * 取号操作
     */
    private void requestTakeNumber(CheckoutQueue queue) {
        // The limit is checked first, even before the null check. It tests for a count equal to 3,
        // so after three successful takes today the dialog shows and no request is sent.
        if (3 == getTakenCountToday()) {
            showTakeLimitDialog();
            return;
        }
        if (queue == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(CheckOutActivity.this)) {
            alertMyDialog(getString(R.string.no_network));
            return;
        }
        JSONObject sendJsonObj = new JSONObject();
        try {
            sendJsonObj.put("sysCode", SharedPrefs.getString("sysCode", null));
            sendJsonObj.put("hosId", SharedPrefs.getString("hosId", ""));
            sendJsonObj.put("cardId", SharedPrefs.getString("idcard", ""));
            sendJsonObj.put("name", SharedPrefs.getString("name", ""));
            sendJsonObj.put("psnId", SharedPrefs.getString("psnId", ""));
            // inHosType is the only field that differs from the query request body.
            sendJsonObj.put("inHosType", queue.getInHosType());
            this.loadingDialog.showWithCallback(this, "取号中...", loadingCancelListener);
            httpRequester.request("101304", sendJsonObj.toString(), SharedPrefs.getString("token", ""), responseListener, takeNumberType);
        } catch (JSONException e) {
        }
    }

    /**
     * 取号确认对话框确定按钮点击事件
     */
    private final View.OnClickListener onTakeNumberClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Uses selectedQueue because the dialog callback gets no item. QueueActionHandler sets
            // that field right after showing the dialog, before the user can press a button.
            requestTakeNumber(selectedQueue);
        }
    };
    /**
     * 取号确认对话框取消按钮点击事件
     */
    private final View.OnClickListener onCancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

        }
    };

    /**
     * 列表点击事件
     */
    private static class QueueActionHandler implements CheckoutQueueAdapter.OnItemActionListener {
        private WeakReference<CheckOutActivity> activityRef;

        public QueueActionHandler(CheckOutActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onItemAction(int position, CheckoutQueue queue) {
            activityRef.get().takeNumberWithConfirm(queue);
            // Set after takeNumberWithConfirm returns; when no confirmation is needed the request
            // has already been sent by then, and the response handler reads this field.
            activityRef.get().selectedQueue = queue;
        }
    }


    NetworkClient.ResponseListener responseListener = new NetworkClient.ResponseListener() {

        @Override
        public void onResponse(String jsonStr, int type) {

            // Every response closes the loading dialog first, whether it is a query or a
            // take-number reply.
            loadingDialog.dismiss();

            JSONObject jsonobj = JsonUtils.parseJsonObject(jsonStr);

            if (type == queryType) {
                String code = JsonUtils.getString(jsonobj, "code");
                if ("0".equals(code)) {
                    JSONObject dataObj = JsonUtils.getJsonObject(jsonobj, "data");
                    // A success without a data object leaves the list unchanged.
                    if (dataObj == null) {
                        return;
                    }
                    JSONArray listArray = JsonUtils.getJsonArray(dataObj, "list");
                    // Any list replaces the display; an empty one shows the empty text. A missing
                    // list changes nothing.
                    if (listArray != null) {
                        List<CheckoutQueue> list = new ArrayList<>();
                        for (int i = 0; i < listArray.length(); i++) {
                            JSONObject queueItem = JsonUtils.getJsonObjectAt(listArray, i);
                            CheckoutQueue queue = new CheckoutQueue();
                            queue.setBuilding(JsonUtils.getString(queueItem, "building"));
                            queue.setWaitingNum(JsonUtils.getString(queueItem, "waitingNum"));
                            queue.setQueueNum(JsonUtils.getString(queueItem, "queueNum"));
                            queue.setCurrentDate(JsonUtils.getString(queueItem, "currentDate"));
                            queue.setPatName(JsonUtils.getString(queueItem, "patName"));
                            queue.setCurNum(JsonUtils.getString(queueItem, "curNum"));
                            queue.setAttention(JsonUtils.getString(queueItem, "attention"));
                            queue.setInHosType(JsonUtils.getString(queueItem, "inHosType"));
                            // Each parsed item is stamped with today's date so mergeQueueNumbers
                            // can match it to numbers cached earlier the same day.
                            queue.setCheckOutDate(DateUtils.format(new Date(), DateUtils.DATE_FORMAT));
                            list.add(queue);
                        }

                        showQueueList(list);
                    }
                } else {
                    // Code 501 calls getCaptcha; any other failure code for a query is ignored
                    // without a message.
                    if (JsonUtils.getString(jsonobj, "code").equals("501")) {
                        getCaptcha();
                    }
                }
            } else if (type == takeNumberType) {
                String code = JsonUtils.getString(jsonobj, "code");
                if ("0".equals(code)) {
                    JSONObject dataObj = JsonUtils.getJsonObject(jsonobj, "data");
                    if (dataObj == null) {
                        return;
                    }
                    String result = JsonUtils.getString(dataObj, "result");
                    String queueNum = JsonUtils.getString(dataObj, "queueNum");
                    String resultMessage = JsonUtils.getString(dataObj, "resultMessage");
                    // An empty queueNum counts as failure even under code 0. Only a non-empty
                    // number updates the row, stores the whole list in the cache and raises
                    // today's count.
                    if (!TextUtils.isEmpty(queueNum)) {
                        selectedQueue.setQueueNum(queueNum);
                        adapter.notifyDataSetChanged();
                        saveQueueCache();
                        showToast("取号成功");
                        increaseTakenCount();
                    } else {
                        showToast("取号失败");
                    }

                } else {
                    if (JsonUtils.getString(jsonobj, "code").equals("501")) {
                        getCaptcha();
                    } else {
                        // Failures other than 501 show the server's message only when it is
                        // non-empty.
                        String message = JsonUtils.getString(jsonobj, "message");
                        if (!TextUtils.isEmpty(message)) {
                            showToast(message);
                        }

                    }
                }
            }

        }
    };


    private final ProgressDialogHelper.CancelCallback loadingCancelListener = new ProgressDialogHelper.CancelCallback() {
        @Override
        public void onCancelled() {
            // Cancelling the progress dialog aborts the request in progress and closes the dialog.
            httpRequester.cancel();
            loadingDialog.dismiss();
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes this screen and does not pass the key on.
            CheckOutActivity.this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void startPolling() {
        if (isPolling) {
            return;
        }
        isPolling = true;
        // Each pass sleeps 10,000 ms and then queries. Once isPolling is cleared, the loop ends
        // after the current sleep and at most one more query. An interrupt is only logged, and the
        // query still runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPolling) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    queryQueues(false);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        isPolling = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing the flag on pause stops polling while the screen is hidden, and onResume starts
        // it again.
        isPolling = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume refreshes at once with a dialog and then starts the 10-second loop.
        queryQueues(true);
        startPolling();
        super.onResume();
    }

    /**
     * 保存队列信息到数据共享
     * */
    private void saveQueueCache() {
        if (queueList == null) {
            return;
        }
        String idCard = SharedPrefs.getString("idcard", "");
        // The cache key is the stored ID card followed by "checkout", so each card has its own
        // cached queues. The whole current list is stored, not only the changed item.
        CheckOutHodler.getInstance().cacheCheckoutInfo(idCard + "checkout", queueList);
    }

    /**
     * 从数据共享中加载取号缓存数据
     * */
    private ArrayList<CheckoutQueue> loadQueueCache() {
        String idCard = SharedPrefs.getString("idcard", "");
        return CheckOutHodler.getInstance().getCheckoutInfoFromCache(idCard + "checkout");
    }


    /**
     * For each cached queue, the number is copied to every fresh queue with the same inHosType and
     * checkOutDate, and both values must be non-empty. Fresh items carry today's date, so only
     * entries cached today match. For example, a number taken this morning is restored on a noon
     * refresh, but one cached yesterday is not.
     */
    private void mergeQueueNumbers() {
        // 合并选号缓存
        ArrayList<CheckoutQueue> cachedQueues = loadQueueCache();
        if (cachedQueues != null) {
            for (CheckoutQueue cachedQueue : cachedQueues) {
                String inHosType = cachedQueue.getInHosType();
                String checkOutDate = cachedQueue.getCheckOutDate();
                for (CheckoutQueue queue : queueList) {
                    if (!TextUtils.isEmpty(inHosType)
                            && inHosType.equals(queue.getInHosType())
                            && !TextUtils.isEmpty(checkOutDate)
                            && checkOutDate.equals(queue.getCheckOutDate())
                            ) {
                        queue.setQueueNum(cachedQueue.getQueueNum());
                    }
                }
            }
        }
    }
}
