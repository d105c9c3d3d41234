package com.belrobex.leuu.tenxun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
