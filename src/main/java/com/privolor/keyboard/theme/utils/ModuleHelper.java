/*
 * Wraps a Play Core split install manager to answer whether the feature module named LibgdxModule
 * is installed. The constructor registers the helper as a lifecycle observer and then creates the
 * manager, so the query can be called as soon as construction returns.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

public class ModuleHelper implements LifecycleObserver {

    private SplitInstallManager splitInstallManager;

    /**
     * Creates an instance of listener which will be added to lifecycle
     */
    public ModuleHelper(Context context, Lifecycle lifecycle) {
        lifecycle.addObserver(this);
        initSplitInstallManager(context);
    }

    private void initSplitInstallManager(Context context) {
        splitInstallManager = SplitInstallManagerFactory.create(context);
    }

    /**
     * Returns whether the LibgdxModule split is installed
     */
    public boolean isLibgdxModuleInstalled() {
        // Matches the exact module name against the currently installed set; case and spelling
        // must agree.
        return splitInstallManager.getInstalledModules().contains("LibgdxModule");
    }
}
