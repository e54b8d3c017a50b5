/*
 * Forwards most content provider calls that arrive with a proxy URI to the provider named inside
 * that URI's path, using the app's own ContentResolver. Each forwarding override logs the call,
 * rebuilds the target URI with toOriginUri, and returns whatever the matching ContentResolver
 * method returns. Cursors, descriptors and returned URIs therefore come straight from the target
 * provider and are not rewrapped. applyBatch, openPipeHelper and call go to the base classes
 * instead of the resolver. No state is kept between calls; every call reaches the resolver through
 * the Context the framework attaches.
 */
package com.lansavel.cloner.plugin.placeholder;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import common.util.Logger;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Subclasses FileProvider, yet the file-opening overrides below resolve through ContentResolver
 * rather than through FileProvider's own file lookup.
 */
public class PluginExtDelegateContentProvider extends FileProvider {
    public static final String LOG_TAG = Logger.tagOf(PluginExtDelegateContentProvider.class);
    public static final String PROXY_AUTHORITY_SUFFIX = ".plugin.ext.proxy.provider";

    /**
     * Reports success without calling super, since nothing needs preparing: each forwarded call
     * looks up the resolver only when it runs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Fetches the resolver on every call instead of caching it, so the provider holds no fields
     * beyond its constants.
     */
    private ContentResolver getResolver() {
        return getContext().getContentResolver();
    }

    private Uri toOriginUri(Uri uri) {
        // getPath() already returns the decoded path, so an escaped slash such as %2F in the proxy
        // URI is a plain slash here.
        String proxyUriStr = uri.getPath();
        if (proxyUriStr == null) {
            return uri;
        }
        // Without the /proxy/ prefix the whole path, leading slash included, is decoded and
        // parsed, which gives a URI with no scheme or authority, such as /items/5.
        if (proxyUriStr.startsWith("/proxy/")) {
            proxyUriStr = proxyUriStr.substring("/proxy/".length());
        }
        // This second decode handles escapes that survive getPath(): %2541 becomes %41 in
        // getPath() and then A here, so a target URI that was encoded twice comes out plain.
        Uri originUri = Uri.parse(Uri.decode(proxyUriStr));
        Logger.info(LOG_TAG, "getOriginUri:", originUri);
        return originUri;
    }

