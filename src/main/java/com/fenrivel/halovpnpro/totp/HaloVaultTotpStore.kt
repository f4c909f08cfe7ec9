/*
 * Keeps a user's TOTP entries in a server vault and decrypts them on the device. Each Java-facing
 * call first remembers the application context, then runs on an IO coroutine and answers through
 * Callback. A load reads the setup state, unlocks the 32-byte user key, merges the server's cipher
 * list into a per-subject SharedPreferences cache and turns each cipher into an entry. The user
 * key is cached in memory per subject. Edits encrypt the fields with AES-GCM, upload them and then
 * reload the whole list. MPC unlock splits the key into three shares, keeps one share per subject
 * in preferences, and can move that share to another device under a one-off RSA-OAEP key pair.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.annotation.StringRes
import app.logging.Logger
import app.network.HostSetting
import com.fenrivel.halovpnpro.SwanApplication
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The encrypted TOTP vault: unlocks the user key (managed cloud key or MPC 2-of-3 shares), keeps
 * the cipher list in step with the server (ETag / revision per subject), and turns ciphers into
 * entries. Each cipher holds AES-256-GCM of {"otpauth","display_name","account_name"} under the
 * 32-byte user key, base64 in "data" (12-byte IV first).
 *
 * Java callers get their result through [Callback] on an IO thread.
 */
object HaloVaultTotpStore {

    private const val TAG = "HaloVaultTotpStore"
    private const val PREFS = "halo_vault_totp"
    private const val MPC_METHOD = "mpc_2of3_server"
    private const val MANAGED_METHOD = "managed_oidc_kms"
    private const val TRANSFER_QR_TYPE = "halovault_mpc_device_transfer"
    /**
     * Recovery passes this to TotpShamir.splitWithKnownShare to choose which share this device
     * gets back.
     */
    private const val CLIENT_SHARE_X = 1
    /**
     * Transfer polling waits 1500 ms between tries, for at most 120 tries. That gives about 180 s,
     * plus request time, before it gives up.
     */
    private const val TRANSFER_POLL_MS = 1500L
    private const val TRANSFER_POLL_ATTEMPTS = 120

    /** Result of a Java-facing call: a value, or an error text. */
    fun interface Callback<T> {
        /**
         * launchFor calls this with either (value, null) on success or (null, error text) on
         * failure. It runs on the IO thread, not the main thread.
         */
        fun onResult(value: T?, error: String?)
    }

    /**
     * The status is stored by name under "sync_status". A missing or unknown name reads back as
     * DISABLED.
     */
    enum class SyncStatus { ENABLED, FAILED, DISABLED }

    data class SyncSnapshot(val status: SyncStatus, val lastSyncAtMs: Long, val itemCount: Int)

    /**
     * The setup state as callers see it, without the subject.
     */
    data class VaultUnlockStatusSnapshot(
        val needsSetup: Boolean,
        val preferredMethod: String?,
        val preferredMethodConfigured: String?,
        val managedOidcKmsMethodId: Long?,
        val mpcMethodId: Long?,
        val mpcClientShareAvailable: Boolean,
    ) {
        fun hasManagedOidcKms(): Boolean = managedOidcKmsMethodId != null

        fun prefersMpc2Of3(): Boolean = preferredMethod == MPC_METHOD
    }

    /**
     * Built by toVaultSetupState. Each method id comes from the first enabled method of its type.
     */
    data class VaultSetupState(
        val subject: String,
        val needsSetup: Boolean,
        val preferredMethod: String?,
        val preferredMethodConfigured: String?,
        val managedOidcKmsMethodId: Long?,
        val mpcMethodId: Long?,
        val mpcClientShareAvailable: Boolean,
    ) {
        fun toSnapshot(): VaultUnlockStatusSnapshot = VaultUnlockStatusSnapshot(
            needsSetup = needsSetup,
            preferredMethod = preferredMethod,
            preferredMethodConfigured = preferredMethodConfigured,
            managedOidcKmsMethodId = managedOidcKmsMethodId,
            mpcMethodId = mpcMethodId,
            mpcClientShareAvailable = mpcClientShareAvailable,
        )
    }

    /**
     * When notModified is true, loadEntries ignores data and keeps its cached ciphers unchanged.
     */
    data class TotpCipherListResponse(
        val data: JSONArray?,
        val etag: String?,
        val revision: String?,
        val notModified: Boolean,
    )

    data class MpcRecoveryStartSnapshot(val requestId: Long?, val delivery: String?, val expiresAt: String?)

    data class MpcTransferSnapshot(val transferId: String, val status: String?, val expiresAt: String?)

    data class MpcTransferStartSnapshot(val transferId: String, val qrText: String, val expiresAt: String?)

