/*
 * Read-only wallet balance as a double; nothing here assigns it, so it stays 0 unless filled by
 * deserialization.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * The member wallet of a user.
 */
public class Wallet implements Serializable {
    private static final long serialVersionUID = 1L;
    private double money;

    public double getMoney() {
        return money;
    }
}
