/*
 * Shows one lab-test report: its project, type name, collection and report times, and a notice
 * text. When the intent carries both repId and hosId, it requests the report (service 101004). The
 * reply's first list entry gets extra fields from the scheme and data objects, is saved under
 * "reportInfo" in ReportCacheUtils, and is read back for display; the notice (10040401) is
 * requested after that. Without those extras the screen requests the notice and shows whatever
 * report is cached. Both requests share loadingDialog, loadingCancelListener and responseListener,
 * which branches on the TYPE_HINT or TYPE_REPORT tag.
 */
package com.drarodor.cloud2.activity.medicalwisdom;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.adapter.ResultAdapter;
import com.drarodor.cloud2.activity.base.BaseActivity;
import com.drarodor.cloud2.config.AppConfig;
import com.drarodor.cloud2.common.DateUtils;
import com.drarodor.cloud2.common.JsonUtils;
import com.drarodor.cloud2.common.NetworkClient;
import com.drarodor.cloud2.common.NetworkUtils;
import com.drarodor.cloud2.common.ProgressDialogHelper;
import com.drarodor.cloud2.common.StringUtils;
import com.drarodor.cloud2.storage.ReportCacheUtils;
import com.drarodor.cloud2.storage.SharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckReportActivity extends BaseActivity {
    /**
     * Tags sent with each request and returned to responseListener to choose how the reply is
     * parsed.
     */
    private static final int TYPE_HINT = 1;
    private static final int TYPE_REPORT = 2;

    private TextView projectText = null; // 检验（检查）项目名称
    private TextView fileNameText = null; // 文件类型名称
    private TextView checkTimeText = null; // 采集时间
    private TextView reportTimeText = null; // 出具报告时间

    private ListView resultList = null; // 检查结果的列表

    private ResultAdapter resultAdapter = null;

    private LinearLayout hintLayout;
    private TextView hintText;
    private LinearLayout cjTimeLayout;

    /**
     * The report name from the intent, used only when the report reply has no repName of its own.
     */
    private String repName = "";

    @Override
    public void setTitle(String title) {
        titleText = (TextView) findViewById(R.id.tv_titlebar);
        btnBack = (Button) findViewById(R.id.iv_backtitle);

        titleText.setText(title);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckReportActivity.this.finish();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_report);
        setTitle("检验报告");
        projectText = (TextView) findViewById(R.id.tv_check_project);
        fileNameText = (TextView) findViewById(R.id.tv_check_file);
        reportTimeText = (TextView) findViewById(R.id.tv_report_time);
        checkTimeText = (TextView) findViewById(R.id.tv_check_time);
        cjTimeLayout = (LinearLayout) findViewById(R.id.ll_cj_time);

        resultList = (ListView) findViewById(R.id.ll_list);
        resultAdapter = new ResultAdapter(this, this);

        hintText = (TextView) findViewById(R.id.tv_hint_content);
        hintLayout = (LinearLayout) findViewById(R.id.ll_check_hint);

        // All views are bound before this call because the cached-report path fills them right
        // away.
        loadReportFromIntent();
    }

    /**
     * 加载检验报告相关信息
     * */
    private void loadReportFromIntent() {
        String repId = getIntent().getStringExtra("repId");
        String hosId = getIntent().getStringExtra("hosId");
        String actNum = getIntent().getStringExtra("actNumber");
        // Missing extras become empty strings, because org.json's put with a null value removes
        // the key and the request would then lack the field.
        if(TextUtils.isEmpty(actNum)){
            actNum = "";
        }
        String itemNo = getIntent().getStringExtra("itemNo");
        repName = getIntent().getStringExtra("repName");
        if(TextUtils.isEmpty(itemNo)){
            itemNo = "";
        }

        // A detail request needs both repId and hosId. Otherwise the screen shows the cached
        // report, which an earlier visit may have saved.
        if (!TextUtils.isEmpty(repId) && !TextUtils.isEmpty(hosId)) {
            requestReportDetail(repId, hosId, actNum, itemNo);
        } else {
            requestReportHint();
            JSONObject reportObj = readCachedReport();
            showReportInfo(reportObj);
        }
    }

    /**
     * 获取检验报告
     */
    private void requestReportDetail(String repId, String hosId, String actNum, String itemNo) {
        try {
            final JSONObject sendJsonObj = new JSONObject();
            sendJsonObj.put("appImei", SharedPrefs.getString("deviceId", ""));
            sendJsonObj.put("actNumber", actNum);
            sendJsonObj.put("repId", repId);
            String cardNo = SharedPrefs.getString("idcard", "");
            sendJsonObj.put("cardNo", cardNo);
            sendJsonObj.put("itemNo", itemNo);
            sendJsonObj.put("hosId", hosId);
            sendJsonObj.put("sysCode", SharedPrefs.getString("sysCode", ""));
            sendJsonObj.put("patName", SharedPrefs.getString("name", ""));
            // When bar codes are enabled, the stored ID card is used as barCode; the report id is
            // used only if no card is stored, and with both empty no barCode is sent.
            if (AppConfig.isBarCodeEnabled()) {
                if (StringUtils.isNotEmpty(cardNo)) {
                    sendJsonObj.put("barCode", cardNo);
                } else if (StringUtils.isNotEmpty(repId)) {
                    sendJsonObj.put("barCode", repId);
                }
            }
            loadingDialog.showWithCallback(this, "正在查询中...", loadingCancelListener);
            // The notice request is not sent here; responseListener sends it after the report
            // reply, so the two requests do not run at once.
            sharedHttpRequester.request("101004", sendJsonObj.toString(), SharedPrefs.getString("token", ""), responseListener, TYPE_REPORT);
        } catch (JSONException e) {
        }
    }

    /**
     * 从缓存加载检验信息
     */
    private JSONObject readCachedReport() {
        return ReportCacheUtils.load("reportInfo");
    }

    /**
     * 显示检验结果
     * */
    private void showReportInfo(JSONObject reportObj) {
        // A null report leaves every field as it is in the layout.
        if (reportObj == null) {
            return;
        }
        String repId = JsonUtils.getString(reportObj, "repId");
        String hisLabId = JsonUtils.getString(reportObj, "hisLabTestID");
        String regTime = JsonUtils.getString(reportObj, "regTime");
        String repTime = JsonUtils.getString(reportObj, "repTime");
        String repName = JsonUtils.getString(reportObj, "repName");
        if (StringUtils.isNotEmpty(repName)) {
            fileNameText.setText(repName);
        }
        // AppConfig decides whether hisLabTestID or repId fills the project line; an empty value
        // leaves the line unchanged.
        if (AppConfig.useHisLabTestId()) {
            if (StringUtils.isNotEmpty(hisLabId)) {
                projectText.setText(hisLabId);
            }
        } else {
            if (StringUtils.isNotEmpty(repId)) {
                projectText.setText(repId);
            }
        }
        // The collection-time row is hidden when regTime is empty, so no old text stays visible.
        if (StringUtils.isNotEmpty(regTime)) {
            setViewVisiableBySynchronization(cjTimeLayout);
            checkTimeText.setText(DateUtils.formatDateTime(regTime));
        } else {
            setViewGoneBySynchronization(cjTimeLayout);
        }
        if (StringUtils.isNotEmpty(repTime)) {
            reportTimeText.setText(DateUtils.formatDateTime(repTime));
        }
        // The result list gets its adapter only when a report is shown.
        resultList.setAdapter(resultAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen as well when the screen started with request code 18 returns result
        // code 7.
        if (requestCode == 18 && resultCode == 7) {
            this.finish();
        }
    }

    /**
     * 请求门诊检验需知
     */
    private void requestReportHint() {
        // Without a network only a message is shown and no notice is requested.
        if (!NetworkUtils.isNetworkAvailable(CheckReportActivity.this)) {
            showMessage(getString(R.string.no_network));
            return;
        }
        try {
            JSONObject sendJsonObj = new JSONObject();
            sendJsonObj.put("hosId", SharedPrefs.getString("hosId", ""));
            sendJsonObj.put("psnId", SharedPrefs.getString("psnId", ""));
            sendJsonObj.put("typeFlag", "7");
            loadingDialog.showWithCallback(this, "正在查询中...", loadingCancelListener);
            sharedHttpRequester.request("10040401", sendJsonObj.toString(), SharedPrefs.getString("token", ""), responseListener, TYPE_HINT);
        } catch (JSONException e) {
        }
    }

    private final ProgressDialogHelper loadingDialog = new ProgressDialogHelper();
    /**
     * 响应监听
     */
    private final NetworkClient.ResponseListener responseListener = new NetworkClient.ResponseListener() {
        @Override
        public void onResponse(String jsonStr, int type) {
            // Closes the loading dialog for both response types, whatever the result, before a
            // report response starts the notice request with a dialog of its own.
            loadingDialog.dismiss();
            JSONObject jsonobj = JsonUtils.parseJsonObject(jsonStr);
            if (type == TYPE_HINT) {
                // An unparsable response skips all handling; the dialog is already dismissed.
                if (jsonobj != null) {
                    // Code 0 with non-empty content reveals the hint layout and renders the
                    // content as HTML. Code 501 calls getCaptcha. Any other code shows messageOut
                    // in a dialog if it is non-empty.
                    if ("0".equals(JsonUtils.getString(jsonobj, "code"))) {
                        JSONObject dataObj = JsonUtils.getJsonObject(jsonobj, "data");
                        if (dataObj != null) {
                            String hintStr = JsonUtils.getString(dataObj, "content");
                            if (StringUtils.isNotEmpty(hintStr)) {
                                // 显示需知
                                setViewVisiableBySynchronization(hintLayout);
                                hintText.setText(Html.fromHtml(hintStr));
                            }
                        }
                    } else if (JsonUtils.getString(jsonobj, "code").equals("501")) {
                        getCaptcha();
                    } else {
                        String messageOut = JsonUtils.getString(jsonobj, "messageOut");
                        if (messageOut != null && !messageOut.equals("")) {
                            alertMyDialog(messageOut);
                        }
                    }
                }
            } else if (type == TYPE_REPORT) {
                if (jsonobj != null) {
                    if ("0".equals(JsonUtils.getString(jsonobj, "code"))) {
                        // 成功
                        JSONObject resultJson = JsonUtils.getJsonObject(jsonobj, "data");
                        // Only the first list entry is used. It becomes the report object, with
                        // repId, the times and hisLabTestID taken from scheme, and specimen taken
                        // from data.
                        JSONArray listJson = JsonUtils.getJsonArray(resultJson, "list");
                        JSONObject schemeJson = JsonUtils.getJsonObject(resultJson, "scheme");
                        if (listJson != null && listJson.length() > 0) {
                            try {
                                // getJSONObject throws if entry 0 is not an object, which sends
                                // control to the catch that caches an empty report.
                                JSONObject jsonObject = listJson.getJSONObject(0);
                                String repId = JsonUtils.getString(schemeJson, "repId");
                                String regTime = JsonUtils.getString(schemeJson, "regTime");
                                String repTime = JsonUtils.getString(schemeJson, "repTime");
                                String hisLabTestId = JsonUtils.getString(schemeJson, "hisLabTestID");
                                String repName = JsonUtils.getString(jsonObject, "repName");
                                String specimen = JsonUtils.getString(resultJson, "specimen");
                                JSONObject reportObj = JsonUtils.getJsonObjectAt(listJson, 0);
                                try {
                                    // A missing, empty or literal "null" repId is stored as "未知".
                                    if (repId != null && StringUtils.isNotEmpty(repId) && !repId.equals("null")) {
                                        reportObj.put("repId", repId);
                                    } else {
                                        reportObj.put("repId", "未知");
                                    }
                                    reportObj.put("regTime", regTime);// 采集时间
                                    reportObj.put("repTime", repTime); // 报告时间
                                    reportObj.put("repName", TextUtils.isEmpty(repName) ? CheckReportActivity.this.repName : repName); // 类型名称
                                    reportObj.put("specimen", specimen);
                                    reportObj.put("hisLabTestID", hisLabTestId);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                // Saving and then reading back shows the cached copy, the same
                                // data that a later visit without report extras would display.
                                ReportCacheUtils.save(reportObj, "reportInfo");
                                reportObj = readCachedReport();
                                showReportInfo(reportObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // On failure an empty object replaces the cached report, so a
                                // later cached display finds none of an earlier report's fields.
                                ReportCacheUtils.save(new JSONObject(), "reportInfo");
                            }
                        } else {
                            ReportCacheUtils.save(new JSONObject(), "reportInfo");
                        }
                    } else if (JsonUtils.getString(jsonobj, "code").equals("501")) {
                        getCaptcha();
                    } else {
                        alertMyDialog("暂无详情数据！");
                    }
                }
                // The notice is requested after every report reply, including failures and
                // unparsable responses.
                requestReportHint();
            }
        }
    };
    private final ProgressDialogHelper.CancelCallback loadingCancelListener = new ProgressDialogHelper.CancelCallback() {
        @Override
        public void onCancelled() {
            // Cancelling aborts whichever request is in progress and closes the shared dialog.
            sharedHttpRequester.cancel();
            loadingDialog.dismiss();
        }
    };
}