    /**
     * This client is separate from other clients, with 30 s connect and read timeouts. The write
     * timeout is not set here.
     */
    internal val httpClient: OkHttpClient = HostSetting.apply(OkHttpClient.Builder())
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    internal val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * SupervisorJob keeps one failed call from cancelling the others. Every Java-facing call runs
     * here on Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Supplies the 32-byte user keys for new vaults and the 12-byte GCM IVs.
     */
    private val random = SecureRandom()

    /** Unlocked user keys by vault subject; forgotten by [lock]. */
    private val userKeys = ConcurrentHashMap<String, ByteArray>()

    /**
     * remember sets this on every Java-facing call. Until then, prefs() falls back to
     * SwanApplication.getAppContext().
     */
    @Volatile
    private var appContext: Context? = null

    // ==================== Java-facing calls ====================

    @JvmStatic
    fun load(context: Context, token: String, callback: Callback<List<TotpEntry>>) {
        // The context is stored before launching, so the no-argument prefs() calls inside the
        // coroutine can find it.
        val app = remember(context)
        launchFor(callback, "load") {
            // Of the Java-facing calls, only load records a sync failure. Cancellation is rethrown
            // without being recorded. The error still reaches the callback through launchFor.
            try {
                loadEntries(app, token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordSyncFailure(e.message)
                throw e
            }
        }
    }

    /** Saves a new entry as a cipher, then answers with the synced list. */
    @JvmStatic
    fun addEntry(context: Context, token: String, entry: TotpEntry, callback: Callback<List<TotpEntry>>) {
        val app = remember(context)
        launchFor(callback, "add") {
            // Setup state is read on every call, so a key not yet in memory can be unlocked, or a
            // new vault set up, before encrypting.
            val key = unlockUserKey(app, token, loadSetupStatus(app, token))
            createCipherCreated(entry, TotpUris.toOtpAuthUri(entry), key, token)
            // The answer is the full list reloaded from the server, not the old list plus the new
            // entry.
            loadEntries(app, token)
        }
    }

    /** Renames / re-accounts / (un)favours a saved entry, then answers with the synced list. */
    @JvmStatic
    fun updateEntry(
        context: Context,
        token: String,
        entry: TotpEntry,
        displayName: String,
        accountName: String,
        favorite: Boolean,
        callback: Callback<List<TotpEntry>>,
    ) {
        val app = remember(context)
        launchFor(callback, "update") {
            val key = unlockUserKey(app, token, loadSetupStatus(app, token))
            // The cipher is rebuilt from the entry's otpauth URI and the new names. The old
            // cipher's encrypted fields are not read.
            updateCipherRequest(entry, token, displayName, accountName, favorite, key)
            loadEntries(app, token)
        }
    }

    /** Deletes a saved entry's cipher, then answers with the synced list. */
    @JvmStatic
    fun deleteEntry(context: Context, token: String, entry: TotpEntry, callback: Callback<List<TotpEntry>>) {
        val app = remember(context)
        launchFor(callback, "delete") {
            // An entry that was never saved has no itemId and fails here before any request.
            // Deleting needs no user key.
            deleteCipherResult(entry.itemId ?: throw IllegalArgumentException("entry is not saved"), token)
            loadEntries(app, token)
        }
    }

    @JvmStatic
    fun loadUnlockStatus(context: Context, token: String, callback: Callback<VaultUnlockStatusSnapshot>) {
        val app = remember(context)
        launchFor(callback, "unlock_status") { loadUnlockStatusSnapshot(app, token) }
    }

    @JvmStatic
    fun setPreferredUnlockMethod(
        context: Context,
        token: String,
        method: String,
        callback: Callback<VaultUnlockStatusSnapshot>,
    ) {
        val app = remember(context)
        launchFor(callback, "set_preferred") { setPreferredUnlockMethodSnapshot(method, token, app) }
    }

    @JvmStatic
    fun disableUnlockMethod(
        context: Context,
        token: String,
        method: String,
        methodId: Long,
        callback: Callback<VaultUnlockStatusSnapshot>,
    ) {
        val app = remember(context)
        launchFor(callback, "disable_method") { disableUnlockMethodResult(app, token, method, methodId) }
    }

    @JvmStatic
    fun enableMpc2Of3Unlock(context: Context, token: String, callback: Callback<VaultUnlockStatusSnapshot>) {
        val app = remember(context)
        launchFor(callback, "enable_mpc") { enableMpc2Of3UnlockResult(app, token) }
    }

    @JvmStatic
    fun joinAndCompleteMpcDeviceTransfer(
        context: Context,
        token: String,
        qrText: String,
        callback: Callback<VaultUnlockStatusSnapshot>,
    ) {
        val app = remember(context)
        launchFor(callback, "mpc_transfer_join") { joinAndCompleteMpcDeviceTransferResult(app, token, qrText) }
    }

    @JvmStatic
    fun startMpcRecovery(context: Context, token: String, methodId: Long?, callback: Callback<MpcRecoveryStartSnapshot>) {
        val app = remember(context)
        launchFor(callback, "mpc_recovery_start") { startMpcRecoveryResult(app, methodId, token) }
    }

    @JvmStatic
    fun completeMpcRecovery(
        context: Context,
        token: String,
        methodId: Long?,
        code: String,
        backupKey: String?,
        callback: Callback<VaultUnlockStatusSnapshot>,
    ) {
        val app = remember(context)
        launchFor(callback, "mpc_recovery_complete") { completeMpcRecoveryResult(app, token, methodId, code, backupKey) }
    }

    @JvmStatic
    fun ensureCurrentDeviceRegisteredBestEffort(context: Context, token: String?, callback: Callback<Boolean>) {
        val app = remember(context)
        launchFor(callback, "device_register") { ensureCurrentDeviceRegisteredBestEffortResult(app, token) }
    }

    @JvmStatic
    fun syncSnapshot(): SyncSnapshot {
        // With no context yet, this reports DISABLED with zero time and count.
        val prefs = prefs() ?: return SyncSnapshot(SyncStatus.DISABLED, 0L, 0)
        val status = SyncStatus.values().firstOrNull { it.name == prefs.getString("sync_status", null) }
            ?: SyncStatus.DISABLED
        return SyncSnapshot(status, prefs.getLong("sync_last_at", 0L), prefs.getInt("sync_item_count", 0))
    }

    /** Marks the last sync as failed; time and count of the last good sync stay. */
    @JvmStatic
    fun recordSyncFailure(error: String?) {
        Logger.log(TAG, "sync failed: " + (error ?: "unknown"))
        prefs()?.edit()?.putString("sync_status", SyncStatus.FAILED.name)?.apply()
    }

    /** Drops every subject's cached ciphers, ETag and revision, the sync record and unlocked keys. */
    @JvmStatic
    fun clearLocalCache() {
        lock()
        val prefs = prefs() ?: return
        val editor = prefs.edit()
        // Keys such as mpc_client_share_ and device_registered_ match none of these prefixes, so
        // they stay.
        for (key in prefs.all.keys) {
            if (key.startsWith("ciphers_") || key.startsWith("etag_") || key.startsWith("revision_")
                || key.startsWith("sync_")
            ) {
                editor.remove(key)
            }
        }
        editor.apply()
    }

    @JvmStatic
    fun clearLocalCacheForSubject(subject: String?) {
        // This locks every subject's key, not only this subject's, and does so even when the
        // subject is blank.
        lock()
        if (subject.isNullOrBlank()) return
        prefs()?.edit()
            ?.remove("ciphers_$subject")
            ?.remove("etag_$subject")
            ?.remove("revision_$subject")
            ?.apply()
    }

    /** Forgets the unlocked user keys; the next load unlocks again. */
    @JvmStatic
    fun lock() {
        userKeys.clear()
    }

    // ==================== Load ====================

    internal suspend fun loadEntries(context: Context, token: String): List<TotpEntry> {
        val setup = loadSetupStatus(context, token)
        val subject = setup.subject
        val key = unlockUserKey(context, token, setup)
        // Delta mode is decided from the cached revision before the request. With a revision, the
        // answer is applied on top of the cache; without one, it replaces the cache.
        val delta = !cachedRevisionForSubject(subject).isNullOrBlank()
        val list = loadTotpCipherList(token, subject)
        val ciphers = readCachedCiphers(subject)
        if (!list.notModified) {
            if (!delta) ciphers.clear()
            val data = list.data ?: JSONArray()
            for (i in 0 until data.length()) {
                // A cipher without an id is skipped. A deleted flag removes that id, and anything
                // else replaces it by id. The LinkedHashMap keeps each id at the position it was
                // first added.
                val cipher = data.optJSONObject(i) ?: continue
                val id = optNullableString(cipher, "id") ?: continue
                if (cipher.optBoolean("deleted", false)) ciphers.remove(id) else ciphers[id] = cipher
            }
        }
        // Ciphers that fail to decrypt or parse are left out of the entries but stay in the cache.
        // So sync_item_count counts only readable ciphers.
        val entries = ciphers.values.mapNotNull { cipherToEntry(it, key, subject) }
        // The cache, ETag, revision and sync record are written in one edit. The answer's etag and
        // revision are stored as they are, null included, even when notModified is true.
        prefs()?.edit()
            ?.putString("ciphers_$subject", JSONArray(ciphers.values.toList()).toString())
            ?.putString("etag_$subject", list.etag)
            ?.putString("revision_$subject", list.revision)
            ?.putString("sync_status", SyncStatus.ENABLED.name)
            ?.putLong("sync_last_at", System.currentTimeMillis())
            ?.putInt("sync_item_count", entries.size)
            ?.apply()
        Logger.log(TAG, "load subject=${maskId(subject)} items=${entries.size} notModified=${list.notModified}")
        return entries
    }

    internal suspend fun loadSetupStatus(context: Context, token: String): VaultSetupState =
        loadVaultSetupStatus(token, context)

    internal fun JSONObject.toVaultSetupState(context: Context, subject: String): VaultSetupState {
        var managedId: Long? = null
        var mpcId: Long? = null
        val methods = optJSONArray("methods") ?: JSONArray()
        for (i in 0 until methods.length()) {
            val method = methods.optJSONObject(i) ?: continue
            // A method with no "enabled" field counts as enabled.
            if (!method.optBoolean("enabled", true)) continue
            when (method.optString("type")) {
                // Only the first enabled method of each type supplies the id. If its id is neither
                // a number nor a numeric string, the id stays null and a later method of the same
                // type can fill it.
                MANAGED_METHOD -> if (managedId == null) managedId = optLongOrNull(method, "id")
                MPC_METHOD -> if (mpcId == null) mpcId = optLongOrNull(method, "id")
            }
        }
        return VaultSetupState(
            subject = subject,
            needsSetup = optBoolean("needs_setup", false),
            preferredMethod = optNullableString(this, "preferred_method"),
            preferredMethodConfigured = optNullableString(this, "preferred_method_configured"),
            managedOidcKmsMethodId = managedId,
            mpcMethodId = mpcId,
            mpcClientShareAvailable = mpcId != null && loadClientShare(context, subject) != null,
        )
    }

    /**
     * The user key: from memory, else set up a new vault, else MPC (client share + released server
     * share) when preferred and possible, else the managed cloud unlock.
     */
    internal suspend fun unlockUserKey(context: Context, token: String, setup: VaultSetupState): ByteArray {
        // A key already in memory skips every request.
        userKeys[setup.subject]?.let { return it }
        val clientShare = loadClientShare(context, setup.subject)
        val key = when {
            // needsSetup wins over every other case, and a fresh vault is created.
            setup.needsSetup -> setupManagedVault(token)
            // MPC is used only when it is preferred, an MPC method id exists and this device has a
            // share. Otherwise the managed unlock runs, even when MPC is preferred.
            setup.preferredMethod == MPC_METHOD && setup.mpcMethodId != null && clientShare != null -> {
                val response = mpc2of3ReleaseRequest(token, JSONObject().put("method_id", setup.mpcMethodId))
                val serverShare = decodeBase64(requireString(response, "server_share"))
                // The local share and the released server share are combined through
                // TotpShamir.combine.
                TotpShamir.combine(listOf(clientShare, serverShare))
            }
            else -> {
                val body = JSONObject()
                // method_id is sent only when the server listed a managed method.
                setup.managedOidcKmsMethodId?.let { body.put("method_id", it) }
                decodeBase64(requireString(unlockManagedVaultUnlock(token, body), "user_key"))
            }
        }
        // Every path must yield 32 bytes for AES-256. A wrong length throws here, so nothing is
        // cached.
        if (key.size != 32) throw IOException("vault user key has ${key.size} bytes")
        userKeys[setup.subject] = key
        return key
    }

    /** First use: a fresh 32-byte user key kept by the managed key service. */
    internal suspend fun setupManagedVault(token: String): ByteArray {
        // The key is made on the device and sent in the setup body.
        val key = ByteArray(32).also { random.nextBytes(it) }
        val body = JSONObject()
            .put("method", MANAGED_METHOD)
            .put("user_key", base64(key))
            .put("client", "android")
        val response = setupManagedVaultPost(token, body, UUID.randomUUID().toString())
        // A repeated setup answers with the key the server already keeps.
        return optNullableString(response, "user_key")?.let { decodeBase64(it) } ?: key
    }

    internal suspend fun getTotpCipherList(url: String, token: String, etag: String?, revision: String?): TotpCipherListResponse =
        getTotpCipherListRequest(revision, url, token, etag)

    internal fun cachedEtagForSubject(subject: String): String? = prefs()?.getString("etag_$subject", null)

    internal fun cachedRevisionForSubject(subject: String): String? = prefs()?.getString("revision_$subject", null)

    private fun readCachedCiphers(subject: String): LinkedHashMap<String, JSONObject> {
        val result = LinkedHashMap<String, JSONObject>()
        // A missing cache gives an empty map. An unreadable cache is logged and also yields no
        // ciphers.
        val raw = prefs()?.getString("ciphers_$subject", null) ?: return result
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val cipher = array.optJSONObject(i) ?: continue
                val id = optNullableString(cipher, "id") ?: continue
                result[id] = cipher
            }
        } catch (e: Exception) {
            Logger.log(TAG, "cached ciphers unreadable: ${e.message}")
        }
        return result
    }

    private fun cipherToEntry(cipher: JSONObject, rawUserKey: ByteArray, subject: String): TotpEntry? {
        val id = optNullableString(cipher, "id") ?: return null
        return try {
            // Any exception here, such as missing data, a wrong key, an altered cipher or an
            // otpauth URI that fails to parse, makes this cipher null instead of failing the whole
            // load.
            val plain = decryptCipherData(requireString(cipher, "data"), rawUserKey)
            val entry = TotpUris.parseOtpAuthUri(requireString(plain, "otpauth"), subject)
            // id and itemId both take the server id. deleteEntry relies on itemId.
            entry.id = id
            entry.itemId = id
            entry.displayName = optNullableString(plain, "display_name")
            // The account is overwritten only when account_name is non-blank. Otherwise the
            // account parsed from the URI stays.
            optNullableString(plain, "account_name")?.let { entry.account = it }
            entry.favorite = cipher.optBoolean("favorite", false)
            // created_at falls back to whatever parseOtpAuthUri set. updated_at falls back to 0.
            entry.createdAt = cipher.optLong("created_at", entry.createdAt)
            entry.updatedAt = cipher.optLong("updated_at", 0L)
            entry
        } catch (e: Exception) {
            Logger.log(TAG, "cipher ${maskId(id)} unreadable: ${e.message}")
            null
        }
    }

    // ==================== Cipher bodies ====================

    internal fun buildCreateCipherBody(entry: TotpEntry, otpauthUri: String, rawUserKey: ByteArray): JSONObject =
        cipherBody(otpauthUri, entry.displayName.orEmpty(), entry.account.orEmpty(), entry.favorite, rawUserKey)

    internal fun buildUpdateCipherBody(
        entry: TotpEntry,
        displayName: String,
        accountName: String,
        favorite: Boolean,
        rawUserKey: ByteArray,
    ): JSONObject = cipherBody(TotpUris.toOtpAuthUri(entry), displayName, accountName, favorite, rawUserKey)

    private fun cipherBody(
        otpauthUri: String,
        displayName: String,
        accountName: String,
        favorite: Boolean,
        rawUserKey: ByteArray,
    ): JSONObject {
        // The names are trimmed and encrypted together with the URI. The favourite flag stays
        // outside the encryption, in plain JSON.
        val plain = JSONObject()
            .put("otpauth", otpauthUri)
            .put("display_name", displayName.trim())
            .put("account_name", accountName.trim())
        return JSONObject()
            .put("type", "totp")
            .put("favorite", favorite)
            .put("data", encryptCipherData(plain, rawUserKey))
    }

    internal fun encryptCipherData(plain: JSONObject, rawUserKey: ByteArray): String {
        // Each encryption takes a fresh random 12-byte IV, because AES-GCM must never reuse an IV
        // under the same key.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(rawUserKey, "AES"), GCMParameterSpec(128, iv))
        // The output is the IV followed by the ciphertext and the 16-byte tag. For example, a
        // 100-byte plaintext gives 12 + 100 + 16 = 128 bytes, which is 172 base64 characters.
        return base64(iv + cipher.doFinal(plain.toString().toByteArray(Charsets.UTF_8)))
    }

    internal fun decryptCipherData(data: String, rawUserKey: ByteArray): JSONObject {
        val bytes = decodeBase64(data)
        // 28 bytes, an IV plus a tag, is the shortest data that can be valid.
        if (bytes.size < 12 + 16) throw IOException("cipher data too short")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV and the rest is decrypted. A wrong key or altered bytes
        // make doFinal throw an AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(rawUserKey, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
    }

    // ==================== Unlock methods and MPC 2-of-3 ====================

    internal suspend fun disableUnlockMethodInternal(
        appContext: Context,
        stepUpToken: String,
        method: String,
        methodId: Long,
    ): VaultUnlockStatusSnapshot {
        deleteUnlockPath("https://vaultkeys.example/api/me/unlock-methods/$methodId", stepUpToken)
        // After the server drops an MPC method, the local share for the token's subject is removed
        // as well.
        if (method == MPC_METHOD) {
            saveClientShare(appContext, subjectFromToken(stepUpToken), null)
        }
        return loadSetupStatus(appContext, stepUpToken).toSnapshot()
    }

    /**
     * Splits the user key 2-of-3: share 1 stays on this device, share 2 goes to the server, share 3
     * (the recovery key) is sent for delivery to the account e-mail.
     */
    internal suspend fun setupMpc2Of3Unlock(appContext: Context, stepUpToken: String): VaultUnlockStatusSnapshot {
        val setup = loadSetupStatus(appContext, stepUpToken)
        val key = unlockUserKey(appContext, stepUpToken, setup)
        // shares[0] stays on the device, shares[1] goes to the server and shares[2] is the
        // recovery share.
        val shares = TotpShamir.split(key, 2, 3)
        setupMpc2Of3UnlockResponse(
            stepUpToken,
            JSONObject()
                .put("server_share", base64(shares[1]))
                .put("recovery_share", base64(shares[2]))
                .put("device_name", currentDeviceName()),
        )
        // The local share is saved only after the server accepted the other two shares, so a
        // failed request leaves no local share.
        saveClientShare(appContext, setup.subject, shares[0])
        return loadSetupStatus(appContext, stepUpToken).toSnapshot()
    }

    internal suspend fun ensureCurrentDeviceRegisteredIfNeeded(appContext: Context, vaultToken: String?): Boolean {
        // A missing or blank token does nothing and returns false.
        if (vaultToken.isNullOrBlank()) return false
        val subject = subjectFromToken(vaultToken)
        val prefs = prefs(appContext)
        // Registration happens once per subject on this install. The flag is set only after the
        // request succeeds, so a failure lets a later call try again.
        if (prefs.getBoolean("device_registered_$subject", false)) return false
        ensureCurrentDeviceRegisteredRequest(
            vaultToken,
            JSONObject().put("device_name", currentDeviceName()).put("platform", "android"),
        )
        prefs.edit().putBoolean("device_registered_$subject", true).apply()
        return true
    }

    /** New device: join with a fresh RSA key, wait for the old device's approval, keep the share. */
    internal suspend fun joinAndCompleteMpcDeviceTransferInternal(
        appContext: Context,
        stepUpToken: String,
        qrText: String,
    ): VaultUnlockStatusSnapshot {
        val qr = JSONObject(qrText.trim())
        // Only QR text made by startMpcDeviceTransferInternal, with the matching type, is
        // accepted.
        if (qr.optString("type") != TRANSFER_QR_TYPE) throw IllegalArgumentException("not a device transfer code")
        val transferId = requireString(qr, "transfer_id")
        // A new 2048-bit key pair is made for each transfer. The private key exists only in memory
        // during this call, so the wrapped share can be read only while this call is still
        // waiting.
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        joinMpcDeviceTransfer(stepUpToken, transferId, keyPair)
        var encryptedShare: String? = null
        // The share is checked before the status, so a share that has arrived wins even if the
        // status is final. Expired, cancelled or rejected stops polling early.
        for (attempt in 0 until TRANSFER_POLL_ATTEMPTS) {
            val record = mpcTransferViewRequest(transferId, stepUpToken)
            val status = record.optString("status")
            encryptedShare = optNullableString(record, "encrypted_client_share")
            if (encryptedShare != null) break
            if (status == "expired" || status == "cancelled" || status == "rejected") {
                throw IOException("transfer $status")
            }
            delay(TRANSFER_POLL_MS)
        }
        // A null share after every try means the old device did not approve in time.
        val share = rsaOaepDecrypt(
            decodeBase64(encryptedShare ?: throw IOException("transfer not approved in time")),
            keyPair.private,
        )
        // The share is saved before completion is reported. If the completion request fails, the
        // share stays stored.
        saveClientShare(appContext, subjectFromToken(stepUpToken), share)
        completeMpcDeviceTransfer(stepUpToken, transferId)
        return loadSetupStatus(appContext, stepUpToken).toSnapshot()
    }

    /** Old device: opens a transfer; the QR text carries its id. */
    internal suspend fun startMpcDeviceTransferInternal(
        appContext: Context,
        stepUpToken: String,
        methodId: Long?,
    ): MpcTransferStartSnapshot {
        // Only a device that holds a share can start a transfer, because it must later wrap that
        // share.
        if (loadClientShare(appContext, subjectFromToken(stepUpToken)) == null) {
            throw IllegalStateException("no MPC key share on this device")
        }
        val body = JSONObject()
        if (methodId != null) body.put("method_id", methodId)
        val response = startMpcDeviceTransferInternalResponse(stepUpToken, body)
        val transferId = requireString(response, "transfer_id")
        // The QR text is JSON holding the type and transfer_id. The join side checks the same
        // type.
        val qrText = JSONObject().put("type", TRANSFER_QR_TYPE).put("transfer_id", transferId).toString()
        return MpcTransferStartSnapshot(transferId, qrText, optNullableString(response, "expires_at"))
    }

    internal suspend fun waitMpcDeviceTransferJoinedInternal(
        appContext: Context,
        stepUpToken: String,
        transferId: String,
    ): MpcTransferSnapshot {
        for (attempt in 0 until TRANSFER_POLL_ATTEMPTS) {
            val record = approveMpcDeviceTransferJoined(transferId, stepUpToken)
            val status = optNullableString(record, "status")
            // The transfer counts as joined when the status says "joined" or a client public key
            // is present, whichever comes first.
            if (status == "joined" || optNullableString(record, "client_public_key") != null) {
                return MpcTransferSnapshot(transferId, status, optNullableString(record, "expires_at"))
            }
            if (status == "expired" || status == "cancelled" || status == "rejected") {
                throw IOException("transfer $status")
            }
            delay(TRANSFER_POLL_MS)
        }
        throw IOException("no device joined in time")
    }

    /** Old device: wraps its client share for the joined device's RSA key. */
    internal suspend fun approveMpcDeviceTransferInternal(
        appContext: Context,
        stepUpToken: String,
        transferId: String,
    ): MpcTransferSnapshot {
        val record = approveMpcDeviceTransferJoined(transferId, stepUpToken)
        // The joined device's key arrives as a base64 X.509 public key.
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(decodeBase64(requireString(record, "client_public_key"))))
        val share = loadClientShare(appContext, subjectFromToken(stepUpToken))
            ?: throw IllegalStateException("no MPC key share on this device")
        val response = approveMpcDeviceTransferApproved(transferId, base64(rsaOaepEncrypt(share, publicKey)), stepUpToken)
        // The status falls back to "approved" when the answer has none. The expiry falls back to
        // the one in the earlier record.
        return MpcTransferSnapshot(
            transferId,
            optNullableString(response, "status") ?: "approved",
            optNullableString(response, "expires_at") ?: optNullableString(record, "expires_at"),
        )
    }

    internal suspend fun approveMpcDeviceTransferWhenJoinedInternal(
        appContext: Context,
        stepUpToken: String,
        transferId: String,
    ): MpcTransferSnapshot {
        // The approval starts only after a join is seen, and it throws on timeout or on a final
        // status.
        waitMpcDeviceTransferJoinedInternal(appContext, stepUpToken, transferId)
        return approveMpcDeviceTransferInternal(appContext, stepUpToken, transferId)
    }

    /**
     * The e-mailed code releases the server share; with the recovery key it rebuilds the user key
     * and this device's client share.
     */
    internal suspend fun completeMpcRecoveryInternal(
        appContext: Context,
        stepUpToken: String,
        methodId: Long?,
        completionToken: String,
        recoveryShareInput: String?,
    ): VaultUnlockStatusSnapshot {
        // Recovery is refused before any request when no recovery key is given.
        if (recoveryShareInput.isNullOrBlank()) throw IllegalArgumentException("recovery key is missing")
        val recoveryShare = decodeBase64(recoveryShareInput.trim())
        val response = completeMpcRecoveryCompleted(methodId, completionToken, stepUpToken)
        val serverShare = decodeBase64(requireString(response, "server_share"))
        // The server share and the recovery share are combined into the user key.
        val key = TotpShamir.combine(listOf(serverShare, recoveryShare))
        // splitWithKnownShare gets the key, the server share and CLIENT_SHARE_X. Its first result
        // becomes this device's new client share.
        val clientShare = TotpShamir.splitWithKnownShare(key, serverShare, listOf(CLIENT_SHARE_X))[0]
        val subject = subjectFromToken(stepUpToken)
        saveClientShare(appContext, subject, clientShare)
        // The rebuilt key is cached, so the next load skips unlocking.
        userKeys[subject] = key
        return loadSetupStatus(appContext, stepUpToken).toSnapshot()
    }

    private fun rsaOaep(mode: Int, key: java.security.Key): Cipher {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // SHA-256 is named for both the OAEP digest and MGF1, so the wrapping and unwrapping
        // devices use the same parameters.
        cipher.init(
            mode,
            key,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
        )
        return cipher
    }

    private fun rsaOaepEncrypt(data: ByteArray, key: PublicKey): ByteArray = rsaOaep(Cipher.ENCRYPT_MODE, key).doFinal(data)

    private fun rsaOaepDecrypt(data: ByteArray, key: PrivateKey): ByteArray = rsaOaep(Cipher.DECRYPT_MODE, key).doFinal(data)

    /**
     * The share is stored as base64 under mpc_client_share_ followed by the subject.
     */
    private fun loadClientShare(context: Context, subject: String): ByteArray? =
        prefs(context).getString("mpc_client_share_$subject", null)?.let { decodeBase64(it) }

    private fun saveClientShare(context: Context, subject: String, share: ByteArray?) {
        val editor = prefs(context).edit()
        if (share == null) editor.remove("mpc_client_share_$subject") else editor.putString("mpc_client_share_$subject", base64(share))
        editor.apply()
    }

    // ==================== HTTP ====================

    internal fun vaultHeaders(builder: Request.Builder, token: String): Request.Builder =
        builder.header("Authorization", "Bearer $token").header("Accept", "application/json")

    @JvmName("vaultHeadersExt")
    internal fun Request.Builder.vaultHeaders(token: String): Request.Builder = vaultHeaders(this, token)

    /** Runs the call; a non-2xx answer throws the server's error text. Returns the body text. */
    internal suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        // The body is read before the status check, so the server's error text can go into the
        // exception. The use block closes the response.
        FirebasePerfOkHttpClient.execute(httpClient.newCall(request)).use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                Logger.log(TAG, "${request.method} ${request.url.encodedPath} http=${response.code}")
                throw parseServerError(body, "HTTP ${response.code}")
            }
            body
        }
    }

    internal suspend fun executeJson(request: Request): JSONObject {
        val body = execute(request)
        // A blank success body reads as an empty JSON object.
        return if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    internal suspend fun getJson(url: String, token: String): JSONObject = fetchJson(url, token)

    internal suspend fun postJson(url: String, token: String, body: JSONObject, idempotencyKey: String? = null): JSONObject =
        postVaultJson(url, token, body, idempotencyKey)

    internal suspend fun putJson(url: String, token: String, body: JSONObject): JSONObject = putVaultJson(url, token, body)

    internal suspend fun delete(url: String, token: String) = deleteRequest(url, token)

    internal fun parseServerError(body: String, fallback: String): Exception =
        IOException(TotpVaultTokenProvider.parseErrorMessage(body, fallback))

    /** Maps a failed stage to the given error text, with the cause as its detail. */
    internal suspend fun <T> runStage(context: Context, stage: String, @StringRes errorRes: Int, block: suspend () -> T): T {
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.log(TAG, "stage $stage failed: ${e.message}")
            // The error string takes the cause's message, or its class name, as its argument. The
            // original exception is kept as the cause.
            throw IOException(context.getString(errorRes, e.message ?: e.javaClass.simpleName), e)
        }
    }

    // ==================== Helpers ====================

    private fun <T> launchFor(callback: Callback<T>, what: String, block: suspend () -> T) {
        scope.launch {
            // Cancellation leaves without any callback. Every other exception ends in exactly one
            // onResult with a null value.
            val value = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.log(TAG, "$what failed: ${e.message}")
                callback.onResult(null, e.message ?: e.javaClass.simpleName)
                return@launch
            }
            callback.onResult(value, null)
        }
    }

    private fun remember(context: Context): Context {
        // Falls back to the given context when it has no application context.
        val app = context.applicationContext ?: context
        appContext = app
        return app
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun prefs(): SharedPreferences? = (appContext ?: SwanApplication.getAppContext())?.let { prefs(it) }

    internal fun optNullableString(json: JSONObject, key: String): String? {
        // A missing key, JSON null and a blank string all read as null.
        if (!json.has(key) || json.isNull(key)) return null
        return json.optString(key).takeIf { it.isNotBlank() }
    }

    internal fun optLongOrNull(json: JSONObject, key: String): Long? {
        if (!json.has(key) || json.isNull(key)) return null
        // Numbers and numeric strings are accepted. For example, 3.7 becomes 3, " 42 " becomes 42,
        // and "abc" gives null.
        return when (val value = json.opt(key)) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }
    }

    private fun requireString(json: JSONObject, key: String): String =
        optNullableString(json, key) ?: throw IOException("$key is missing")

    /**
     * Ids of 8 characters or fewer log as ****. Longer ids keep their first and last four, so
     * "abcdefghijkl" logs as abcd…ijkl.
     */
    internal fun maskId(id: String): String = if (id.length <= 8) "****" else id.take(4) + "…" + id.takeLast(4)

    /** The JWT's "sub"; empty when the token can't be read. */
    internal fun subjectFromToken(jwt: String): String {
        // Reads the payload part without checking the signature. Fewer than two parts, or a
        // payload that fails to parse, gives an empty subject.
        val parts = jwt.split('.')
        if (parts.size < 2) return ""
        return try {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)).optString("sub", "")
        } catch (e: Exception) {
            ""
        }
    }

    internal fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Surrounding whitespace is trimmed before decoding, and invalid base64 throws
     * IllegalArgumentException.
     */
    private fun decodeBase64(text: String): ByteArray = Base64.getDecoder().decode(text.trim())

    /**
     * Joins manufacturer and model, and falls back to "Android" when both are blank.
     */
    internal fun currentDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android" }
}
