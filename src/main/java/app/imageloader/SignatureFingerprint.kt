/*
 * Computes a hex SHA-1 fingerprint of the first signing certificate of the package named by
 * AppConstants.appName, taking signers from the source that fits the API level. It returns an
 * empty string when there is no signer or any step throws.
 */
package app.imageloader

import ads.di.ServiceContainer
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object SignatureFingerprint : () -> String {

    override fun invoke(): String {
        var signatureFingerPrint = ""
        val packageManager = ServiceContainer.get().context.packageManager
        try {
            // P and later read signers from signingInfo, and earlier releases use the signatures
            // array.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33 이상
                val packageInfo = packageManager.getPackageInfo(
                    AppConstants.appName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
                val signingInfo = packageInfo.signingInfo
                signingInfo.apkContentsSigners
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = packageManager.getPackageInfo(
                    AppConstants.appName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = packageInfo.signingInfo
                signingInfo.apkContentsSigners
            } else {
                val packageInfo = packageManager.getPackageInfo(
                    AppConstants.appName,
                    PackageManager.GET_SIGNATURES
                )
                packageInfo.signatures
            }

            // Only the first signer counts, so with several signers the rest are ignored, and with
            // none the result stays empty.
            if (signatures.size != 0) {
                val inputStream = ByteArrayInputStream(signatures[0].toByteArray())
                val certFactory = CertificateFactory.getInstance("X.509")
                val cert = certFactory.generateCertificate(inputStream) as X509Certificate

                // Hashes the DER-encoded certificate rather than the signature bytes; SHA-1 yields
                // 20 bytes, which AppUtils.toHex turns into the returned string.
                val digest = MessageDigest.getInstance("SHA-1").digest(cert.encoded)
                signatureFingerPrint = AppUtils.toHex(digest)
            }

        } catch (e: Exception) {
            // Any failure, such as an unknown package or a certificate parse error, is logged and
            // leaves the empty default.
            AppConstants.log.log("Exception when signing certificate fingerprint. $e")
        }
        return signatureFingerPrint
    }
}
