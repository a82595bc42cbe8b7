package com.calledor.android.jpush;

import cn.jpush.android.service.JCommonService;

/**
 * JPush通用Service。
 */
public class XysJpushService extends JCommonService {
}
