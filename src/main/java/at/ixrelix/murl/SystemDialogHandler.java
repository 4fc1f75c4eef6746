/*
 * Turns dialogs requested by native code into Android alert dialogs, keeping each as a description
 * keyed by an id. Ids come from a counter starting at 1, so 0 stands for no open dialog.
 * openDialog records which dialog is current and asks the platform to show it, and buildDialog
 * makes the AlertDialog. Button and cancel callbacks then set selectedButton. onDismiss reports
 * the id and the chosen button index to native code through MurlJniBridge and clears the current
 * state. Only one dialog is tracked as open at a time.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import java.util.ArrayList;

public class SystemDialogHandler {
    /**
     * Description of one dialog; buttons holds the labels in the order they were added, and that
     * order gives each button the index it reports.
     */
    private class DialogInfo {
        public int                id;
        public String             title;
        public String             message;
        public ArrayList<String>  buttons;

        DialogInfo(int    id,
                   String title,
                   String message) {
            this.id       = id;
            this.title    = title;
            this.message  = message;
            this.buttons  = new ArrayList<>();
        }
    }

    /**
     * Descriptions by dialog id; each entry lives from createDialog until destroyDialog.
     */
    private SparseArray<DialogInfo> dialogs = new SparseArray<>();
    /**
     * Set by openDialog from the lookup. It is null when the id was unknown or after dismissal,
     * and while null, click and cancel callbacks change nothing.
     */
    private DialogInfo              currentDialog;
    private int                     currentDialogId;
    /**
     * Index into the current dialog's button list, or -1 when no button was chosen.
     */
    private int                     selectedButton;
    private int                     nextDialogId;

    private Activity                activity;
    private MurlGLView              glView;
    private MurlPlatform            platform;

    public SystemDialogHandler(Activity    activity,
                               MurlPlatform platform,
                               MurlGLView   glView) {
        this.activity        = activity;
        this.platform        = platform;
        this.glView          = glView;
        this.nextDialogId    = 1;
        this.currentDialog   = null;
        this.currentDialogId = 0;
        this.selectedButton  = -1;
    }

    public int createDialog(String title, String message) {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::CreateDialog(): " + title + "/" + message);
        
        // Post-increment hands out 1, 2, 3 and so on, so ids do not repeat within one handler.
        DialogInfo di = new DialogInfo(nextDialogId++, title, message);
        dialogs.put(di.id, di);
        return di.id;
    }

    public void destroyDialog(int dialogId) {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::DestroyDialog(): " + dialogId);
        dialogs.remove(dialogId);
        
        // Drops any dialog the activity still holds for this id; failures are ignored.
        try { platform.getActivity().removeDialog(dialogId); } catch(Exception e) {}
    }

    public void addDialogButton(int dialogId, String label) {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::AddDialogButton(): " + dialogId + "/" + label);
        // Labels for an unknown id are ignored. The open dialog's tracked state stays as it is.
        DialogInfo di = dialogs.get(dialogId);
        if(di != null) {
            di.buttons.add(label);
        }
                
        // Discards the cached dialog so the next show builds it again with the new button
        // included.
        try { platform.getActivity().removeDialog(dialogId); } catch(Exception e) {}
    }

    public boolean init() {
        return true;
    }

    public int openDialog(int dialogId) {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::OpenDialog(): " + dialogId);
        // An unknown id leaves currentDialog null but still stores the id, so the dismissal
        // reports that id with button -1.
        currentDialog    = dialogs.get(dialogId);
        currentDialogId  = dialogId;
        // Cleared so a result from an earlier dialog cannot carry over into this one.
        selectedButton   = -1;
        
        // Showing and dismissing go through the platform asynchronously. The result arrives later
        // through onDismiss.
        platform.showDialogAsync(dialogId);
        
        return 1;
    }

    public boolean deInit() {
        return true;
    }

    public int closeDialog(int dialogId) {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::CloseDialog(): " + dialogId);
            
        // A resulting dismissal reaches onDismiss, which sends the result; this returns 1 without
        // waiting for it.
        platform.dismissDialogAsync(dialogId);
            
        return 1;
    }

    public void onCancel() {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::OnCancel()");
        // A cancel means no button was pressed, so -1 stays as the result onDismiss reports.
        if(currentDialog != null) {
            selectedButton = -1;
        }
    }

    /**
     * Returns null for an unknown id or for a dialog with no buttons.
     */
    public Dialog buildDialog(int dialogId) {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::DoCreateDialog(): " + dialogId);
        Dialog     dialog = null;
        DialogInfo di     = dialogs.get(dialogId);
        
        if(di != null) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity).
                    setTitle(di.title).setMessage(di.message).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SystemDialogHandler.this.onCancel();
                        }
                    });
            // Labels map by index. A single label becomes the positive button. With two, label 0
            // is negative and label 1 positive. With three or more, 0 is negative, 1 neutral and 2
            // positive, and any further labels are not shown. Each listener passes the label
            // index, not the Android button constant.
            switch(di.buttons.size()) {
            case 0:
                // A dialog without buttons is not created
                return null;
            case 1:
                b = b.setPositiveButton(di.buttons.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onButtonClick(0);
                    }
                });
                break;
            case 2:
                b = b.setPositiveButton(di.buttons.get(1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onButtonClick(1);
                    }
                }).
                setNegativeButton(di.buttons.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onButtonClick(0);
                    }
                });
                break;
            default:
                b = b.setPositiveButton(di.buttons.get(2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onButtonClick(2);
                    }
                }).
                setNeutralButton(di.buttons.get(1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onButtonClick(1);
                    }
                }).
                setNegativeButton(di.buttons.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onButtonClick(0);
                    }
                });
                break;
            }
            dialog = b.create();
            // Dismissal follows a click, cancel or closeDialog, so selectedButton already holds
            // the outcome when onDismiss reports it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SystemDialogHandler.this.onDismiss();
                }
            });
        }

        return dialog;
    }

    public void onDismiss() {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::OnDismiss()");
        // Native code is told only while the GL view is active. The state below is reset either
        // way, so a result that arrives while the view is inactive is dropped.
        if(glView.isActive())
            MurlJniBridge.SystemDialogClosed(glView.getNativePlatform(), currentDialogId, selectedButton);
        
        currentDialog    = null;
        currentDialogId  = 0;
        selectedButton   = -1;
    }

    public void onButtonClick(int which) {
        MurlLog.logDebug("Murl", "MurlSystemDialogHandler::OnClick(), button=" + which);
        // Clicks that arrive with no current dialog are ignored.
        if(currentDialog != null)
            selectedButton = which;
    }
}
