/*
 * Base for schema upgrades: a subclass puts its table and column changes in upgrade, and execute
 * runs it, logging any exception instead of throwing.
 */
package com.obdera.frame.db;

import android.content.Context;

import com.obdera.frame.log.Logger;

/**
 * 数据库升级基类：子类在 upgrade 中补充表和字段，execute 执行并记录失败
 */
public abstract class BaseDatabaseUpgrader {

    /**
     * The context is not kept.
     */
    public BaseDatabaseUpgrader(Context context) {
    }

    protected abstract void upgrade() throws Exception;

    public void execute() {
        try {
            upgrade();
        } catch (Exception e) {
            Logger.error("DatabaseUpgrader", "数据库升级失败: " + e);
        }
    }
}
