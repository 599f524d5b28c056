/*
 * Keeps one IWXAPI built with APP_ID and sends WeChat pay requests whose fields are copied
 * unchanged from a WXPrepay. The result comes back through WXPayEntryActivity, not through this
 * class.
 */
package com.android.daojia.wxapi;

import android.content.Context;

import com.android.bean.WXPrepay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付类
 */
public class WXpayment {
	
	private static final String TAG = "MicroMsg.SDKSample.PayActivity";
	private Context context;
	final static String APP_ID = "YOUR_WX_APP_ID";
	private static WXpayment instance;
	
	private IWXAPI api;
	
	private WXpayment(Context context){
		this.context = context;
		api = WXAPIFactory.createWXAPI(context,APP_ID);
	}
	
	public static WXpayment getInstance(Context context){
		// Created once; the first caller's context is kept and the contexts of later callers are
		// ignored.
		if(instance==null){
			instance = new WXpayment(context);
		}
		return instance;
	}
	
	/**
	 * 支付指定价格的商品
	 * @param wxPrepay 支付具体字段信息
	 */
	public void pay(WXPrepay wxPrepay){
		// A null prepay sends nothing and gives the caller no signal.
		if(wxPrepay==null){
			return;
		}
		PayReq req = new PayReq();
		req.appId			= wxPrepay.getAppid();
		req.partnerId		= wxPrepay.getPartnerid();
		req.prepayId		= wxPrepay.getPrepayid();
		req.nonceStr		= wxPrepay.getNoncestr();
		req.timeStamp		= wxPrepay.getTimestamp();
		req.packageValue	= wxPrepay.getPkg();
		req.sign			= wxPrepay.getSign();
		// extData sends the app's pay id along with the request.
		req.extData			= wxPrepay.getPayId(); // optional
		api.sendReq(req);
	}
}
