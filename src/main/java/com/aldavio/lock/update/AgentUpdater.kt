/*
 * Self-updates the agent through PackageInstaller when it holds Device Owner status. applyIfNew
 * works through a fixed order of gates: the offered version must be above 102, the app must be
 * device owner with an active admin, the declared size must be within range, and
 * FrenoActualizacion must allow a retry based on the last attempt stored in LocalState. It then
 * downloads into the cache, checks the bytes, hash, package name, version code and signers,
 * records the attempt and commits a session whose result reaches AgentUpdateReceiver. Failures are
 * stored through anotarFallo and reported back by frenadaParaLatido. @Synchronized keeps two
 * applyIfNew calls from running at once.
 */
package com.aldavio.lock.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import com.aldavio.lock.DeviceAdminReceiver
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.state.LocalState
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Aplicador de las actualizaciones propias del agente. Instala con PackageInstaller siendo
 * Device Owner y deja constancia en el Diario local.
 */
object AgentUpdater {
    /**
     * 25 MiB, which is 26,214,400 bytes; this limit is used both for the declared-size gate and as
     * the download limit.
     */
    private const val MAX_APK_BYTES = 25L * 1024L * 1024L

    /**
     * Descarga, verifica y commitea el APK si corresponde. Los fallos posteriores a la descarga
     * se registran en el Diario y frenan el siguiente intento.
     */
    @Synchronized
    fun applyIfNew(ctx: Context, backend: BackendClient, update: BackendClient.AgentUpdate) {
        // 102 es la versión de este agente
        if (update.versionCode <= 102L) return

        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(ctx, DeviceAdminReceiver::class.java)
        // Both conditions are required, and failing either one skips the update; no attempt is
        // recorded, so the next call checks again right away.
        val deviceOwner = dpm.isDeviceOwnerApp(ctx.packageName) &&
            dpm.isAdminActive(admin)
        if (!deviceOwner) {
            Diario.e(
                ctx,
                "agent.update.skip",
                JSONObject()
                    .put("motivo", "el agente no es Device Owner")
                    .put("versionObjetivo", update.versionCode),
            )
            return
        }
        // Zero, negative or oversized declared sizes are rejected before any download, for example
        // 0 or 26,214,401; this does not move the throttle either.
        if (update.sizeBytes !in 1..MAX_APK_BYTES) {
            Diario.e(
                ctx,
                "agent.update.skip",
                JSONObject()
                    .put("motivo", "tamano invalido")
                    .put("bytes", update.sizeBytes),
            )
            return
        }

        val state = LocalState(ctx)
        val ahora = System.currentTimeMillis()
        // A stored attempt version of 0 or less counts as no previous attempt, so the throttle
        // lets the update through immediately.
        val ultimo = state.getAgentUpdateAttemptVersion()
            .takeIf { it > 0L }
            ?.let { IntentoActualizacion(it, state.getAgentUpdateAttemptAt()) }
        // For example, if version 105 is offered and the last attempt at 105 was at time T, this
        // returns false until T plus 24 h.
        if (!FrenoActualizacion.puedeIntentar(
                update.versionCode,
                102L,
                ultimo,
                ahora,
            )
        ) return

        // The name carries the target version, and deleting first clears any leftover from an
        // earlier run before the download writes the file.
        val apk = File(ctx.cacheDir, "relevo-agente-${update.versionCode}.apk")
        apk.delete()
        // A null result ends the call without recording an attempt or a failure, so the next call
        // may retry at once.
        val bytes = backend.downloadLatestAgent(apk, MAX_APK_BYTES)
            ?: return
        try {
            // Each check throws, which sends control to the catch that records a failure.
            if (bytes != update.sizeBytes) {
                throw IllegalArgumentException(
                    "tamano $bytes, esperado ${update.sizeBytes}",
                )
            }
            // The local digest is lowercase hex, so the comparison ignores case to accept an
            // expected hash written in uppercase.
            if (!sha256(apk).equals(update.sha256, ignoreCase = true)) {
                throw IllegalArgumentException("la huella SHA-256 no coincide")
            }
            verifyPackageVersionAndSigner(ctx, apk, update.versionCode)
            // Solo se entra a PackageInstaller cuando ya existe un APK íntegro y consistente.
            state.setAgentUpdateAttemptVersion(update.versionCode)
            // The 24-hour wait for this version runs from here, whatever result the install
            // session later reports.
            state.setAgentUpdateAttemptAt(ahora)
            install(ctx, apk, update)
        } catch (e: Throwable) {
            Diario.e(
                ctx,
                "agent.update.failed",
                JSONObject()
                    .put("versionObjetivo", update.versionCode)
                    .put("error", "${e.javaClass.simpleName}: ${e.message}"),
            )
            anotarFallo(
                ctx,
                update.versionCode,
                update.versionName,
                MotivoFreno.OTRO,
            )
        } finally {
            // The bytes were already copied into the session before commit, so the APK is deleted
            // after success as well as after failure.
            apk.delete()
        }
    }

