/*
 * Demonstrates the login and payment flows. Each button fills a Bundle with fields, passes it
 * through RequestParams (LoginParams or PayParams) into the Intent extras, and starts
 * BaiNaLoginActivity or BaiNaPayActivity for a result. onActivityResult matches the request code,
 * prints every returned extra and shows ResultMsg in a toast.
 */
package com.talvaren.activity.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.talvaren.util.RequestParams;

import java.util.Set;

import org.cocos2dx.shenqi.R;

public class DemoActivity extends Activity{
	/**
	 * These request codes only need to differ so that onActivityResult can tell the two flows
	 * apart.
	 */
	private static final int LOGIN_REQUEST = 100;
	private static final int PAY_REQUEST = 200;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);
		init();
	}
	
	public void init(){
		Button mLoginBtn = (Button)findViewById(R.id.login);
		mLoginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestParams request = new RequestParams(DemoActivity.this);
				Intent intent=new Intent(DemoActivity.this,BaiNaLoginActivity.class);
				Bundle bundle=new Bundle();
				String ComeFrom = "BaiNaOwner001";//请替换为您的游戏归属标识
				String ExtensionField = "";//自定义扩展字段
				bundle.putString("ExtensionField",ExtensionField);
				bundle.putString("ComeFrom", ComeFrom);
				// BaiNaLoginActivity reads a url extra, which this bundle does not set, so it has
				// to come from what LoginParams returns.
				intent.putExtras(request.LoginParams(bundle));
				startActivityForResult(intent, LOGIN_REQUEST);
			}
		});
		Button mPayBtn = (Button)findViewById(R.id.pay);
		mPayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestParams request = new RequestParams(DemoActivity.this);
				Intent intent=new Intent(DemoActivity.this,BaiNaPayActivity.class);//支付界面
				String ResultUrl = "http://203.0.113.10:8064/Success.aspx";//返回地址
				String ComeFrom = "BaiNaOwner001";//请替换为您的游戏归属标识
				String OrderNo = System.currentTimeMillis()+"";//订单号 ，为了方便这里用当前时间毫秒数代替，但是请注意，这个只适合测试用，切勿用于正式运行
				String RechargeAmount = "";//充值金额
				String ExtensionField = "aaa=aaa&bb=bb";//自定义扩展字段
				Bundle bundle=new Bundle();
				bundle.putString("ExtensionField",ExtensionField);
				bundle.putString("ResultUrl", ResultUrl);
				bundle.putString("ComeFrom", ComeFrom);
				bundle.putString("OrderNo", OrderNo);
				bundle.putString("RechargeAmount", RechargeAmount);
				intent.putExtras(request.PayParams(bundle));
				startActivityForResult(intent, PAY_REQUEST);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login activity reports success, cancel and failure all as RESULT_OK, so the outcome
		// shows only in the returned extras such as ResultCode, UserID or ResultMsg.
		if(requestCode == LOGIN_REQUEST && resultCode == RESULT_OK){
			//保存跳转之后的返回值
			Set<String> keys = data.getExtras().keySet();
			for(String key:keys){
				// Each value is printed through toString(), so every returned extra is expected to
				// be non-null.
				Object s = data.getExtras().get(key);
				System.out.println("key="+key+"\tvalue="+s.toString());
			}
			Toast.makeText(this, "登录"+data.getStringExtra("ResultMsg"), Toast.LENGTH_SHORT).show();
		}else if(requestCode==PAY_REQUEST && resultCode == RESULT_OK){
			//保存跳转之后的返回值
			Set<String> keys = data.getExtras().keySet();
			for(String key:keys){
				Object s = data.getExtras().get(key);
				System.out.println("key="+key+"\tvalue="+s.toString());
			}
			Toast.makeText(this, data.getStringExtra("ResultMsg"), Toast.LENGTH_SHORT).show();
		}
	}
}
