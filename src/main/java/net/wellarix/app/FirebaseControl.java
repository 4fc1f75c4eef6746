/*
 * Connects a native game layer to Firebase Analytics, Storage, Realtime Database and Auth. The
 * Activity constructor stores the instance in sFirebaseControl, and every static remote call works
 * through that instance, so onCreate must have run before any of them. onStart registers the auth
 * listener and, when mAuth.a() is null, starts a sign-in. onStop removes the listener.
 * Asynchronous results from downloads, database reads and sign-ins reach the native side through
 * the static native Reply methods. Most remote calls return 1 once work has started and 0 when a
 * precondition fails, such as mAuth.a() being null.
 */
package net.wellarix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlAddon;
import at.ixrelix.murl.MurlLog;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.firebase.a.c;
import com.google.firebase.a.f;
import com.google.firebase.a.h;
import com.google.firebase.a.i;
import com.google.firebase.a.j;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.k;
import com.google.firebase.database.d;
import com.google.firebase.database.n;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class FirebaseControl implements MurlAddon
{
    
    /**
     * Leaves mActivity null and does not set sFirebaseControl, so the static calls never reach an
     * instance built this way.
     */
    public FirebaseControl() {}
    public FirebaseControl(Activity activity)
    {
        // Each construction with an activity replaces the shared pointer, so static calls act on
        // the most recently constructed instance.
        sFirebaseControl = this;
        // Throws ClassCastException if the activity is not a MurlActivityBase. mActivity is the
        // context for analytics, the files directory and the auth task callbacks.
        mActivity = (MurlActivityBase)activity;
    }
    
    // create Firebase APIs
    private FirebaseAuth                            mAuth;
    /**
     * Created in onCreate, registered in onStart and removed in onStop; the null check in onStop
     * depends on this field.
     */
    private FirebaseAuth.a_2                        mAuthListener;
    /**
     * Root from which DoDownloadResourceFile and DoSendLogData build their paths, under "packages"
     * and "logs".
     */
    private i                                       mStorage;
    private FirebaseAnalytics                       mFirebaseAnalytics;
    /**
     * Root for every database path used below: "users", "facebook/request_rewards", "restores" and
     * "infos/android".
     */
    private d                                 mDatabase;
    
    // create Firebase observers
    private d                                 mFacebookRequestRef;
    /**
     * Set together with mFacebookRequestRef by a continuous DoReceiveFacebookRequests. While both
     * are non-null, another continuous request is refused. DoStopReceiveFacebookRequests removes
     * the listener and clears both fields.
     */
    n                                    mFacebookRequestListener;
    
    // create Firebase settings
    private boolean                                 mIsSetUserIdEnabled = false;

    // create Firebase handler
    private MurlActivityBase                        mActivity;
    /**
     * Holds the task of the latest download started by DoDownloadResourceFile. The success and
     * failure handlers reset it to null, so DoCancelDownloadFile returns 1 only while a download
     * is pending.
     */
    private j                                       mDownloadTask = null;
    
    // create singleton pointer
    static FirebaseControl                          sFirebaseControl = null;
    
    /**
     * Every field used by onStart, onStop and the static calls is assigned here and later
     * dereferenced without null checks. The listener is only built here; it takes effect once
     * onStart registers it.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        
        // create database reference object
        mDatabase = com.google.firebase.database.f.a().b();
        
        // create storage reference object
        mStorage = com.google.firebase.a.d.a().d();
        
        // create authentication reference object
        mAuth = FirebaseAuth.getInstance();
        // On each auth state change, the k from firebaseAuth.a() goes to AuthUser, which logs it
        // and may set the analytics user id.
        mAuthListener = new FirebaseAuth.a_2()
        {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth)
            {
                k user = firebaseAuth.a();
                AuthUser(user);
            }
        };
    }

    /**
     * Registration here is balanced by the removal in onStop, so each start/stop cycle adds and
     * removes one registration.
     */
    public void onStart()
    {
        // authenticate anonymous user
        mAuth.a(mAuthListener);
        // A sign-in is requested only when mAuth.a() is null. Its completion, logged as
        // signInAnonymously, passes task.c().a() to AuthUser only when task.b() is true.
        if (mAuth.a() == null)
        {
            mAuth.c().a(mActivity, new com.google.android.gms.b.a_2<com.google.firebase.auth.a_2>() {
                @Override
                public void onComplete(com.google.android.gms.b.e<com.google.firebase.auth.a_2> task) {
                    MurlLog.logInfo("Murl", "FirebaseControl.signInAnonymously:onComplete:" + task.b());
                    if (task.b()) {
                        k user = task.c().a();
                        AuthUser(user);
                    }
                }
            });
        }
    }

    public void onResume() {}
    public void onPause() {}
    public void onStop()
    {
        // mAuth is assigned before mAuthListener in onCreate, so a non-null listener means mAuth
        // is set. The check covers onStop being called when onCreate never ran.
        if (mAuthListener!=null)
            mAuth.b(mAuthListener);
    }
    public void onRestart() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * A null k only produces the "no user" log. Otherwise, the id string user.d() goes to
     * setUserId only while mIsSetUserIdEnabled is true, and is then logged. Called from the auth
     * listener, both sign-in completions and a successful Facebook link.
     */
    private void AuthUser(final k user)
    {
        if (user!=null)
        {
            // determine userId
            if (mIsSetUserIdEnabled)
                mFirebaseAnalytics.setUserId(user.d());
            // user.e() only picks which of the two log labels carries the id.
            if (user.e())
                MurlLog.logInfo("Murl", "FirebaseControl.FirebaseAuth Anonymous ID: " +  user.d());
            else
                MurlLog.logInfo("Murl", "FirebaseControl.FirebaseAuth User ID: " +  user.d());
        }
        else
        {
            MurlLog.logInfo("Murl", "FirebaseControl.FirebaseAuth no user");
        }
 
    }

    // remote calls

    static void SetUserIdEnabled(boolean enabled)
    {
        // The stored flag governs later AuthUser calls. Enabling it also applies the id at once
        // when mAuth.a() is non-null. Disabling it only stops later calls from setting the id.
        sFirebaseControl.mIsSetUserIdEnabled = enabled;
        k user = sFirebaseControl.mAuth.a();
        if (enabled && user!=null)
            sFirebaseControl.mFirebaseAnalytics.setUserId(user.d());
    }

    static void SetAnalyticsCollectionEnabled(boolean enabled)
    {
        // Forwards the flag directly to FirebaseAnalytics; it does not affect mIsSetUserIdEnabled.
        sFirebaseControl.mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    static void SetUserProperty(String name, String property)
    {
        sFirebaseControl.mFirebaseAnalytics.setUserProperty(name, property);
    }

    /**
     * Logs the event with an empty Bundle. Always returns 1, because nothing here observes whether
     * logEvent succeeds.
     */
    static int LogEvent(String eventName)
    {
        // upload event in background
        Bundle params = new Bundle();
        sFirebaseControl.mFirebaseAnalytics.logEvent(eventName, params);
        return 1;
    }

    /**
     * Same as LogEvent, but with one long parameter; always returns 1.
     */
    static int LogEventWithParamLong(String eventName, String paramName1, long param1)
    {
        // upload event in background
        Bundle params = new Bundle();
        params.putLong(paramName1, param1);
        sFirebaseControl.mFirebaseAnalytics.logEvent(eventName, params);
        return 1;
    }
    /**
     * Same as LogEvent, but with one string parameter; always returns 1.
     */
    static int LogEventWithParamString(String eventName, String paramName1, String param1)
    {
        // upload event in background
        Bundle params = new Bundle();
        params.putString(paramName1, param1);
        sFirebaseControl.mFirebaseAnalytics.logEvent(eventName, params);
        return 1;
    }
    /**
     * Pairs names and values by index, so the arrays must have the same length. For example, names
     * {"a","b"} with values {5} return 0 and log nothing. Equal lengths produce one putLong per
     * index; a repeated name keeps its last value. Empty arrays log the event with an empty Bundle
     * and return 1.
     */
    static int LogEventWithParams(String eventName, String[] strParamNames, long[] nParams)
    {
        // check if parameter number is the same
        if (strParamNames.length!=nParams.length)
        {
            MurlLog.logDebug("Murl", "FirebaseControl.LogEventWithParams(): parameterArray has different length than valueArray");
            return 0;
        }
        else
        {
            Bundle params = new Bundle();
            for (int index = 0; index < strParamNames.length; ++index)
            {
                params.putLong(strParamNames[index], nParams[index]);
            }
            sFirebaseControl.mFirebaseAnalytics.logEvent(eventName, params);
            return 1;
        }
    }
    /**
     * If paramName1 equals paramName2, the second putLong overwrites the first, so only param2 is
     * sent.
     */
    static int LogEventWithParamLongLong(String eventName, String paramName1, long param1, String paramName2, long param2) {
        // upload event in background
        Bundle params = new Bundle();
        params.putLong(paramName1, param1);
        params.putLong(paramName2, param2);
        sFirebaseControl.mFirebaseAnalytics.logEvent(eventName, params);
        return 1;
    }
    /**
     * Mixes one string and one long parameter. A shared name keeps only the long, because it is
     * put second.
     */
    static int LogEventWithParamStringLong(String eventName, String paramName1, String param1, String paramName2, long param2)
    {
        // upload event in background
        Bundle params = new Bundle();
        params.putString(paramName1, param1);
        params.putLong(paramName2, param2);
        sFirebaseControl.mFirebaseAnalytics.logEvent(eventName, params);
        return 1;
    }
    
    /**
     * Returns 1 only when a download task is recorded; l() is then called on it. The task's fate
     * after that is reported, if at all, through the listeners attached in DoDownloadResourceFile.
     */
    static int DoCancelDownloadFile()
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoCancelDownloadFile");
        if (sFirebaseControl.mDownloadTask!=null)
        {
            sFirebaseControl.mDownloadTask.l();
            return 1;
        }
        else
            return 0;
    }

    /**
     * Needs a non-null mAuth.a(). Reads storage path packages/<strFileName> into a file of the
     * same name in the app files directory. The return value only says whether the download was
     * started; outcomes arrive through ReplyDownloadFile. Status 0 means success, 1 means
     * progress, and 2 or 3 mean failure.
     */
    static int DoDownloadResourceFile(final String strFileName)
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoDownloadResourceFile " + strFileName);

        k user = sFirebaseControl.mAuth.a();
        if (user!=null)
        {
            i packageStorageRef = sFirebaseControl.mStorage.a("packages").a(strFileName);
            // getFilesDir is the app's internal storage directory, so the file needs no external
            // storage permission.
            String strPath = sFirebaseControl.mActivity.getFilesDir().getPath();
            final File localFile;
            try
            {
                // createNewFile returns false, not an error, when the file already exists. It
                // throws IOException when a parent directory is missing. For example, "sub/x.dat"
                // with no "sub" directory returns 0 before any download starts.
                localFile = new File(strPath, strFileName);
                localFile.createNewFile();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return 0;
            }

            // Only the newest task is kept. A second call while one download runs replaces the
            // reference that cancel and the failure handler see.
            sFirebaseControl.mDownloadTask = packageStorageRef.a(localFile).a(new com.google.android.gms.b.c<c.a_2>() {
                @Override
                public void onSuccess(c.a_2 state) {
                    // Status 0 with progress 1.0. Clearing the task afterwards makes a later
                    // DoCancelDownloadFile return 0.
                    ReplyDownloadFile(0, 1.0f);
                    sFirebaseControl.mDownloadTask = null;
                }
            })
            .a(new f<c.a_2>()
            {
                @Override
                public void onProgress(c.a_2 state)
                {
                    // Progress is state.a() divided by state.b() in float. For example, 512 of
                    // 2048 gives 0.25. A zero divisor yields NaN or Infinity, not an exception.
                    ReplyDownloadFile(1, (float) state.a() / (float) state.b());
                }
            }).a(new com.google.android.gms.b.b_2()
            {
                @Override
                public void onFailure(Exception ex) {
                    MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.DoDownloadResourceFile:onFailure", ex);
                    // The result of m() on the still-recorded task decides between status 2 and
                    // status 3. If the task is already null, the failure is always reported as 3.
                    if (sFirebaseControl.mDownloadTask!=null &&
                        sFirebaseControl.mDownloadTask.m())
                    {
                        ReplyDownloadFile(2, 0.0f);
                    }
                    else
                    {
                        ReplyDownloadFile(3, 0.0f);
                    }
                    // The file created before the download is removed on every failure, so a
                    // failed download leaves no file under that name.
                    localFile.delete();
                    sFirebaseControl.mDownloadTask = null;
                }});
        }
        else
            return 0;

        return 1;
    }

    /**
     * Needs a non-null mAuth.a(). The logged size counts characters, not bytes. A null strLogData
     * throws NullPointerException before any check. Both listeners are empty, so the upload's
     * result is not reported; 1 only means the upload was started.
     */
    static int DoSendLogData(final String strLogData, String strLogId)
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoSendLogData() size: " + strLogData.length());

        k user = sFirebaseControl.mAuth.a();
        if (user!=null)
        {
            // The path is logs/<user.d()>/<strLogId>, so logs from different ids never share a
            // folder. The same strLogId for one id targets the same path.
            i logStorageRef = sFirebaseControl.mStorage.a("logs").a(user.d()).a(strLogId);
            // getBytes uses the platform default charset, which is UTF-8 on Android. The metadata
            // marks the upload as text/plain.
            logStorageRef
                    .a(strLogData.getBytes(), new h.a_2()
                            .e("text/plain")
                            .a())
                    .a(new com.google.android.gms.b.b_2()
                    {
                        @Override
                        public void onFailure(Exception ex) {
                        }
                    }).a(new com.google.android.gms.b.c<com.google.firebase.a.k.a_2>() {
                        @Override
                        public void onSuccess(com.google.firebase.a.k.a_2 snapshot) {
                        }
                    });
        }
        else
            return 0;

        return 1;
    }

    /**
     * Writes three children of users/<user.d()>, in order. The raw save string goes to playerData.
     * Parsed metadata goes to playerDataTimestamp, and parsed backup JSON goes to
     * playerDataBackups/<strBackupId>. Returns 0 when mAuth.a() is null.
     */
    static int DoSendPlayerData(String strPlayerMetaData, String strPlayerSaveData, String strBackupId, String strBackupData) {
        k user = sFirebaseControl.mAuth.a();
        if (user != null) {
            d userRef = sFirebaseControl.mDatabase.a("users").a(user.d());

            // Written before any JSON parsing, so malformed metadata JSON throws
            // JsonSyntaxException after playerData is already written.
            userRef.a("playerData").a((Object) strPlayerSaveData);
            Gson gson = new Gson();
            // With a Map<String, Object> target type, Gson turns JSON numbers into Double. For
            // example, {"t":5} stores t as 5.0. A null input string gives a null map.
            Map playerMetaData = gson.fromJson(strPlayerMetaData, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
            }.getType());
            userRef.a("playerDataTimestamp").a(playerMetaData);
            
            Map backupData = gson.fromJson(strBackupData, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
            }.getType());
            userRef.a("playerDataBackups").a(strBackupId).a(backupData);
        } else
            return 0;
 
        return 1;
    }

    /**
     * Each onDataChange or onCancelled sends exactly one ReplyReceivePlayerData. A missing value,
     * a value that a(String.class) maps to null, and a cancelled read all send the empty string.
     * Returns 1 once the read is requested, and 0 when mAuth.a() is null.
     */
    static int DoReceivePlayerData() {
        MurlLog.logInfo("Murl", "FirebaseControl.DoReceivePlayerData()");
        
        k user = sFirebaseControl.mAuth.a();
        if (user!=null)
        {
            d userRef = sFirebaseControl.mDatabase.a("users").a(user.d());
            
            userRef.a("playerData").b(new n() {
                @Override public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                    if (dataSnapshot.a()!=null)
                    {
                        String strPlayerSaveData = dataSnapshot.a(String.class);
                        if (strPlayerSaveData!=null)
                        {
                            MurlLog.logInfo("Murl", "FirebaseControl.DoReceivePlayerData:onDataChange size: " + strPlayerSaveData.length() );
                            ReplyReceivePlayerData(strPlayerSaveData);
                            // Returning here skips the empty-string reply below, so the native
                            // side gets only one reply per callback.
                            return;
                        }
                    }
                    ReplyReceivePlayerData("");
                }

                @Override public void onCancelled(com.google.firebase.database.b_2 error) {
                    MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.DoReceivePlayerData:onCancelled", error.b());
                    ReplyReceivePlayerData("");
                }
            });
        }
        else
            return 0;
        
        return 1;
    }

    /**
     * Reads the node that DoSendPlayerData fills from its metadata JSON. A Map is sent back as
     * JSON text. A plain number, for example 42, goes to ReplyReceivePlayerMetaDataTimestamp as
     * 42.0. A null value, any other type, or a cancelled read sends an empty string.
     */
    static int DoReceivePlayerMetaData() {
        MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveTimestamp()");
        
        k user = sFirebaseControl.mAuth.a();
        if (user != null) {
            d userRef = sFirebaseControl.mDatabase.a("users").a(user.d());
            
            userRef.a("playerDataTimestamp").b(new n() {
                @Override public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                    Object metaData = dataSnapshot.a();
                    if (metaData == null) {
                        ReplyReceivePlayerMetaData("");
                    } else {
                        // A Map is what DoSendPlayerData writes. The Number branch covers a node
                        // that holds only a numeric value.
                        if (metaData instanceof Map) {
                            Map metaDataMap = (Map) metaData;
                            ReplyReceivePlayerMetaData(new Gson().toJson(metaDataMap));
                        } else if (metaData instanceof Number) {
                            ReplyReceivePlayerMetaDataTimestamp(((Number) metaData).doubleValue());
                        } else {
                            ReplyReceivePlayerMetaData("");
                        }
                    }
                }
            
                @Override public void onCancelled(com.google.firebase.database.b_2 error) {
                    MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.DoReceiveTimestamp:onCancelled", error.b());
                    ReplyReceivePlayerMetaData("");
                }
            });
        }
        else
            return 0;
        
        return 1;
    }
    
    /**
     * The paths use the caller's strUserId, not user.d(). mAuth.a() is only checked for null. The
     * entry under facebook/request_rewards/new/<strUserId> is acted on through b() first. Then
     * usedRef, obtained from used/<strUserId> through a no-argument a(), receives the parsed map,
     * and after that a "timestamp" child set to database.k.a.
     */
    static int DoSetFacebookRequestsUsed(String strUserId, String strData)
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoSetFacebookRequestsUsed()");

        k user = sFirebaseControl.mAuth.a();
        if (user!=null && strUserId!=null)
        {
            // remove old requests
            sFirebaseControl.mDatabase.a("facebook/request_rewards/new").a(strUserId).b();
            // save used requests
            Gson gson = new Gson();
            // A null strData makes Gson return null, so null is what gets written to usedRef.
            Map requestData = gson.fromJson(strData, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {}.getType());
            d usedRef = sFirebaseControl.mDatabase.a("facebook/request_rewards/used").a(strUserId).a();
            usedRef.a(requestData);
            // set timestamp
            usedRef.a("timestamp").a(com.google.firebase.database.k.a);
        }
        else
            return 0;

        return 1;
    }

    /**
     * Same sequence as DoSetFacebookRequestsUsed, but keyed by user.d() under restores/new and
     * restores/used. The first of these is the node that DoReceiveRestores reads.
     */
    static int DoSetRestoresUsed(String strData)
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoSetRestoresUsed()");

        k user = sFirebaseControl.mAuth.a();
        if (user!=null)
        {
            // remove old restores
            sFirebaseControl.mDatabase.a("restores/new").a(user.d()).b();
            // save used restores
            Gson gson = new Gson();
            Map requestData = gson.fromJson(strData, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {}.getType());
            d usedRef = sFirebaseControl.mDatabase.a("restores/used").a(user.d()).a();
            usedRef.a(requestData);
            // set timestamp
            usedRef.a("timestamp").a(com.google.firebase.database.k.a);
        }
        else
            return 0;

        return 1;
    }

    /**
     * All four values must be non-null, or 0 is returned. The string is written to
     * facebook/request_rewards/new/<strDestId>/<strKey>. DoReceiveFacebookRequests reads this node
     * and DoSetFacebookRequestsUsed acts on it. Reusing a key writes to the same path.
     */
    static int DoSendFacebookRequest(String strDestId, String strKey, String strData)
    {
        k user = sFirebaseControl.mAuth.a();
        if (user!=null && strDestId!=null && strKey!=null && strData!=null)
        {
            sFirebaseControl.mDatabase.a("facebook/request_rewards/new").a(strDestId).a(strKey).a((Object) strData);
        }
        else
            return 0;

        return 1;
    }

    /**
     * With continuous set, the listener from a() is stored so it can be removed later. Otherwise
     * b() is used and nothing is stored. In both modes, a reply is sent only when the node's value
     * is a Map, and a cancellation is only logged, so the native side may get no reply at all.
     */
    static int DoReceiveFacebookRequests(String strDestId, boolean continuous)
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveFacebookRequests()");
        
        k user = sFirebaseControl.mAuth.a();
        if (user!=null && strDestId!=null)
        {
            d requestRef = sFirebaseControl.mDatabase.a("facebook/request_rewards/new").a(strDestId);
            
            if (continuous)
            {
                // At most one continuous listener is stored. A second continuous call returns 0,
                // even for a different strDestId, until DoStopReceiveFacebookRequests has run.
                if (sFirebaseControl.mFacebookRequestRef!=null)
                    return 0;
                sFirebaseControl.mFacebookRequestRef = requestRef;
                sFirebaseControl.mFacebookRequestListener = sFirebaseControl.mFacebookRequestRef.a(new n() {
                    @Override public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                        Object requestsData = dataSnapshot.a();
                        if (requestsData!=null && requestsData instanceof Map)
                        {
                            Map requestsMap = (Map)requestsData;
                            if (requestsMap!=null)
                            {
                                String strData = new Gson().toJson(requestsMap);
                                MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveFacebookRequests:onDataChange");

                                ReplyReceiveFacebookRequests(strData);
                            }
                        }
                    }
                
                    @Override public void onCancelled(com.google.firebase.database.b_2 error) {
                        MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.DoReceiveFacebookRequests:onCancelled", error.b());
                    }
                });
            }
            else
            {
                // This listener is never stored, so DoStopReceiveFacebookRequests cannot remove
                // it.
                requestRef.b(new n() {
                    @Override public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                        Object requestsData = dataSnapshot.a();
                        if (requestsData!=null && requestsData instanceof Map)
                        {
                            Map requestsMap = (Map)requestsData;
                            if (requestsMap!=null)
                            {
                                String strData = new Gson().toJson(requestsMap);
                                MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveFacebookRequests:onDataChange");

                                ReplyReceiveFacebookRequests(strData);
                            }
                        }
                    }
                
                    @Override public void onCancelled(com.google.firebase.database.b_2 error) {
                        MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.DoReceiveFacebookRequests:onCancelled", error.b());
                    }
                });
            }
        }
        else
            return 0;

        return 1;
    }
    
    /**
     * Removes the stored continuous listener with c() and clears both fields, which lets a new
     * continuous request start. Returns 0 when none is stored.
     */
    static int DoStopReceiveFacebookRequests()
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoStopReceiveFacebookRequests()");
        
        if (sFirebaseControl.mFacebookRequestRef!=null)
        {
            sFirebaseControl.mFacebookRequestRef.c(sFirebaseControl.mFacebookRequestListener);
            sFirebaseControl.mFacebookRequestRef = null;
            sFirebaseControl.mFacebookRequestListener = null;
        }
        else
            return 0;

        return 1;
    }
    
    /**
     * The node infos/android is shared, not per id, but the read still needs a non-null mAuth.a().
     * A reply is sent only for a Map value; a cancellation is only logged.
     */
    static int DoReceiveInfos()
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveInfos()");
        
        k user = sFirebaseControl.mAuth.a();
        if (user!=null)
        {
            sFirebaseControl.mDatabase.a("infos/android").b(new n() {
                @Override public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                    Object infosData = dataSnapshot.a();
                    if (infosData!=null && infosData instanceof Map)
                    {
                        Map infosMap = (Map)infosData;
                        if (infosMap!=null)
                        {
                            String strData = new Gson().toJson(infosMap);
                            MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveInfos:onDataChange");
                            
                            ReplyReceiveInfos(strData);
                        }
                    }
                }
            
                @Override public void onCancelled(com.google.firebase.database.b_2 error) {
                    MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.DoReceiveInfos:onCancelled", error.b());
                }
            });
        }
        else
            return 0;

        return 1;
    }

    /**
     * Reads restores/new/<user.d()>, the node that DoSetRestoresUsed acts on. A reply is sent only
     * for a Map value.
     */
    static int DoReceiveRestores()
    {
        MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveRestores()");

        k user = sFirebaseControl.mAuth.a();
        if (user!=null)
        {
            sFirebaseControl.mDatabase.a("restores/new").a(user.d()).b(new n() {
                @Override public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                    Object restoresData = dataSnapshot.a();
                    if (restoresData!=null && restoresData instanceof Map)
                    {
                        Map restoresMap = (Map)restoresData;
                        if (restoresMap!=null)
                        {
                            String strData = new Gson().toJson(restoresMap);
                            MurlLog.logInfo("Murl", "FirebaseControl.DoReceiveRestores:onDataChange");

                            ReplyReceiveRestores(strData);
                        }
                    }
                }

                @Override public void onCancelled(com.google.firebase.database.b_2 error) {
                    MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.DoReceiveRestores:onCancelled", error.b());
                }
            });
        }
        else
            return 0;

        return 1;
    }

    /**
     * Returns the same id string used in the database and storage paths, or null when mAuth.a() is
     * null.
     */
    static String GetFirebaseUserId() {
        k user = sFirebaseControl.mAuth.a();
        if (user != null)
            return user.d();
        else
            return null;

    }
    
    // native reply calls
    public static native void ReplyLoginStatusChanged();
    public static native void ReplyFirstFacebookLogin();
    /**
     * The status codes come from DoDownloadResourceFile: 0 with 1.0 on success, 1 with a fraction
     * during progress, and 2 or 3 with 0.0 on failure.
     */
    public static native void ReplyDownloadFile(int status, float progress);
    public static native void ReplyReceivePlayerData(String strPlayerSaveData);
    public static native void ReplyReceivePlayerMetaData(String metaData);
    public static native void ReplyReceivePlayerMetaDataTimestamp(double metaData);
    public static native void ReplyReceiveFacebookRequests(String strData);
    public static native void ReplyReceiveInfos(String strData);
    public static native void ReplyReceiveRestores(String strData);

    /**
     * After mAuth.d(), requests the same kind of sign-in as onStart, here without checking
     * mAuth.a() first. A successful completion goes to AuthUser.
     */
    void SignOutFromFacebook() {
        MurlLog.logInfo("Murl", "FirebaseControl.SignOutFromFacebook");
        mAuth.d();
        mAuth.c().a(mActivity,
                new com.google.android.gms.b.a_2<com.google.firebase.auth.a_2>() {
                    @Override
                    public void onComplete(com.google.android.gms.b.e<com.google.firebase.auth.a_2> task) {
                        MurlLog.logInfo("Murl", "FirebaseControl.SignOutFromFacebook signInAnonymously:onComplete:" + task.b());
                        if (task.b()) {
                            k user = task.c().a();
                            AuthUser(user);
                        }
                    }
                });
    }
    
    /**
     * A successful sign-in only calls ReplyLoginStatusChanged; AuthUser is not called directly
     * here. A failure only logs task.d().
     */
    private void SignInWithCredential(AuthCredential credential) {
        mAuth.a(credential)
             .a(mActivity,
                new com.google.android.gms.b.a_2<com.google.firebase.auth.a_2>()
                {
                    @Override
                    public void onComplete(com.google.android.gms.b.e<com.google.firebase.auth.a_2> task)
                    {
                        MurlLog.logInfo("Murl", "FirebaseControl.SignInWithCredential:onComplete:" + task.b());
                        if (task.b())
                        {
                            ReplyLoginStatusChanged();
                        }
                        else
                        {
                            MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.SignInWithCredential failed", task.d());
                        }
                    }
                });
    }
    
    /**
     * Does nothing when mAuth.a() is null. Otherwise it links the credential to that k. A
     * successful link reports through AuthUser and then ReplyFirstFacebookLogin. A failed link
     * leads to SignInWithCredential, either directly or after k() on the k then current.
     */
    void SignInWithFacebook(AccessToken accessToken)
    {
        // Declared final so the nested completion handlers can reuse the same credential for
        // SignInWithCredential.
        final AuthCredential credential = com.google.firebase.auth.b_2.a(accessToken.b());
        // link the Facebook credential to the current user
        k user = mAuth.a();
        if (user!=null)
        {
            user.a(credential)
                    .a(mActivity, new com.google.android.gms.b.a_2<com.google.firebase.auth.a_2>()
                    {
                        @Override
                        public void onComplete(com.google.android.gms.b.e<com.google.firebase.auth.a_2> task)
                        {
                            MurlLog.logInfo("Murl", "FirebaseControl.SignInWithFacebook linkWithCredential:onComplete:" + task.b());
                            if (task.b())
                            {
                                // Shadows the outer user with the k from the completed task, which
                                // is what AuthUser receives.
                                k user = task.c().a();
                                AuthUser(user);
                                ReplyFirstFacebookLogin();
                            }
                            else
                            {
                                MurlLog.logInfo("Murl", "FirebaseControl.SignInWithFacebook linkWithCredential error:" + task.d());
                                // The type of the failure exception decides the path. A
                                // com.google.firebase.auth.i goes straight to
                                // SignInWithCredential; any other failure calls k() on the k
                                // first.
                                if (task.d() instanceof com.google.firebase.auth.i)
                                {
                                    SignInWithCredential(credential);
                                }
                                else
                                {
                                    // mAuth.a() is read again when the callback runs, rather than
                                    // reusing the earlier value. If it is now null, nothing
                                    // further happens.
                                    k user = mAuth.a();
                                    if (user != null)
                                    {
                                        // delete user account first
                                        user.k()
                                                .a(new com.google.android.gms.b.a_2<Void>()
                                                {
                                                    @Override
                                                    public void onComplete(com.google.android.gms.b.e<Void> task)
                                                    {
                                                        MurlLog.logInfo("Murl", "FirebaseControl.SignInWithFacebook user.delete:onComplete:" + task.b());
                                                        if (task.b())
                                                        {
                                                            MurlLog.logInfo("Murl", "FirebaseControl.SignInWithFacebook user account deleted.");
                                                        }
                                                        else
                                                        {
                                                            MurlLog.logInfoWithThrowable("Murl", "FirebaseControl.SignInWithFacebook user.delete failed", task.d());
                                                        }
                                                        
                                                        // Runs whether or not the k() task succeeded, so the
                                                        // credential sign-in is always attempted.
                                                        SignInWithCredential(credential);
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    });
        }
    }
}