    /**
     * Builds a full-install session tied to the agent's own package, streams the APK into it and
     * commits it asynchronously.
     */
    private fun install(ctx: Context, apk: File, update: BackendClient.AgentUpdate) {
        val installer = ctx.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply {
                    setAppPackageName(ctx.packageName)
                    setSize(apk.length())
                    setInstallReason(PackageManager.INSTALL_REASON_POLICY)
                    // Declaring that no user action is required is only available from API 31
                    // onward; older levels leave it unset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                        )
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        setPackageSource(
                            PackageInstaller.PACKAGE_SOURCE_OTHER,
                        )
                    }
                },
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0L, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out, 64 * 1024) }
                // Flushes the written bytes to the session's storage before the stream closes and
                // the session is committed.
                session.fsync(out)
            }
            val statusIntent = Intent(ctx, AgentUpdateReceiver::class.java)
                .setAction(AgentUpdateReceiver.ACTION_INSTALL_STATUS)
                .putExtra(AgentUpdateReceiver.EXTRA_TARGET_VERSION, update.versionCode)
                .putExtra(AgentUpdateReceiver.EXTRA_TARGET_NAME, update.versionName)
            // Using sessionId as the request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not overwrite the targetVersion extras of another session.
            val pending = PendingIntent.getBroadcast(
                ctx,
                sessionId,
                statusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The installer adds its status extras to this intent, which requires a
                        // mutable PendingIntent from API 31 onward.
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }),
            )
            Diario.i(
                ctx,
                "agent.update.commit",
                JSONObject()
                    .put("versionActual", 102)
                    .put("versionObjetivo", update.versionCode)
                    .put("nombre", update.versionName)
                    .put("sessionId", sessionId),
            )
            // Returns without waiting for the install; the outcome reaches AgentUpdateReceiver
            // through the status intent.
            session.commit(pending.intentSender)
        }
    }

    /** Persiste el freno y su motivo para que aparezca en el siguiente latido al backend. */
    fun anotarFallo(
        ctx: Context,
        versionCode: Long,
        versionName: String?,
        motivo: MotivoFreno,
        ahora: Long = System.currentTimeMillis(),
    ) {
        // Version codes of zero or less store nothing.
        if (versionCode <= 0L) return
        val state = LocalState(ctx)
        // Only one freno is kept, and each call replaces the previous one.
        state.setActualizacionFrenada(
            ActualizacionFrenada(
                versionCode,
                versionName,
                motivo,
                ahora,
            ),
        )
        // Also refreshes the attempt record, so puedeIntentar blocks this version for 24 h counted
        // from ahora.
        state.setAgentUpdateAttemptVersion(versionCode)
        state.setAgentUpdateAttemptAt(ahora)
        Diario.w(
            ctx,
            "agent.update.frenada",
            JSONObject()
                .put("versionObjetivo", versionCode)
                .put("motivo", motivo.name),
        )
    }

    /** Devuelve el freno vigente para el latido y borra el que ya no aplica a la versión instalada. */
    fun frenadaParaLatido(ctx: Context): ActualizacionFrenada? {
        val state = LocalState(ctx)
        val frenada = state.getActualizacionFrenada() ?: return null
        // A freno for version 102 or lower is removed from state and null is returned; a freno for
        // 103 is kept and returned on every heartbeat.
        val vigente = FrenoActualizacion.vigente(frenada, 102L)
        if (vigente == null) state.setActualizacionFrenada(null)
        return vigente
    }

    /**
     * Every mismatch throws, leaving the caller's catch to log the failure and record the freno.
     */
    private fun verifyPackageVersionAndSigner(ctx: Context, apk: File, expectedVersion: Long) {
        val pm = ctx.packageManager
        val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } ?: throw IllegalStateException("Android no reconoce el APK")
        if (archive.packageName != ctx.packageName) {
            throw IllegalArgumentException("el APK pertenece a otro paquete")
        }
        val archiveVersion = archive.longVersionCode
        if (archiveVersion != expectedVersion) {
            throw IllegalArgumentException(
                "version interna $archiveVersion, esperada $expectedVersion",
            )
        }
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                ctx.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }
        // Both sides are arrays of sorted certificate hashes, so they must contain the same
        // certificates, though not in the same order.
        if (!signers(archive).contentEquals(signers(installed))) {
            throw IllegalArgumentException("el APK no tiene la firma del agente instalado")
        }
    }

    /**
     * Without signingInfo the result is an empty array.
     */
    private fun signers(info: PackageInfo): Array<String> {
        val signingInfo = info.signingInfo ?: return emptyArray()
        // With multiple signers the current content signers are used; with a single signer its
        // whole certificate history is used, so the two lineages must be identical.
        val signatures = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        return signatures.map { sha256(it.toByteArray()) }.sorted().toTypedArray()
    }

    /**
     * Reads in 64 KiB chunks so the APK is never fully in memory, and returns 64 lowercase hex
     * characters.
     */
    private fun sha256(file: File): String = file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Hashes each certificate's encoded bytes into lowercase hex for the signer comparison.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
