/*
 * Connects the Android autofill framework to the vault. parseStructure walks an AssistStructure to
 * find one username field, one password field and a web domain. The fill builders turn matching
 * vault entries into datasets with optional inline suggestions, or return a locked response whose
 * authentication intent opens AutofillAuthActivity. Quick unlock wraps the vault key with a
 * Keystore AES-GCM key that BiometricPrompt must authorize; the IV and ciphertext are kept through
 * VaultCache, and the master-password dialog is the fallback. Shared state is VaultCache and the
 * request-code counter; the view and clipboard helpers stand alone.
 */
package autofill

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.drawable.Icon
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.service.autofill.InlinePresentation
import android.service.autofill.SaveInfo
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillValue
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import kotlin.jvm.internal.Ref
import app.vault.ActionClickListener
import app.vault.AutofillCredentials
import app.vault.BiometricAuthCallback
import app.vault.ClipboardClearTask
import app.vault.DialogCancelListener
import app.vault.DialogDismissListener
import app.vault.DomainUtils
import app.vault.HexByteFormatter
import app.vault.MasterPasswordCheckListener
import app.vault.MultiStepTask
import app.vault.VaultCache
import app.vault.VaultEntry
import site.serverlabor.passmobil.AutofillAuthActivity
import site.serverlabor.passmobil.MainActivity
import site.serverlabor.passmobil.PassAutofillService
import site.serverlabor.passmobil.R

/**
 * Autofill, unlock and UI helper functions.
 */
object AutofillHelpers {

	/**
	 * Post-incremented by createAuthIntentSender so each PendingIntent gets its own request code.
	 * PendingIntent matching ignores extras, so two auth intents to the same activity with the
	 * same code would match, and FLAG_CANCEL_CURRENT would cancel the sender still held by an
	 * earlier response.
	 */
	var nextRequestCode = 1000
	/**
	 * Padding is 20dp on the sides and 16dp top and bottom, converted for the current screen
	 * density.
	 */
	@JvmStatic
	fun createContainer(activity: Activity): LinearLayout = LinearLayout(activity).apply {
		orientation = LinearLayout.VERTICAL
		setPadding(dpToPx(activity, 20), dpToPx(activity, 16), dpToPx(activity, 20), dpToPx(activity, 16))
	}

	/**
	 * Adds a label TextView and then its EditText, in that order, and returns the field so the
	 * caller can read its text later. The label's 12dp top padding separates consecutive label and
	 * field pairs.
	 */
	@JvmStatic
	fun addLabeledEditText(
		activity: Activity,
		container: LinearLayout,
		label: String,
		@Suppress("SameParameterValue") inputType: Int,
	): EditText {
		val tv = TextView(activity).apply {
			text = label
			setPadding(0, dpToPx(activity, 12), 0, 0)
		}
		container.addView(tv)

		val et = EditText(activity).apply {
			this.inputType = inputType
			// Stops the framework from offering autofill for the app's own input fields.
			importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
			// Reuses the label as the content description so accessibility services can name the
			// field.
			contentDescription = label
		}
		container.addView(et, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
		return et
	}

	/**
	 * The button keeps the label's case, routes clicks through ActionClickListener, and is added
	 * at full width before being returned.
	 */
	@JvmStatic
	fun addButton(activity: Activity, container: LinearLayout, label: String, action: () -> Unit): Button = Button(activity).apply {
		text = label
		isAllCaps = false
		setOnClickListener(ActionClickListener(action))
	}.also { container.addView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) }

	/**
	 * The result is truncated toward zero. For example, 20dp at density 2.75 gives 55px, and 3dp
	 * at density 0.75 gives 2px (2.25 truncated).
	 */
	@JvmStatic
	fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

	/** Lowercase hex string of [bytes], without separators. */
	@JvmStatic
	fun toHex(bytes: ByteArray): String = bytes.joinToString("", transform = HexByteFormatter())

	// ---- Clipboard ----

	/**
	 * Copy text to clipboard and auto-clear after 45 seconds.
	 *
	 * - Marks the clip as sensitive via a PersistableBundle with IS_SENSITIVE.
	 * - API 33+: Skips the manual Toast — the system clipboard overlay already provides confirmation.
	 */
	@JvmStatic
	fun copyToClipboard(context: Context, label: String, text: String) {
		// The clip is set immediately. The clear task is scheduled afterwards, whatever thread the
		// caller is on.
		val cm = context.getSystemService(ClipboardManager::class.java)
		// Mark clipboard content as sensitive.
		val clip = ClipData.newPlainText(label, text).also { clipData ->
			clipData.description.extras = PersistableBundle().apply {
				// On API 33 and later, the system clipboard preview treats clips carrying this
				// extra as sensitive.
				putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true)
			}
		}
		cm.setPrimaryClip(clip)

