/*
 * Receives WeChat payment callbacks. Each incoming intent, whether on create or on reuse, is
 * handed to an IWXAPI built with WXpayment.APP_ID, which then calls onResp. A successful payment
 * either broadcasts an order-payment event or asks OrderManager to fetch the result for its
 * current pay id. Denial and cancel show a toast, and every response ends by finishing the
 * activity.
 */
package com.android.daojia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.control.order.OrderManager;
import com.android.view.MyToast;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);						
		
		api = WXAPIFactory.createWXAPI(this, WXpayment.APP_ID);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When an existing instance is reused, setIntent keeps getIntent in step with the latest
		// callback before the SDK parses it.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are handled; any other response type skips the switch but still
		// finishes.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			OrderManager manager = OrderManager.getInstance(this);
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				MyToast.showToast(this, "被拒绝");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				MyToast.showToast(this, "已取消");
				break;
			case BaseResp.ErrCode.ERR_OK:
				// TextUtils.equals with "" is true only for an empty pay id; a null id takes the
				// else branch and is passed to LoadWXResult.
				if(TextUtils.equals("", manager.getPayId())){
					Intent intent = new Intent("com.android.daojia.ACTION_ODRDER_PAYMENT");
					intent.putExtra("payment", 1);
					sendBroadcast(intent);
				}else{
					manager.LoadWXResult(manager.getPayId());
				}
				break;
			// Any other error code ends with no toast and no broadcast.
			default:
				break;
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
