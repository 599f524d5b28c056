/*
 * Shows the current withdrawal accounts, an alipay account and a bank card, from the Account
 * passed in the "account" extra, and opens the binding screen for each. Both binding screens start
 * with request code 2. An OK result replaces the held Account with the one they return and redraws
 * both labels.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.bean.Account;
import com.android.daojia.R;

public class WithdrawalWayActivity extends MyBaseActivity {
    private TextView tvAlipay;
    private TextView tvBank;
    private Account account;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_way);
        findViewById(R.id.way_btn_back).setOnClickListener(this);
        findViewById(R.id.way_apliay_layout).setOnClickListener(this);
        findViewById(R.id.way_card_layout).setOnClickListener(this);
        tvAlipay = (TextView) findViewById(R.id.way_alipay_tv_desc);
        tvBank = (TextView) findViewById(R.id.way_bank_tv_desc);
        account = (Account) getIntent().getSerializableExtra("account");
        refreshAccount();
    }

    /**
     * Does nothing when no Account was passed. Empty values and the literal string "null" are
     * shown as blank.
     */
    private void refreshAccount() {
        if (account == null) {
            return;
        }
        if (TextUtils.isEmpty(account.getAlipayAccount()) || TextUtils.equals("null", account.getAlipayAccount())) {
            tvAlipay.setText("");
        } else {
            tvAlipay.setText(account.getAlipayAccount());
        }
        if (TextUtils.isEmpty(account.getBankAccount()) || TextUtils.equals("null", account.getBankAccount())) {
            tvBank.setText("");
        } else {
            // The bank label is the opening-bank name plus the last four characters of the
            // account; for example, account 6222000012345678 shows the name followed by 尾号5678.
            String bankName = account.getBankKaihu();
            String bankAccount = account.getBankAccount();
            bankAccount = bankAccount.substring(bankAccount.length() - 4);
            tvBank.setText(String.format("%s 尾号%s", bankName, bankAccount));
        }
    }

    @Override
    protected void myOnClick(View v) {
        // One intent serves both binding screens, and the current Account travels with it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.way_btn_back:
                finish();
                break;
            case R.id.way_apliay_layout:
                intent.setClass(this, BindingApliayActivity.class);
                intent.putExtra("account", account);
                startActivityForResult(intent, 2);
                break;
            case R.id.way_card_layout:
                intent.setClass(this, BindingBankCardActivity.class);
                intent.putExtra("account", account);
               startActivityForResult(intent, 2);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Only an OK result with request code 2 is read, so a cancelled binding screen leaves
            // the shown account unchanged.
            account = (Account) data.getSerializableExtra("account");
            refreshAccount();
        }
    }

    @Override
    protected String currentActivityName() {
        return WithdrawalWayActivity.class.getSimpleName();
    }
}
