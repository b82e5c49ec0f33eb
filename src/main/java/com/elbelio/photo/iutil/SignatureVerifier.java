/*
 * Checks whether an installed package whose name contains the app's package prefix is signed with
 * an expected certificate. verifySignature gets the first signing certificate through
 * PackageManager. certificateMatches parses it as X.509 and compares its signature bytes with the
 * built-in array. A name that does not match, a missing package or a parse failure returns false.
 */
package com.elbelio.photo.iutil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * 签名认证
 */
public class SignatureVerifier {

    /**
     * Compared with the signature field of the parsed X.509 certificate, not with the raw
     * certificate bytes.
     */
    private final static byte[] expectedSignature = new byte[]{
            36, 35, 3, 1, 125, 126, 116, -33,
            100, -83, -9, -40, 125, -87, -92, -47, 48, 102, 46, -103, 21, 54, -41, 49, 72,
            92, -23, 38, -86, 123, -46, 3, 76, -94, -7, 2, 84, 93, 66, 106, 58, 3, 94, 65,
            30, 101, 34, 104, -1, -32, -117, -32, -62, 126, 94, -48, 28, -94, 37, -114, 16,
            -74, 46, -50, 90, 27, 118, -13, -32, 120, 92, -79, -21, 97, -67, -115, 33, -106,
            -127, 41, 91, 77, -36, 3, 20, 100, -5, -38, -127, 101, 116, 40, 59, 114, 14, 90,
            -35, -29, 85, -103, 14, -81, 82, 66, 110, -65, 93, 10, -22, 48, 71, -128, -35, 58,
            -24, -12, 20, -113, 8, -112, -44, 121, -90, -9, -110, -45, -38, 33, -80, 125, 95,
            92, -113, 123, -27, 36, -75, -121, 90, -26, 14, 32, 63, -85, 31, -75, -108, 119, 109,
            68, 9, -60, 16, -125, 54, -84, -7, 107, 120, 90, 76, 9, 67, -107, 39, 93, 79, -87, -104,
            73, 44, 18, 36, -117, 92, 55, 72, -122, 22, -17, 41, -28, 110, -116, 61, -62, 9, 95, 12,
            35, -124, 80, 72, -75, 8, -64, 81, 82, -114, -85, -49, 6, -45, 61, 80, 114, 58, 88, -60,
            74, -50, 91, 90, -73, -33, 50, 67, 14, 41, 6, 70, 29, -44, -79, -104, 32, 15, 108, -24,
            100, 58, 31, 26, 102, 26, 83, 64, -116, -73, -81, -9, -60, -72, 80, -115, 7, 51, -127,
            90, -76, 81, 109, 97, 42, 70, 99
    };

    public static boolean verifySignature(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        // Uses contains, not equals, so any package name that includes this prefix gets past this
        // check.
        if (packageName.contains("com.elbelio.photo")) {
            byte[] expected = expectedSignature;
            Signature sig;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                // Only the first signing certificate that GET_SIGNATURES returns is checked.
                sig = packageInfo.signatures[0];
                return expected == null ? false : certificateMatches(sig.toByteArray(), expected);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * cert is the encoded certificate from Signature.toByteArray; it must match expected in both
     * length and content.
     */
    private static boolean certificateMatches(byte[] cert, byte[] expected) {

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream input = new ByteArrayInputStream(cert);
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            // getSignature returns the issuer's signature value from the certificate, and
            // Arrays.equals compares it byte for byte.
            return Arrays.equals(expected, c.getSignature());

        } catch (CertificateException e) {
            e.printStackTrace();
            return false;
        }

    }

}
