package com.vallaria.messenger.desktop

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.LinkedHashMap
import java.util.prefs.Preferences
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class E2eeManager(internal val api: ApiClient) {

  private val prefs: Preferences = Preferences.userNodeForPackage(E2eeManager::class.java)
  private val peerCache: MutableMap<Int, CachedPeerKey> = mutableMapOf()
  private val lock = Any()
  @Volatile private var myUserId: Int = 0
  @Volatile private var myDeviceId: String = ""

  private fun openV3(payload: JSONObject): ByteArray {
    val wraps = payload.getJSONArray("w")
    val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }

    // Try my device wrap first, then fall back to any wrap
    val order = mutableListOf<JSONObject>()
    for (i in 0 until wraps.length()) {
      val w = wraps.optJSONObject(i) ?: continue
      // A wrap addressed to this device goes to the front; the others stay in array order as
      // fallbacks.
      if (w.optString("d") == mine) order.add(0, w) else order.add(w)
    }

    var last: Exception? = null
    for (w in order) {
      try {
        val msgKey = unwrapKeyForMe(w)
        val iv = b64Decode(payload.getString("iv"))
        val ct = b64Decode(payload.getString("ct"))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(msgKey, "AES"), GCMParameterSpec(128, iv)) }
        return gcm.doFinal(ct)
      } catch (e: Exception) {
        last = e
      }
    }
    // Without any usable wrap there is no earlier exception, so IllegalStateException is thrown
    // instead.
    throw last ?: IllegalStateException("unwrap failed")
  }

  internal fun unwrapMsgKey(payload: JSONObject): ByteArray? {
    val wraps = payload.optJSONArray("w") ?: return null
    val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }

    // Try my device wrap first, then fall back to any wrap
    val order = mutableListOf<JSONObject>()
    for (i in 0 until wraps.length()) {
      val w = wraps.optJSONObject(i) ?: continue
      if (w.optString("d") == mine) order.add(0, w) else order.add(w)
    }

    for (w in order) {
      try {
        return unwrapKeyForMe(w)
      } catch (e: Exception) {
        // not wrapped for this device, try the next one
      }
    }
    // Null means there is no "w" array or no wrap could be opened with the local private key.
    return null
  }


  // ---------- Device targets helpers ----------

  private fun wrapKeyWithInfo(rawKey32: ByteArray, devicePublicB64: String, infoString: String): JSONObject {
    // A new ephemeral key pair is made for every wrap, so its public half must travel in "eph" for
    // the receiver to repeat the ECDH.
    val eph = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val peerPub = decodeUncompressed(b64Decode(devicePublicB64))

    val ka = KeyAgreement.getInstance("ECDH").apply {
      init(eph.private)
      doPhase(peerPub, true)
    }
    val shared = ka.generateSecret()
    val shared32 = padShared(shared)

    val info = infoString.toByteArray()
    val material = shared32 + info
    // The wrap key is SHA-256 of the padded shared secret followed by the info bytes, so wrap and
    // unwrap must use the same info string or GCM authentication fails.
    val wrapKey = MessageDigest.getInstance("SHA-256").digest(material)

    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrapKey, "AES"), GCMParameterSpec(128, iv))
    }
    // GCM appends its 16-byte tag, so a 32-byte key becomes 48 bytes of "ct".
    val ct = gcm.doFinal(rawKey32)

    return JSONObject()
      .put("eph", b64Encode(encodeUncompressed(eph.public as ECPublicKey)))
      .put("iv", b64Encode(iv))
      .put("ct", b64Encode(ct))
  }

  private fun unwrapKeyWithInfo(wrap: JSONObject, infoString: String): ByteArray {
    val ephPub = decodeUncompressed(b64Decode(wrap.getString("eph")))
    val priv = loadPrivateKey()

    val ka = KeyAgreement.getInstance("ECDH").apply {
      init(priv)
      doPhase(ephPub, true)
    }
    val shared = ka.generateSecret()
    val shared32 = padShared(shared)

    val info = infoString.toByteArray()
    val material = shared32 + info
    val wrapKey = MessageDigest.getInstance("SHA-256").digest(material)

    val iv = b64Decode(wrap.getString("iv"))
    val ctTag = b64Decode(wrap.getString("ct"))

    val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(wrapKey, "AES"), GCMParameterSpec(128, iv))
    }
    val msgKey = gcm.doFinal(ctTag)
    // Only a 32-byte message key is accepted, even when the tag checks out.
    require(msgKey.size == 32) { "bad msg key len" }
    return msgKey
  }


  internal fun wrapKeyForDevice(rawKey32: ByteArray, devicePublicB64: String): JSONObject = wrapKeyWithInfo(rawKey32, devicePublicB64, "yoyo-device-wrap-v1")

  private fun unwrapKeyForMe(wrap: JSONObject): ByteArray = unwrapKeyWithInfo(wrap, "yoyo-device-wrap-v1")

