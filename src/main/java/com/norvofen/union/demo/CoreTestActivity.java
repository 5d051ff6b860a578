/*
 * Manual test screen for NorvofenUnity. After GameMainActivity's setup it initializes
 * NorvofenUnity, then shows a horizontal row of three buttons that call login, pay and quit.
 */
package com.norvofen.union.demo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvofen.union.GameMainActivity;
import com.norvofen.union.NorvofenUnity;

public class CoreTestActivity extends GameMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before initView, so every button calls into NorvofenUnity only after it is
		// initialized.
		NorvofenUnity.init(this, true, true,"");
		initView();
	}
	
	public void initView(){
		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);
		Button loginBtn = new Button(this);
		loginBtn.setText("登录");
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NorvofenUnity.login();
			}
		});
		
		Button payBtn = new Button(this);
		payBtn.setText("计费");
		payBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The sample order is sent as one string of brace-wrapped, comma-separated
				// key=value pairs, not JSON. Every value is fixed test data.
				String norvofenPayVO = "{" +
						"LtInstantId=222, " +
						"MoneyAmount=1000, " +
						"ProductDescript=商品描述, " +
						"LtReserve=元宝100, " +
						"RoleLevel=5, " +
						"ProductId=5, " +
						"LtAppId=5, " +
						"RoleId=1024514841, " +
						"RoleName=游戏角色名, " +
						"LtInstantAlias=天下归心, " +
						"AppExt2=备注2, " +
						"LtJoyId=1024514841, " +
						"AppName=应用名称, " +
						"ProductName=商品名称, " +
						"AppExt1=备注1}";
				NorvofenUnity.pay(norvofenPayVO);
			}
		});
		
		Button quitBtn = new Button(this);
		quitBtn.setText("退出");
		quitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NorvofenUnity.quit();
			}
		});
		
		layout.addView(loginBtn);
		layout.addView(payBtn);
		layout.addView(quitBtn);
		
	}

	
}
