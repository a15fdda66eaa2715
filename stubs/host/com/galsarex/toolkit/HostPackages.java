/*
 * Stand-in for the phone's package manager where it reads signers, which Robolectric cannot do:
 * a package archive is read with its signer, and the installed app reports the release key that
 * signed it. The framework parses an archive's manifest; its signer comes from the JDK's check of
 * the JAR signature, since the framework's own signature check cannot run on the JVM. Like the
 * framework, it gives null for an archive whose every entry is not signed by one same signer.
 * The release key is the one in stubs/tls/stubs.p12 (path relative to the project root, where
 * Maven runs). robolectric.properties registers it for every run.
 */
package com.galsarex.toolkit;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {
    /** The keystore whose key signs the app's release builds. */
    public static final String RELEASE_KEY = "stubs/tls/stubs.p12";

    @Override @Implementation
    protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo app = getInternalMutablePackageInfo(name);
        if (app != null && app.signingInfo == null && name.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try (InputStream in = new FileInputStream(RELEASE_KEY)) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, "changeit".toCharArray());
                app.signingInfo = signing(keys.getCertificate(keys.aliases().nextElement()));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the release key " + RELEASE_KEY, e);
            }
        }
        return super.getPackageInfo(name, flags);
    }

    @Override protected PackageInfo getShadowPackageArchiveInfo(String path, int flags) {
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return super.getShadowPackageArchiveInfo(path, flags);
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(path, 0);
        try (JarFile jar = new JarFile(path, true)) {
            Certificate signer = null;
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.getName().startsWith("META-INF/")) continue;
                jar.getInputStream(e).readAllBytes();
                CodeSigner[] by = e.getCodeSigners();
                Certificate c = by == null || by.length != 1 ? null : by[0].getSignerCertPath().getCertificates().get(0);
                if (c == null || signer != null && !signer.equals(c)) return null;
                signer = c;
            }
            info.signingInfo = signing(signer);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static SigningInfo signing(Certificate signer) throws Exception {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(signer.getEncoded())});
        return info;
    }
}
