package com.drarodor.cloud2.config;

import com.drarodor.cloud2.storage.SharedPrefs;

/**
 * 医院的配置项，保存在偏好中，默认关闭
 */
public class AppConfig {

	/** 查询检验报告时是否发送条码 barCode */
	public static boolean isBarCodeEnabled() {
		return SharedPrefs.getBoolean("barCodeEnabled", false);
	}

	/** 检验项目显示 HIS 检验号 hisLabTestID，而不是报告号 repId */
	public static boolean useHisLabTestId() {
		return SharedPrefs.getBoolean("useHisLabTestId", false);
	}
}
