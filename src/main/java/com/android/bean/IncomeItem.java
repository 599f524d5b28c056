/*
 * One shop income record with its amounts (bill, balance), two long times (createtime,
 * balancetime), a type and a note. All data fields are getter-only; first is the only field
 * changed from outside and starts false.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A shop income record; first marks the first row of a group.
 */
public class IncomeItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private long balancetime;
    private double bill;
    private double balance;
    private String note;
    private long createtime;
    private boolean first;

    public String getType() {
        return type;
    }

    public long getBalancetime() {
        return balancetime;
    }

    public double getBill() {
        return bill;
    }

    public double getBalance() {
        return balance;
    }

    public String getNote() {
        return note;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
