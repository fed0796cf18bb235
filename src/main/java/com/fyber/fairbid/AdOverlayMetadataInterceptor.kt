/*
 * Pulls ad details out of a Google Mobile Ads AdActivity by reflection and hands them to callers
 * that ask for metadata by ad type and instance id. extractMetadata finds the AdOverlayInfoParcel,
 * from the intent bundle or from the activity's binder fields. It then searches the object graph
 * below the parcel for the metadata string, instance id, internal version and an HTML-bearing
 * JSONObject. Each successful search is stored as a path of "f:"/"m:" tokens, so later ads are
 * read directly through readPathValue instead of searched again. storeMetadataForInstance and
 * getMetadataForInstanceInternal pair results with waiting callbacks through two maps keyed by (ad
 * type, instance id).
 */
package com.fyber.fairbid

import android.app.Activity
import android.os.Bundle
import android.os.IInterface
import android.os.Parcelable
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import org.json.JSONObject
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Abstract base for network-specific interceptors; TAG prefixes every log line and network is
 * checked against MetadataRegistry before anything is stored.
 */
internal abstract class AdOverlayMetadataInterceptor internal constructor(private val TAG: String, final override val network: String) :
    AbstractInterceptor() {
    final override val wasInjected = true
    /**
     * Metadata delivered before anyone asked for it, kept until requested; only non-empty strings
     * are ever put here.
     */
    private val metadataCache = mutableMapOf<Pair<Constants.AdType, String>, String>()
    /**
     * One waiting callback per (ad type, instance id); a second request for the same key replaces
     * the first callback.
     */
    private val pendingCallbacks =
        mutableMapOf<Pair<Constants.AdType, String>, MetadataStore.MetadataCallback>()

    /**
     * Starts true so the intent bundle is tried first; once a bundle lookup fails it stays false
     * and only reflection is used afterwards.
     */
    private val bundleLookupPending = AtomicBoolean(true)

    /**
     * Resolved once; if the class cannot be loaded it is null, and no field then matches the
     * binder filter in reflectOverlayInfoParcel.
     */
    private val binderInterface: Lazy<Class<*>?> = lazy {
        try {
            Class.forName("android.os.IInterface")
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Answers at once from the cache when it holds a non-empty value; otherwise parks the callback
     * until storeMetadataForInstance delivers or the caller's timeout fires.
     */
    final override fun getMetadataForInstanceInternal(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback) {
        val cacheKey = Pair(adType, instanceId)
        val metaData = metadataCache[cacheKey]

        if (metaData.isNullOrEmpty()) {
            "$TAG - There was no metadata for $cacheKey at this time. Waiting for the metadata until the timeout".logI()
            pendingCallbacks[cacheKey] = callback
        } else {
            callback.onSuccess(MetadataReport(null, metaData))
            // just in case it was already waiting for it to be found
            pendingCallbacks.remove(cacheKey)
        }
    }

    /**
     * Delivers metadata to a waiting callback if one exists, otherwise caches it; empty metadata
     * with a waiting callback becomes an error rather than a success.
     */
    final override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, metaData: String?) {
        if (!MetadataRegistry.metadata.forNetworkAndFormat(network, adType)) {
            // This ad type/network combination does not have ad transparency support, do nothing
            return
        }

        val cacheKey = Pair(adType, instanceId)
        // A callback present here means getMetadataForInstanceInternal ran first and found nothing
        // cached.
        val pending = pendingCallbacks[cacheKey]
        if (pending != null) {
            if (metaData.isNullOrEmpty()) {
                "$TAG - Metadata received for $cacheKey with a callback already waiting, but with empty content.".logI()
                pending.onError(MissingMetadataException.adNotInterceptedException)
            } else {
                "$TAG - Metadata received for $cacheKey with a callback already waiting.".logI()
                pending.onSuccess(MetadataReport(null, metaData))
            }

            // Removing the answered callback ends the call, so metadata that went to a waiting
            // caller is not also cached.
            if (pendingCallbacks.remove(cacheKey) != null) {
                return
            }
        }

        // Null or empty metadata with nobody waiting is dropped, so a later request waits instead
        // of receiving an empty report.
        if (!metaData.isNullOrEmpty()) {
            "$TAG - Metadata received for $cacheKey, storing it".logI()
            metadataCache[cacheKey] = metaData
        }
    }

    /**
     * Returns (instance id, JSON string), or (null, null) when the activity is not an AdActivity,
     * no overlay parcel is found or no web view holder is found. Each path field that is still
     * empty triggers a search; a found path is reused on every later ad.
     */
    fun extractMetadata(activity: Activity, validInstanceIds: Lazy<List<String>>): Pair<String?, String?> = when (activity) {
        is AdActivity -> when (val overlayInfoParcel = getOverlayInfoParcel(activity)) {
            null -> null to null
            else -> overlayInfoParcel.let {
                // String fields of the parcel are read at most once per call and shared by the
                // metadata and instance id searches.
                val lazyFieldMap = lazy<Map<Field, String?>> { fieldValues(StringFieldReader, it) }

                val metaData = when {
                    // The metadata is the first string field whose value contains the app's
                    // package name, for example a field x holding "...com.example.app..." caches
                    // the path ["f:x"].
                    metadataPath.isEmpty() -> {
                        lazyFieldMap.value.filterValues {
                            it?.contains(activity.packageName) ?: false
                        }.entries.firstOrNull()?.let {
                            "f:${it.key.name}" to it.value
                        }?.run {
                            // Cached only on a match, so a failed search is repeated on the next
                            // ad.
                            metadataPath = listOf(first)
                            second
                        }

                    }
                    else -> readPathValue(it, metadataPath) as String?
                }

                metaData?.run {
                    "$TAG - metadata successfully extracted from ad overlay info parcel".logI()
                }

                val storedInstanceId = when {
                    // The instance id is the first string field whose value equals one of the
                    // valid ids; the id list is evaluated only when this search runs.
                    instanceIdPath.isEmpty() -> {
                        lazyFieldMap.value.filterValues {
                            it?.run {
                                validInstanceIds.value.contains(this)
                            } ?: false
                        }.firstNotNullOfOrNull {
                            // Set inside firstNotNullOfOrNull, so only the first matching field's
                            // path is stored.
                            instanceIdPath = listOf("f:${it.key.name}")
                            it.value
                        }
                    }
                    else -> readPathValue(it, instanceIdPath) as String?
                }

                storedInstanceId?.run {
                    "$TAG - instance id [$this] successfully extracted from ad overlay info parcel".logI()
                }

                val internalVersion = when {
                    // Searches at most two levels below the parcel; unlike the other paths, a miss
                    // stores the "none" marker so the search never repeats.
                    versionPath.isEmpty() -> searchWebViewField(it, LinkedHashSet(), emptyList(), 0, 2)?.let { searchData ->
                        versionPath = searchData.first

                        searchData.second.apply {
                            if (this == null) {
                                versionPath = listOf("none")
                            }
                        }
                    } ?: run {
                        versionPath = listOf("none")
                        null
                    }
                    // A cached real path is read directly; the "none" marker falls through to
                    // null.
                    versionPath.first() != "none" -> readPathValue(it, versionPath) as String?
                    else -> null
                }

                internalVersion?.run {
                    "$TAG - internal version [$this] successfully extracted from ad overlay info parcel".logI()
                }

                // Without a web view holder jsonData stays null and the whole result is (null,
                // null); with a holder but no JSON found, an empty JSONObject is used so the
                // metadata can still be sent.
                val jsonData = getWebViewHolder(it)?.run {
                    when {
                        // The path found here starts at the web view holder, not at the parcel,
                        // and is read from that holder later.
                        jsonDataPath.isEmpty() -> findMetadataJson(this, LinkedHashSet(), emptyList())?.also {
                            jsonDataPath = it.first
                        }?.second
                        else -> readPathValue(this, jsonDataPath) as JSONObject?
                    }?.also {
                        "$TAG - json data successfully extracted from web view holder".logI()
                    } ?: JSONObject()

                }?.also {
                    // org.json removes the key when the value is null, so a missing metadata
                    // string leaves no "ad_instance_metadata" entry.
                    it.put("ad_instance_metadata", metaData)

                    internalVersion?.run { it.put("internal_version", internalVersion) }
                }

                // The instance id can be null while the JSON is present.
                jsonData?.let { json -> storedInstanceId to json.toString() } ?: (null to null)
            }
        }
        else -> null to null
    }

    // Cached reflection paths made of "f:<field>" and "m:<method>" tokens; "none" marks a failed search
    private var overlayInfoPath: List<String> = emptyList()
    private var adTypePath: List<String> = emptyList()
    private var webViewHolderPath: List<String> = emptyList()
    private var metadataPath: List<String> = emptyList()
    private var instanceIdPath: List<String> = emptyList()
    private var versionPath: List<String> = emptyList()
    private var jsonDataPath: List<String> = emptyList()

    /**
     * The bundle is tried first; its first miss switches to reflection for this and all later
     * calls.
     */
    fun getOverlayInfoParcel(adActivity: AdActivity): Parcelable? = when {
        bundleLookupPending.get() -> findOverlayInfoParcel(adActivity.intent.extras) ?: run {
            // Flipped before the reflection fallback, so even a successful reflection read leaves
            // bundle lookup disabled.
            bundleLookupPending.set(false)

            reflectOverlayInfoParcel(adActivity)
        }?.also {
            "$TAG - AdOverlayInfoParcel successfully extracted from the ad activity bundle".logI()
        }
        else -> reflectOverlayInfoParcel(adActivity)?.also {
            "$TAG - AdOverlayInfoParcel successfully extracted from the ad activity through reflection"
                .logI()
        }
    }

    /**
     * Finds a field on the activity whose type implements IInterface, takes its binder, and reads
     * the first non-primitive, non-String field of the binder as a Parcelable.
     */
    fun reflectOverlayInfoParcel(adActivity: AdActivity): Parcelable? {
        return when {
            overlayInfoPath.isEmpty() -> {
                // Fields whose value is not an IInterface, or whose binder has no suitable field,
                // are skipped; null is returned when none yields a Parcelable.
                for (field in adActivity.javaClass.fields(filter = { field ->
                    field.type.interfaces.contains(binderInterface.value)
                })) {
                    val iInterface = readField(field.name, adActivity) as? IInterface ?: continue
                    val binderField = fieldsMatching(iInterface.asBinder().javaClass) { binderField ->
                        !binderField.type.isPrimitive && binderField.type != String::class.java
                    }.firstOrNull() ?: continue
                    val parcelable = readField(binderField.name, iInterface.asBinder()) as? Parcelable
                    if (parcelable != null) {
                        // Stored as field, asBinder call, field, so readPathValue can repeat the
                        // same three steps on the next activity.
                        overlayInfoPath = listOf("f:${field.name}", "m:asBinder", "f:${binderField.name}")
                        return parcelable
                    }
                }
                null
            }
            else -> readPathValue(adActivity, overlayInfoPath) as Parcelable?
        }
    }

    /**
     * Returns the first object under the parcel that has a string field ending in "_mb".
     */
    fun getWebViewHolder(overlayInfoParcel: Parcelable): Any? {
        val webViewHolder = when {
            // The path is cached only when a holder is found, so a failed search is retried next time.
            webViewHolderPath.isEmpty() -> findAdTypeFieldPath(overlayInfoParcel, emptyList()).let {
                if (it.second != null) webViewHolderPath = it.first
                it.second
            }
            else -> readPathValue(overlayInfoParcel, webViewHolderPath)
        }

        webViewHolder?.run {
            "$TAG - Web view holder successfully extracted".logI()
        }

        return webViewHolder
    }


    /**
     * Maps the "_mb" string on the holder to an ad type: "interstitial_mb" gives INTERSTITIAL,
     * "reward_mb" gives REWARDED, and any other or missing value gives UNKNOWN.
     */
    fun extractAdType(webViewHolder: Any): Constants.AdType {
        val adType = when {
            adTypePath.isEmpty() -> {
                // The first "_mb" field fixes the path even when its value maps to UNKNOWN.
                fieldValues(StringFieldReader, webViewHolder).filterValues { s ->
                    s.endsWith("_mb")
                }.entries.firstOrNull()?.let {
                    "f:${it.key.name}" to when (it.value) {
                        "interstitial_mb" -> Constants.AdType.INTERSTITIAL
                        "reward_mb" -> Constants.AdType.REWARDED
                        else -> Constants.AdType.UNKNOWN
                    }
                }?.apply {
                    adTypePath = listOf(first)
                }?.run {
                    second
                } ?: run {
                    "$TAG - extractAdTypeFromWebViewHolder couldn't find ad type in the ad activity".logI()
                    // A miss is cached as "none", so this holder type is never searched again and
                    // every later ad reports UNKNOWN.
                    adTypePath = listOf("none")
                    Constants.AdType.UNKNOWN
                }
            }
            else -> {
                "$TAG - extractAdTypeFromWebViewHolder path is cached, not performing deep search now".logI()

                when {
                    adTypePath.first() == "none" -> Constants.AdType.UNKNOWN
                    else -> when (readPathValue(webViewHolder, adTypePath) as String?) {
                        "interstitial_mb" -> Constants.AdType.INTERSTITIAL
                        "reward_mb" -> Constants.AdType.REWARDED
                        else -> Constants.AdType.UNKNOWN
                    }
                }
            }
        }

        "$TAG - Ad type [$adType] extracted from the ad activity".logI()
        return adType
    }

    companion object {
        /**
         * Walks a token path from target: "f:name" reads a field and "m:name" calls a no-argument
         * method; for ["f:a", "m:asBinder", "f:b"] it reads a, calls asBinder on it, then reads b.
         * Any null step or unknown token yields null.
         */
        fun readPathValue(target: Any, path: List<String>): Any? {
            if (path.isEmpty()) {
                return target
            }
            // substring(2) drops the two-character prefix, such as "f:".
            return path.first().let { token ->
                when (token.firstOrNull()) {
                    'f' -> readField(token.substring(2), target)?.let {
                        readPathValue(it, path.drop(1))
                    }
                    'm' -> target.javaClass.method(token.substring(2))?.let {
                        it.invoke(target)?.let { result -> readPathValue(result, path.drop(1)) }
                    }
                    else -> null
                }
            }
        }

        /**
         * Depth-first search for a JSONObject field that has an "ad_html" key or whose text
         * contains an HTML doctype or html tag; returns the field path from the starting object
         * together with the object.
         */
        fun findMetadataJson(fromObject: Any, checkedSet: MutableSet<Any?>, path: List<String>): Pair<List<String>, JSONObject?>? {
            val jsonData: Pair<List<String>, JSONObject?>? = fieldValues(JsonFieldReader, fromObject).filterValues { jsonObject ->
                jsonObject.has("ad_html")
                    || jsonObject.toString().let {
                        it.contains("<!DOCTYPE html>", true) || it.contains("<html>", true)
                    }
            }.entries.firstOrNull()?.let { (path + "f:${it.key.name}") to it.value }

            if (jsonData != null) {
                return jsonData
            }

            // Object-valued fields already seen are skipped, and all of this level's values are
            // marked before descending, which stops cycles and repeat visits.
            val unvisitedFields = fieldValues(ObjectFieldReader, fromObject).filterValues {
                !checkedSet.contains(it)
            }
            checkedSet.addAll(unvisitedFields.values)
            for ((field, value) in unvisitedFields) {
                findMetadataJson(value, checkedSet, path + "f:${field.name}")?.let {
                    return it
                }
            }

            return null
        }

        /**
         * Looks among fields whose type lies in the com.google.android.gms.ads.internal package
         * for a type with at least one String-filtered and two int-filtered fields, then returns
         * the first of that value's string fields containing "afma".
         */
        fun searchWebViewField(source: Any, checkedSet: MutableSet<Class<*>>, path: List<String>, level: Int, maxLevel: Int): Pair<List<String>, String?>? {
            // With level 0 and maxLevel 2, as called from extractMetadata, the source and one
            // level of its fields are examined.
            if (level >= maxLevel) {
                return null
            }

            val candidateFields = source.javaClass
                .fields(filter = { !checkedSet.contains(it.type) && it.type.name.startsWith("com.google.android.gms.ads.internal") })

            for (field in candidateFields) {
                if (!checkedSet.contains(field.type)) {
                    // Types are marked as checked, not instances, so each type is inspected once
                    // per search.
                    checkedSet.add(field.type)
                    val type = field.type
                    if (fieldsMatching(type, StringFieldFilter).size >= 1 && fieldsMatching(type, IntFieldFilter).size >= 2) {
                        readField(field.name, source)?.let { value ->
                            val fieldPath = path + "f:${field.name}"
                            fieldValues(StringFieldReader, value)
                                .entries
                                .firstOrNull { it.value.contains("afma") }
                                ?.let { (f, s) ->
                                    return fieldPath + "f:${f.name}" to s
                                }
                        }
                    }
                }
            }

            // Only the first candidate field with a non-null value is descended into; its result
            // is returned as is, even when it is null.
            for (field in candidateFields) {
                readField(field.name, source)?.let {
                    return searchWebViewField(it, checkedSet, path + "f:${field.name}", level + 1, maxLevel)
                }
            }
            return null
        }

        /**
         * Follows the first non-null field typed in the gms internal package at each level until
         * an object with a string field ending in "_mb" is reached.
         */
        fun findAdTypeFieldPath(obj: Any, currentPath: List<String>): Pair<List<String>, Any?> {
            for (field in fieldsMatching(obj.javaClass) { field -> field.type.name.startsWith("com.google.android.gms.ads.internal") }) {
                val webViewHolder = readField(field.name, obj) ?: continue
                val adTypeFields = fieldValues(StringFieldReader, webViewHolder).filterValues {
                    it.endsWith("_mb")
                }
                // The first readable field decides the result, either a hit or recursion into it;
                // later fields at this level are not tried.
                return if (adTypeFields.isNotEmpty()) {
                    currentPath + "f:${field.name}" to webViewHolder
                } else {
                    findAdTypeFieldPath(webViewHolder, currentPath + "f:${field.name}")
                }
            }
            // No readable candidate field gives the path so far with a null holder, which
            // getWebViewHolder treats as not found.
            return currentPath to null
        }

        /**
         * Uses the first bundle key ending in "AdOverlayInfo" and recurses when that key holds a
         * nested Bundle.
         */
        fun findOverlayInfoParcel(bundle: Bundle?): Parcelable? {
            if (bundle == null) {
                return null
            }
            val key = bundle.keySet().firstOrNull { s -> s.endsWith("AdOverlayInfo") } ?: return null
            // runCatching turns an exception thrown while reading the value into null, so the
            // nested-bundle branch is tried next.
            return runCatching {
                bundle.get(key) as? Parcelable
            }.getOrNull()?.takeIf {
                // The class is matched by name, so any other Parcelable stored under the key is
                // rejected.
                it.javaClass.name == AdOverlayInfoParcel::class.java.name
            }
                ?: bundle.getBundle(key)?.let {
                    findOverlayInfoParcel(it)
                }
        }
    }
}
