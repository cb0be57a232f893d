/*
 * Keeps PKCS#12 client certificates in a certs folder on external storage. Creating and listing
 * certificates both resolve that folder through getCertificateDirectory, which throws IOException
 * unless storage is mounted and creates the folder when it is absent. The Jumble generator writes
 * each new certificate into a fresh timestamped .p12 file there.
 */
package com.lornevex.android.apps.lifering.mumble;

import android.content.Context;
import android.os.Environment;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.mimerio.jumble.net.JumbleCertificateGenerator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.spongycastle.operator.OperatorCreationException;

public class CertificateStore {

    /**
     * The pattern gives names with one-second resolution whose text order matches creation order;
     * it formats with the device's default locale.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Generates a new certificate in the certificates directory.
     * Returns the new certificate's file.
     */
    public static File createCertificateFile(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, OperatorCreationException {
        File certsDir = getCertificateDirectory(context);
        String timestamp = fileNameFormat.format(new Date());
        // Locale.US affects only this outer format, because the timestamp has already been
        // formatted above.
        String filename = String.format(Locale.US, "mumble-%s.p12", timestamp);
        File certFile = new File(certsDir, filename);

        // The stream is closed in finally so the file handle is released even when generation
        // throws; a partly written file is left in place.
        FileOutputStream outputStream = new FileOutputStream(certFile);
        try {
            JumbleCertificateGenerator.generateCertificate(outputStream);
        } finally {
            outputStream.close();
        }

        return certFile;
    }

    /**
     * Returns all certificate files ending in "p12" or "pfx" in the certificates directory.
     * @throws IOException if the external storage is unavailable.
     */
    public static List<File> listCertificateFiles(Context context) throws IOException {
        File certsDir = getCertificateDirectory(context);
        // Files are matched by suffix only, so a name ending in p12 or pfx with no dot also
        // passes; Arrays.asList returns a fixed-size list.
        return Arrays.asList(certsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith("pfx") || file.getName().endsWith("p12");
            }
        }));
    }

    /**
     * Returns the certificates store directory, creating it if needed.
     * @throws IOException if the external storage is unavailable.
     */
    public static File getCertificateDirectory(Context context) throws IOException {
        // Only the plain mounted state passes; a read-only mount reports a different state and
        // also throws.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("External storage not available.");
        }
        // The path is the app_path string resource plus /certs under the external storage root;
        // mkdir creates only the last level, and its result is not checked.
        File certsDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_path) + "/certs");
        if(!certsDir.exists())
            certsDir.mkdir();
        return certsDir;
    }
}