private suspend fun collectDevices(peerUserId: Int): List<DevicePub> {
  // Insertion order is kept, and a later add with the same device id replaces the key but keeps
  // its first position.
  val out = LinkedHashMap<String, DevicePub>()
  // Keyed by device id, so each device appears once
  fun add(d: DevicePub) {
    out[d.deviceId] = d
  }
  val peer = fetchPeer(peerUserId, forceRefresh = true)
  // If the peer has E2EE turned off, no targets are returned, not even this user's own devices.
  if (!peer.e2eeEnabled) return emptyList()
  peer.devices.forEach(::add)

  val me = fetchPeer(myUserId, forceRefresh = true)
  me.devices.forEach(::add)

  // The local public key is added even when the server does not list this device yet.
  val myPub = synchronized(lock) { prefs.get("pub_raw_b64", null) }
  val mine = myDeviceId.ifBlank { loadOrCreateDeviceId() }
  if (!myPub.isNullOrBlank()) {
    add(DevicePub(mine, myPub))
  }
  return out.values.toList()
}


  // ---------- Key resolution (raw P-256 uncompressed, base64) ----------

  private fun peerCacheFresh(entry: CachedPeerKey?, forceRefresh: Boolean): Boolean {
    if (forceRefresh || entry == null) return false
    val ageMs = System.currentTimeMillis() - entry.fetchedAtMs
    // Entries without any key expire sooner
    val emptyResult = entry.peer.devices.isEmpty() && entry.peer.publicKeyB64.isNullOrBlank()
    return if (emptyResult) ageMs < 15_000L else ageMs < 60_000L
  }

  internal suspend fun fetchPeer(peerId: Int, forceRefresh: Boolean = false): PeerKey {
    val cached = peerCache[peerId]
    if (cached != null && peerCacheFresh(cached, forceRefresh)) return cached.peer
    try {
    val remote = api.fetchE2eePeerKey(peerId)

    val devices = remote.devices.map { d -> DevicePub(d.deviceId, d.publicKey) }

    val mainPk = remote.publicKey ?: devices.firstOrNull()?.publicKeyB64
    // Without device entries, a lone account key is treated as a single device with the id
    // "legacy".
    val safeDevices = if (devices.isNotEmpty()) devices else remote.publicKey?.let { listOf(DevicePub("legacy", it)) } ?: emptyList()

    val peer = PeerKey(publicKeyB64 = mainPk, devices = safeDevices, e2eeEnabled = remote.e2eeEnabled)
    peerCache[peerId] = CachedPeerKey(peer, System.currentTimeMillis())
    return peer
    } catch (e: Exception) { /* fall back to an empty entry below */ }
    // A failed fetch caches an empty, E2EE-enabled entry, so it counts as fresh for only 15
    // seconds before the server is asked again.
    val peer = PeerKey(publicKeyB64 = null, devices = emptyList(), e2eeEnabled = true)
    peerCache[peerId] = CachedPeerKey(peer, System.currentTimeMillis())
    return peer
  }

  
  private fun loadOrCreatePublicB64(): String? {
    val pub = prefs.get("pub_raw_b64", null)
    val priv = prefs.get("priv_pkcs8_b64", null)
    // A new pair is made only when either stored half is missing, and it replaces both halves.
    if (!pub.isNullOrBlank() && !priv.isNullOrBlank()) return pub
    return try {
      val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
      val pubB64 = b64Encode(encodeUncompressed(kp.public as ECPublicKey))
      val privB64 = b64Encode(kp.private.encoded)
      prefs.put("pub_raw_b64", pubB64)
      prefs.put("priv_pkcs8_b64", privB64)
      pubB64
    } catch (e: Exception) {
      null
    }
  }

  private fun loadPrivateKey(): PrivateKey {
    // This fails when no private key has been stored yet.
    val b64 = prefs.get("priv_pkcs8_b64", null) ?: error("no priv")
    return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(b64Decode(b64)))
  }

}
