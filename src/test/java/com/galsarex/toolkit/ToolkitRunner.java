/*
 * Test runner for the app's tests: Robolectric, plus the stand-in web server of stubs/server. The
 * server's package is kept out of Robolectric's sandbox class loaders, so every test in the JVM
 * talks to one server and sees one Site state; tests hand it only plain Java values. It also
 * installs the stand-in for the device's Android keystore.
 */
package com.galsarex.toolkit;

import com.galsarex.stubs.AndroidKeyStoreStandIn;
import com.galsarex.stubs.Stubs;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.security.Security;

public class ToolkitRunner extends RobolectricTestRunner {
    public ToolkitRunner(Class<?> testClass) throws Exception {
        super(testClass);
        Stubs.start();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    // Robolectric reuses a sandbox whose configuration equals this one, and its equals ignores
    // packages not acquired, so the named class keeps plain Robolectric sandboxes apart.
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.galsarex.stubs").doNotAcquireClass("com.galsarex.stubs.Stubs").build();
    }
}
