/*
 * Decides whether the package named by AppConstants.appName is a debuggable build. It first reads
 * the application flags for FLAG_DEBUGGABLE. Only if that lookup throws does it fall back to the
 * signing certificates, where it counts the app as debuggable when any signer's subject equals the
 * default Android debug certificate name. Failures are caught, so the answer defaults to false.
 */
package app.imageloader

import ads.di.ServiceContainer
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

object DebugCheck : () -> Boolean {

    override fun invoke(): Boolean {
        var isDebuggable = false
        var applicationInfoFailed = false
        val packageManager = ServiceContainer.get().context.packageManager

        try {
            val applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33 이상
                packageManager.getApplicationInfo(AppConstants.appName, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                packageManager.getApplicationInfo(AppConstants.appName, 0)
            }

            // Infix and binds tighter than !=, so the flags are masked first: with FLAG_DEBUGGABLE
            // set the masked value is nonzero and the result is true.
            isDebuggable = 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        } catch (e: Exception) {
            // This is the only path into the certificate check below, so a successful lookup that
            // returns false is final.
            applicationInfoFailed = true
        }

        // 앱 정보 조회에 실패한 경우에만 서명 인증서로 디버그 빌드 여부를 판단
        if (applicationInfoFailed) {
            try {

                // P and later read signingInfo.apkContentsSigners, and older releases read the
                // signatures array.
                val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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

                // Each signer's bytes are parsed as an X.509 certificate, and the loop stops at
                // the first match, so isDebuggable is true only when some signer matched.
                for (signature in signatures) {
                    val inputStream = ByteArrayInputStream(signature.toByteArray())
                    val certFactory = CertificateFactory.getInstance("X.509")
                    val cert = certFactory.generateCertificate(inputStream) as X509Certificate

                    isDebuggable = cert.subjectX500Principal == X500Principal("CN=Android Debug,O=Android,C=US")

                    if (isDebuggable) break
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // Failures are only logged, and the result stays false because a match breaks the
                // loop before anything else can throw.
                AppConstants.log.log("isAppDebuggable NameNotFoundException $e")
            } catch (e: CertificateException) {
                AppConstants.log.log("isAppDebuggable CertificateException $e")
            } catch (e: Exception) {
                AppConstants.log.log("isAppDebuggable Exception $e")
            }
        }

        return isDebuggable
    }
}