		// Clear the clipboard again after 45 s
		val handler = Handler(Looper.getMainLooper())
		// Runs on the main looper 45,000 ms later. The task receives both the manager and the
		// exact text that was copied.
		handler.postDelayed(
			ClipboardClearTask(cm, text),
			45_000L,
		)

		// Skip manual Toast on API 33+; the system clipboard UI provides confirmation.
		// On older APIs, show a Toast for user feedback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			// Only below API 33, where the system does not show its own copy confirmation.
			showToast(context, "$label kopiert")
		}
	}

	// ---- Biometric / device-credential unlock ----

	/**
	 * Enable biometric/device-credential quick unlock by wrapping the derived
	 * vault key in an Android Keystore-backed AES-GCM key.
	 *
	 * The Keystore key requires user authentication (BiometricPrompt) before use.
	 * After the user confirms biometric/device-credential, the wrapped (encrypted)
	 * key is persisted.
	 *
	 * @param activity Activity for BiometricPrompt display.
	 * @param key The derived vault key.
	 * @param onComplete Called when setup is done (or skipped on failure).
	 */
	@JvmStatic
	fun enableDeviceUnlock(activity: Activity, key: ByteArray, onComplete: () -> Unit) {
		// A key that requires user authentication cannot be generated without a secure lock
		// screen. In that case the user gets a long toast and onComplete still runs, so the
		// caller's flow continues.
		val km = activity.getSystemService(android.app.KeyguardManager::class.java)
		if (!km.isDeviceSecure) {
			android.widget.Toast.makeText(activity, "Ohne Bildschirmsperre ist nur das Master-Passwort möglich", android.widget.Toast.LENGTH_LONG).show()
			onComplete()
			return
		}
		// Delete any existing stale key first
		try {
			// Removes any earlier key under the alias so the new key replaces it. Errors are
			// ignored, because a missing entry is normal and a broken keystore makes the
			// generation below fail anyway.
			val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
			ks.deleteEntry("passmobil_unlock")
		} catch (_: Exception) {
		}

		// Create a Keystore key that requires user authentication.
		val cipher = try {
			// The spec is a 256-bit AES key for GCM without padding. A timeout of 0 means every
			// single use needs a fresh strong-biometric or device-credential confirmation. That is
			// why the cipher must travel through BiometricPrompt as a CryptoObject.
			val spec = android.security.keystore.KeyGenParameterSpec.Builder(
				"passmobil_unlock",
				android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or android.security.keystore.KeyProperties.PURPOSE_DECRYPT,
			)
				.setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.setUserAuthenticationRequired(true)
				.setUserAuthenticationParameters(0, android.security.keystore.KeyProperties.AUTH_BIOMETRIC_STRONG or android.security.keystore.KeyProperties.AUTH_DEVICE_CREDENTIAL)
				.build()

			val kg = KeyGenerator.getInstance(
				android.security.keystore.KeyProperties.KEY_ALGORITHM_AES,
				"AndroidKeyStore",
			)
			kg.init(spec)

			// Initializing for encryption lets the keystore pick a random IV now. That IV is read
			// after authentication and must be stored with the ciphertext.
			Cipher.getInstance("AES/GCM/NoPadding").apply {
				init(Cipher.ENCRYPT_MODE, kg.generateKey())
			}
		} catch (_: Exception) {
			// Key creation failed. Skip device-unlock.
			onComplete()
			// Any failure while building the key or cipher skips quick unlock entirely and stores
			// nothing.
			return
		}

		// The vault key is encrypted only after the prompt authorizes the cipher. Both the success
		// and the failure path end in onComplete.
		authenticateWithBiometric(
			activity, cipher, "Schnell-Entsperren einrichten",
			{ authed ->
				try {
					// The IV is needed later to build the GCMParameterSpec in tryDeviceUnlock.
					// doFinal appends the 16-byte GCM tag, so a 32-byte key comes out as 48 bytes.
					val iv = authed.iv
					val wrapped = authed.doFinal(key)
					// tryDeviceUnlock later expects this pair back from VaultCache.prefs as Base64
					// strings under wrapIv and wrapCt.
					VaultCache.saveWrappedKey(iv, wrapped)
				} catch (_: Exception) {
					// Encryption failed — biometric unlock not enabled
				}
				onComplete()
			},
			{ onComplete() },
		)
	}

	// ---- Unlock / wrap-restore ----

	/**
	 * Try biometric/device-credential unlock if a wrapped key exists.
	 * Falls back to the master-password dialog if no usable key is stored.
	 */
	@JvmStatic
	fun tryDeviceUnlock(activity: Activity, callback: (Boolean) -> Unit) {
		// If the vault is already unlocked, the callback gets true at once and no prompt is shown.
		if (VaultCache.INSTANCE.isUnlocked()) {
			callback(true)
			return
		}

		val wrappedIv = VaultCache.prefs.getString("wrapIv", null)
		val wrappedCt = VaultCache.prefs.getString("wrapCt", null)

		// Both values must be present
		val bytes = if (wrappedIv != null && wrappedCt != null) {
			Pair(
				android.util.Base64.decode(wrappedIv, android.util.Base64.DEFAULT),
				android.util.Base64.decode(wrappedCt, android.util.Base64.DEFAULT),
			)
		} else {
			null
		}

		if (bytes != null) {
			val cipher = try {
				// Decryption uses the stored IV and a 128-bit tag length, matching the encrypt
				// side's default tag. If the key is missing, getKey returns null and the cast
				// throws. If the key has been invalidated, init throws. Both cases land in the
				// catch.
				val c = Cipher.getInstance("AES/GCM/NoPadding")
				val keyStore = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
				val key = keyStore.getKey("passmobil_unlock", null) as javax.crypto.SecretKey
				c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.first))
				c
			} catch (_: Exception) {
				// Unusable wrapped key — clear so we don't retry
				VaultCache.saveWrappedKey(null, null)
				try {
					val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
					ks.deleteEntry("passmobil_unlock")
				} catch (_: Exception) {
				}
				null
			}

			if (cipher != null) {
				// Unlock via biometric/device-credential.
				authenticateWithBiometric(
					activity, cipher, "PassMobil entsperren",
					MultiStepTask(bytes, callback, activity, 1),
					DialogCancelListener(callback, 0, activity),
				)
				return
			}
		}

		// Reached when nothing is stored, or when the cipher could not be prepared.
		showMasterPasswordDialog(activity, callback)
	}

	/**
	 * Show master-password dialog (used as fallback when biometric is unavailable).
	 */
	@JvmStatic
	fun showMasterPasswordDialog(activity: Activity, callback: (Boolean) -> Unit) {
		// The field is kept out of autofill and masked as a password.
		val editText = EditText(activity).apply {
			inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
			hint = "Master-Passwort"
			importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
		}

		// Computes the same 20dp as dpToPx, with a half-size top padding and no bottom padding.
		val padding = (20 * activity.resources.displayMetrics.density).toInt()
		val container = FrameLayout(activity).apply {
			setPadding(padding, padding / 2, padding, 0)
			addView(editText)
		}

		// One BooleanRef is shared by the positive-button listener and the dismiss listener so
		// both see the same flag. The negative button has no listener, so pressing it simply
		// dismisses the dialog, which then reaches the dismiss listener.
		val completed = Ref.BooleanRef()
		AlertDialog.Builder(activity)
			.setTitle("PassMobil entsperren")
			.setView(container)
			.setPositiveButton("Entsperren", MasterPasswordCheckListener(completed, editText, activity, callback))
			.setNegativeButton("Abbrechen", null)
			.setOnDismissListener(DialogDismissListener(completed, callback, 1))
			.show()

		// Focus is requested after show() so the field is ready for typing when the dialog
		// appears.
		editText.requestFocus()
	}

	/**
	 * Authenticate the user via BiometricPrompt with a CryptoObject.
	 * The Keystore key is only accessible after successful biometric confirmation.
	 */
	fun authenticateWithBiometric(activity: Activity, cipher: Cipher, title: String, onSuccess: (Cipher) -> Unit, onFailure: () -> Unit) {
		// Allows strong biometrics or the device PIN, pattern or password. The CryptoObject ties
		// the authorization to this cipher. The CancellationSignal is not kept, so nothing here
		// can cancel the prompt. Any exception while building or showing the prompt is reported
		// through onFailure.
		try {
			val executor = activity.mainExecutor
			val prompt = BiometricPrompt.Builder(activity)
				.setTitle(title)
				.setSubtitle("Fingerabdruck oder Geräte-PIN")
				.setAllowedAuthenticators(
					BiometricManager.Authenticators.BIOMETRIC_STRONG or
						BiometricManager.Authenticators.DEVICE_CREDENTIAL,
				)
				.build()

			prompt.authenticate(
				BiometricPrompt.CryptoObject(cipher),
				android.os.CancellationSignal(),
				executor,
				BiometricAuthCallback(onSuccess, onFailure),
			)
		} catch (_: Exception) {
			// Prompt could not be shown — report failure
			onFailure()
		}
	}

	// ---- Create unlock auth intent ----

	fun createAuthIntentSender(context: Context, forPicker: Boolean, inlineRequest: InlineSuggestionsRequest?): IntentSender {
		// The shown callers pass pick=false from the locked response and pick=true from the search
		// row. The inline request travels along so the activity can build inline suggestions.
		val authIntent = Intent(context, AutofillAuthActivity::class.java)
			.putExtra("pick", forPicker)
			.putExtra("inline", inlineRequest)
		// FLAG_MUTABLE is needed because the autofill framework adds extras, such as the assist
		// structure, when it sends an authentication intent.
		val pending = PendingIntent.getActivity(
			context, nextRequestCode++,
			authIntent,
			PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE,
		)
		return pending.intentSender
	}

	// ---- Build response ----

	/**
	 * Build a dataset that fills the username and password of [entry].
	 */
	@JvmStatic
	fun buildDataset(context: Context, acc: AutofillCredentials, entry: VaultEntry, presentation: InlinePresentation?): Dataset {
		// The menu row shows the entry title with the username as its subtitle.
		val builder = Dataset.Builder(buildRemoteViews(context, entry.title, entry.username))
		if (presentation != null) {
			builder.setInlinePresentation(presentation)
		}
		// Values are set only for ids the scan found. A password missing from the entry's JSON
		// fills in as an empty string, because optString returns "" by default.
		acc.usernameId?.let { builder.setValue(it, AutofillValue.forText(entry.username)) }
		acc.passwordId?.let { builder.setValue(it, AutofillValue.forText(entry.json.optString("password"))) }
		return builder.build()
	}

	/**
	 * Build an inline suggestion for slot [index], or null if the request
	 * does not allow it or the IME style does not support inline UI v1.
	 */
	fun buildInlinePresentation(context: Context, request: InlineSuggestionsRequest?, index: Int, title: String, subtitle: String): InlinePresentation? {
		// Returns null without a request or past the IME's slot count. For example, a maximum of 3
		// allows indexes 0 to 2.
		if (request == null || index >= request.maxSuggestionCount) return null
		val specs = request.inlinePresentationSpecs
		if (specs.isEmpty()) return null
		// If there are fewer specs than slots, the last spec is reused. With 2 specs, index 4 uses
		// specs[1].
		val spec = specs[minOf(index, specs.size - 1)]
		if (!UiVersions.getVersions(spec.style).contains(UiVersions.INLINE_UI_VERSION_1)) return null

		// The attribution intent opens MainActivity with a fixed request code and an immutable
		// intent, so every suggestion shares the same PendingIntent.
		val attribution = PendingIntent.getActivity(
			context, 1,
			Intent(context, MainActivity::class.java),
			PendingIntent.FLAG_IMMUTABLE,
		)
		val content = InlineSuggestionUi.newContentBuilder(attribution)
			.setStartIcon(Icon.createWithResource(context, R.drawable.ic_key))
			.setTitle(title)
		if (subtitle.isNotEmpty()) {
			content.setSubtitle(subtitle)
		}
		// false marks the suggestion as not pinned.
		return InlinePresentation(content.build().slice, spec, false)
	}

	/**
	 * Build a response that requires unlocking before any entry is offered.
	 */
	@JvmStatic
	fun buildAuthResponse(service: PassAutofillService, acc: AutofillCredentials, request: InlineSuggestionsRequest?): FillResponse {
		// Authentication covers every scanned field, so focusing any of them offers the unlock row
		// and launches the activity with pick=false.
		val builder = FillResponse.Builder()
			.setAuthentication(
				acc.autofillIds,
				createAuthIntentSender(service, false, request),
				buildRemoteViews(service, "PassMobil entsperren", ""),
				buildInlinePresentation(service, request, 0, "PassMobil entsperren", ""),
			)
		// SaveInfo is attached even while the vault is locked, so the save prompt can still
		// appear.
		buildSaveInfo(acc)?.let { builder.setSaveInfo(it) }
		return builder.build()
	}

	/**
	 * Build a fill response: up to five matched entries as datasets,
	 * followed by a "Search in PassMobil" row that opens the picker after authentication.
	 */
	@JvmStatic
	fun buildFillResponse(context: Context, acc: AutofillCredentials, request: InlineSuggestionsRequest?): FillResponse {
		val builder = FillResponse.Builder()
		// Keep one inline slot free for the search row.
		val maxEntries = if (request != null) maxOf(request.maxSuggestionCount - 1, 0) else 5
		val matches = DomainUtils.filterByDomain(VaultCache.INSTANCE.allEntries, acc).take(minOf(maxEntries, 5))

		matches.forEachIndexed { index, entry ->
			val label = entry.username.ifEmpty { entry.title }
			val detail = if (entry.username.isNotEmpty()) entry.title else ""
			builder.addDataset(buildDataset(context, acc, entry, buildInlinePresentation(context, request, index, label, detail)))
		}

		val searchBuilder = Dataset.Builder(buildRemoteViews(context, "In PassMobil suchen \u2026", ""))
		// The search chip uses the slot right after the last entry.
		buildInlinePresentation(context, request, matches.size, "Suchen", "")?.let { searchBuilder.setInlinePresentation(it) }
		// Null values attach the row to every scanned field without filling anything itself.
		for (id in acc.autofillIds) {
			searchBuilder.setValue(id, null)
		}
		searchBuilder.setAuthentication(createAuthIntentSender(context, true, request))
		builder.addDataset(searchBuilder.build())

		buildSaveInfo(acc)?.let { builder.setSaveInfo(it) }
		return builder.build()
	}

	/**
	 * Collect the username and password fields and the web domain of [structure].
	 */
	@JvmStatic
	fun parseStructure(structure: AssistStructure): AutofillCredentials {
		// A missing activity component yields an empty package name.
		val componentName = structure.activityComponent
		val packageName = componentName?.packageName ?: ""
		val acc = AutofillCredentials(packageName)
		// Last unclassified text field seen before the password field;
		// used as the username field if no explicit one was found.
		val pendingUsernameNode = Ref.ObjectRef<AssistStructure.ViewNode?>()

		for (i in 0 until structure.windowNodeCount) {
			val window = structure.getWindowNodeAt(i)
			scanViewNode(acc, pendingUsernameNode, window.rootViewNode)
		}
		return acc
	}

	// ---- Structure scanning ----

	fun scanViewNode(acc: AutofillCredentials, pendingUsernameNode: Ref.ObjectRef<AssistStructure.ViewNode?>, node: AssistStructure.ViewNode) {
		// Extract web domain
		if (acc.webDomain == null) {
			// The first non-empty web domain in traversal order wins.
			node.webDomain?.takeIf { it.isNotEmpty() }?.let { acc.webDomain = it }
		}

		// Process text fields
		if (node.autofillId != null && node.autofillType == View.AUTOFILL_TYPE_TEXT) {
			// Nodes are visited depth-first, each before its children. Only the first password
			// field counts, and username candidates are accepted only before it. Example: text A,
			// text B, password gives username B. Email, then password gives username email.
			// Password, then email leaves the username unset.
			when (classifyField(node)) {
				'P' -> {
					// Password field
					if (acc.passwordId == null) {
						acc.passwordId = node.autofillId
						acc.passwordValue = getFieldValueText(node)
						// Use the preceding unclassified field as username if none was found.
						if (acc.usernameId == null) {
							pendingUsernameNode.element?.let { captureFieldValue(acc, it) }
						}
					}
				}

				'U' -> {
					// Username/email field
					if (acc.usernameId == null && acc.passwordId == null) {
						captureFieldValue(acc, node)
					}
				}

				else -> {
					if (acc.passwordId == null) {
						pendingUsernameNode.element = node
					}
				}
			}
		}

		for (j in 0 until node.childCount) {
			scanViewNode(acc, pendingUsernameNode, node.getChildAt(j))
		}
	}

	/**
	 * Classify a field as username ('U'), password ('P'), or neither (null).
	 * Checks standard autofillHints first, then HTML attributes
	 * (browser/WebView), then the inputType, and finally the ID name and hint.
	 */
	@Suppress("ReturnCount")
	private fun classifyField(node: AssistStructure.ViewNode): Char? {
		// 1. Standard autofillHints.
		val hints = node.autofillHints?.map { it.lowercase(Locale.ROOT) } ?: emptyList()

		// All hints are checked for password before any are checked for username. So hints
		// ["emailAddress", "password"] classify as 'P'.
		for (h in hints) {
			if (h.contains("password")) return 'P'
		}
		for (h in hints) {
			if (h.contains("username") ||
				h.contains("email")
			) {
				return 'U'
			}
		}

		// 2. HTML attributes — used by browsers and WebViews.
		val html = node.htmlInfo
		if (html != null && html.tag?.equals("input", ignoreCase = true) == true) {
			// Lowercased attribute names and values.
			val attrs = html.attributes?.associate {
				it.first.lowercase(Locale.ROOT) to it.second.orEmpty().lowercase(Locale.ROOT)
			} ?: emptyMap()
			// An input without a type counts as text. Any other type, such as checkbox or search,
			// returns null. HTML inputs therefore never reach the input-type checks below.
			when (attrs["type"] ?: "text") {
				"password" -> return 'P'
				"email" -> return 'U'
				"text", "tel" -> {
					// Check name/id/autocomplete for username-like identifiers.
					val combined = "${attrs["name"]} ${attrs["id"]} ${attrs["autocomplete"]}"
					return if (AutofillCredentials.USERNAME_ID_REGEX.containsMatchIn(combined)) 'U' else null
				}
				else -> return null
			}
		}

		// 3. Input type.
		val typeClass = node.inputType and InputType.TYPE_MASK_CLASS
		// Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is 0x81. That splits into class
		// 0x1 and variation 0x80, which returns 'P'.
		val typeVariation = node.inputType and InputType.TYPE_MASK_VARIATION
		if (typeClass == InputType.TYPE_CLASS_TEXT) {
			if (typeVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
				typeVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
			) {
				return 'P'
			}
			if (typeVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
				typeVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
			) {
				return 'U'
			}
		}
		if (typeClass == InputType.TYPE_CLASS_NUMBER) {
			if (typeVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
				return 'P'
			}
		}

		// 4. Check ID-name / hint for password keywords (substring).
		val searchStr = "${node.idEntry ?: ""} ${node.hint ?: ""}".lowercase(Locale.ROOT)
		if (searchStr.contains("passw") || searchStr.contains("kennwort")) {
			return 'P'
		}

		// 5. Check ID-name / hint for username keywords.
		if (AutofillCredentials.USERNAME_ID_REGEX.containsMatchIn(searchStr)) {
			return 'U'
		}

		return null
	}

	/**
	 * Records the node as the username field together with its current text.
	 */
	fun captureFieldValue(acc: AutofillCredentials, node: AssistStructure.ViewNode) {
		acc.usernameId = node.autofillId
		acc.usernameValue = getFieldValueText(node)
	}

	private fun getFieldValueText(node: AssistStructure.ViewNode): String? {
		val value = node.autofillValue
		// Only text values are returned. A missing value, or a toggle, list or date value, gives
		// null.
		return value?.takeIf { it.isText }?.textValue?.toString()
	}

	fun buildRemoteViews(context: Context, buttonLabel: String, detail: String): RemoteViews = RemoteViews(context.packageName, R.layout.autofill_item).apply {
		setTextViewText(R.id.title, buttonLabel)
		setTextViewText(R.id.subtitle, detail)
		// An empty detail hides the subtitle, so the row shows a single line.
		setViewVisibility(R.id.subtitle, if (detail.isEmpty()) View.GONE else View.VISIBLE)
	}

	/**
	 * Build SaveInfo for autofill "Save password?" prompt.
	 */
	fun buildSaveInfo(acc: AutofillCredentials): SaveInfo? {
		// Without a password field no SaveInfo is built, so no save prompt is offered. The
		// username is only optional.
		val passwordId = acc.passwordId ?: return null
		val builder = SaveInfo.Builder(
			SaveInfo.SAVE_DATA_TYPE_USERNAME or SaveInfo.SAVE_DATA_TYPE_PASSWORD,
			arrayOf(passwordId),
		).apply {
			// Saving is triggered once every tracked field becomes invisible, not only when the
			// activity finishes.
			setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
			acc.usernameId?.let { uid ->
				setOptionalIds(arrayOf(uid))
			}
		}
		return builder.build()
	}

	@JvmStatic
	fun showToast(context: Context, msg: String) {
		// A short toast, used here for the copy confirmation below API 33.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
	}
}