    /**
     * The Cursor comes straight from the target provider and is returned without wrapping.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.info(LOG_TAG, "query, uri:", uri, "projection:", projection,
                "selection:", selection,
                "selectionArgs:", selectionArgs,
                "sortOrder:", sortOrder);

        return getContext().getContentResolver().query(toOriginUri(uri),
                projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        Logger.info(LOG_TAG, "getType: uri:", uri);
        return getContext().getContentResolver().getType(toOriginUri(uri));
    }

    /**
     * The new row's URI is returned as the target provider gives it, not rewritten into proxy
     * form, so callers that reuse it address the target directly.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.info(LOG_TAG, "insert, uri:", uri, "values:", values);
        return getContext().getContentResolver().insert(toOriginUri(uri), values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.info(LOG_TAG, "update, uri:", uri, "values:", values,
                "selection:", selection, "selectionArgs:", selectionArgs);
        return getContext().getContentResolver().update(toOriginUri(uri), values, selection, selectionArgs);
    }

    /**
     * The URI is translated before logging, but the log records the proxy URI as received; only
     * the delete itself uses originUri.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri originUri = toOriginUri(uri);
        Logger.info(LOG_TAG, "delete: uri:", uri, "selection:", selection,
                "selectionArgs:", selectionArgs);
        return resolver.delete(originUri, selection, selectionArgs);
    }

    /**
     * The whole array goes out in one resolver call, so the target provider decides how the rows
     * are inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Logger.info(LOG_TAG, "bulkInsert, uri:", uri, "values:", values);
        return getResolver().bulkInsert(toOriginUri(uri), values);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        Logger.info(LOG_TAG, "getStreamTypes, uri:", uri, "mimeTypeFilter:", mimeTypeFilter);
        return getResolver().getStreamTypes(toOriginUri(uri), mimeTypeFilter);
    }

    /**
     * ContentProvider's default applyBatch applies each operation to this provider itself, so
     * every insert, update or delete in the batch passes through the overrides above and is
     * translated one operation at a time.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    /**
     * The proxy URI reaches the base helper untranslated; the base writes the pipe from func in
     * this process rather than asking the target provider.
     */
    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args,
            ContentProvider.PipeDataWriter<T> func) throws FileNotFoundException {
        Logger.info(LOG_TAG, "openPipeHelper, uri", uri, "mimeType:", mimeType, "opts:", opts);
        return super.openPipeHelper(uri, mimeType, opts, args, func);
    }

    /**
     * Type filtering and any stream conversion are left to the target provider through
     * openTypedAssetFileDescriptor.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        Logger.info(LOG_TAG, "openTypedAssetFile, uri:", uri, "mimeTypeFilter:", mimeTypeFilter, "opts:", opts);
        return getResolver().openTypedAssetFileDescriptor(toOriginUri(uri), mimeTypeFilter, opts);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        Logger.info(LOG_TAG, "openAssetFile, uri:", uri, "mode:", mode);
        return getResolver().openAssetFileDescriptor(toOriginUri(uri), mode);
    }

    /**
     * The mode string, e.g. r or rw, is passed on unchanged, so what access is granted depends
     * only on the target provider.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Logger.debug(LOG_TAG, "openFile: uri:", uri, "mode:", mode);
        return getResolver().openFileDescriptor(toOriginUri(uri), mode);
    }

    /**
     * ContentResolver.refresh exists only from API 26, the same level at which
     * ContentProvider.refresh appears, so this override is only reached on platforms where the
     * resolver call is present.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean refresh(Uri url, Bundle args, CancellationSignal cancellationSignal) {
        Logger.info(LOG_TAG, "refresh, uri:", url, "args:", args, "cancellationSignal:", cancellationSignal);
        return getResolver().refresh(toOriginUri(url), args, cancellationSignal);
    }

    /**
     * The input is translated first, so a canonical URI returned by canonicalize must be wrapped
     * in proxy form again before it can come back through here.
     */
    @Override
    public Uri uncanonicalize(Uri url) {
        Logger.info(LOG_TAG, "uncanonicalize, url:", url);
        return getResolver().uncanonicalize(toOriginUri(url));
    }

    /**
     * As with insert, the target's canonical URI is returned unwrapped; a null from the target,
     * meaning it has no canonical form, is passed back as is.
     */
    @Override
    public Uri canonicalize(Uri url) {
        Logger.info(LOG_TAG, "canonicalize, url:", url);
        return getResolver().canonicalize(toOriginUri(url));
    }

    /**
     * queryArgs carries selection, sort and paging in Bundle form and is forwarded untouched for
     * the target provider to read.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        Logger.info(LOG_TAG, "query, uri:", uri, "projection:", projection, "queryArgs:", queryArgs,
                "cancellationSignal:", cancellationSignal);
        return getResolver().query(toOriginUri(uri), projection, queryArgs, cancellationSignal);
    }

    /**
     * The same cancellationSignal is handed to the resolver, so the caller can still cancel the
     * target's query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        Logger.info(LOG_TAG, "query, uri:", uri, "projection:", projection,
                "selection:", selection, "selectionArgs:", selectionArgs, "sortOrder:", sortOrder,
                "cancellationSignal:", cancellationSignal);
        return getResolver().query(toOriginUri(uri), projection, selection, selectionArgs, sortOrder,
                cancellationSignal);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        Logger.info(LOG_TAG, "openAssetFile: uri:", uri, "mode:", mode, "signal:", signal);
        return getResolver().openAssetFileDescriptor(toOriginUri(uri), mode, signal);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        Logger.info(LOG_TAG, "openFile, uri:", uri, "mode:", mode, "signal:", signal);
        return getResolver().openFileDescriptor(toOriginUri(uri), mode, signal);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
        Logger.info(LOG_TAG, "openTypedAssetFile, uri:", uri, "mimeTypeFilter:", mimeTypeFilter,
                "opts:", opts, "signal:", signal);
        return getResolver().openTypedAssetFileDescriptor(toOriginUri(uri), mimeTypeFilter, opts, signal);
    }

    /**
     * Not forwarded: method, arg and extras reach the base implementation in this process, not the
     * target provider.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Logger.info(LOG_TAG, "call, method:", method, "arg:", arg, "extras:", extras);
        return super.call(method, arg, extras);
    }
}
