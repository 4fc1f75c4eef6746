/*
 * Bridges the activity to platform services for callers of its static methods, which return 1 or 0
 * instead of boolean. The services are deep links, SMS and mail composing, installed-package and
 * network checks, and text sharing. The Activity constructor stores the instance in the static
 * sGenericControl, and every static Java method reaches the activity through that field, so that
 * constructor must run before any of them. In onCreate and onNewIntent the intent's data URI is
 * handed to the native ResponseDeepLinkUrl; onCreate then starts crash reporting. The other
 * lifecycle hooks only log or do nothing.
 */
package net.wellarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlLog;
import at.ixrelix.murl.MurlAddon;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenericControl implements MurlAddon
{
    /**
     * Set by the Activity constructor; it stays null if only the no-argument constructor has run,
     * and the most recently constructed instance replaces any earlier one.
     */
    static public GenericControl sGenericControl;
    private MurlActivityBase mActivity;

    public GenericControl ()
    {

    }

    public GenericControl (Activity pActivity)
    {
        sGenericControl = this;
        // The cast requires the passed activity to be a MurlActivityBase, otherwise a
        // ClassCastException is thrown.
        mActivity = (MurlActivityBase)pActivity;
    }

    @Override
    public void onStart ()
    {

    }

    @Override
    public void onResume ()
    {

    }

    @Override
    public void onSaveInstanceState (Bundle pOutState)
    {
    }

    @Override
    public void onPause ()
    {

    }

    @Override
    public void onStop ()
    {

    }

    @Override
    public void onDestroy ()
    {

    }

    @Override
    public void onRestart ()
    {

    }

    @Override
    public void onActivityResult (int pRequestCode, int pResultCode, Intent pData)
    {
        MurlLog.logInfo("Murl", "GenericControl::onActivityResult()");
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        MurlLog.logInfo("Murl", "GenericControl::onCreate()");

        /* Check if the activity was called by a deep link */
        Intent intent = mActivity.getIntent();
        checkIntentForDeepLink(intent);
        // Registers both the Java and the native crash kits, after the launch intent has been
        // checked.
        Fabric.with(mActivity, new Crashlytics(), new CrashlyticsNdk());
    }

    public void onNewIntent (Intent pIntent)
    {
        MurlLog.logInfo("Murl", "GenericControl::onNewIntent()");

        /* Handle a deep link that redirected to the already running application/activity */
        checkIntentForDeepLink(pIntent);
    }

    public void checkIntentForDeepLink (Intent pIntent)
    {
        MurlLog.logInfo("Murl", "GenericControl::checkIntentForDeepLink()");

        Uri intentData = pIntent.getData();

        if (intentData != null && intentData.isHierarchical())
        {
            // Hands over the full data string, not only the path, to the native side.
            ResponseDeepLinkUrl(pIntent.getDataString());
        }
    }

    /**
     * Implemented in native code; the library that provides it must be loaded before a link is
     * reported, or the call throws UnsatisfiedLinkError.
     */
    public static native void ResponseDeepLinkUrl (String url);

    /**
     * Returns 1 when the device reports GSM or CDMA telephony and some activity can handle an SMS
     * compose intent, otherwise 0. The typed ACTION_SEND check is tried first and the smsto:
     * ACTION_SENDTO check is the fallback, so either kind of handler counts.
     */
    public static int CanSendMessage()
    {
        int result = 0;

        PackageManager     pm = sGenericControl.mActivity.getPackageManager();
        if(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA))
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("vnd.android-dir/mms-sms");
            if(intent.resolveActivity(pm) != null)
            {
                result = 1;
                MurlLog.logInfo("Murl", "GenericControl::CanSendMessage() true");
            }
            else
            {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:"));
                if(intent.resolveActivity(pm) != null)
                {
                    result = 1;
                    MurlLog.logInfo("Murl", "GenericControl::CanSendMessage() true");
                }
            }
        }
        else
        {
            MurlLog.logInfo("Murl", "GenericControl::CanSendMessage() false");
        }
        return result;
    }

    /**
     * Opens a mail chooser with recipients, subject and body, with data written as an attachment
     * named attTitle in the app's external files directory. Returns 1 once the chooser has
     * started, which does not mean a mail was sent, or 0 if starting it threw.
     */
    public static int DoSendMail(String subject, String message, byte[] data, String attTitle, String[] toMail, String[] ccMail)
    {
        int success = 0;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc2822");
        intent.putExtra(Intent.EXTRA_EMAIL, toMail);
        intent.putExtra(Intent.EXTRA_CC, ccMail);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body gets a trailing newline only when there is attachment data: message "Hi" with
        // 10 bytes becomes "Hi\n", and with 0 bytes it stays "Hi".
        intent.putExtra(Intent.EXTRA_TEXT, data.length > 0 ? message + "\n" : message);

        MurlActivityBase activity = sGenericControl.mActivity;
        File attachment = new File(activity.getExternalFilesDir(null), attTitle);

        // An existing file with the same title is reused as it is and not rewritten, so new data
        // under an old title sends the old contents.
        if (!attachment.exists())
        {
            FileOutputStream fileOut = null;
            try
            {
                fileOut = new FileOutputStream(attachment);
                fileOut.write(data, 0, data.length);
            }
            catch (IOException e)
            {
                // A failed write is only logged; if the file was created before the failure, it
                // still exists and is attached below.
                MurlLog.logInfoWithThrowable("Murl", "Failed to write asset file: " + attTitle, e);
            }
            finally
            {
                if(fileOut != null)
                {
                    try
                    {
                        fileOut.close();
                    }
                    catch (IOException e)
                    {
                        // Ignore
                    }
                }
            }
        }

        // Checked again because the write above may have failed; with no file, the mail goes out
        // without an attachment.
        if (attachment.exists()) {
            Uri contentUri = Uri.fromFile(attachment);
            MurlLog.logInfo("Murl", "GenericControl::SendEmail() attachment " + contentUri);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }

        try
        {
            activity.startActivity(Intent.createChooser(intent, "Send eMail"));
            success = 1;
        }
        catch (Exception e)
        {
            MurlLog.logInfoWithThrowable("Murl", "GenericControl::SendEmail() failed ", e);
        }

        return success;
    }

    /**
     * Opens the SMS composer prefilled with number and message, trying the typed ACTION_VIEW
     * intent first and the smsto: ACTION_SENDTO intent second. Returns 0 only when neither
     * resolves; unlike CanSendMessage, it does not check for telephony.
     */
    public static int DoSendMessage(String number, String message)
    {
        int result = 1;
        PackageManager pm = sGenericControl.mActivity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        if(intent.resolveActivity(pm) != null)
        {
            // The typed intent carries the number in the address extra, while the fallback below
            // puts it into the smsto: URI.
            intent.putExtra("address", number);
            intent.putExtra("sms_body", message);
            sGenericControl.mActivity.startActivity(intent);
        }
        else
        {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + number));
            if(intent.resolveActivity(pm) != null)
            {
                intent.putExtra("sms_body", message);
                sGenericControl.mActivity.startActivity(intent);
            }
            else
            {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns 1 if the package named in the call is installed, otherwise 0; a missing package
     * raises NameNotFoundException, which is logged and mapped to 0.
     */
    public static int IsFacebookMessengerAvailable()
    {
        int result = 1;
        PackageManager   pm = sGenericControl.mActivity.getPackageManager();
        try
        {
            pm.getPackageInfo("com.facebook.orca", PackageManager.GET_ACTIVITIES);
            MurlLog.logInfo("Murl", "GenericControl::IsFacebookMessengerAvailable() true");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            MurlLog.logInfoWithThrowable("Murl", "GenericControl::IsFacebookMessengerAvailable() failed", e);
            result = 0;
        }
        return result;
    }

    /**
     * The same installed-package check as IsFacebookMessengerAvailable, for another package name.
     */
    public static int IsWhatsAppAvailable()
    {
        int result = 1;
        PackageManager   pm = sGenericControl.mActivity.getPackageManager();
        try
        {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            MurlLog.logInfo("Murl", "GenericControl::IsWhatsAppAvailable() true");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            MurlLog.logInfoWithThrowable("Murl", "GenericControl::IsWhatsAppAvailable() failed", e);
            result = 0;
        }
        return result;
    }

    /**
     * Returns 1 only when there is an active network and it reports being connected; with no
     * active network, for example in airplane mode, it returns 0.
     */
    public static int IsNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) sGenericControl.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected ? 1 : 0;
    }

    /**
     * Sends plain text straight to the named package without a chooser. Returns 1 when the
     * activity starts and 0 when startActivity throws, such as ActivityNotFoundException if that
     * package is not installed.
     */
    public static int SendWhatsAppMessage (String pMessage)
    {
        int result = 0;

        try
        {
            MurlLog.logInfo("Murl", "GenericControl::SendWhatsAppMessage() " + pMessage);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, pMessage);
            share.setType("text/plain");
            share.setPackage("com.whatsapp");

            sGenericControl.mActivity.startActivity(share);

            result = 1;
        }
        catch (Exception e)
        {
            MurlLog.logInfoWithThrowable("Murl", "GenericControl::SendWhatsAppMessage() failed", e);
            result = 0;
        }

        return result;
    }
}
